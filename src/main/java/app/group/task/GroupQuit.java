/*
 * Takes a user out of a group and then announces it to the group. onRun derives a non-zero groupId
 * from groupCode; step 1 sends TeamRemoveMember for the uid from getStartUid(), and step 2,
 * reached only from that reply, sends an IMSDKGroupQuit message to the team. Failures of either
 * request go to onRequestError.
 */
package app.group.task;

import am.a.a.net.socket.Packet;
import am.codec.EncodingUtil;
import app.action.BaseAction;
import app.chat.InputValidator;
import app.im.team.message.TeamMessage;
import app.message.TeamMsgSend;
import app.team.command.TeamRemoveMember;

import org.json.JSONObject;

public final class GroupQuit extends BaseAction {

	private long groupId;
	public String groupCode = "";
	
	public GroupQuit()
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

		// A parsed value of zero is rejected; negative values pass.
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
			ctrl.uid = this.getStartUid();
			
			ctrl.send();
			
			break;
		}
		case 2:
		{
			// The quit message is sent only once the removal has been acknowledged; its reply
			// calls nextLevel() once more after the last step.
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
			
			ctrl.msgType = TeamMessage.TeamMessageType.IMSDKGroupQuit;
			ctrl.toTeamId = this.groupId;
			ctrl.send();

			break;
		}
		default:
		{
			break;
		}
		}
	}
	
	/**
	 * The begin, done and failed hooks do nothing in this task.
	 */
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
