/*
 * Updates a team's name and/or extra info on the server and, when the server answers, copies the
 * same values into the cached team record. A null field means the value is left unchanged.
 */
package app.team.command;

import app.group.GroupManager;
import app.group.PrivateTeamInfo;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;
import am.codec.EncodingUtil;
import am.a.a.net.socket.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamSetInfo extends Packet {
	public long teamId;
	public String teamName;
	public String exInfo;
	
	public TeamSetInfo() {
		teamName = null;
		exInfo = null;
		
		command = ImCommand.IM_CMD_TEAM_SET_INFO.getCode();
	}
	
	@Override
	public final void buildBody() throws JSONException {
		if (teamId == 0L) {
			EmojiTextRenderer.logError();
			return;
		}
		
		// At least one field must be set; with both null there is nothing to change.
		if (teamName == null && exInfo == null) {
			EmojiTextRenderer.logError();
			return;
		}
		
		json.put("teamid", teamId);
		if (teamName != null)
			json.put("teamname", teamName);
		// exInfo travels base64-encoded, but onResponse stores the plain text locally.
		if (exInfo != null)
			json.put("exinfo", EncodingUtil.base64Encode(exInfo));
	}

	@Override
	public final void onResponse(JSONObject jsonRsp) {
		PrivateTeamInfo teamInfo = GroupManager.getInstance().getGroup(teamId);		
		// This uses the same null test as buildBody, so only the fields that were sent are
		// written.
		if (teamName != null) {
			teamInfo.teamName = teamName;		
		}
		if (exInfo != null) {
			teamInfo.exInfo = exInfo;
		}
		teamInfo.save();
	}

	@Override
	public final void onTimeout() {
		EmojiTextRenderer.logError();
	}

	@Override
	public final void onSent() {
	}

	@Override
	public final void onFinish() {
	}
}
