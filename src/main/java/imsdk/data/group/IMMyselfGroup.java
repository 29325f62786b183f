package imsdk.data.group;

import am.im.core.GroupManager;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;

import java.util.ArrayList;

/**
 * 与群组相关的操作：文本发送、语音发送、图片发送、
 * 创建群组、删除群组、添加群成员、删除群成员、退出群组等。
 */
public final class IMMyselfGroup {

	/**
	 * 群组动作的监听器接口
	 */
	public interface OnGroupActionsListener {
		/**
		 * 群组动作成功
		 *
		 * @param aGroupID 群ID
		 * @param aActionID 动作的唯一识别码
		 */
		void onActionSuccess(String aGroupID, long aActionID);

		/**
		 * 群组动作失败
		 */
		void onActionFailure(String aGroupID, String aFailureMessage, long aActionID);
	}

	/**
	 * 群组事件的监听器接口
	 */
	public interface OnGroupEventsListener {
		/**
		 * 初始化群模块成功
		 */
		void onInitialized();

		/**
		 * 群成员更新时调用
		 *
		 * @param aCurrentMemberList 当前群成员列表
		 * @param aGroupID 群ID
		 * @param aActionID 动作的唯一识别码
		 */
		void onGroupMemberUpdated(ArrayList aCurrentMemberList, String aGroupID, long aActionID);

		/**
		 * 群名称被更新时调用
		 *
		 * @param aGroupID 群ID
		 * @param aGroupName 群名称
		 * @param aActionID 动作的唯一识别码
		 */
		void onGroupNameUpdated(String aGroupID, String aGroupName, long aActionID);

		/**
		 * 自定义群信息被更新时调用
		 *
		 * @param aGroupID 群ID
		 * @param aCustomGroupInfo 自定义群信息
		 * @param aActionID 动作的唯一识别码
		 */
		void onCustomGroupInfoUpdated(String aGroupID, String aCustomGroupInfo, long aActionID);

		/**
		 * 当前用户被加入群成员时调用
		 *
		 * @param aGroupID 群ID
		 * @param aActionID 动作的唯一识别码
		 */
		void onAddedToGroup(String aGroupID, long aActionID);

		/**
		 * 当前用户被移除群成员时调用
		 *
		 * @param aGroupID 群ID
		 * @param aInitiatorCustomUserID 发起人自定义用户ID
		 * @param aActionID 动作的唯一识别码
		 */
		void onRemovedFromGroup(String aGroupID, String aInitiatorCustomUserID, long aActionID);

		/**
		 * 当前群聊被解散时调用
		 *
		 * @param aGroupID 群ID
		 * @param aInitiatorCustomUserID 发起人自定义用户ID
		 * @param aActionID 动作的唯一识别码
		 */
		void onGroupDeletedByUser(String aGroupID, String aInitiatorCustomUserID, long aActionID);
	}

	/**
	 * 群消息事件的接口
	 */
	public interface OnGroupMessageListener {
		/**
		 * 收到文本消息时调用
		 *
		 * @param aText 文本消息
		 * @param aInitiatorCustomUserID 发起人自定义用户ID
		 * @param aGroupID 群ID
		 * @param aActionID 动作的唯一识别码
		 */
		void onReceiveText(String aText, String aInitiatorCustomUserID, String aGroupID, long aActionID);

		/**
		 * 收到自定义消息时调用
		 *
		 * @param aCustomMessage 自定义消息
		 * @param aInitiatorCustomUserID 发起人自定义用户ID
		 * @param aGroupID 群ID
		 * @param aActionID 动作的唯一识别码
		 */
		void onReceiveCustomMessage(String aCustomMessage, String aInitiatorCustomUserID, String aGroupID, long aActionID);


		/**
		 * 图片消息下载过程中的进度调用
		 *
		 * @param aProgress 图片消息下载进度
		 * @param aInitiatorCustomUserID 发起人自定义用户ID
		 * @param aGroupID 群ID
		 * @param aActionID 动作的唯一识别码
		 */
		void onReceiveBitmapProgress(double aProgress, String aInitiatorCustomUserID, String aGroupID, long aActionID);

		/**
		 * 收到图片时调用,返回Bitmap图片
		 *
		 * @param aBitmap 图片
		 * @param aInitiatorCustomUserID 发起人自定义用户ID
		 * @param aGroupID 群ID
		 * @param aActionID 动作的唯一识别码
		 */
		void onReceiveBitmap(Bitmap aBitmap, String aInitiatorCustomUserID, String aGroupID, long aActionID);

