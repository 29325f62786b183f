/*
 * Holds one group's info, bound at construction to whatever group GroupManager reports as current.
 * Name and custom info are copied into fields, and a subscription to that group's update
 * notification copies them again. The setters change only these copies until commitGroupInfo sends
 * them. The ID, size, owner and member getters read the team record captured once in the
 * constructor. The three request methods share one guard order: not logged in, then no group. Each
 * failure is posted to the listener through AppEnv's handler. Otherwise a server request is sent,
 * and its result is relayed to the optional listener.
 */
package imsdk.data.group;

import app.action.BaseAction;
import app.group.task.GroupInfoCommit;
import app.group.task.GroupMemberSync;
import app.chat.InputValidator;
import app.chat.MyselfManager;
import app.group.GroupManager;
import app.group.PrivateTeamInfo;
import app.user.UserManager;
import app.team.command.TeamGetInfo;
import app.animation.EmojiTextRenderer;
import app.env.AppEnv;
import am.a.a.net.socket.Packet;
import am.codec.NotificationCenter;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * 群信息类
 */
public final class IMGroupInfo
{
	
	// ******************** Property ********************
	
	private String mGroupName = "";
	/**
	 * Both text fields start as "" and stay so when there is no current group.
	 */
	private String mCustomGroupInfo = "";

	/**
	 * Stays null when there is no current group; every getter that reads it checks for null and
	 * returns an empty default.
	 */
	private PrivateTeamInfo mTeamInfo;
	/**
	 * 0 means no group; update() and each request method check this before doing anything.
	 */
	private long mTeamID;
	
	
	// ******************** Constructor ********************
	
	public IMGroupInfo()
	{
		mTeamID = GroupManager.getInstance().getCurrentGroupId();
		
		if(mTeamID == 0)
		{
			// Returning before the subscription means an instance with no group never refreshes.
			return;
		}
		
		// This reference is kept for the getters; update() reads a fresh record into a local
		// variable and never replaces it.
		mTeamInfo = GroupManager.getInstance().getGroup(mTeamID);
		
		mGroupName = mTeamInfo.teamName;
		mCustomGroupInfo = mTeamInfo.exInfo;
		
		update();
		
		// The key uses the decimal ID, so group 255 listens on "TeamUpdated:255", while getGroupID
		// reports the same group as "ff".
		NotificationCenter
			.getInstance()
				.subscribe("TeamUpdated:" + mTeamID, new Observer() {
			
			@Override
			public void update(Observable observable, Object object) 
			{
				// The qualified call is required: inside the Observer, a bare update() would
				// resolve to the Observer's own update method.
				IMGroupInfo.this.update();
			}
		});
	}
	
	
	// ******************** Private Method ********************
	
	private void update()
	{
		EmojiTextRenderer.logMessage("GroupInfo update");
		EmojiTextRenderer.logMessage("mTeamID:" + mTeamID);
		
		if(mTeamID == 0)
		{
			EmojiTextRenderer.logError();
					
			return;
		}
		
		PrivateTeamInfo team = GroupManager.getInstance().getGroup(mTeamID);
		
		// Overwrites any value set through the setters, so an edit not yet committed is lost when
		// an update notification arrives.
		mGroupName = team.teamName;
		mCustomGroupInfo = team.exInfo;
		
		EmojiTextRenderer.logMessage("teamInfo.getUIDList():" + team.getIds());
	}

	
	// ******************** Public Method ********************
	
	/**
	 * 获取群ID
	 * 
	 * @return 返回群ID
	 */
	public final String getGroupID()
	{
		if(mTeamInfo == null)
		{
			EmojiTextRenderer.logError();
			
			return "";
		}
		
		// Hex without leading zeros, e.g. 255 becomes "ff"; this string is also the groupCode used
		// by the sync and commit requests.
		return Long.toHexString(mTeamInfo.groupId);
	}
	
	/**
	 * 获取该群的最大成员数
	 * 
	 * @return 返回该群的最大成员数
	 */
	public final int getMaxUserCount()
	{
		if(mTeamInfo == null)
		{
			EmojiTextRenderer.logError();
			
			return 0;
		}
		
		return (int)mTeamInfo.maxCount;
	}
	
