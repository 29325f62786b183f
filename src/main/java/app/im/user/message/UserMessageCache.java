/*
 * Keeps one shared cache of direct messages, so repeated lookups with the same key return the same
 * UserMessage object. Each lookup and store first checks that ownerUid is set and equals the
 * logged-in uid, and that the account name involved passes the custom user ID check. A lookup then
 * checks its map, and on a miss it builds, fills, loads and caches a message. Sent lookups store
 * the logged-in user as sender and the peer as recipient; received lookups swap the two and set
 * flagged. obtainFromJson builds received entries from server JSON, and storeAfterSend files a
 * sent message under its server key.
 */
package app.im.user.message;

import app.chat.InputValidator;
import app.chat.MyselfManager;
import app.chat.model.base.MessageCache;
import app.user.UserManager;
import app.animation.EmojiTextRenderer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Three maps are used. entriesById holds messages known only by local msgId. sentEntries holds
 * sent messages keyed "peer_serverId". receivedEntries holds received messages keyed
 * "sender_serverId".
 */
public final class UserMessageCache extends MessageCache {

    public final UserMessage obtainByMsgId(String peerAccount, long msgId) {
        // A zero ownerUid means the cache is not set up for any user.
        if (this.ownerUid == 0) {
            EmojiTextRenderer.logError();
            return null;
        }

        // ownerUid must equal the logged-in uid, so a cache set up for another login is not used.
        long current = MyselfManager.getInstance().getUid();
        if (current != this.ownerUid) {
            EmojiTextRenderer.logError();
            return null;
        }

        if (!InputValidator.isValidCustomUserID(peerAccount)) {
            EmojiTextRenderer.logError();
            return null;
        }

        // The key holds msgId alone, e.g. "26"; peerAccount is used only to fill a newly built
        // message.
        String key = msgId + "";
        UserMessage value = (UserMessage) this.entriesById.get(key);
        if (value != null)
            return value;

        // A miss builds a sent message from the logged-in user to peerAccount, loads it, and
        // caches it whatever load() returns.
        value = new UserMessage();
        value.userKey = MyselfManager.getInstance().getName();
        value.peerAccount = peerAccount;
        value.msgId = msgId;

        value.load();
        this.entriesById.put(key, value);
        return value;
    }

    public final UserMessage obtainByPeerMsg(String peerAccount, long serverId) {
        if (this.ownerUid == 0) {
            EmojiTextRenderer.logError();
            return null;
        }

        // ownerUid must equal the logged-in uid, so a cache set up for another login is not used.
        if (this.ownerUid != MyselfManager.getInstance()
                .getUid()) {
            EmojiTextRenderer.logError();
            return null;
        }

        if (!InputValidator.isValidCustomUserID(peerAccount)) {
            EmojiTextRenderer.logError();
            return null;
        }

        if (serverId == 0) {
            EmojiTextRenderer.logError();
            return null;
        }

        // The sent key is the recipient and then the server id, e.g. "u9_40".
        String key = peerAccount + "_" + serverId;
        UserMessage value = (UserMessage)this.sentEntries.get(key);
        if (value != null)
            return value;

        value = new UserMessage();
        value.userKey = MyselfManager.getInstance().getName();
        value.peerAccount = peerAccount;
        value.serverId = serverId;

        // load() needs the peerAccount set above, or it returns false at once.
        value.load();
        this.sentEntries.put(key, value);
        return value;
    }

    public final UserMessage obtainByFromAccount(String peerAccount,
                                                 long serverId) {

        if (this.ownerUid == 0) {
            EmojiTextRenderer.logError();
            return null;
        }

        if (this.ownerUid != MyselfManager.getInstance()
                .getUid()) {
            EmojiTextRenderer.logError();
            return null;
        }

        if (!InputValidator.isValidCustomUserID(peerAccount)) {
            EmojiTextRenderer.logError();
            return null;
        }

        if (serverId == 0) {
            EmojiTextRenderer.logError();
            return null;
        }

        String key = peerAccount + "_" + serverId;
        UserMessage value = (UserMessage) this.receivedEntries.get(key);
        if (value != null)
            return value;

        // The roles are swapped from obtainByPeerMsg: the peer is the sender in userKey, and the
        // logged-in user is the recipient.
        value = new UserMessage();
        value.userKey = peerAccount;
        value.serverId = serverId;

        value.peerAccount = MyselfManager.getInstance().getName();
        // flagged must be set before load() so that isEnabled takes the received branch and uses
        // userKey as the other party.
        value.flagged = true;

        value.load();
        this.receivedEntries.put(key, value);
        return value;
    }

