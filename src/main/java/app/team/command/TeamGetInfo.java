/*
 * Fetches details for up to four teams in one request and writes each returned team into its
 * cached record. It then posts a TeamUpdated notification keyed by the team's group id. Ids are
 * collected with addTeamId before sending.
 */
package app.team.command;

import app.group.GroupManager;
import app.group.PrivateTeamInfo;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;
import am.codec.NotificationCenter;
import am.a.a.net.socket.Packet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TeamGetInfo extends Packet {
	private ArrayList teamIdList;
	
	public TeamGetInfo() {
		teamIdList = new ArrayList();
		command = ImCommand.IM_CMD_TEAM_GET_INFO.getCode();
	}
	
	/**
	 * A linear scan keeps the ids unique: adding 3, 3 and 8 leaves [3, 8].
	 */
	public final void addTeamId(long teamId) {
		boolean containFlag = false;
		for (int i = 0; i < teamIdList.size(); i++) {
			long cachedid = (Long)teamIdList.get(i);
			if (cachedid == teamId) {
				containFlag = true;
				break;
			}
		}
		if (!containFlag) {
			teamIdList.add(teamId);
		}
	}

	@Override
	public final void buildBody() throws JSONException {
		if (teamIdList.size() == 0) {
			EmojiTextRenderer.logError();
			return;
		}
		// Five or more ids are refused, so a larger set has to be sent in batches of at most four.
		if (teamIdList.size() > 4) {
			EmojiTextRenderer.logError();
			return;
		}
		
		JSONArray jArray = new JSONArray(teamIdList);
		json.put("teamidlist", jArray);
	}

	@Override
	public final void onResponse(JSONObject jsonRsp) throws JSONException {
		// each team in the answer is stored, and its observers are told
		JSONArray teamInfoList = jsonRsp.getJSONArray("teaminfolist");
		for (int i = 0; i < teamInfoList.length(); i++) {
			JSONObject info = teamInfoList.getJSONObject(i);
			// Entries are matched by the teamid inside each entry, not by request order. The
			// record to fill comes from getGroup by that id.
			PrivateTeamInfo teamInfo = GroupManager.getInstance().getGroup(info.getLong("teamid"));
			teamInfo.updateFromJson(info);
			teamInfo.save();
			NotificationCenter.getInstance().postEmpty("TeamUpdated:" + teamInfo.groupId);
		}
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