		/**
		 * 收到图片消息时调用,返回图片地址
		 *
		 * @param aPictureURL  图片地址
		 * @param aInitiatorCustomUserID 发起人自定义用户ID
		 * @param aGroupID 群ID
		 * @param aActionID 动作的唯一识别码
		 */
		void onReceiveBitmapMessage(String aPictureURL, String aInitiatorCustomUserID, String aGroupID, long aActionID);
	}
	
	
	// ****************************************************************************************************************
	
	/**
	 * 设置群事件的监听器, 具体可参考{@link OnGroupEventsListener}
	 * 
	 * @param aOnGroupEventsListener 群事件的监听器
	 */
	public static void setOnGroupEventsListener(final OnGroupEventsListener aOnGroupEventsListener) 
	{
		// Each of the three listener kinds is set separately on GroupManager, and this setter does
		// not touch the other two.
		GroupManager.setGroupEventsListener(aOnGroupEventsListener);
	}

	/**
	 * 设置群动作的监听器, 具体可参考{@link OnGroupActionsListener}
	 * 
	 * @param aOnGroupActionsListener 群动作的监听器
	 */
	public static void setOnGroupActionsListener(final OnGroupActionsListener aOnGroupActionsListener) 
	{
		GroupManager.setGroupActionsListener(aOnGroupActionsListener);
	}

	/**
	 * 设置群消息的监听器, 具体可参考{@link OnGroupMessageListener}
	 * 
	 * @param aOnGroupMessageListener 群消息的监听器
	 */
	public static void setOnGroupMessageListener(final OnGroupMessageListener aOnGroupMessageListener) 
	{
		GroupManager.setGroupMessageListener(aOnGroupMessageListener);
	}

	
	/**
	 * 群模块是否已经被初始化
	 *
	 * @return 群模块是否已经被初始化
	 */
	public static boolean isInitialized() 
	{
		// This reports GroupManager's readiness flag directly.
		return GroupManager.isGroupModuleReady();
	}

	/**
	 * 获取我的群列表
	 *
	 * @return 返回本地群ID列表
	 */
	public static ArrayList getMyGroupList() 
	{
		// The returned list is untyped. Its elements are whatever GroupManager stores as group IDs.
		return GroupManager.getGroupIdList();
	}

	/**
	 * 返回我创建的群组id
	 * @return 群组id列表
	 */
	public static ArrayList getMyOwnGroupIDList() 
	{
		// Like getMyGroupList, this is untyped and delegates straight to GroupManager.
		return GroupManager.getOwnGroupIdList();
	}

	/**
	 * 判断群ID是否在群列表中
	 *
	 * @param aGroupID 群ID
	 *
	 * @return 群ID是否在群列表中
	 */
	public static boolean isGroupInMyList(String aGroupID) 
	{
		// Membership is decided by GroupManager from the ID string as given.
		return GroupManager.isInGroupList(aGroupID);
	}

	/**
	 * 判断群ID是否是本地用户创建
	 *
	 * @param aGroupID 群ID
	 *
	 * @return 群ID是否是本地用户创建
	 */
	public static boolean isMyOwnGroup(String aGroupID) 
	{
		// Ownership is decided by GroupManager from the ID string as given.
		return GroupManager.isOwnGroup(aGroupID);
	}
	
	/**
	 * 创建群组
	 *
	 * @param aGroupName 群名称
	 * @param aOnGroupCreationActionResultListener 返回创建动作执行结果的事件回调
	 *
	 * @return 创建群组的任务唯一ID
	 */
	public static long createGroup(String aGroupName,
			final IMMyself.OnActionResultListener aOnGroupCreationActionResultListener) 
	{
		// Creation alone uses OnActionResultListener. The other actions take OnActionListener.
		return GroupManager.createGroup(aGroupName, aOnGroupCreationActionResultListener);
	}
	

	/**
	 * 删除群组
	 *
	 * @param aGroupID 群ID
	 * @param aOnDismissGroupListener 返回删除群动作执行结果的事件回调
	 *
	 * @return 删除群组的任务ID
	 */
	public static long deleteGroup(String aGroupID,
			final IMMyself.OnActionListener aOnDismissGroupListener) 
	{
		// The public name deleteGroup calls GroupManager.dismissGroup.
		return GroupManager.dismissGroup(aGroupID, aOnDismissGroupListener);
	}

