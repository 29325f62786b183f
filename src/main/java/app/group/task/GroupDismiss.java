/*
 * Dismisses a group in two asynchronous steps run through onLevel: step 1 looks at the cached
 * member list and, when other members remain, sends a group-deleted message to the team; step 2
 * deletes the team on the server. Each step moves on only from its request's receive callback
 * through nextLevel(), and every request failure goes to onRequestError. onRun only checks that
 * groupId is positive and that the current user is logged in.
 */
package app.group.task;

import am.a.a.net.socket.Packet;
import app.action.BaseAction;
import app.animation.EmojiTextRenderer;
import app.chat.InputValidator;
import app.chat.MyselfManager;
import app.group.GroupManager;
import app.im.team.message.TeamMessage;
import app.message.TeamMsgSend;
import app.team.command.TeamDelete;

import imsdk.data.IMMyself;
import imsdk.data.group.IMGroupInfo;

import org.json.JSONObject;

public final class GroupDismiss extends BaseAction
{
	public long groupId;
	
	public GroupDismiss()
	{
		this.maxLevel = 2;
	}
	
	public final void onRun()
	{
		if (this.groupId <= 0)
		{
			this.failIMSDKError();
			return;
		}
		
		if (!MyselfManager.getInstance().isLoggedIn())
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
			IMGroupInfo group = GroupManager.getInstance().getGroupInfo(this.groupId);
			if (group.getMemberList().size() <= 0)
			{
				this.failIMSDKError();
				return;
			}
			
			// A lone member must be the current user, matched by custom user id; then nobody else
			// needs the message and step 2 starts at once. Any other lone member fails the task.
			if (group.getMemberList().size() == 1)
			{
				String customUserId = (String)group.getMemberList().get(0);
				if (!InputValidator.isValidCustomUserID(customUserId))
				{
					this.failIMSDKError();
					return;
				}
				
				if (!customUserId.equals(IMMyself.getCustomUserID()))
				{
					this.failIMSDKError();
					return;
				}
				
				nextLevel();
			}
			else
			{
				// With two or more members the team message goes out first, and TeamDelete is sent
				// only after its reply arrives.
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
						nextLevel();
					}
				};
				
				ctrl.msgType = TeamMessage.TeamMessageType.IMSDKGroupDeleted;
				ctrl.toTeamId = this.groupId;
				ctrl.send();
			}
			
			break;
		}
		case 2:
		{
			EmojiTextRenderer.logMessage("step2");
			TeamDelete ctrl = new TeamDelete();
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
			
			ctrl.send();
			
			break;
		}
		default:
		{
			break;
		}
		}
	}
}
