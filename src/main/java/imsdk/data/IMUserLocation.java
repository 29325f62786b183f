/*
 * Reads one user's name, latitude and longitude. The uid comes from PrivateUserInfo.locationUid at
 * construction. Every getter looks the record up again through UserManager, so its values follow
 * later changes to that user. A missing record logs an error and yields an empty string or 0.
 */
package imsdk.data;

public final class IMUserLocation {

	private long mUID;

	/**
	 * 构造方法
	 */
	public IMUserLocation() {
		// A zero uid leaves mUID at its default 0, and every later lookup then uses uid 0.
		if (app.user.PrivateUserInfo.locationUid == 0) {
			app.animation.EmojiTextRenderer.logError();
			return;
		}
		this.mUID = app.user.PrivateUserInfo.locationUid;
	}

	/**
	 * 返回自定义用户id
	 * @return 自定义用户id
	 */
	public String getCustomUserID() {
		app.user.PrivateUserInfo userInfo = app.user.UserManager.getInstance().getUser(mUID);
		if (userInfo == null) {
			app.animation.EmojiTextRenderer.logError();
			return "";
		}
		return userInfo.getName();
	}

	/**
	 * 返回纬度
	 * @return 纬度
	 */
	public double getLatitude() {
		app.user.PrivateUserInfo userInfo = app.user.UserManager.getInstance().getUser(mUID);
		if (userInfo == null) {
			app.animation.EmojiTextRenderer.logError();
			// The fallback 0 cannot be told apart from a real latitude of 0, and the same holds
			// for longitude below.
			return 0;
		}
		return userInfo.latitude;
	}

	/**
	 * 返回经度
	 * @return 经度
	 */
	public double getLongitude() {
		app.user.PrivateUserInfo userInfo = app.user.UserManager.getInstance().getUser(mUID);
		if (userInfo == null) {
			app.animation.EmojiTextRenderer.logError();
			return 0;
		}
		return userInfo.longitude;
	}

}
