/*
 * Models one direct chat message between the logged-in user and one other account, either received
 * (flagged) or sent. userKey holds the sender's account and peerAccount the recipient's. flagged
 * decides which of the two is the other party, and that choice drives uids, storage paths and file
 * names. The JSON constructor fills both accounts from server uids and leaves resultCode at -1
 * until every field has been read. isEnabled pushes three directory levels from the logged-in uid
 * and the other party, then names the file; load refuses an empty peerAccount and resets
 * resultCode from serverId.
 */
package app.im.user.message;

import app.chat.MyselfManager;
import app.chat.model.base.MessageBase;
import app.user.UserManager;
import app.animation.EmojiTextRenderer;
import am.codec.EncodingUtil;

import android.util.SparseArray;

import imsdk.data.recentcontacts.IMUserChatMessage;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserMessage extends MessageBase {

    public String peerAccount;
    public UserMessageType type;

    private IMUserChatMessage imMessage;

    private long getPeerUid() {
        // Returns 0 when nobody is logged in; otherwise a received message's peer is its sender
        // and a sent message's peer is its recipient.
        long current = MyselfManager.getInstance().getUid();
        if (current == 0) {
            EmojiTextRenderer.logError();
            return 0;
        }

        if (this.flagged) {
            return getFromUid();
        } else {
            return getToUid();
        }
    }

    public final long getToUid() {
        // peerAccount starts as "", so a recipient that was never set gives 0 without a lookup.
        if (this.peerAccount.length() == 0) {
            EmojiTextRenderer.logError();
            return 0;
        }
        return UserManager.getInstance().getUidByName(this.peerAccount);
    }

    @Override
    public final long getFromUid() {
        if (this.userKey.length() == 0) {
            EmojiTextRenderer.logError();
            return 0;
        }
        return UserManager.getInstance().getUidByName(this.userKey);
    }

    @Override
    public final String getChangeAction() {
        // Only sent messages have a change key: peerAccount and msgId joined with no separator,
        // e.g. "u9" and 12 give "u912".
        if (this.flagged) {
            EmojiTextRenderer.logError();
            return "";
        }
        return this.peerAccount + this.msgId;
    }

    public enum UserMessageType {

        Normal(0),
        Unit(1),
        Audio(2),
        Photo(3),
        NormalFileText(4),
        Video(5),
        File(6),
        System(9),

        IMSDKFriendRequest(10),
        IMSDKAgreeToFriendRequest(11),
        IMSDKRejectToFriendRequest(12),
        IMSDKBlacklist(13),
        IMSDKGroupNoticeBeAdded(31),
        IMSDKGroupNoticeBeRemoved(32),

        Custom(100),
        CustomFileText(104);

        /**
         * Codes differ from the team enum, e.g. 5 is Video here, and 31 and 32 exist only here.
         */
        private static final SparseArray codeMap;
        static {

            codeMap = new SparseArray();
            UserMessageType[] types = values();
            for (UserMessageType type : types)
                codeMap.put(type.code, type);
        }

        private final int code;

        private UserMessageType(int code) {
            this.code = code;
        }

        public final int getCode() {
            return this.code;
        }

        /**
         * Warning: the type should be a valid value.
         */
        public static UserMessageType fromCode(int type) {
            // Unknown codes give null, and the JSON constructor stores that null as type.
            UserMessageType result = (UserMessageType) codeMap.get(type);
            if (result == null) {
                EmojiTextRenderer.logError();
                return null;
            }
            return result;
        }
    }

    // Set only while getChatMessage() constructs the chat message wrapper.
    public static UserMessage constructingMessage;

    public UserMessage() {
        super();

        this.peerAccount = "";
        this.type = UserMessageType.Normal;

        this.resultCode = 0;
        // MessageBase's fields are persisted with this class's own.
        this.depth = 2;

        this.addExcludedField("mStatus");
        this.addExcludedField("mState");
        this.addExcludedField("imMessage");
        this.addExcludedField("jsonBody");
    }

    public UserMessage(JSONObject json) {
        this();

        // A null json returns before flagged and resultCode change, so the message keeps the
        // defaults: unflagged, with resultCode 0.
        if (json == null) {
            EmojiTextRenderer.logError();
            return;
        }

        // A message built from server JSON is a received one. flagged sends naming and format down
        // the R_ and userKey branches. It is marked failed until every field has been read.
        this.flagged = true;
        this.resultCode = -1;
        try {
            this.time = json.getLong("sendtime");
            this.json = json.getString("msgcontent");
            this.serverId = json.getLong("msgid");
            this.type = UserMessageType.fromCode(
                    json.getInt("msgtype"));

            // touid names the recipient; a zero uid, or a uid with no account name, stops parsing
            // with resultCode still -1.
            long peerId = json.getLong("touid");
            if (peerId == 0) {
                EmojiTextRenderer.logError();
                return;
            }
            this.peerAccount = UserManager.getInstance()
                    .getNameByUid(peerId);
            if (this.peerAccount.length() == 0) {
                EmojiTextRenderer.logError();
                return;
            }

            long senderId = json.getLong("fromuid");
            if (senderId == 0) {
                EmojiTextRenderer.logError();
                return;
            }
            // The sender's account becomes userKey, which getOtherParty returns for this received
            // message and isEnabled uses for its storage path.
            this.userKey = UserManager.getInstance().getNameByUid(senderId);
        }
        catch (JSONException e) {
            e.printStackTrace();
            EmojiTextRenderer.logError();
            return;
        }

        // Set only when the try block has run to its end.
        this.resultCode = 0;
    }

    public final IMUserChatMessage getChatMessage() {
        // A cached wrapper is returned even for a non-Normal type, with only an error logged;
        // otherwise a wrapper is built once, and only for Normal messages.
        if (this.imMessage != null) {

            if (this.type != UserMessageType.Normal) {
                EmojiTextRenderer.logError();
            }
            return this.imMessage;
        }

        if (this.type != UserMessageType.Normal) {
            EmojiTextRenderer.logError();
            return null;
        }

        constructingMessage = this;
        this.imMessage = new IMUserChatMessage();
        constructingMessage = null;
        return this.imMessage;
    }

    @Override
    public final boolean isEnabled() {
        // Both the path and the other party depend on the logged-in uid, so a uid of 0 fails at
        // once.
        if (MyselfManager.getInstance().getUid() == 0) {
            EmojiTextRenderer.logError();
            return false;
        }

        if (this.type == UserMessageType.Unit) {
            EmojiTextRenderer.logError();
            return false;
        }

        // Level 0 is fixed, and level 1 is the logged-in uid in hex and in decimal, e.g. 255 gives
        // "ff" and "255".
        this.pushPrimaryDir("IUM", 0);
        this.pushSecondaryDir("IMUserMsg", 0);

        this.pushPrimaryDir(Long.toHexString(MyselfManager
                .getInstance().getUid()), 1);
        this.pushSecondaryDir(MyselfManager.getInstance()
                .getUid() + "", 1);

        String otherParty = this.getOtherParty();
        // An empty other party fails without logging, after levels 0 and 1 have already been
        // pushed.
        if (otherParty.length() == 0)
            return false;

        // The primary name is the md5 of the account name, and the secondary name is the account
        // name itself.
        this.pushPrimaryDir(EncodingUtil.md5HexString(otherParty), 2);
        this.pushSecondaryDir(otherParty, 2);

        // Received serverId 255 gives "R_ff" with fallback "R_255"; sent serverId 255 gives
        // "S_ff"; an unsent msgId 26 gives "1a" with fallback "26".
        if (this.flagged) {
            if (this.serverId == 0) {
                EmojiTextRenderer.logError();
                return false;
            }
            this.name = "R_" + Long.toHexString(this.serverId);
            this.fallbackName = "R_" + this.serverId;
        }
        else if (this.serverId != 0) {
            this.name = "S_" + Long.toHexString(this.serverId);
            this.fallbackName = "S_" + this.serverId;
        }
        else {
            this.name = Long.toHexString(this.msgId);
            this.fallbackName = this.msgId + "";
        }

        return true;
    }

    @Override
    public final boolean load() {
        // An empty peerAccount returns false without calling super.load(), so resultCode keeps its
        // value.
        if (this.peerAccount == null
                || this.peerAccount.length() == 0) {
            return false;
        }

        boolean ret = super.load();
        if (ret) {
            // After a load, a message without a server id counts as failed, e.g. a sent message
            // known only by its msgId gets -1.
            this.resultCode = this.serverId != 0 ? 0 : -1;
        }
        return ret;
    }

    public final String getOtherParty() {
        String otherParty;

        long current = MyselfManager.getInstance().getUid();
        if (current == 0) {
            EmojiTextRenderer.logError();
            return "";
        }

        // For a received message the other party is its sender; for a sent one it is the
        // recipient.
        if (this.flagged) {
            otherParty = this.userKey;
        }
        else {
            otherParty = this.peerAccount;
        }

        return otherParty;
    }

    /**
     * 0 marks a usable message; -1 marks one whose parse stopped early, or one loaded without a
     * server id.
     */
    public int resultCode;
}
