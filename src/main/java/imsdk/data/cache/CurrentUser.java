/*
 * Captures the TeamMessage held in the static TeamMessage.constructingMessage when the object is
 * built, and exposes its fields through user-style getters. getNickname returns json, getTimestamp
 * returns msgId, getLastActive returns time, getStatusCode returns resultCode, and isOnline
 * returns flagged. If nothing was captured, every getter logs an error and returns an empty
 * string, 0 or false.
 */
package imsdk.data.cache;

public final class CurrentUser {

	private static int unsetValue = -1;
	private static int modeNone = 0;
	private static int modeOne = 1;

	/**
	 * Stays null when constructingMessage was null at construction, which sends every getter down
	 * its fallback path.
	 */
	private app.im.team.message.TeamMessage userInfo;

	/**
	 * 构造方法
	 */
	public CurrentUser() {
		// Snapshots TeamMessage.constructingMessage at construction. A later change to it is not
		// seen by this object.
		if (app.im.team.message.TeamMessage.constructingMessage == null) {
			app.animation.EmojiTextRenderer.logError();
			return;
		}
		this.userInfo = app.im.team.message.TeamMessage.constructingMessage;
	}

	/**
	 * 返回用户id
	 * @return 用户id
	 */
	public String getUserId() {
		if (userInfo == null) {
			app.animation.EmojiTextRenderer.logError();
			return "";
		}
		return userInfo.userKey;
	}

	/**
	 * Formats teamId as lowercase hex without padding, so 255 gives "ff". A negative id gives its
	 * 64-bit two's-complement form, so -1 gives sixteen f characters.
	 */
	private String getHexTeamId() {
		if (userInfo == null) {
			app.animation.EmojiTextRenderer.logError();
			return "";
		}
		return Long.toHexString(userInfo.teamId);
	}

	/**
	 * 返回用户昵称
	 * @return 昵称
	 */
	public String getNickname() {
		if (userInfo == null) {
			app.animation.EmojiTextRenderer.logError();
			return "";
		}
		return userInfo.json;
	}

	/**
	 * 返回时间戳
	 * @return 时间戳
	 */
	public long getTimestamp() {
		if (userInfo == null) {
			app.animation.EmojiTextRenderer.logError();
			return 0;
		}
		return userInfo.msgId;
	}

	/**
	 * 返回最后活动时间
	 * @return 最后活动时间
	 */
	public long getLastActive() {
		if (userInfo == null) {
			app.animation.EmojiTextRenderer.logError();
			return 0;
		}
		return userInfo.time;
	}

	/**
	 * 返回StatusCode
	 * @return statusCode
	 */
	public int getStatusCode() {
		if (userInfo == null) {
			app.animation.EmojiTextRenderer.logError();
			return 0;
		}
		return userInfo.resultCode;
	}

	/**
	 * 返回是否在线
	 * @return 是否在线
	 */
	public boolean isOnline() {
		if (userInfo == null) {
			app.animation.EmojiTextRenderer.logError();
			return false;
		}
		return userInfo.flagged;
	}

}
