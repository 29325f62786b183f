/*
 * Sends a request to add one user to a team and, once the server answers, mirrors the change in
 * the locally stored team record. The caller sets teamId and uid before sending; buildBody writes
 * them into the body, and onResponse reuses the same two fields to update the cached team.
 */
package app.team.command;

import app.group.GroupManager;
import app.group.PrivateTeamInfo;
import app.user.UserManager;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;
import am.codec.NotificationCenter;
import am.a.a.net.socket.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamAddMember extends Packet {
	public long uid;
	public long teamId;

	public TeamAddMember() {
		command = ImCommand.IM_CMD_TEAM_ADD_MEMBER.getCode();
	}

	@Override
	public final void buildBody() throws JSONException {
		if (teamId == 0L) {
			EmojiTextRenderer.logError();
			return;
		}
		if (uid == 0L) {
			EmojiTextRenderer.logError();
			return;
		}
		
		json.put("teamid", teamId);
		json.put("uid", uid);
	}

	@Override
	public final void onResponse(JSONObject jsonRsp) {
		PrivateTeamInfo teamInfo = GroupManager.getInstance().getGroup(teamId);
		// The member is added and saved before the Group-only notification below. The record
		// therefore keeps the change even when the uid has no bound cid and GroupMemberAdded is
		// skipped.
		teamInfo.add(uid);
		teamInfo.save();
		
		if (teamInfo.teamType == PrivateTeamInfo.TeamType.Group) {
			String cid;
			if ((cid = UserManager.getInstance().getNameByUid(uid)).length() == 0) {
				EmojiTextRenderer.logError();
				return;
			}
			
			NotificationCenter.getInstance().post("GroupMemberAdded:" + teamInfo.groupId, cid);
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
