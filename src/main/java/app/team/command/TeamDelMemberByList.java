/*
 * Removes a user from the current user's friends list or blacklist on the server, then from the
 * matching local list.
 */
package app.team.command;

import app.social.BlacklistManager;
import app.social.FriendsListManager;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;
import am.a.a.net.socket.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamDelMemberByList extends Packet {
	public TeamAddMemberByList.ListType listType;
	public long uid;
	
	public TeamDelMemberByList() {
		listType = TeamAddMemberByList.ListType.Friends;
		command = ImCommand.IM_CMD_TEAM_DEL_MEMBER_FROM_WB.getCode();
	}

	@Override
	public final void buildBody() throws JSONException {
		if (uid == 0L) EmojiTextRenderer.logError();
		
		// The list code, 1 or 2, is sent as type.
		json.put("type", listType.getCode());
		json.put("uid", uid);
	}

	@Override
	public final void onResponse(JSONObject jsonRsp)  {
		// Unlike TeamAddMemberByList, this touches only the named list. A user who is missing from
		// that list leaves nothing to save.
		switch (listType) {
		case Friends:
		{
			if (FriendsListManager.getInstance().remove(uid)) {
				FriendsListManager.getInstance().save();
			}
		}
			break;
		case BlackList:
		{
			if (BlacklistManager.getInstance().remove(uid)) {
				BlacklistManager.getInstance().save();
			}
		}
			break;
		}
	}
}
