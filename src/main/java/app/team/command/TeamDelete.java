/*
 * Asks the server to delete a team and, on success, drops its id from the current user's team list
 * and saves that list.
 */
package app.team.command;

import app.chat.MyselfManager;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;
import am.a.a.net.socket.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamDelete extends Packet {
	public long teamId;

	public TeamDelete() {
		command = ImCommand.IM_CMD_TEAM_DELETE.getCode();
	}

	@Override
	public final void buildBody() throws JSONException {
		if (teamId == 0L) {
			EmojiTextRenderer.logError();
			return;
		}
		
		json.put("teamid", teamId);
	}

	@Override
	public final void onResponse(JSONObject jsonRsp) {
		// The cached team record is not touched here; only the id list changes.
		MyselfManager.getInstance().removeTeamID(teamId);
		MyselfManager.getInstance().save();
	}
}
