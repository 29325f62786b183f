/*
 * Holds one team's details, filled from a server JSON object by updateFromJson and stored in a
 * file named by the group id. TeamType maps the numeric teamtype code to an enum through a lookup
 * table built once, when the enum class loads.
 */
package app.group;

import am.codec.EncodingUtil;
import app.animation.EmojiTextRenderer;
import app.chat.OrderedIdNameList;

import android.util.SparseArray;

import org.json.JSONException;
import org.json.JSONObject;

public final class PrivateTeamInfo extends OrderedIdNameList {
	public long groupId;
	public TeamType teamType = TeamType.Default;
	public String teamName = "";
	public long uid;
	public long ownerUid;
	public String coreInfo = "";
	public String exInfo = "";
	public long maxCount;

	public PrivateTeamInfo() {
		addPrimaryDir("IPTI");
		addSecondaryDir("IMPrivateTeamInfo");
		depth = 2;
	}

	@Override
	public final boolean isEnabled() {
		if (groupId == 0) {
			return false;
		}

		// For groupId 255 the file name is "ff" and the fallback name is "255".
		fallbackName = Long.valueOf(this.groupId).toString();
		this.name = Long.toHexString(this.groupId);

		return true;
	}

	/**
	 * Fields are assigned one by one, so an early return leaves the earlier ones updated: uid 0
	 * stops after teamName is set, and maxcount 0 is only logged after every field is set. A
	 * missing key throws JSONException out of this method.
	 */
	public final void updateFromJson(JSONObject info) throws JSONException {
		if (groupId == 0) {
			EmojiTextRenderer.logError();
			return;
		}

		long teamId = info.getLong("teamid");
		if (teamId == 0) {
			EmojiTextRenderer.logError();
			return;
		}

		if (teamId != groupId) {
			EmojiTextRenderer.logError();
			return;
		}

		teamType = TeamType.fromValue(info.getInt("teamtype"));
		teamName = info.getString("teamname");
		uid = info.getLong("uid");
		if (uid == 0) {
			EmojiTextRenderer.logError();
			return;
		}
		ownerUid = uid;
		coreInfo = info.getString("coreinfo");
		if (coreInfo.length() > 0) {
			coreInfo = EncodingUtil.base64Decode(coreInfo);
		}
		exInfo = info.getString("exinfo");
		if (exInfo.length() > 0) {
			exInfo = EncodingUtil.base64Decode(exInfo);
		}
		maxCount = info.getLong("maxcount");
		if (maxCount == 0) {
			EmojiTextRenderer.logError();
			return;
		}
	}

	public enum TeamType {
		Default(0), Group(1);

		private final int value;
		private final static SparseArray valuesByCode = new SparseArray();

		static {
			for (TeamType type : TeamType.values()) {
				valuesByCode.put(type.getValue(), type);
			}
		}

		TeamType(int value) {
			this.value = value;
		}

		public final int getValue() {
			return this.value;
		}

		public static TeamType fromValue(int value) {
			// An unknown code returns null, which updateFromJson then stores in teamType.
			TeamType type = (TeamType) valuesByCode.get(value);
			if (type == null) {
				EmojiTextRenderer.logError();
				return null;
			}
			return type;
		}
	}
}
