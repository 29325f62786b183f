/*
 * Holds the logged-in user's recent contacts as an OrderedIdNameList stored under that user's
 * directories. It loads only when the current uid is positive; otherwise scopeId stays 0 and
 * isEnabled is false. One shared instance comes from getInstance, and resetInstance rebuilds it
 * with the current uid.
 */
package app.im.usermsg;

import app.chat.MyselfManager;
import app.chat.OrderedIdNameList;

public final class RecentContacts extends OrderedIdNameList
{
    private static volatile RecentContacts instance = null;

    public RecentContacts()
    {
        this.depth = 2;
        if (MyselfManager.getInstance().getUid() > 0L)
        {
            this.scopeId = MyselfManager.getInstance().getUid();
            addPrimaryDir("IUM");
            addSecondaryDir("IMUserMsg");
            // Hex uid for the primary directory and decimal for the secondary, e.g. 255 gives "ff"
            // and "255".
            addPrimaryDir(Long.toHexString(this.scopeId));
            addSecondaryDir(new StringBuilder().append(this.scopeId).toString());
            this.name = "irc";
            this.fallbackName = "IMRecentContacts";
            this.load();
        }
    }

    @Override
    public final boolean isEnabled()
    {
        return this.scopeId > 0L;
    }

    /**
     * A fixed action name, since there is one contacts list per user.
     */
    public static String getChangeAction()
    {
        return "recentContactsChanged";
    }

    public static RecentContacts getInstance()
    {
        if (instance == null)
        {
            synchronized (RecentContacts.class)
            {
                if (instance == null)
                    instance = new RecentContacts();
            }
        }
        return instance;
    }

    public static void resetInstance()
    {
        synchronized (RecentContacts.class)
        {
            instance = new RecentContacts();
        }
    }
}