	/**
	 * 添加新成员，在指定群内添加一个新成员，操作结果会通过OnActionListener返回给调用者
	 *
	 * @param aGroupID 群ID
	 * @param aCustomUserID 用户自定义ID
	 * @param aOnAddGroupMemberListener 返回添加群成员动作执行结果的事件回调
	 *
	 * @return 添加新成员的任务ID
	 */
	public static long addMemeber(final String aGroupID,
			String aCustomUserID, final IMMyself.OnActionListener aOnAddGroupMemberListener) 
	{
		// Callers bind to this exact public method name, so it must stay unchanged.
		return GroupManager.addGroupMember(aCustomUserID, aGroupID, aOnAddGroupMemberListener);
	}

	/**
	 * 移除群成员，在指定群内移除一个成员，操作结果会通过OnActionListener返回给调用者
	 *
	 * @param aGroupID 群ID
	 * @param aCustomUserID 用户自定义ID
	 * @param aOnRemoveGroupMemberListener 返回移除群成员动作执行结果的事件回调
	 *
	 * @return 移除群成员的任务ID
	 */
	public static long removeMember(final String aGroupID,
			String aCustomUserID,
			final IMMyself.OnActionListener aOnRemoveGroupMemberListener) 
	{
		// The group ID, user ID and listener pass through unchanged.
		return GroupManager.removeGroupMember(aCustomUserID, aGroupID, aOnRemoveGroupMemberListener);
	}

	/**
	 * 发送文本消息， 向群内发送一条文本消息，操作结果会通过OnActionListener返回给调用者
	 *
	 * @param aGroupID 群ID
	 * @param aTextMessage 文本消息
	 * @param aOnSendTextMessageListener 返回群发送文本消息动作执行结果的事件回调
	 *
	 * @return 发送文本消息的任务ID
	 */
	public static long sendText(final String aGroupID,
			String aTextMessage, final IMMyself.OnActionListener aOnSendTextMessageListener) 
	{
		// The text goes to GroupManager as given, and any checking happens there.
		return GroupManager.sendTextToGroup(aTextMessage, aGroupID, aOnSendTextMessageListener);
	}

	/**
	 * 开始录音
	 *
	 * @param aGroupID 群ID
	 *
	 * @return 是否能录音
	 */
	public static boolean startRecording(final String aGroupID) 
	{
		// GroupManager starts the recording for aGroupID and returns whether it started.
		return GroupManager.startGroupRecording(aGroupID);
	}

	/**
	 * 停止录音
	 *
	 * @param aIsCleanUp 是否清理录音
	 * @param aDuration 录音长度
	 * @param aOnSendAudioActionListener 返回语音消息发送结果的事件回调
	 *
	 * @return 发送语音消息的任务ID
	 */
	public static long stopRecording(boolean aIsCleanUp, long aDuration,
			final IMMyself.OnActionListener aOnSendAudioActionListener) 
	{
		// No group ID is passed. GroupManager receives only the cleanup flag, the duration and the
		// listener.
		return GroupManager.sendAudioToGroup(aIsCleanUp, aDuration, aOnSendAudioActionListener);
	}

	/**
	 * 将本地图片发送到群里
	 *
	 * @param aBitmap 本地图片数据
	 * @param aGroupID 群ID
	 * @param aScale 压缩规模
	 * @param aOnSendBitmapProgressListener 发送进度和结果的事件回调
	 * 
	 * @return 发送图片的任务ID
	 */
	public static long sendBitmap(final Bitmap aBitmap,
			final String aGroupID, long aScale, 
			IMMyself.OnActionProgressListener aOnSendBitmapProgressListener) 
	{
		// aScale is passed to GroupManager unchanged.
		return GroupManager.sendBitmapToGroup(aBitmap, aGroupID, aScale, aOnSendBitmapProgressListener);
	}

	/**
	 * 主动退出群聊
	 *
	 * @param aGroupID 群ID
	 * @param aOnQuitGroupListener 主动退出群聊时的监听器回调
	 * 
	 * @return 退出群聊任务的ID
	 */
	public static long quitGroup(String aGroupID, IMMyself.OnActionListener aOnQuitGroupListener) 
	{
		// The listener may be null and is forwarded as is.
		return GroupManager.quitGroup(aGroupID, aOnQuitGroupListener);
	}

	/**
	 * 获得最后一次错误信息
	 *
	 * @return 最后一次错误信息
	 */
	public static String getLastError() 
	{
		// This is GroupManager's error text, separate from IMSDKGroup.getLastError.
		return GroupManager.getLastError();
	}
}
