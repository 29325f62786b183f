/*
 * Puts a user on the current user's friends list or blacklist through the server, then updates
 * both local lists so that they stay disjoint. The ListType code goes out as "type", and the same
 * listType picks the branch in onResponse.
 */
package app.team.command;

import app.chat.MyselfManager;
import app.social.BlacklistManager;
import app.social.FriendsListManager;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;
import am.a.a.net.socket.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamAddMemberByList extends Packet {
	/**
	 * Codes 1 and 2 are the values the server receives. TeamDelMemberByList and
	 * TeamGetMemberByList reuse this enum.
	 */
	public static enum ListType {
		Friends(1), BlackList(2);
		
		private final int code;
		ListType(int code) {
			this.code = code;
		}
		public final int getCode() {
			return code;
		}
	}
	
	public ListType listType;
	public long uid;
	
	public TeamAddMemberByList() {
		listType = ListType.Friends;
		command = ImCommand.IM_CMD_TEAM_ADD_MEMBER_2_WB.getCode();
	}

	@Override
	public final void buildBody() throws JSONException {
		if (uid == 0L) {
			EmojiTextRenderer.logError();
			return;
		}
		// The current user cannot be put on their own list.
		if (uid == MyselfManager.getInstance().getUid()) {
			EmojiTextRenderer.logError();
			return;
		}
		
		json.put("uid", uid);
		json.put("type", listType.getCode());
	}

	@Override
	public final void onResponse(JSONObject jsonRsp) {
		// a user sits on one list only: adding to one list drops them from the other
		switch (listType) {
		case Friends:
		{
			// add and remove report whether the list changed, and each list is saved only then.
			// Adding a friend who is already listed therefore writes nothing.
			if (FriendsListManager.getInstance().add(uid)) {
				FriendsListManager.getInstance().save();
			}
			if (BlacklistManager.getInstance().remove(uid)) {
				BlacklistManager.getInstance().save();
			}
		}
			break;
		case BlackList:
		{
			if (BlacklistManager.getInstance().add(uid)) {
				BlacklistManager.getInstance().save();
			}
			if (FriendsListManager.getInstance().remove(uid)) {
				FriendsListManager.getInstance().save();
			}
		}
			break;
		}
	}
}
