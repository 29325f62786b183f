/*
 * Looks up an IMGroupInfo by group ID string, returning null on failure. A static field records
 * why the last lookup failed. Validation and server-side errors set that field; a zero numeric ID
 * only logs.
 */
package imsdk.data.group;

import app.chat.InputValidator;
import app.group.GroupManager;
import app.animation.EmojiTextRenderer;
import am.codec.EncodingUtil;

public final class IMSDKGroup {

	/**
	 * Static and shared by all callers; a successful lookup does not clear it.
	 */
	private static String sLastError = "";


	public static IMGroupInfo getGroupInfo(String aGroupID)
	{
		// 参数合法性检查
		if (!InputValidator.isValidGroupID(aGroupID)) {
			sLastError = InputValidator.getLastError();
			return null;
		}
		// 获取GroupID
		long groupID = EncodingUtil.parseHexLong(aGroupID);
		if (groupID == 0) {
			// This path logs but leaves sLastError unchanged, so getLastError may still return an
			// older message.
			EmojiTextRenderer.logError();
			return null;
		}
		// 获取群信息
		IMGroupInfo groupInfo = GroupManager.getInstance().getGroupInfo(groupID);
		if (groupInfo == null) {
			sLastError = "IMSDK Error";
			return null;
		}
		return groupInfo;
	}


	public static String getLastError() {
		// Returns "" until some lookup has failed.
		return sLastError;
	}
}
