/*
 * Replaces the locally stored member list of a group with the server's. Step 1 fetches the member
 * uids into memberIds, step 2 fetches info for members whose names are not cached, and onDone
 * writes memberIds into the cached PrivateTeamInfo, saves it and posts a per-group notification.
 * memberIds is the state shared by the receive callback, step 2 and onDone.
 */
package app.group.task;

import am.a.a.net.socket.Packet;
import am.codec.EncodingUtil;
import am.codec.NotificationCenter;
import app.action.BaseAction;
import app.animation.EmojiTextRenderer;
import app.chat.InputValidator;
import app.group.GroupManager;
import app.group.PrivateTeamInfo;
import app.team.command.TeamGetMembers;
import app.user.UserManager;
import app.user.command.UserGetInfo;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 从服务器同步群成员到本地群组信息
public final class GroupMemberSync extends BaseAction
{
	private long groupId;
	private ArrayList memberIds = new ArrayList();
	public String groupCode;
	
	public GroupMemberSync()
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
			TeamGetMembers ctrl = new TeamGetMembers();
			ctrl.teamId = this.groupId;
			ctrl.failListener = new Packet.FailListener()
			{
				public final void onCommonFailed(Packet.FailReason reason, long statusCode, JSONObject data)
				{
					onRequestError(reason);
				}
			};
			ctrl.recvListener = new Packet.RecvListener()
			{
				public final void onRecvEnd(JSONObject data) throws JSONException
				{
					JSONArray members = data.getJSONArray("members");
					long uid;

					// Cleared first so a repeated reply does not add the same uids twice.
					memberIds.clear();
					for (int i=0; i < members.length(); ++i)
					{
						uid = members.getLong(i);
						// A zero uid stops the parse: it logs and returns without calling
						// nextLevel().
						if (uid == 0)
						{
							EmojiTextRenderer.logError();
							return;
						}
						memberIds.add(Long.valueOf(uid));
					}
					
					nextLevel();
				}
			};
			
			ctrl.send();
			
			break;
		}
		case 2:
		{
			UserGetInfo ctrl = new UserGetInfo();
			boolean request = false;
			Long uid;
			for (Object obj : memberIds)
			{
				uid = (Long)obj;
				String name = UserManager.getInstance().getNameByUid(uid.longValue());
				// An empty name marks a uid to request; the requested users' cid property is asked
				// for too.
				if (name.length() <= 0)
				{
					ctrl.addUid(uid.longValue());
					request = true;
				}
			}
			
			// All names are cached: step 2 finishes without a request.
			if (!request)
			{
				nextLevel();
				break;
			}
			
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
	
	public final void onBegin()
	{
	}
	
	public final void onDone()
	{
		PrivateTeamInfo group = GroupManager.getInstance().getGroup(this.groupId);
		// clear followed by addAll replaces the whole list instead of merging into it.
		group.clear();
		group.addAll(this.memberIds);
		group.save();

		// The key uses the decimal groupId, not groupCode: groupId 31 posts
		// "GroupMemberUpdated:31".
		NotificationCenter.getInstance().postEmpty("GroupMemberUpdated:" + this.groupId);
	}
	
	public final void onFailed(String reason)
	{
	}
}
