/*
 * Keeps an ordered, duplicate-free list of group id strings for the logged-in user and persists it
 * through the JsonConfig base. The constructor sets the storage directories and loads only when
 * the current uid is positive; otherwise teamId stays 0 and isEnabled reports false. One shared
 * instance is reached through getInstance, and resetInstance replaces it with a newly loaded one
 * built from the uid current at that moment. The public mutators check each id with
 * InputValidator, refuse duplicates, and return whether the list changed.
 */
package app.im.recentgroups;

import app.animation.EmojiTextRenderer;
import app.chat.InputValidator;
import app.chat.MyselfManager;
import am.codec.JsonConfig;

import java.util.ArrayList;
import java.util.Iterator;

public final class RecentGroups extends JsonConfig
{
    /**
     * volatile lets the double-checked locking in getInstance hand other threads a fully
     * constructed object.
     */
    private static volatile RecentGroups instance = null;
    /**
     * Uid of the owning user, captured at construction; 0 when nobody was logged in, which
     * disables storage.
     */
    private long teamId;
    private ArrayList<String> teamIds;

    public RecentGroups()
    {
        this.teamIds = new ArrayList<String>();
        this.depth = 2;
        if (MyselfManager.getInstance().getUid() > 0L)
        {
            this.teamId = MyselfManager.getInstance().getUid();
            // Primary directories use the hex uid and secondary ones the decimal uid, e.g. uid 255
            // gives "ff" and "255".
            this.addPrimaryDir("ITM");
            this.addSecondaryDir("IMTeamMsg");
            this.addPrimaryDir(Long.toHexString(this.teamId));
            this.addSecondaryDir((new StringBuilder()).append(this.teamId).toString());
            this.name = "irg";
            this.fallbackName = "IMRecentGroups";
            // Runs only after the directories and names are set.
            this.load();
        }
    }

    @Override
    public final boolean isEnabled()
    {
        return this.teamId > 0L;
    }

    /**
     * The singleton accessor, with double-checked locking.
     */
    public static RecentGroups getInstance()
    {
        if (instance == null)
        {
            synchronized (RecentGroups.class)
            {
                if (instance == null)
                    instance = new RecentGroups();
            }
        }
        return instance;
    }

    /**
     * Always builds a new instance with the current uid, even when one already exists; anyone
     * still holding the old object keeps using it.
     */
    public static void resetInstance()
    {
        synchronized (RecentGroups.class)
        {
            instance = new RecentGroups();
        }
    }

    /**
     * Appends at the end. It returns false for ids the validator rejects, for empty ids and for
     * ids already present, and logs only in the first two cases.
     */
    private boolean addTeamId(String teamId)
    {
        if (!InputValidator.isValidGroupID(teamId))
        {
            EmojiTextRenderer.logError();
            return false;
        } else if (teamId.length() == 0)
        {
            EmojiTextRenderer.logError();
            return false;
        } else if (this.teamIds.contains(teamId))
            return false;
        else
        {
            this.teamIds.add(teamId);
            return true;
        }
    }

    /**
     * Appends each incoming id that is not yet present, in input order, without validation.
     * Duplicates inside the input are also skipped because contains checks the growing list: [a]
     * plus [a,b,b] gives [a,b] and true. Empty input returns false.
     */
    private boolean addAllTeamIds(ArrayList teamIds)
    {
        if (teamIds.size() == 0)
        {
            return false;
        } else
        {
            boolean changed = false;
            Iterator iterator = teamIds.iterator();

            while (true)
            {
                String id;
                do
                {
                    if (!iterator.hasNext())
                    {
                        return changed;
                    }

                    id = (String) iterator.next();
                } while (this.teamIds.contains(id));

                this.teamIds.add(id);
                changed = true;
            }


        }
    }

    /**
     * Inserts at index 0. An id already present is not moved to the front, and the call returns
     * false.
     */
    public final boolean prependTeamId(String teamId)
    {
        if (!InputValidator.isValidGroupID(teamId))
        {
            EmojiTextRenderer.logError();
            return false;
        } else if (this.teamIds.contains(teamId))
        {
            return false;
        } else
        {
            this.teamIds.add(0, teamId);
            return true;
        }
    }

    /**
     * Out-of-range indexes return "" after logging instead of throwing.
     */
    private String getTeamIdAt(int index)
    {
        if (index < 0)
        {
            EmojiTextRenderer.logError();
            return "";
        } else if (index >= this.teamIds.size())
        {
            EmojiTextRenderer.logError();
            return "";
        } else
        {
            return this.teamIds.get(index);
        }
    }

    public final boolean removeTeamId(String teamId)
    {
        if (!InputValidator.isValidGroupID(teamId))
        {
            EmojiTextRenderer.logError();
            return false;
        } else if (!this.teamIds.contains(teamId))
        {
            return false;
        } else
        {
            // Ids are unique, so removing the first equal element removes the only copy.
            this.teamIds.remove(teamId);
            return true;
        }
    }

    public final boolean containsTeamId(String teamId)
    {
        if (!InputValidator.isValidGroupID(teamId))
        {
            EmojiTextRenderer.logError();
            return false;
        } else
        {
            return this.teamIds.contains(teamId);
        }
    }

    /**
     * Returns false when the list was already empty, so callers can tell whether anything changed.
     */
    private boolean clearTeamIds()
    {
        if (this.teamIds.size() == 0)
        {
            return false;
        } else
        {
            this.teamIds.clear();
            return true;
        }
    }

    /**
     * Returns the backing list itself, so changes made by the caller alter this store.
     */
    private ArrayList getTeamIdList()
    {
        return this.teamIds;
    }

    /**
     * Switching to a different owner drops the previous owner's ids; setting the same id keeps
     * them.
     */
    private void setTeamId(long teamId)
    {
        if (this.teamId != teamId)
        {
            this.teamId = teamId;
            this.teamIds.clear();
        }
    }

    /**
     * Returns false without touching the list when both lists are empty, or when they have the
     * same size and equal elements in the same order. Ids are checked with the validator only in
     * that comparison, up to the first differing position.
     */
    private boolean replaceTeamIds(ArrayList teamIds)
    {
        if (teamIds.size() == 0 && this.teamIds.size() == 0)
            return false;
        int i;
        if (this.teamIds.size() == teamIds.size())
        {
            boolean changed = false;

            for (i = 0; i < teamIds.size(); ++i)
            {
                if (!InputValidator.isValidGroupID((String) teamIds.get(i)))
                {
                    EmojiTextRenderer.logError();
                    return false;
                }

                if (!((String) teamIds.get(i)).equals(this.teamIds.get(i)))
                {
                    changed = true;
                    break;
                }
            }

            if (!changed)
                return false;
        }

        // Rebuilds from the input. A repeated id stops with false and leaves only the ids copied
        // before it: [a,b,a] leaves [a,b].
        this.teamIds.clear();
        Iterator iterator = teamIds.iterator();

        while (iterator.hasNext())
        {
            String id = (String) iterator.next();
            if (this.teamIds.contains(id))
            {
                EmojiTextRenderer.logError();
                return false;
            }

            this.teamIds.add(id);
        }

        return true;
    }

    private long getTeamId()
    {
        return this.teamId;
    }
}