	/**
	 * 获取该群的群主ID
	 * 
	 * @return 返回该群的群主ID
	 */
	public final String getOwnerCustomUserID()
	{
		if(mTeamInfo == null)
		{
			EmojiTextRenderer.logError();
			
			return "";
		}
		
		String customUserID = UserManager.getInstance().getNameByUid(mTeamInfo.ownerUid);
		
		// The owner's name is checked with the same rule as user input; a name that fails it is
		// reported as "".
		if(!InputValidator.isValidCustomUserID(customUserID))
		{
			EmojiTextRenderer.logError();
			
			return "";
		}
		
		return customUserID;
	}
	
	/**
	 * 获取群名称
	 * 
	 * @return 返回群名称
	 */
	public final String getGroupName()
	{
		return mGroupName;
	}
	
	/**
	 * 设置群名称
	 * 
	 * @param groupName 群名称
	 */
	public final void setGroupName(String groupName)
	{
		// Only the local copy changes; commitGroupInfo sends it, and a notification that arrives
		// first replaces it.
		mGroupName = groupName;
	}
	
	/**
	 * 获取自定义群信息
	 * 
	 * @return 返回自定义群信息
	 */
	public final String getCustomGroupInfo()
	{
		return mCustomGroupInfo;
	}
	
	/**
	 * 设置自定义群信息
	 * 
	 * @param customGroupInfo 自定义群信息
	 */
	public final void setCustomGroupInfo(String customGroupInfo)
	{
		mCustomGroupInfo = customGroupInfo;
	}
	
	/**
	 * 获取该群的成员ID列表
	 * 
	 * @return 返回该群的成员ID列表
	 */
	public final ArrayList getMemberList()
	{
		if(mTeamInfo == null)
		{
			EmojiTextRenderer.logError();
			
			return new ArrayList();
		}
		
		return mTeamInfo.getNames();
	}
	
	/**
	 * 更新该群的群信息
	 * 
	 * @param listener 更新群信息的结果回调
	 * 
	 * @return 返回更新群信息动作的唯一标示符
	 */
	public final long requestUpdateGroupInfo(final IMMyself.OnActionListener listener)
	{
		// Seconds since the epoch, truncated, so calls in the same second share an ID; the request
		// itself never carries it.
		long actionID = System.currentTimeMillis() / 1000;
		
		if(!MyselfManager.getInstance().isLoggedIn())
		{
			if(listener != null)
			{
				// The failure goes through AppEnv's handler rather than being called directly, so
				// the listener is not invoked inside this call.
				AppEnv.getHandler().post(new Runnable() 
				{
					@Override
					public void run() 
					{
						listener.onFailure("group module not initialized yet.");
					}
				});
			}
			
			return actionID;
		}
		
		if(mTeamID == 0)
		{
			if(listener != null)
			{
				AppEnv.getHandler().post(new Runnable() {
					
					@Override
					public void run() 
					{
						listener.onFailure("IMSDK Error");
					}
				});
			}
			
			EmojiTextRenderer.logError();
			
			return actionID;
		}
		
		TeamGetInfo teamGetInfo = new TeamGetInfo();
		
		// This request carries the numeric team ID, not the hex string used by the other two
		// requests.
		teamGetInfo.addTeamId(mTeamID);

		teamGetInfo.failListener = new Packet.FailListener() {

			@Override
			public void onCommonFailed(Packet.FailReason aFailureReason,
					long aErrorCode, JSONObject aRawData) {
				if(listener == null)
				{
					return;
				}
				
				// Send and no-reply failures report the reason name. Receive errors report the
				// server data, or the error code when there is none. Any other reason is only
				// logged and the listener is not called.
				switch (aFailureReason) 
				{
				case SendFailed:
				case NoRecv:
					listener.onFailure(aFailureReason.toString());
					break;
				case RecvError:
					listener.onFailure(aRawData != null ? aRawData.toString() : "Error code:" + aErrorCode);
					break;
				default:
					EmojiTextRenderer.logError();
					break;
				}
			}
		};
		
		teamGetInfo.recvListener = new Packet.RecvListener() {
			
			@Override
			public void onRecvEnd(JSONObject arg0) {
				if(listener != null) 
				{
					// Success is signalled without passing the reply on; this method does not copy
					// anything from it into this object.
					listener.onSuccess();
				}
			}
		};
		teamGetInfo.send();
		return actionID;
	}
	
