/*
 * Recent-contacts API made of static methods, each forwarding directly to ConversationHelper. This
 * class holds no state. The list, message counts, unread counts, change listener and last error
 * all live in the helper. Boolean results and the error text returned by getLastError are the
 * helper's own values.
 */
package imsdk.data.recentcontacts;

import app.chat.ConversationHelper;

import imsdk.data.IMSDK;

import java.util.ArrayList;

/** 最近联系人相关方法*/
public final class IMMyselfRecentContacts
{
    /** 获取最近联系人列表
     *
     *  @return 最近联系人列表
     */
    public static ArrayList getUsersList()
    {
        return ConversationHelper.getChatList();
    }

    /** 从最近联系人移除指定用户*/
    public static boolean removeUser(final String customUserID)
    {
        // Returns the helper's result for removing that user's conversation.
        return ConversationHelper.removeConversation(customUserID);
    }

    /** 设置最近联系人数据变更监听器*/
    public static void setOnDataChangedListener(IMSDK.OnDataChangedListener listener)
    {
        ConversationHelper.setListener(listener);
    }



    /** 返回与指定用户的消息数 */
    public static int getChatMessageCount(final String customUserID)
    {
        // Use this count as the bound for the position argument of getUserChatMessage.
        return ConversationHelper.getMessageCount(customUserID);
    }

    /** 获取与指定用户的指定下标的消息 */
    public static IMUserChatMessage getUserChatMessage(final String customUserID, int position)
    {
        // position indexes the messages exchanged with this one user, not the overall
        // recent-contacts list.
        return ConversationHelper.getMessage(customUserID, position);
    }

    /** 获取未读消息数*/
    public static long getUnreadChatMessageCount()
    {
        // Returns the unread total across all conversations, as a long.
        return ConversationHelper.getTotalUnread();
    }

    /** 清除未读消息数 */
    public static boolean clearUnreadChatMessage()
    {
        return ConversationHelper.clearAllUnread();
    }
    /** 清除与指定用户的未读消息数*/
    public static boolean clearUnreadChatMessage(final String customUserID)
    {
        // Clears unread messages only for the given user's conversation.
        return ConversationHelper.clearUnread(customUserID);
    }



    /**获取最后的错误信息*/
    public static String getLastError()
    {
        return ConversationHelper.getLastError();
    }

}
