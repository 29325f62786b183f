/*
 * Loads a group's details, its member ids and any missing member names, then completes through
 * done(). onRun turns groupCode into groupId; step 1 sends the info and member requests; the
 * member reply moves to step 2, which fetches names for members with no cached name. The two flags
 * record which path has finished, so completion waits for both.
 */
package app.group.task;

import am.a.a.net.socket.Packet;
import am.codec.EncodingUtil;
import app.action.BaseAction;
import app.chat.InputValidator;
import app.group.GroupManager;
import app.group.PrivateTeamInfo;
import app.team.command.TeamGetInfo;
import app.team.command.TeamGetMembers;
import app.user.UserManager;
import app.user.command.UserGetInfo;

import org.json.JSONObject;

/**
 * Loads group details and members in parallel. done() runs only once both detailLoaded and
 * membersLoaded are set, by whichever path completes last.
 */
public final class GroupLoad extends BaseAction
{
	public String groupCode = "";
	private long groupId;
	private boolean detailLoaded = false;
	private boolean membersLoaded = false;
	
	public GroupLoad()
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

		this.groupId = EncodingUtil.parseHexLong(this.groupCode);
		// Zero and negative parsed ids are both rejected.
		if (this.groupId <= 0)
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
			// The info and member requests are sent together. The info reply fails a team that is
			// not a group, and calls done() only if the member path has already completed.
			TeamGetInfo info = new TeamGetInfo();
			info.failListener = new Packet.FailListener()
			{
				public final void onCommonFailed(Packet.FailReason reason, long statusCode, JSONObject data)
				{
					onRequestError(reason);
				}
			};
			info.recvListener = new Packet.RecvListener()
			{
				public final void onRecvEnd(JSONObject data)
				{
					// The flag is set before the type check, so a step 2 that runs later sees it
					// and repeats the check itself.
					detailLoaded = true;
					if (GroupManager.getInstance().getGroup(groupId).teamType != PrivateTeamInfo.TeamType.Group)
					{
						failIMSDKError();
						return;
					}
					if (membersLoaded)
					{
						done();
					}
				}
			};
			info.addTeamId(groupId);
			info.send();

			TeamGetMembers members = new TeamGetMembers();
			members.failListener = new Packet.FailListener()
			{
				public final void onCommonFailed(Packet.FailReason reason, long statusCode, JSONObject data)
				{
					onRequestError(reason);
				}
			};
			members.recvListener = new Packet.RecvListener()
			{
				public final void onRecvEnd(JSONObject data)
				{
					nextLevel();
				}
			};
			members.teamId = this.groupId;
			
			members.send();
			
			break;
		}
		case 2:
		{
			PrivateTeamInfo group = GroupManager.getInstance().getGroup(this.groupId);

			// The type check runs here only if the info reply came first; otherwise the info
			// callback does it when it arrives.
			if (detailLoaded && group.teamType != PrivateTeamInfo.TeamType.Group)
			{
				failIMSDKError();
				return;
			}
			
			// No member ids means nothing to fetch, so the member path is finished at once.
			if (group.getIds().size() == 0)
			{
				membersLoaded = true;
				if (detailLoaded)
				{
					done();
				}
				break;
			}
			
			UserGetInfo ctrl = new UserGetInfo();
			boolean request = false;
			Long uid;
			// Only uids whose cached name is empty are requested; for ids 5 and 7 with a name
			// cached only for 5, the request carries just 7.
			for (Object obj : group.getIds())
			{
				uid = (Long)obj;
				String name = UserManager.getInstance().getNameByUid(uid.longValue());
				if (name.length() == 0)
				{
					ctrl.addUid(uid.longValue());
					request = true;
				}
			}
			
			// Every name is already cached: no request is sent and the member path is finished.
			if (!request)
			{
				membersLoaded = true;
				if (detailLoaded)
				{
					done();
				}
				break;
			}
			
			// Asks for the cid property of each requested user.
			ctrl.addProperty("cid");
			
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
					// The member path ends when the name reply arrives.
					membersLoaded = true;
					if (detailLoaded)
					{
						done();
					}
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
