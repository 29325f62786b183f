/*
 * Fetches chosen properties for a set of users and merges the answer into the cached user records
 * and into the cid-to-uid bindings in UserManager. Callers add uids and property names first, and
 * buildBody sends both lists. onResponse then reads from each returned entry only the properties
 * that were asked for.
 */
package app.user.command;

import app.user.PrivateUserInfo;
import app.user.UserManager;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;
import am.codec.EncodingUtil;
import am.a.a.net.socket.Packet;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UserGetInfo extends Packet {
	private ArrayList uidList;
	private ArrayList propertyList;
		
	public UserGetInfo() {
		uidList = new ArrayList();
		propertyList = new ArrayList();
		command = ImCommand.IM_CMD_USER_GET_INFO.getCode();
	}
	
	/**
	 * Zero uids are rejected and duplicates ignored, so adding 5, 5 and 7 gives [5, 7].
	 */
	public final void addUid(long uid) {
		if (0L == uid) {
			EmojiTextRenderer.logError();
			return;
		}
		
		Object obj;
		
		Iterator itr = uidList.iterator();
		while (itr.hasNext()) {
			obj = itr.next();
			if (!(obj instanceof Long)) {
				EmojiTextRenderer.logError();
				return;
			}
			if ((Long)obj == uid) {
				return;
			}
		}
		
		uidList.add(uid);
	}
	
	/**
	 * Duplicate names are skipped. The names that onResponse acts on are "cid", "baseinfo" and
	 * "exinfo".
	 */
	public final void addProperty(String property) {
		Object obj;
		
		Iterator itr = propertyList.iterator();
		while (itr.hasNext()) {
			obj = itr.next();
			if (!(obj instanceof String)) {
				EmojiTextRenderer.logError();
				return;
			}
			if (((String)obj).equals(property)) {
				return;
			}
		}
		
		propertyList.add(property);
	}
	
	@Override
	public final void buildBody() throws JSONException {
		// Both lists must be non-empty.
		if (uidList.size() == 0) {
			EmojiTextRenderer.logError();
			return;
		}
		if (propertyList.size() == 0) {
			EmojiTextRenderer.logError();
			return;
		}
		
		json.put("uidlist", new JSONArray(uidList));
		json.put("propertylist", new JSONArray(propertyList));
	}

	@Override
	public final void onResponse(JSONObject jsonRsp) throws JSONException {
		JSONArray jaInfoList;
		Object oInfoList = jsonRsp.getJSONArray("infolist");
		if (!(oInfoList instanceof JSONArray)) {
			EmojiTextRenderer.logError();
			return;
		}
		jaInfoList = (JSONArray) oInfoList;
		// The answer must hold one entry per requested uid; with uids [5, 7] and a single entry,
		// nothing is applied. After this check, entries are matched by their own uid field, not by
		// position.
		if (jaInfoList.length() != uidList.size()) {
			EmojiTextRenderer.logError();
			return;
		}

		// Any failure below returns from the whole method. Users handled earlier in the loop stay
		// saved, and later ones are skipped.
		for (int i = 0; i < jaInfoList.length(); i++) {
			boolean changed = false;
			
			Object oInfo;
			try {
				oInfo = jaInfoList.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				EmojiTextRenderer.logError();
				EmojiTextRenderer.logToDownloadFile(e.toString());
				return;
			}
			if (!(oInfo instanceof JSONObject)) {
				EmojiTextRenderer.logError();
				return;
			}
			JSONObject joInfo = (JSONObject) oInfo;
			
			long uid;
			try {
				uid = joInfo.getLong("uid");
			} catch (JSONException e) {
				e.printStackTrace();
				EmojiTextRenderer.logError();
				EmojiTextRenderer.logToDownloadFile(e.toString());
				return;
			}
			PrivateUserInfo userInfo = UserManager.getInstance().getUser(uid);

			if (propertyList.contains("cid")) {
				String cid;
				try {
					cid = joInfo.getString("cid");
				} catch (JSONException e) {
					e.printStackTrace();
					EmojiTextRenderer.logError();
					EmojiTextRenderer.logToDownloadFile(e.toString());
					return;
				}
				if (cid.length() == 0) {
					EmojiTextRenderer.logError();
					return;
				}
				
				// an already bound cid must match the server's
				String cachedCid = UserManager.getInstance().getNameByUid(uid);
				// A new cid is bound to the uid and saved at once. A conflicting cid aborts the
				// rest of the loop.
				if (cachedCid.length() > 0) {
					if (!cid.equals(cachedCid)) {
						EmojiTextRenderer.logError();
						return;
					}
				}
				else {
					UserManager.getInstance().bindName(cid, uid);
					UserManager.getInstance().save();
				}
			}
			
			if (propertyList.contains("baseinfo")) {
				String baseinfo;
				String baseinfo_decoded;
				try {
					baseinfo = joInfo.getString("baseinfo");
				} catch (JSONException e) {
					e.printStackTrace();
					EmojiTextRenderer.logError();
					EmojiTextRenderer.logToDownloadFile(e.toString());
					return;
				}
				// The decoded text replaces the cached info text. Saving is deferred to the end of
				// the entry through changed.
				if (baseinfo != null) {
					baseinfo_decoded = EncodingUtil.base64Decode(baseinfo);
					userInfo.setInfoText(baseinfo_decoded);

					changed = true;
				}
			}
			
			if (propertyList.contains("exinfo")) {
				// A missing exinfo key is caught and treated as empty, which clears customInfo. A
				// non-empty value is base64-decoded first.
				String exinfo = null;
				try {
					exinfo = joInfo.getString("exinfo");
				} catch (JSONException e) {
				}
				if (exinfo == null) {
					exinfo = "";
				}
				if (exinfo.length() > 0) {
					exinfo = EncodingUtil.base64Decode(exinfo);
				}
				userInfo.customInfo = exinfo;
				
				// exinfo saves at once rather than through changed.
				userInfo.save();
			}

			if (changed) {
				userInfo.save();
			}
		}
	}
}
