/*
 * Adds a user to a group or removes one, chosen by isRemoval, then notifies the user and the
 * group. onRun checks userId and groupId; step 1 calls loadByName with the custom user id, step 2
 * reads that user's uid from UserManager and sends the add or remove request, and step 3 sends the
 * notices. Steps 2 and 3 move on only from request receive callbacks, and every request failure
 * goes to onRequestError.
 */
package app.group.task;

import am.a.a.net.socket.Packet;
import app.action.BaseAction;
import app.chat.InputValidator;
import app.chat.MyselfManager;
import app.im.team.message.TeamMessage;
import app.im.user.message.UserMessage;
import app.message.TeamMsgSend;
import app.message.UserMsgSend;
import app.team.command.TeamAddMember;
import app.team.command.TeamRemoveMember;
import app.user.UserManager;

import org.json.JSONObject;

// 邀请他人进群 / 将成员移出群
public final class GroupMemberChange extends BaseAction
{
	public String userId = "";
	public long groupId;
	/**
	 * Selects the request in step 2 and the message types in step 3.
	 */
	public boolean isRemoval = false;
	
	/**
	 * Resolved in step 2 and reused by step 3 for the self check and the user notice.
	 */
	private long uid;
	
	/**
	 * Step 3 sends the user and team notices together; their replies can arrive in either order,
	 * and whichever reply sets its flag second calls nextLevel().
	 */
	private boolean userNoticeDone = false;
	private boolean teamNoticeDone = false;
	
	public GroupMemberChange()
	{
		this.maxLevel = 3;
	}
	
	public final void onRun()
	{
		if (!InputValidator.isValidCustomUserID(this.userId))
		{
			this.failIMSDKError();
			return;
		}
		
		// Only zero is rejected here; the id is not checked further.
		if (this.groupId == 0)
		{
			this.failIMSDKError();
			return;
		}
	}
	
	public final void onLevel(int level)
	{
		switch (level)
		{
		case 0:
		{
			break;
		}
		case 1:
		{
			loadByName(this.userId);
			break;
		}
		case 2:
		{
			uid = UserManager.getInstance().getUidByName(this.userId);
			// A uid of 0 means the custom id did not resolve, so no membership request is sent.
			if (uid == 0)
			{
				failIMSDKError();
				return;
			}
			
			if (this.isRemoval)
			{
				TeamRemoveMember ctrl = new TeamRemoveMember();
				ctrl.failListener = new Packet.FailListener()
				{
					public final void onCommonFailed(Packet.FailReason reason, long statusCode, JSONObject data)
					{
						onRequestError(reason);
					}
				};
				ctrl.recvListener = new Packet.RecvListener()
				{
					public final void onRecvEnd(JSONObject data)
					{
						nextLevel();
					}
				};
				ctrl.teamId = this.groupId;
				ctrl.uid = this.uid;
				
				ctrl.send();
			}
			else
			{
				TeamAddMember ctrl = new TeamAddMember();
				ctrl.failListener = new Packet.FailListener()
				{
					public final void onCommonFailed(Packet.FailReason reason, long statusCode, JSONObject data)
					{
						onRequestError(reason);
					}
				};
				ctrl.recvListener = new Packet.RecvListener()
				{
					public final void onRecvEnd(JSONObject data)
					{
						nextLevel();
					}
				};
				ctrl.teamId = this.groupId;
				ctrl.uid = this.uid;
				
				ctrl.send();
			}
			
			break;
		}
		case 3:
		{
			// When the affected user is the current user, no direct user notice is sent, and a
			// removal drops the group from local state through removeTeamID.
			if (uid == MyselfManager.getInstance().getUid())
			{
				if (this.isRemoval)
				{
					MyselfManager.getInstance().removeTeamID(this.groupId);
					MyselfManager.getInstance().save();
				}
				// 不发送用户通知，视为已完成
				userNoticeDone = true;
			}
			else
			{
				UserMsgSend ctrl = new UserMsgSend();
				
				ctrl.failListener = new Packet.FailListener()
				{
					public final void onCommonFailed(Packet.FailReason reason, long statusCode, JSONObject data)
					{
						onRequestError(reason);
					}
				};
				ctrl.recvListener = new Packet.RecvListener()
				{
					public final void onRecvEnd(JSONObject data)
					{
						userNoticeDone = true;
						if (teamNoticeDone)
						{
							nextLevel();
						}
					}
				};
				
				ctrl.toUid = uid;
				ctrl.msgType = this.isRemoval ? UserMessage.UserMessageType.IMSDKGroupNoticeBeRemoved :
					UserMessage.UserMessageType.IMSDKGroupNoticeBeAdded;
				// The group id is sent as lowercase hex; groupId 255 becomes "ff".
				ctrl.content = Long.toHexString(this.groupId);

				ctrl.send();
			}
			
			// The team notice is always sent, with the custom user id as content. In the self case
			// userNoticeDone is already true when this is sent, so its reply alone completes the
			// step.
			TeamMsgSend ctrl = new TeamMsgSend();
			
			ctrl.failListener = new Packet.FailListener()
			{
				public final void onCommonFailed(Packet.FailReason reason, long statusCode, JSONObject data)
				{
					onRequestError(reason);
				}
			};
			ctrl.recvListener = new Packet.RecvListener()
			{
				public final void onRecvEnd(JSONObject data)
				{
					teamNoticeDone = true;
					if (userNoticeDone)
					{
						nextLevel();
					}
				}
			};
			
			ctrl.toTeamId = this.groupId;
			ctrl.content = this.userId;
			ctrl.msgType = this.isRemoval ? TeamMessage.TeamMessageType.IMSDKGroupUserRemoved :
				TeamMessage.TeamMessageType.IMSDKGroupNewUser;
			ctrl.send();
			
			break;
		}
		default:
		{
			break;
		}
		}
	}
	
	@Override
	public void onBegin() {
		
	}
	
	@Override
	public void onDone() {
		
	}
	
	@Override
	public void onFailed(String reason) {
		
	}
}
