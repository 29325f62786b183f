/*
 * Requests the members of the current user's friends list or blacklist, sending the ListType code
 * as type. The guard accepts only codes 1 and 2, which are the two values ListType defines. This
 * class does not process the answer, and a timeout is logged.
 */
package app.team.command;

import am.im.ImCommand;
import app.animation.EmojiTextRenderer;
import am.a.a.net.socket.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamGetMemberByList extends Packet {
	public TeamAddMemberByList.ListType listType;

	public TeamGetMemberByList() {
		listType = TeamAddMemberByList.ListType.Friends;
		command = ImCommand.IM_CMD_TEAM_GET_MEMBER_FROM_WB.getCode();
	}

	@Override
	public final void buildBody() throws JSONException {
		if (listType.getCode() != 1 && listType.getCode() != 2) {
			EmojiTextRenderer.logError();
			return;
		}

		json.put("type", listType.getCode());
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
