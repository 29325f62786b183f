/*
 * Caches one TeamChatHistory and one TeamCustomHistory per team id, loading each from storage on
 * first request and returning the same object afterwards. Lookups walk the cached list in order. A
 * cached entry whose owner differs from the current uid ends the search with a logged error and
 * null, so after the user changes the store must be replaced through resetInstance. Only creating
 * and resetting the shared instance is synchronized.
 */
package app.im.teammsg;

import app.animation.EmojiTextRenderer;
import app.chat.MyselfManager;

import java.util.ArrayList;
import java.util.Iterator;

public final class TeamHistoryStore
{
    private static volatile TeamHistoryStore instance = null;
    private ArrayList chatHistories;
    private ArrayList customHistories;

    private TeamHistoryStore()
    {
        this.chatHistories = new ArrayList();
        this.customHistories = new ArrayList();
    }

    /**
     * Returns the cached history whose teamId matches. If none matches, it creates one, loads it
     * and caches it.
     */
    public final TeamChatHistory getChatHistory(long teamId)
    {
        Iterator iterator = this.chatHistories.iterator();

        TeamChatHistory chatHistory;
        while (true)
        {
            if (!iterator.hasNext())
            {
                chatHistory = new TeamChatHistory();
                // teamId is set before load; a history whose teamId is still 0 has isEnabled
                // return false.
                chatHistory.teamId = teamId;
                chatHistory.load();
                this.chatHistories.add(chatHistory);
                return chatHistory;
            }

            chatHistory = (TeamChatHistory) iterator.next();
            // Cached histories belong to another logged-in user
            if (chatHistory.ownerId != MyselfManager.getInstance().getUid())
            {
                break;
            }

            if (chatHistory.teamId == teamId)
            {
                return chatHistory;
            }
        }

        // Reached only through the owner mismatch, so the caller gets null rather than a fresh
        // history.
        EmojiTextRenderer.logError();
        return null;
    }

    /**
     * Same lookup as getChatHistory, over the custom-message histories.
     */
    private TeamCustomHistory getCustomHistory(long teamId)
    {
        Iterator itr = this.customHistories.iterator();

        TeamCustomHistory customHistory;
        while (true)
        {
            if (!itr.hasNext())
            {
                customHistory = new TeamCustomHistory();
                customHistory.teamId = teamId;
                customHistory.load();
                this.customHistories.add(customHistory);
                return customHistory;
            }

            customHistory = (TeamCustomHistory) itr.next();
            if (customHistory.ownerId != MyselfManager.getInstance().getUid())
            {
                break;
            }

            if (customHistory.teamId == teamId)
            {
                return customHistory;
            }
        }

        EmojiTextRenderer.logError();
        return null;
    }

    public static TeamHistoryStore getInstance()
    {
        if (instance == null)
        {
            synchronized (TeamHistoryStore.class)
            {
                if (instance == null)
                    instance = new TeamHistoryStore();
            }
        }

        return instance;
    }

    /**
     * Drops both caches, so the next lookups build and load new histories under the current owner.
     */
    public static void resetInstance()
    {
        synchronized (TeamHistoryStore.class)
        {
            instance = new TeamHistoryStore();
        }
    }
}
