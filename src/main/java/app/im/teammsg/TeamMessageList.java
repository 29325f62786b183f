/*
 * Persists a newest-first list of string keys for one team's messages and resolves each key to a
 * message through TeamMessageCache. The key form records the message state: "R_" plus the server
 * id for received messages, "S_" plus the server id for acknowledged sent ones, and the bare local
 * msgId for a message without a server id yet. markAsSent rewrites a local key into its sent form
 * at the same position. Subclasses choose the file location in isEnabled, and this base fixes the
 * root directories and the owner.
 */
package app.im.teammsg;

import app.animation.EmojiTextRenderer;
import app.chat.MyselfManager;
import app.im.team.message.TeamMessage;
import app.im.team.message.TeamMessageCache;
import am.codec.JsonConfig;

import java.util.ArrayList;

public class TeamMessageList extends JsonConfig
{
    public long teamId;
    // Keys are "R_" + server id, "S_" + server id, or a bare local message id
    public ArrayList<String> messageKeys;
    public long lastUpdate;
    /**
     * Uid captured at construction; the history stores compare it with the current uid to detect
     * lists left from another login.
     */
    public long ownerId;
    // Received messages not yet read
    public long unreadCount;

    public TeamMessageList()
    {
        this.messageKeys = new ArrayList<String>();
        this.depth = 2;
        this.ownerId = MyselfManager.getInstance().getUid();
        this.addPrimaryDir("ITM");
        this.addSecondaryDir("IMTeamMsg");
    }

    /**
     * Inserting at index 0 keeps the newest key first.
     */
    public final void addReceivedKey(long msgId)
    {
        this.messageKeys.add(0, new StringBuilder("R_").append(msgId).toString());
    }

    public final void addPlainKey(long msgId)
    {
        this.messageKeys.add(0, new StringBuilder(String.valueOf(msgId)).toString());
    }

    /**
     * Both ids must be non-zero, otherwise it only logs. It scans from the last index toward the
     * front and replaces the first bare key equal to msgId in place: ["R_5","12","9"] with msgId
     * 12 and serverId 40 becomes ["R_5","S_40","9"]. If no key matches, "S_40" is prepended as the
     * newest.
     */
    public final void markAsSent(TeamMessage message)
    {
        if (message.msgId == 0L)
            EmojiTextRenderer.logError();
        else if (message.serverId == 0L)
            EmojiTextRenderer.logError();
        else
        {
            for (int i = this.messageKeys.size() - 1; i >= 0; --i)
            {
                String key = this.messageKeys.get(i);
                // The prefix tests run first so that Long.parseLong only sees bare numeric keys.
                if (!key.startsWith("R_") && !key.startsWith("S_") && Long.parseLong(key) == message.msgId)
                {
                    this.messageKeys.remove(i);
                    this.messageKeys.add(i, new StringBuilder("S_").append(message.serverId).toString());
                    return;
                }
            }

            this.messageKeys.add(0, new StringBuilder("S_").append(message.serverId).toString());
        }
    }

    /**
     * Same in-place rewrite as markAsSent, but from raw ids and without the zero checks.
     */
    private void replaceKeyWithSent(long msgId, long serverId)
    {
        for (int i = this.messageKeys.size() - 1; i >= 0; --i)
        {
            String key = this.messageKeys.get(i);
            if (!key.startsWith("R_") && !key.startsWith("S_") && Long.parseLong(key) == msgId)
            {
                this.messageKeys.remove(i);
                this.messageKeys.add(i, new StringBuilder("S_").append(serverId).toString());
                return;
            }
        }

        this.messageKeys.add(0, new StringBuilder("S_").append(serverId).toString());
    }

    public final TeamMessage getMessageAt(int index)
    {
        if (index >= this.messageKeys.size())
        {
            EmojiTextRenderer.logError();
            return null;
        } else
        {
            // Logs the whole key list on every lookup.
            EmojiTextRenderer.logMessage(this.messageKeys.toString());
            String key = this.messageKeys.get(index);
            long serverId;
            String tail;
            // Each key form goes to its own cache lookup, e.g. "S_40" calls
            // obtainByTeamMsg(teamId, 40). An id of 0 is logged and gives null. In the bare-key
            // branch, serverId holds the local msgId.
            if (key.startsWith("R_"))
            {
                tail = key.substring(2);
                serverId = Long.parseLong(tail);
                if (serverId == 0L)
                {
                    EmojiTextRenderer.logError();
                    return null;
                } else
                {
                    return TeamMessageCache.getInstance().obtainReceivedMsg(this.teamId, serverId);
                }
            } else if (key.startsWith("S_"))
            {
                tail = key.substring(2);
                serverId = Long.parseLong(tail);
                if (serverId == 0L)
                {
                    EmojiTextRenderer.logError();
                    return null;
                } else
                {
                    return TeamMessageCache.getInstance().obtainByTeamMsg(this.teamId, serverId);
                }
            } else
            {
                serverId = Long.parseLong(key);
                if (serverId == 0L)
                {
                    EmojiTextRenderer.logError();
                    return null;
                } else
                {
                    return TeamMessageCache.getInstance().obtainByMsgId(this.teamId, serverId);
                }
            }
        }
    }

    /**
     * For teamId 7 this gives "newTeamMsgNotificationKey:7"; with no team set it logs and returns
     * "".
     */
    public final String getChangeAction()
    {
        if (this.teamId == 0L)
        {
            EmojiTextRenderer.logError();
            return "";
        } else
        {
            return new StringBuilder("newTeamMsgNotificationKey:").append(this.teamId).toString();
        }
    }

    public final int getMessageCount()
    {
        return this.messageKeys.size();
    }

    /**
     * Builds the key the message would have and returns its index, or -1. Flagged messages are
     * looked up as received, messages with a server id as sent, and the rest by local id; a
     * flagged message with server id 40 looks for "R_40".
     */
    public final int indexOfMessage(TeamMessage message)
    {
        return message.flagged ? this.messageKeys.indexOf(new StringBuilder("R_").append(message.serverId).toString()) :
                message.serverId != 0L ? this.messageKeys.indexOf(new StringBuilder("S_").append(message.serverId).toString()) :
                        this.messageKeys.indexOf(new StringBuilder(String.valueOf(message.msgId)).toString());
    }
}
