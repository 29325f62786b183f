/*
 * Requests all teams of the given uid, and a zero uid is logged and leaves the body without it.
 * This class does nothing with the answer and logs a timeout.
 */
package app.team.command;

import am.im.ImCommand;
import app.animation.EmojiTextRenderer;
import am.a.a.net.socket.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamGetAll extends Packet {
	public long uid;
	
	public TeamGetAll() {
		command = ImCommand.IM_CMD_TEAM_GET_ALL.getCode();
	}

	@Override
	public final void buildBody() throws JSONException {
		if (uid == 0L) {
			EmojiTextRenderer.logError();
			return;
		}
		
		json.put("uid", uid);
	}

	@Override
	public final void onResponse(JSONObject jsonRsp) {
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
