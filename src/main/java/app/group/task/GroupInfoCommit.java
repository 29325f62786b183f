/*
 * Changes a group's name and/or intro on the server, then sends an info-update message to the
 * group. onRun checks the code and derives groupId; step 1 compares the values with the cached
 * PrivateTeamInfo and sends TeamSetInfo; step 2 posts the update message once that request's reply
 * arrives. Failures of either request go to onRequestError.
 */
package app.group.task;

import am.a.a.net.socket.Packet;
import am.codec.EncodingUtil;
import app.action.BaseAction;
import app.chat.InputValidator;
import app.group.GroupManager;
import app.group.PrivateTeamInfo;
import app.im.team.message.TeamMessage;
import app.message.TeamMsgSend;
import app.team.command.TeamSetInfo;

import org.json.JSONObject;

public final class GroupInfoCommit extends BaseAction
{
	public String groupCode;
	public String groupName;
	public String groupIntro;

	private long groupId;
	
	public GroupInfoCommit()
	{
		this.maxLevel = 2;
	}
	
	public final void onRun()
	{
		if (!InputValidator.isValidGroupID(this.groupCode))
		{
			this.failIMSDKError();
			return;
		}
		
		// At least one of name and intro must be set; both null fails the task.
		if (this.groupName == null && this.groupIntro == null)
		{
			this.failIMSDKError();
			return;
		}

		this.groupId = EncodingUtil.parseHexLong(this.groupCode);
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
			// A field counts as a change only when it is non-null and differs from the cache; once
			// the name has changed, the intro is not compared. Example: a name equal to the cached
			// name and a null intro give no change, so the task fails with "nothing to commit".
			boolean nothing = true;

			PrivateTeamInfo group = GroupManager.getInstance().getGroup(this.groupId);

			if (this.groupName != null && !this.groupName.equals(group.teamName))
			{
				nothing = false;
			}
			else if (this.groupIntro != null && !this.groupIntro.equals(group.exInfo))
			{
				nothing = false;
			}
			
			if (nothing)
			{
				fail("nothing to commit");
				return;
			}
			
			TeamSetInfo ctrl = new TeamSetInfo();
			ctrl.teamId = this.groupId;
			// Both fields are passed as they are, including null or unchanged ones.
			ctrl.teamName = this.groupName;
			ctrl.exInfo = this.groupIntro;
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
			
			ctrl.send();
			
			break;
		}
		case 2:
		{
			TeamMsgSend ctrl = new TeamMsgSend();

			ctrl.msgType = TeamMessage.TeamMessageType.IMSDKGroupInfoUpdate;
			ctrl.toTeamId = this.groupId;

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
