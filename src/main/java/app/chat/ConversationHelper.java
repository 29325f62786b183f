/*
 * Static facade over RecentContacts and UserHistoryStore for the one-to-one chat list. Each public
 * call validates its user ID, reads or changes a history, and sets lastError, which is "" after
 * success. Changes are saved and then announced through NotificationCenter. The static block
 * forwards recent-contact change events to the single registered listener.
 */
package app.chat;

import am.codec.NotificationCenter;
import app.animation.EmojiTextRenderer;
import app.im.user.message.UserMessage;
import app.im.usermsg.RecentContacts;
import app.im.usermsg.UserChatHistory;
import app.im.usermsg.UserHistoryStore;

import imsdk.data.IMSDK;
import imsdk.data.recentcontacts.IMUserChatMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * Static entry point for recent contacts and the one-to-one chat histories behind them. A failed
 * check is recorded in lastError.
 */
public final class ConversationHelper {

    /**
     * One listener, read when each change arrives. While it is null, changes are dropped.
     */
    private static IMSDK.OnDataChangedListener dataChangedListener;
    /**
     * Shared by all callers and threads. Each call overwrites it, so it describes only the most
     * recent call.
     */
    private static String lastError = "";

    static {
        // Subscribes once, when the class is first loaded. The observer reads the listener field
        // at each event, so setListener takes effect immediately without subscribing again.
        NotificationCenter.getInstance().subscribe(
                RecentContacts.getChangeAction(),
                new Observer() {

                    @Override
                    public void update(Observable o, Object arg) {
                        if (null != dataChangedListener) {
                            dataChangedListener.onDataChanged();
                        }
                    }
                });
    }

    /**
     * 最近联系人列表, 最新的在前
     *
     * @return 用户名列表的副本
     */
    public static ArrayList getChatList() {
        lastError = "";
        // A copy, so changes the caller makes do not touch the stored order.
        return new ArrayList(RecentContacts.getInstance().getNames());
    }

    /**
     * 从最近联系人移除指定用户
     *
     * @param customUserID 用户名
     * @return 是否移除
     */
    public static boolean removeConversation(String customUserID) {
        if (!InputValidator.isValidCustomUserID(customUserID)) {
            lastError = InputValidator.getLastError();
            return false;
        }
        // A name that is not in the list is reported as an error, and nothing is saved or posted.
        if (!RecentContacts.getInstance().removeByName(customUserID)) {
            lastError = "User Not In Recent Contacts.";
            return false;
        }
        // Saved before the change is posted, so listeners that reload see the persisted list.
        RecentContacts.getInstance().save();
        NotificationCenter.getInstance().postEmpty(RecentContacts.getChangeAction());
        lastError = "";
        return true;
    }

    /**
     * 设置最近联系人数据变更监听器, 替换之前的监听器
     *
     * @param listener 监听器, null表示不再监听
     */
    public static void setListener(IMSDK.OnDataChangedListener listener) {
        dataChangedListener = listener;
    }

    /**
     * 与指定用户的消息数
     *
     * @param customUserID 用户名
     * @return 消息数
     */
    public static int getMessageCount(String customUserID) {
        // An invalid ID or a missing history counts as 0 messages. getLastError tells the two
        // apart from a real empty history.
        UserChatHistory history = getHistory(customUserID);
        if (history == null) {
            return 0;
        }
        return history.getMessageCount();
    }

    /**
     * 与指定用户的指定下标的消息, 下标0为最新
     *
     * @param customUserID 用户名
     * @param position     下标
     * @return 消息, 不是文本消息或下标不存在时为null
     */
    public static IMUserChatMessage getMessage(String customUserID, int position) {
        UserChatHistory history = getHistory(customUserID);
        if (history == null) {
            return null;
        }
        // Valid positions run from 0 to count-1. For example, 5 messages allow positions 0 to 4,
        // and 5 is rejected.
        if (position < 0 || position >= history.getMessageCount()) {
            lastError = "Position Out Of Range.";
            return null;
        }
        UserMessage message = history.getMessageAt(position);
        if (message == null) {
            EmojiTextRenderer.logError();
            lastError = "Message Not Found.";
            return null;
        }
        // Success keeps the "" that getHistory set.
        return message.getChatMessage();
    }

    /**
     * 最近联系人的未读消息总数
     *
     * @return 未读消息数
     */
    public static long getTotalUnread() {
        lastError = "";
        long total = 0;
        // Contacts without a stored history are skipped. For example, unread counts 2, 0 and 5
        // with one missing history give 7.
        for (Iterator it = RecentContacts.getInstance().getNames().iterator(); it.hasNext();) {
            UserChatHistory history = UserHistoryStore.getInstance().getChatHistory((String) it.next());
            if (history != null) {
                total += history.unreadCount;
            }
        }
        return total;
    }

    /**
     * 清除所有最近联系人的未读消息数
     *
     * @return 有未读消息被清除时为true
     */
    public static boolean clearAllUnread() {
        lastError = "";
        boolean changed = false;
        // Iterates over a copy, because each clear posts a change event whose listeners may alter
        // the recent contacts while the loop runs.
        for (Iterator it = new ArrayList(RecentContacts.getInstance().getNames()).iterator(); it.hasNext();) {
            // Every history is cleared; the result is true if at least one had unread messages.
            if (clearHistoryUnread(UserHistoryStore.getInstance().getChatHistory((String) it.next()))) {
                changed = true;
            }
        }
        return changed;
    }

    /**
     * 清除与指定用户的未读消息数
     *
     * @param customUserID 用户名
     * @return 有未读消息被清除时为true
     */
    public static boolean clearUnread(String customUserID) {
        // Returns false for an invalid ID, a missing history and a count already at 0 alike. Only
        // the first two set lastError.
        return clearHistoryUnread(getHistory(customUserID));
    }

    /**
     * 最后的错误信息
     *
     * @return 错误信息
     */
    public static String getLastError() {
        return lastError;
    }

    /**
     * Shared lookup that sets lastError on every path, to the validator's message, a
     * missing-history message, or "".
     */
    private static UserChatHistory getHistory(String customUserID) {
        if (!InputValidator.isValidCustomUserID(customUserID)) {
            lastError = InputValidator.getLastError();
            return null;
        }
        UserChatHistory history = UserHistoryStore.getInstance().getChatHistory(customUserID);
        if (history == null) {
            lastError = "Chat History Not Available.";
            return null;
        }
        lastError = "";
        return history;
    }

    // A count already at 0 is left as it is and gives false.
    private static boolean clearHistoryUnread(UserChatHistory history) {
        if (history == null || history.unreadCount == 0) {
            return false;
        }
        history.unreadCount = 0;
        // Saved before posting, so observers of the history's own action see the cleared count.
        history.save();
        NotificationCenter.getInstance().postEmpty(history.getChangeAction());
        return true;
    }
}
