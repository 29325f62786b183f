/*
 * Keeps one shared cache of team messages in three maps, so repeated lookups with the same key
 * return the same TeamMessage object. Each lookup first checks that ownerUid is set and still
 * equals the logged-in uid. It then returns a cached entry, or builds one, fills its identity
 * fields, loads it and caches it. obtainFromJson builds received messages from server JSON instead
 * of loading them, and storeAfterSend files a sent message under its team and server ids once the
 * server has assigned one. getInstance creates the cache lazily and resetInstance replaces it.
 */
package app.im.team.message;

import app.chat.MyselfManager;
import app.chat.model.base.MessageCache;
import app.animation.EmojiTextRenderer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * entriesById holds messages by local msgId. sentEntries holds sent messages and receivedEntries
 * holds received ones, both keyed "teamId_serverId".
 */
public final class TeamMessageCache extends MessageCache {

    public final TeamMessage obtainByMsgId(long teamId, long msgId) {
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

        if (teamId == 0) {
            EmojiTextRenderer.logError();
            return null;
        }

        // The key holds msgId alone, e.g. "26"; teamId is used only to fill a newly built message.
        String key = msgId + "";
        TeamMessage value;
        if ((value = (TeamMessage) this.entriesById.get(key))
                != null) {
            return value;
        }

        // A miss builds a sent message owned by the logged-in user and loads it by its msgId.
        value = new TeamMessage();
        value.userKey = MyselfManager.getInstance().getName();
        value.teamId = teamId;
        value.msgId = msgId;

        // The new message is cached whatever load() returns, so later calls with the same key get
        // this same object.
        value.load();
        this.entriesById.put(key, value);
        return value;
    }

    public final TeamMessage obtainByTeamMsg(long teamId, long serverId) {
        if (this.ownerUid == 0) {
            EmojiTextRenderer.logError();
            return null;
        }

        if (this.ownerUid != MyselfManager.getInstance()
                .getUid()) {
            EmojiTextRenderer.logError();
            return null;
        }

        if (teamId == 0) {
            EmojiTextRenderer.logError();
            return null;
        }

        if (serverId == 0) {
            EmojiTextRenderer.logError();
            return null;
        }

        // Sent entries are keyed by team id and then server id, e.g. team 7 and serverId 40 give
        // "7_40".
        String key = teamId + "_" + serverId;
        TeamMessage value;
        if ((value = (TeamMessage)this.sentEntries.get(key)) != null)
            return value;

        value = new TeamMessage();
        value.userKey = MyselfManager.getInstance().getName();
        value.teamId = teamId;
        value.serverId = serverId;

        value.load();
        this.sentEntries.put(key, value);
        return value;
    }

    public final TeamMessage obtainReceivedMsg(long teamId, long serverId) {
        if (this.ownerUid == 0) {
            EmojiTextRenderer.logError();
            return null;
        }

        if (this.ownerUid != MyselfManager.getInstance()
                .getUid()) {
            EmojiTextRenderer.logError();
            return null;
        }

        if (teamId == 0) {
            EmojiTextRenderer.logError();
            return null;
        }

        if (serverId == 0) {
            EmojiTextRenderer.logError();
            return null;
        }

        String key = teamId + "_" + serverId;
        TeamMessage value;
        if ((value = (TeamMessage) this.receivedEntries.get(key)) != null)
            return value;

        value = new TeamMessage();
        value.teamId = teamId;
        value.serverId = serverId;

        // flagged is set before load() because it selects the received R_ naming in isEnabled.
        value.flagged = true;
        value.load();
        this.receivedEntries.put(key, value);
        return value;
    }

    public final TeamMessage obtainFromJson(JSONObject json) {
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

        long toTeamId;
        long serverId;

        try {
            // Only the two key fields are read here, so a cached entry is returned without a full
            // parse.
            toTeamId = json.getLong("toteamid");
            serverId = json.getLong("msgid");
        }
        catch (JSONException e) {
            e.printStackTrace();
            EmojiTextRenderer.logError();
            return null;
        }

        // A zero team id or server id returns null and caches nothing.
        if (toTeamId == 0) {
            EmojiTextRenderer.logError();
            return null;
        }

        if (serverId == 0) {
            EmojiTextRenderer.logError();
            return null;
        }

        // The key has the same "teamId_serverId" form as in obtainReceivedMsg, so both methods
        // share received entries.
        String key = toTeamId + "_" + serverId;
        TeamMessage value;
        if ((value = (TeamMessage) this.receivedEntries.get(key)) != null)
            return value;

        // The parsed message is cached even when its resultCode is -1, so the same payload key is
        // not parsed again.
        value = new TeamMessage(json);
        this.receivedEntries.put(key, value);
        return value;
    }

    public final void storeAfterSend(TeamMessage message) {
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

        // Only sent messages are accepted, and only once msgId, serverId and teamId are all
        // nonzero.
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

        if (message.teamId == 0) {
            EmojiTextRenderer.logError();
            return;
        }

        String msgKey = message.msgId + "";
        String serverKey = message.teamId + "_" + message.serverId;

        // Afterwards obtainByTeamMsg with the same team and server ids returns this object. The
        // msgId key now maps to null, so obtainByMsgId treats it as a miss and builds a fresh
        // message.
        this.sentEntries.put(serverKey, message);
        this.entriesById.put(msgKey, null);
    }

    public static TeamMessageCache getInstance() {
        // Double-checked locking on the class; because instance is volatile, a thread that skips
        // the lock still sees a fully built cache.
        if (instance == null) {
            synchronized (TeamMessageCache.class) {
                if (instance == null) {
                    instance = new TeamMessageCache();
                }
            }
        }
        return instance;
    }

    public static void resetInstance() {
        synchronized (TeamMessageCache.class) {
            // Replaces the shared cache outright; code still holding the old instance keeps
            // working on the old maps.
            instance = new TeamMessageCache();
        }
    }

    private static volatile TeamMessageCache instance;
}
