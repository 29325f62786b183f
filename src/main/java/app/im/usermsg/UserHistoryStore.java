/*
 * Caches one UserChatHistory and one UserCustomHistory per session id string, loading each from
 * storage on first request and returning the same object afterwards. Lookups walk the cached list
 * in order. A cached entry owned by a uid other than the current one ends the search with a logged
 * error and null, so the store must be replaced through resetInstance after the user changes. Only
 * creating and resetting the shared instance is synchronized.
 */
package app.im.usermsg;

import app.animation.EmojiTextRenderer;
import app.chat.MyselfManager;

import java.util.ArrayList;
import java.util.Iterator;

public final class UserHistoryStore
{
    private static volatile UserHistoryStore instance = null;
    private ArrayList chatHistories = new ArrayList();
    private ArrayList customHistories;

    private UserHistoryStore()
    {
        this.customHistories = new ArrayList();
    }

    /**
     * Matches session ids with equals. If none matches, it creates the history, sets its sessionId
     * so isEnabled can build the path, loads it and caches it.
     */
    public final UserChatHistory getChatHistory(String sessionId)
    {
        Iterator iterator = chatHistories.iterator();

        UserChatHistory chatHistory;
        while (true)
        {
            if (!iterator.hasNext())
            {
                chatHistory = new UserChatHistory();
                chatHistory.sessionId = sessionId;
                chatHistory.load();
                chatHistories.add(chatHistory);
                return chatHistory;
            }

            chatHistory = (UserChatHistory)iterator.next();
            // Cached histories belong to another logged-in user
            if (chatHistory.userId != MyselfManager.getInstance().getUid())
            {
                break;
            }

            if (chatHistory.sessionId.equals(sessionId))
            {
                return chatHistory;
            }
        }

        // Reached only through the owner mismatch; callers must handle null.
        EmojiTextRenderer.logError();
        return null;
    }

    /**
     * Same lookup as getChatHistory, over custom-message histories.
     */
    public final UserCustomHistory getCustomHistory(String sessionId)
    {
        Iterator iterator = this.customHistories.iterator();

        UserCustomHistory customHistory;
        while (true)
        {
            if (!iterator.hasNext())
            {
                customHistory = new UserCustomHistory();
                customHistory.sessionId = sessionId;
                customHistory.load();
                this.customHistories.add(customHistory);
                return customHistory;
            }

            customHistory = (UserCustomHistory)iterator.next();
            if (customHistory.userId != MyselfManager.getInstance().getUid())
            {
                break;
            }

            if (customHistory.sessionId.equals(sessionId))
            {
                return customHistory;
            }
        }

        EmojiTextRenderer.logError();
        return null;
    }

    public static UserHistoryStore getInstance()
    {
        if (instance == null)
        {
            synchronized (UserHistoryStore.class)
            {
                if (instance == null)
                    instance = new UserHistoryStore();
            }
        }
        return instance;
    }

    /**
     * Drops both caches; later lookups load new histories for the current owner.
     */
    public static void resetInstance()
    {
        synchronized (UserHistoryStore.class)
        {
            instance = new UserHistoryStore();
        }
    }
}
