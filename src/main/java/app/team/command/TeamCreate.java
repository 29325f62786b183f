/*
 * Asks the server to create a team of the given type and name, then builds the local team record
 * from the returned id and capacity.
 */
package app.team.command;

import app.chat.MyselfManager;
import app.group.GroupManager;
import app.group.PrivateTeamInfo;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;
import am.a.a.net.socket.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamCreate extends Packet{
	public PrivateTeamInfo.TeamType teamType;
	public String teamName;
	
	public TeamCreate() {
		teamType = PrivateTeamInfo.TeamType.Default;
		teamName = "";
		command = ImCommand.IM_CMD_TEAM_CREATE.getCode();
	}
	
	@Override
	public final void buildBody() throws JSONException {
		json.put("teamtype", teamType.getValue());
		json.put("teamname", teamName);
	}
	
	@Override
	public final void onResponse(JSONObject jsonRsp) throws JSONException {
		// An answer is dropped, and no record is written, when getUid() differs from the current
		// user's uid.
		if (MyselfManager.getInstance().getUid() != getUid()) {
			return;
		}
		
		long teamId = jsonRsp.getLong("teamid");
		if (teamId == 0L) {
			EmojiTextRenderer.logError();
			return;
		}
		
		// getLong throws when teamid or maxcount is missing, before anything is stored.
		long maxCount = jsonRsp.getLong("maxcount");
		PrivateTeamInfo teamInfo = GroupManager.getInstance().getGroup(teamId);
		teamInfo.teamType = teamType;
		teamInfo.teamName = teamName;
		// The creator is stored as uid, as owner and as the first member.
		teamInfo.uid = getUid();
		teamInfo.ownerUid = getUid();
		teamInfo.maxCount = maxCount;
		teamInfo.add(getUid());
		teamInfo.save();
		
		// registered after its type is set, so addTeamID also lists it among the groups
		MyselfManager.getInstance().addTeamID(teamId);
		MyselfManager.getInstance().save();
	}
}
