package app.team.command;

import am.im.ImCommand;
import app.animation.EmojiTextRenderer;
import am.a.a.net.socket.Packet;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TeamGetInfo extends Packet {
	private ArrayList teamIdList;
	
	public TeamGetInfo() {
		teamIdList = new ArrayList();
		command = ImCommand.IM_CMD_TEAM_GET_INFO.getCode();
	}
	
	public final void addTeamId(long a_teamId) {
		boolean containFlag = false;
		for (int i = 0; i < teamIdList.size(); i++) {
			long cachedid = (Long)teamIdList.get(i);
			if (cachedid == a_teamId) {
				containFlag = true;
				break;
			}
		}
		if (!containFlag) {
			teamIdList.add(a_teamId);
		}
	}

	@Override
	public final void buildBody() {
		if (teamIdList.size() == 0) {
			EmojiTextRenderer.logError();
			return;
		}
		if (teamIdList.size() > 4) {
			EmojiTextRenderer.logError();
			return;
		}
		
		JSONArray jArray = new JSONArray(teamIdList);
		json.put("teamidlist", jArray);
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