	/**
	 * 更新群成员列表
	 * 
	 * @param listener 更新群成员列表的结果回调
	 * 
	 * @return 返回更新群成员列表动作的唯一标示符
	 */
	public final long requestUpdateMemberList(final IMMyself.OnActionListener listener)
	{
		long actionID = System.currentTimeMillis() / 1000;
		
		// The guards match requestUpdateGroupInfo: login first, then a non-zero group ID, each
		// with the same posted messages.
		if(!MyselfManager.getInstance().isLoggedIn())
		{
			if(listener != null)
			{
				AppEnv.getHandler().post(new Runnable() 
				{
					@Override
					public void run() 
					{
						listener.onFailure("group module not initialized yet.");
					}
				});
			}
			
			return actionID;
		}
		
		if(mTeamID == 0)
		{
			if(listener != null)
			{
				AppEnv.getHandler().post(new Runnable() {
					
					@Override
					public void run() 
					{
						listener.onFailure("IMSDK Error");
					}
				});
			}
			
			EmojiTextRenderer.logError();
			
			return actionID;
		}
		
		GroupMemberSync groupMemberSync = new GroupMemberSync();
		
		// mTeamID is non-zero here, so the constructor also set mTeamInfo and getGroupID gives the
		// hex ID rather than "".
		groupMemberSync.groupCode = getGroupID();
		
		groupMemberSync.failedListener = new BaseAction.FailedListener() {
			
			@Override
			public void onActionFailed(String aErrorMessage) {
				if(listener != null) 
				{
					listener.onFailure(aErrorMessage);
				}
			}
		};
		
		groupMemberSync.doneEndListener = new BaseAction.DoneEndListener() {
			
			@Override
			public void onActionDoneEnd() 
			{
				if(listener != null) 
				{
					listener.onSuccess();
				}
			}
		};
		
		groupMemberSync.start();
		
		return actionID;
	}
	
	/**
	 * 提交群信息（包括自定义群信息）
	 * 
	 * @param listener 提交群信息的结果回调
	 * 
	 * @return 返回提交群信息动作的唯一标示符
	 */
	public final long commitGroupInfo(final IMMyself.OnActionListener listener)
	{
		long actionID = System.currentTimeMillis() / 1000;
		
		if(!MyselfManager.getInstance().isLoggedIn())
		{
			if(listener != null)
			{
				AppEnv.getHandler().post(new Runnable() 
				{
					@Override
					public void run() 
					{
						listener.onFailure("group module not initialized yet.");
					}
				});
			}
			
			return actionID;
		}
		
		if(mTeamID == 0)
		{
			if(listener != null)
			{
				AppEnv.getHandler().post(new Runnable() {
					
					@Override
					public void run() 
					{
						listener.onFailure("IMSDK Error");
					}
				});
			}
			
			EmojiTextRenderer.logError();
			
			return actionID;
		}
		
		GroupInfoCommit groupInfoCommit = new GroupInfoCommit();
		
		groupInfoCommit.groupCode = getGroupID();
		// The current local copies are sent, including any setter edits; the custom info travels
		// as groupIntro.
		groupInfoCommit.groupName = mGroupName;
		groupInfoCommit.groupIntro = mCustomGroupInfo;
		
		groupInfoCommit.failedListener = new BaseAction.FailedListener() {
			
			@Override
			public void onActionFailed(String aErrorMessage) {
				if(listener != null) 
				{
					listener.onFailure(aErrorMessage);
				}
			}
		};
		
		groupInfoCommit.doneEndListener = new BaseAction.DoneEndListener() {
			
			@Override
			public void onActionDoneEnd() 
			{
				if(listener != null) 
				{
					listener.onSuccess();
				}
			}
		};
		
		// Listeners are assigned before start() so the task has them from the outset.
		groupInfoCommit.start();
		
		return actionID;
	}
	
}
