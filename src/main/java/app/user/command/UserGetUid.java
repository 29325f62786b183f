/*
 * Resolves custom user ids (cids) to numeric uids for the current app key and records each pair in
 * UserManager. Cids are queued with addCid and sent as cidlist, and the answer's uidlist is read
 * back in the same order.
 */
package app.user.command;

import app.user.UserManager;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;
import am.a.a.net.socket.Packet;

import imsdk.data.IMMyself;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserGetUid extends Packet {
	private ArrayList cidList;

	public UserGetUid() {
		cidList = new ArrayList();
		command = ImCommand.IM_CMD_USER_GET_UID.getCode();
	}

	/**
	 * Unlike UserGetInfo.addUid, there is no duplicate check here, so a repeated cid is sent
	 * twice.
	 */
	public final void addCid(String a_cid) {
		cidList.add(a_cid);
	}

	@Override
	public final void buildBody() throws JSONException {
		if (cidList.size() == 0) {
			EmojiTextRenderer.logError();
			return;
		}
			
		json.put("appkey", IMMyself.getAppKey());
		json.put("cidlist", new JSONArray(cidList));
	}

	@Override
	public final void onResponse(JSONObject jsonRsp) throws JSONException {
		JSONArray jaUidList;
		
		jaUidList = jsonRsp.getJSONArray("uidlist");
		// Pairs are matched by position, so both lists must be equally long. For example, cids
		// ["a", "b"] with uids [11, 12] bind a to 11 and b to 12.
		if (jaUidList.length() != cidList.size()) {
			EmojiTextRenderer.logError();
			return;
		}

		long uid;
		String cid;
		for (int i = 0; i < jaUidList.length(); i++) {
			try {
				uid = jaUidList.getLong(i);
			} catch (JSONException e) {
				e.printStackTrace();
				EmojiTextRenderer.logError();	
				EmojiTextRenderer.logToDownloadFile(e.toString());	
				return;
			}
			// A zero uid or an empty cid stops the loop, and pairs already bound and saved stay.
			if (uid == 0L) {
				EmojiTextRenderer.logError();
				return;
			}
		
			if (!((cid = (String)cidList.get(i)) instanceof String)) {
				EmojiTextRenderer.logError();
				return;
			}
			if (cid.length() == 0) {
				EmojiTextRenderer.logError();
				return;
			}
			
			UserManager.getInstance().bindName(cid, uid);
			UserManager.getInstance().save();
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