    public final UserMessage obtainFromJson(JSONObject json) {
        if (this.ownerUid == 0) {
            EmojiTextRenderer.logError();
            return null;
        }

        if (this.ownerUid != MyselfManager.getInstance()
                .getUid()) {
            EmojiTextRenderer.logError();
            return null;
        }

        if (json == null) {
            EmojiTextRenderer.logError();
            return null;
        }

        if (!(json instanceof JSONObject)) {
            EmojiTextRenderer.logError();
            return null;
        }

        long senderId;
        long serverId;

        try {
            // Only the sender uid and server id are read first, which is enough to build the key
            // without a full parse.
            senderId = json.getLong("fromuid");
            serverId = json.getLong("msgid");
        }
        catch (JSONException e) {
            e.printStackTrace();
            EmojiTextRenderer.logError();
            return null;
        }

        // A zero id, or a sender uid without a valid account name, returns null and caches
        // nothing.
        if (senderId == 0) {
            EmojiTextRenderer.logError();
            return null;
        }

        if (serverId == 0) {
            EmojiTextRenderer.logError();
            return null;
        }

        // The key is built from the sender's account, as in obtainByFromAccount, so both methods
        // find the same received entry.
        String peerAccount = UserManager.getInstance()
                .getNameByUid(senderId);
        if (!InputValidator.isValidCustomUserID(peerAccount)) {
            EmojiTextRenderer.logError();
            return null;
        }

        String key = peerAccount + "_" + serverId;
        UserMessage value;
        if ((value = (UserMessage) this.receivedEntries.get(key)) != null)
            return value;

        // The parsed message is cached even when its resultCode is -1, so the same key is not
        // parsed again.
        value = new UserMessage(json);
        this.receivedEntries.put(key, value);
        return value;
    }

    public final void storeAfterSend(UserMessage message) {
        if (this.ownerUid == 0) {
            EmojiTextRenderer.logError();
            return;
        }

        if (this.ownerUid != MyselfManager.getInstance()
                .getUid()) {
            EmojiTextRenderer.logError();
            return;
        }

        if (message == null) {
            EmojiTextRenderer.logError();
            return;
        }

        // Only sent messages that have a msgId, a serverId and a valid recipient are moved.
        if (message.flagged) {
            EmojiTextRenderer.logError();
            return;
        }

        if (message.msgId == 0) {
            EmojiTextRenderer.logError();
            return;
        }

        if (message.serverId == 0) {
            EmojiTextRenderer.logError();
            return;
        }

        if (!InputValidator.isValidCustomUserID(message.peerAccount)) {
            EmojiTextRenderer.logError();
            return;
        }

        String msgKey = message.msgId + "";
        String serverKey = message.peerAccount + "_" + message.serverId;

        // Afterwards obtainByPeerMsg with this recipient and server id returns this object, and
        // obtainByMsgId no longer finds it by its msgId.
        this.sentEntries.put(serverKey, message);
        this.entriesById.remove(msgKey);
    }

    public static UserMessageCache getInstance() {
        // Double-checked locking; the volatile field makes a cache built on another thread fully
        // visible without taking the lock.
        if (instance == null) {
            synchronized (UserMessageCache.class) {
                if (instance == null) {
                    instance = new UserMessageCache();
                }
            }
        }
        return instance;
    }

    public static void resetInstance() {
        // Swaps in a new cache; code still holding the old instance keeps using the old maps.
        synchronized (UserMessageCache.class) {
            instance = new UserMessageCache();
        }
    }

    private static volatile UserMessageCache instance;
}
