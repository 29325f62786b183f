package imsdk.data.relations;

import app.chat.UsersRelationsApi;

import imsdk.data.IMMyself;

import java.util.ArrayList;

/** 自身和其它用户建立关系的相关方法，包括好友和黑名单关系的交互操作，以及相关的信令回调和上述关系的检查操作*/
public final class IMMyselfUsersRelations 
{
	/** 设置自身和其它用户建立关系相关信令的监听器*/
	public static void setOnUsersRelationsEventListener(OnUsersRelationsEventListener listener)
	{
		UsersRelationsApi.setRelationsListener(listener);
	}

	/** 判断自身的好友、黑名单信息是否已初始化*/
	public static boolean isInitialized()
	{
		return UsersRelationsApi.isInitialized();
	}

	/** 获取自身好友列表*/
	public static ArrayList getFriendsList()
	{
		return UsersRelationsApi.getFriends();
	}

	/** 获取自身黑名单列表*/
	public static ArrayList getBlackList()
	{
		return UsersRelationsApi.getBlacklist();
	}

	/** 判断指定用户是否为自身好友
	 * 
	 * @param customUserID	用户ID
	 * 
	 * @return 是否为好友
	 */
	public static boolean isMyFriend(final String customUserID)
	{
		return UsersRelationsApi.isFriend(customUserID);
	}

	/** 判断指定用户是否是自身的屏蔽用户
	 * 
	 * @param customUserID	用户ID
	 * 
	 * @return 是否为屏蔽用户
	 */
	public static boolean isMyBlacklistUser(final String customUserID)
	{
		return UsersRelationsApi.isInBlacklist(customUserID);
	}


	/** 向指定用户发送加好友请求
	 * 
	 * @param customUserID	目标用户ID
	 * @param reason		请求理由
	 * @param callbackThreadID 异步任务回调执行所在线程
	 * @param listener		以异步方式让用户获知操作结果的回调接口
	 * 
	 * @return 该过程的ID
	 */
	public static long sendFriendRequest(final String customUserID, final String reason, long callbackThreadID, IMMyself.OnActionListener listener)
	{
		return UsersRelationsApi.sendFriendRequest(reason, customUserID, callbackThreadID, listener);
	}

	/** 同意好友请求
	 * 
	 * @param customUserID	请求者用户ID
	 * @param callbackThreadID 未使用
	 * @param listener		以异步方式让用户获知操作结果的回调接口
	 * 
	 * @return 该过程的ID
	 */
	public static long agreeToFriendRequest(final String customUserID, long callbackThreadID, IMMyself.OnActionListener listener)
	{
		// Only the user ID and listener are forwarded; callbackThreadID is dropped here.
		return UsersRelationsApi.agreeToFriendRequest(customUserID, listener);
	}

	/** 拒绝好友请求
	 * 
	 * @param customUserID	请求者用户ID
	 * @param reason		拒绝理由
	 * @param callbackThreadID 异步任务回调执行所在线程
	 * @param listener		以异步方式让用户获知操作结果的回调接口
	 * 
	 * @return 该过程的ID
	 */
	public static long rejectToFriendRequest(final String customUserID, final String reason, long callbackThreadID, IMMyself.OnActionListener listener)
	{
		return UsersRelationsApi.rejectFriendRequest(reason, customUserID, callbackThreadID, listener);
	}

	/** 将指定好友移出好友列表
	 *
	 * @param customUserID	好友用户ID
	 * @param callbackThreadID 异步任务回调执行所在线程
	 * @param listener		以异步方式让用户获知操作结果的回调接口
	 *
	 * @return 该过程的ID
	 */
	public static long removeUserFromFriendsList(final String customUserID, long callbackThreadID, IMMyself.OnActionListener listener)
	{
		return UsersRelationsApi.removeFriend(customUserID, callbackThreadID, listener);
	}


	/** 将指定用户移入自身的屏蔽列表
	 *
	 * @param customUserID	欲屏蔽用户ID
	 * @param callbackThreadID 异步任务回调执行所在线程
	 * @param listener		以异步方式让用户获知操作结果的回调接口
	 * 
	 * @return 该过程的ID
	 */
	public static long moveUserToBlacklist(final String customUserID, long callbackThreadID, IMMyself.OnActionListener listener)
	{
		return UsersRelationsApi.moveToBlacklist(customUserID, callbackThreadID, listener);
	}

	/** 将指定屏蔽用户从自身的屏蔽列表移除
	 *
	 * @param customUserID	欲恢复用户ID
	 * @param callbackThreadID 异步任务回调执行所在线程
	 * @param listener		以异步方式让用户获知操作结果的回调接口
	 * 
	 * @return 该过程的ID
	 */
	public static long removeUserFromBlacklist(final String customUserID, long callbackThreadID, IMMyself.OnActionListener listener)
	{
		return UsersRelationsApi.removeFromBlacklist(customUserID, callbackThreadID, listener);
	}

	/** 返回最后产生的错误*/
	public static String getLastError()
	{
		return UsersRelationsApi.getLastError();
	}

	/** 用户关系事件监听器*/
	public static interface OnUsersRelationsEventListener
	{
		/** 标志自身用户关系信息已经初始化*/
		void onInitialized();

		/** 标志接收到好友邀请*/
		void onReceiveFriendRequest(String fromCustomUserID, String summary, long serverTime);

		/** 标志接收到好友邀请被同意*/
		void onReceiveAgreeToFriendRequest(String fromCustomUserID, long serverTime);

		/** 标志接收到好友邀请被拒绝*/
		void onReceiveRejectToFriendRequest(String fromCustomUserID, String summary, long serverTime);


		/** 标志与对方建立好友关系*/
		void onBuildFriendshipWithUser(String fromCustomUserID, long serverTime);
	}
}
