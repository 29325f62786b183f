/*
 * Requests the member list of one team. The body is built only when teamId is nonzero and
 * MyselfManager reports a nonzero uid for the current user. This class ignores both the answer and
 * any timeout.
 */
package app.team.command;

import app.chat.MyselfManager;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;
import am.a.a.net.socket.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamGetMembers extends Packet {
	public long teamId;
	
	public TeamGetMembers() {
		command = ImCommand.IM_CMD_TEAM_GET_MEMBERS.getCode();
	}
	
	@Override
	public final void buildBody() throws JSONException {
		if (teamId == 0L) {
			EmojiTextRenderer.logError();
			return;
		}

		long selfUid = MyselfManager.getInstance().getUid();
		if (selfUid == 0L) {
			EmojiTextRenderer.logError();
			return;
		}
		
		json.put("teamid", teamId);
		json.put("uid", getUid());
	}

	@Override
	public final void onResponse(JSONObject jsonRsp) {
	}

	@Override
	public final void onTimeout() {
	}

	@Override
	public final void onSent() {
	}

	@Override
	public final void onFinish() {
	}
}
