/*
 * Keeps one process-wide list of actions and fails each of them with "User Logout" when the
 * signed-in user id changes to zero. The singleton is built lazily under the class lock and starts
 * from the uid that MyselfManager holds at that moment. onUserChanged compares each new id with
 * the last one and then stores it. Adding a listener twice, or removing one that is absent, only
 * logs an error.
 */
package app.action;

import app.animation.EmojiTextRenderer;
import app.chat.MyselfManager;

import java.util.ArrayList;

public final class LoginStateNotifier {
    private ArrayList listeners;
    private long lastUserId;

    private LoginStateNotifier() {
        listeners = new ArrayList();
        lastUserId = MyselfManager.getInstance().getUid();
    }

    public final void addListener(BaseAction listener) {
        if (listeners.contains(listener)) {
            EmojiTextRenderer.logError();
            return;
        }

        listeners.add(listener);
    }

    public final void removeListener(BaseAction listener) {
        if (!listeners.contains(listener)) {
            EmojiTextRenderer.logError();
            return;
        }

        listeners.remove(listener);
    }

    public final void onUserChanged(long newUserId) {
        // For example, 42 then 0 fails every listener, while 0 then 0, or any nonzero id, only
        // updates lastUserId.
        if (newUserId == 0 && newUserId != lastUserId) {
            // A copy, because fail() removes the listener from the list.
            for (BaseAction listener : new ArrayList<BaseAction>(this.listeners)) {
                listener.fail("User Logout");
            }
        }

        lastUserId = newUserId;
    }

    public static LoginStateNotifier getInstance() {
        synchronized (LoginStateNotifier.class) {
            if (instance == null) {
                instance = new LoginStateNotifier();
            }
        }
        return instance;
    }

    private static volatile LoginStateNotifier instance;

    private static void resetInstance() {
        synchronized (LoginStateNotifier.class) {
            instance = new LoginStateNotifier();
        }
    }
}
