/*
 * Persists a newest-first list of string keys for one session's messages and resolves them through
 * UserMessageCache. The key forms are "R_" plus the server id for received messages, "S_" plus the
 * server id for acknowledged sent ones, and the bare local msgId for messages still awaiting a
 * server id. markAsSent turns a local key into its sent form at the same position. Subclasses pick
 * the file in isEnabled, while this base fixes the root directories and captures the owner uid.
 */
package app.im.usermsg;

import app.animation.EmojiTextRenderer;
import app.chat.MyselfManager;
import app.im.user.message.UserMessage;
import app.im.user.message.UserMessageCache;
import am.codec.JsonConfig;

import java.util.ArrayList;

public class UserMessageList extends JsonConfig
{
    public String sessionId;
    // Keys are "R_" + server id, "S_" + server id, or a bare local message id
    public ArrayList<String> messageKeys;
    public long lastUpdate;
    /**
     * Owner uid taken at construction; the history stores compare it with the current uid.
     */
    public long userId;
    // Messages received and not yet read
    public long unreadCount;

    public UserMessageList()
    {
        // Starts empty, so isEnabled in subclasses refuses until a session id is assigned.
        this.sessionId = "";
        this.messageKeys = new ArrayList<String>();
        this.depth = 2;
        this.userId = MyselfManager.getInstance().getUid();
        this.addPrimaryDir("IUM");
        this.addSecondaryDir("IMUserMsg");
    }

    /**
     * Index 0 holds the newest key.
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
     * Needs non-zero msgId and serverId, otherwise it only logs. It scans from the last index
     * forward and rewrites the first bare key equal to msgId in place: ["12","R_3"] with msgId 12
     * and serverId 40 becomes ["S_40","R_3"]. Without a match, "S_40" is prepended.
     */
    public final void markAsSent(UserMessage message)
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
                // The prefix checks keep Long.parseLong away from prefixed keys.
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
     * Same rewrite as markAsSent, from raw ids and without the zero checks.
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

    public final String getChangeAction()
    {
        // E.g. session "abc" gives "newMsgNotificationKey:abc"; an empty session logs and returns
        // "".
        if (this.sessionId.length() == 0)
        {
            EmojiTextRenderer.logError();
            return "";
        } else
        {
            return new StringBuilder("newMsgNotificationKey:").append(this.sessionId).toString();
        }
    }

    public final UserMessage getMessageAt(int index)
    {
        if (index >= this.messageKeys.size())
        {
            EmojiTextRenderer.logError();
            return null;
        } else
        {
            String key = this.messageKeys.get(index);
            long serverId;
            String tail;
            // Each key form picks a different cache lookup by session id, e.g. "R_9" calls
            // obtainByFromAccount(sessionId, 9). A zero id logs and returns null; in the bare
            // branch serverId holds the local msgId.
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
                    return UserMessageCache.getInstance().obtainByFromAccount(this.sessionId, serverId);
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
                    return UserMessageCache.getInstance().obtainByPeerMsg(this.sessionId, serverId);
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
                    return UserMessageCache.getInstance().obtainByMsgId(this.sessionId, serverId);
                }
            }
        }
    }

    public final int getMessageCount()
    {
        return this.messageKeys.size();
    }

    /**
     * Rebuilds the key the message would have (received if flagged, sent if it has a server id,
     * otherwise its local id) and returns its position, or -1 when absent.
     */
    private int indexOfMessage(UserMessage message)
    {
        if (message.flagged)
            return this.messageKeys.indexOf(new StringBuilder("R_").append(message.serverId).toString());
        else if (message.serverId != 0L)
            return this.messageKeys.indexOf(new StringBuilder("S_").append(message.serverId).toString());
        else
            return this.messageKeys.indexOf(new StringBuilder(String.valueOf(message.msgId)).toString());
    }
}
