/*
 * Extends JsonConfig with private static helpers. Each forwards its arguments to one
 * ConversationManager method and returns the result unchanged. The helper names differ from their
 * targets, so the target call decides the effect. getUserIndex returns getMessageCount,
 * getCurrentTime returns getTotalUnread, isReady calls clearAllUnread, and removeUser calls
 * clearUnread.
 */
package imsdk.data.cache;

public final class UserDataBridge extends am.codec.JsonConfig {

	private static java.util.ArrayList getFieldValues() {
		return app.chat.ConversationManager.getFieldValues();
	}

	private static boolean readBytes(String config) {
		return app.chat.ConversationManager.readBytes(config);
	}

	private static void registerDataListener(imsdk.data.IMSDK.OnDataChangedListener onDataChangedListener) {
		app.chat.ConversationManager.setListener(onDataChangedListener);
	}

	private static int getUserIndex(String userId) {
		return app.chat.ConversationManager.getMessageCount(userId);
	}

	private static CurrentUser getUserInfo(String userId, int index) {
		return app.chat.ConversationManager.getMessage(userId, index);
	}

	private static long getCurrentTime() {
		return app.chat.ConversationManager.getTotalUnread();
	}

	private static boolean isReady() {
		return app.chat.ConversationManager.clearAllUnread();
	}

	private static boolean removeUser(String userId) {
		return app.chat.ConversationManager.clearUnread(userId);
	}

	private static String getToken() {
		return app.chat.ConversationManager.getLastError();
	}

}
