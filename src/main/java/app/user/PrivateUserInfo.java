/*
 * Holds one user's profile data, stored in a file named by the uid in hex. The uid is not passed
 * to the constructor: it is read from UserManager.getConstructingUid, which UserManager.getUser
 * sets around the new call. getUserLocation uses the static locationUid the same way for
 * IMUserLocation.
 */
package app.user;

import am.codec.JsonConfig;
import app.animation.EmojiTextRenderer;
import app.chat.MyselfManager;

import imsdk.data.IMUserLocation;

import org.json.JSONException;
import org.json.JSONObject;

public class PrivateUserInfo extends JsonConfig {
	public static long locationUid;

	protected long uid;
	protected String infoText = "";
	protected JSONObject infoJson = new JSONObject();
	protected String profileKey = "";

	private String customUserId;
	private String customUserInfo;
	/** 自定义用户信息(服务端的exinfo). */
	public String customInfo = "";
	public String remark = "";

	private IMUserLocation userLocation;

	private long updateTime;
	public double latitude;
	public double longitude;

	private String cachedName = "";

	public PrivateUserInfo() {
		addExcludedField("userLocation");
		addExcludedField("customUserId");

		addPrimaryDir("IPUI");
		addSecondaryDir("IMPrivateUserInfo");

		// Only a MyselfManager may be built without a constructing uid set.
		if ((UserManager.getConstructingUid() == 0) && !(this instanceof MyselfManager)) {
			EmojiTextRenderer.logError();
		}
		this.uid = UserManager.getConstructingUid();
	}

	@Override
	public final boolean isEnabled() {
		if (this.uid == 0) {
			return false;
		}

		this.name = Long.toHexString(this.uid);
		this.fallbackName = new StringBuilder().append(this.uid).toString();

		return true;
	}

	public final String getName() {
		if (uid == 0) {
			return "";
		}

		// An empty name is not remembered as found, so the lookup repeats until a name is bound.
		if (cachedName.length() == 0) {
			cachedName = UserManager.getInstance().getNameByUid(uid);
		}

		return cachedName;
	}

	public final String getRemark() {
		return remark;
	}

	public final String getInfoText() {
		return infoText;
	}

	public final void setInfoText(String text) {
		if (text == null) {
			text = "";
		}

		EmojiTextRenderer.logMessage(text);

		if (infoText.equals(text)) {
			return;
		}

		infoText = text;

		// Both are cleared before parsing, so text that is not JSON leaves both empty; JSON
		// without "p" keeps the parsed object but leaves profileKey empty.
		infoJson = new JSONObject();
		profileKey = "";

		try {
			infoJson = new JSONObject(infoText);
			profileKey = infoJson.getString("p");
		} catch (JSONException e) {
			e.printStackTrace();
			EmojiTextRenderer.logError();
			return;
		}
	}

	public final String getProfileKey() {
		return profileKey;
	}

	public final long getUid() {
		return uid;
	}

	public final IMUserLocation getUserLocation() {
		if (userLocation == null) {
			locationUid = uid;
			userLocation = new IMUserLocation();
			locationUid = 0;
		}

		return userLocation;
	}
}
