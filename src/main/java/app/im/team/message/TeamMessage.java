/*
 * Models one team chat message, either received (flagged) or sent by the logged-in user, and works
 * out where it is stored. The JSON constructor fills it from a server payload and leaves
 * resultCode at -1 unless every required field is present and valid. isEnabled must succeed before
 * the message has a location: it pushes three directory levels built from the logged-in uid and
 * the team id, then picks a file name from serverId or msgId. getChatMessage builds one wrapper on
 * first use, only for Normal messages, and reuses it after that.
 */
package app.im.team.message;

import app.chat.InputValidator;
import app.chat.MyselfManager;
import app.chat.model.base.MessageBase;
import app.user.UserManager;
import app.animation.EmojiTextRenderer;
import am.codec.EncodingUtil;

import android.util.SparseArray;

import imsdk.data.cache.CurrentUser;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamMessage extends MessageBase {

    public long teamId;
    public TeamMessageType type;

    private CurrentUser imMessage;

    @Override
    public final long getFromUid() {
        // The sender's uid is looked up from userKey, the sender's account name; a userKey that
        // fails validation gives 0 without a lookup.
        if (!InputValidator.isValidCustomUserID(this.userKey)) {
            EmojiTextRenderer.logError();
            return 0;
        }
        return UserManager.getInstance().getUidByName(this.userKey);
    }

    @Override
    public final String getChangeAction() {
        // Joins the team id and local id, e.g. teamId 7 and msgId 3 give "7_team_3".
        return this.teamId + "_team_" + this.msgId;
    }

    public enum TeamMessageType {

        Normal(0),
        Unit(1),
        Audio(2),
        Photo(3),
        NormalFileText(4),
        System(9),
        Video(20),

        IMSDKGroupInfoUpdate(10),
        IMSDKGroupNewUser(11),
        IMSDKGroupUserRemoved(12),
        IMSDKGroupDeleted(13),
        IMSDKGroupQuit(14),

        Custom(100),
        CustomFileText(104);

        /**
         * Maps each numeric code to its constant; it is filled once from values() when the enum is
         * first loaded.
         */
        private static final SparseArray codeMap;
        static {

            codeMap = new SparseArray();
            TeamMessageType[] types = values();
            for (TeamMessageType type : types) {
                codeMap.put(type.code, type);
            }
        }

        private final int code;

        private TeamMessageType(int code) {
            this.code = code;
        }

        public final int getCode() {
            return this.code;
        }

        /**
         * Warning: the code should be a valid value.
         */
        public static TeamMessageType fromCode(int type) {
            // Unlisted codes give null, e.g. 5 has no team constant while 20 gives Video, so the
            // JSON constructor can end up storing a null type.
            TeamMessageType result = (TeamMessageType) codeMap.get(type);
            if (result == null) {
                EmojiTextRenderer.logError();
                return null;
            }
            return result;
        }
    }

    // Set only while getChatMessage() constructs the chat message wrapper.
    public static TeamMessage constructingMessage;

    public TeamMessage() {
        super();

        this.type = TeamMessageType.Normal;
        this.resultCode = 0;
        // MessageBase's fields are persisted with this class's own.
        this.depth = 2;

        // The excluded names include imMessage, the wrapper that getChatMessage builds on demand.
        this.addExcludedField("mStatus");
        this.addExcludedField("mState");
        this.addExcludedField("imMessage");
        this.addExcludedField("jsonBody");
    }

    public TeamMessage(JSONObject json) {
        this();

        try {
            // Set before parsing, so even a partly parsed message stays on the received branch, and
            // marked failed until every field has been read.
            this.flagged = true;
            this.resultCode = -1;

            this.time = json.getLong("sendtime");
            this.json = json.getString("msgcontent");
            this.serverId = json.getLong("msgid");
            // An unknown msgtype leaves type null without throwing, so parsing goes on to the id
            // fields.
            this.type = TeamMessageType.fromCode(
                    json.getInt("msgtype"));

            this.teamId = json.getLong("toteamid");
            // A zero team id or sender id ends parsing with resultCode still -1.
            if (this.teamId == 0) {
                EmojiTextRenderer.logError();
                return;
            }

            long senderId = json.getLong("fromuid");
            if (senderId == 0) {
                EmojiTextRenderer.logError();
                return;
            }
            this.userKey = UserManager.getInstance().getNameByUid(senderId);
            // The sender's uid must map to an account name that passes the custom user ID check.
            if (!InputValidator.isValidCustomUserID(this.userKey)) {
                EmojiTextRenderer.logError();
                return;
            }

            // Reached only when every field above was read and checked.
            this.resultCode = 0;
        }
        catch (JSONException e) {
            e.printStackTrace();
            EmojiTextRenderer.logError();
        }
    }

    public final CurrentUser getChatMessage() {
        // A cached wrapper is returned even if type is no longer Normal; only an error is logged.
        if (this.imMessage != null) {

            if (this.type != TeamMessageType.Normal) {
                EmojiTextRenderer.logError();
            }
            return this.imMessage;
        }

        if (this.type != TeamMessageType.Normal) {
            EmojiTextRenderer.logError();
            return null;
        }

        constructingMessage = this;
        this.imMessage = new CurrentUser();
        constructingMessage = null;
        return this.imMessage;
    }

    @Override
    public final boolean isEnabled() {
        // A message with no team cannot be placed, so it fails before any directory is pushed.
        if (this.teamId == 0) {
            return false;
        }

        // Received messages need a serverId; sent ones need a serverId or, before the server has
        // answered, a msgId.
        if (this.flagged) {
            if (this.serverId == 0) {
                EmojiTextRenderer.logError();
                return false;
            }
        }
        else {
            if (this.serverId == 0 && this.msgId == 0) {
                EmojiTextRenderer.logError();
                return false;
            }
        }

        if (MyselfManager.getInstance().getUid() == 0) {
            EmojiTextRenderer.logError();
            return false;
        }

        if (this.type == TeamMessageType.Unit) {
            EmojiTextRenderer.logError();
            return false;
        }

        // Three levels, indexed 0 to 2, are pushed as pairs: a short fixed or hashed primary name
        // and a readable secondary one, e.g. uid 255 gives "ff" and "255".
        this.pushPrimaryDir("ITM", 0);
        this.pushSecondaryDir("IMTeamMsg", 0);

        this.pushPrimaryDir(
                Long.toHexString(MyselfManager.getInstance().getUid()), 1);
        this.pushSecondaryDir(MyselfManager.getInstance()
                .getUid() + "", 1);

        String teamHex = Long.toHexString(this.teamId);
        if (!InputValidator.isValidGroupID(teamHex)) {
            EmojiTextRenderer.logError();
            return false;
        }

        // The team level uses the md5 of the hex team id as its primary name, e.g. team 255 hashes
        // "ff", and "ff" itself as its secondary name.
        this.pushPrimaryDir(EncodingUtil.md5HexString(teamHex), 2);
        this.pushSecondaryDir(teamHex, 2);

        if (this.flagged) {
            if (this.serverId == 0) {
                EmojiTextRenderer.logError();
                return false;
            }

            // Received serverId 255 gives "R_ff" with fallback "R_255"; a sent message with
            // serverId 255 gives "S_ff"; an unsent msgId 26 gives "1a" with fallback "26".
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

    /**
     * 0 marks a usable message; -1 marks a JSON parse that stopped early or threw.
     */
    public int resultCode;
}
