/*
 * Sends and receives custom messages for the signed-in user. A static initializer subscribes to
 * "IMReceiveCustomMessage" notifications and passes each message that clears its checks to the
 * single registered listener. send validates its input and allows at most one send per 1000 ms. It
 * then saves a Custom UserMessage keyed by a whole-second action id, records it in the receiver's
 * custom history and announces that change. Last, it starts a FileSendAction whose callbacks mark
 * the message sent or report the error. The last-send time and the listener are static and shared
 * by all callers.
 */
package imsdk.data.custommessage;

import im.api.IMFacade;

import imsdk.data.IMMyself;

public final class IMMyselfCustomMessage extends IMFacade {

	/**
	 * Holds the millisecond clock of the last send that passed validation, and 0 means no send
	 * yet. It is stamped before the message is created, so a send that later stops at the cache or
	 * history step still counts toward the limit.
	 */
	private static long sLastSendCustomMessageTime;

	/**
	 * Holds a single listener. Setting a new one replaces the old, and null stops delivery while
	 * the subscription stays active.
	 */
	private static OnReceiveCustomMessageListener sReceiveCustomMessageListener;

	static {
		// Runs once, when Java first initializes this class. Notifications are only handled after
		// some code has used the class, for example by calling send or setting the listener.
		am.codec.NotificationCenter.getInstance().subscribe("IMReceiveCustomMessage", new java.util.Observer() {
			@Override
			public void update(java.util.Observable observable, Object argument) {
				if (!(argument instanceof app.im.user.message.UserMessage)) {
					app.animation.EmojiTextRenderer.logError();
					return;
				}
				app.im.user.message.UserMessage userMessage = (app.im.user.message.UserMessage) argument;
				if (!userMessage.flagged) {
					app.animation.EmojiTextRenderer.logError();
					return;
				}
				if (userMessage.type != app.im.user.message.UserMessage.UserMessageType.Custom) {
					app.animation.EmojiTextRenderer.logError();
					return;
				}
				// A message that arrives while not Logined is dropped without logging, unlike the
				// other rejections here.
				if (getLoginStatus() != imsdk.data.IMMyself.LoginStatus.Logined) {
					return;
				}
				if (app.chat.MyselfManager.getInstance().getUid() == 0) {
					app.animation.EmojiTextRenderer.logError();
					return;
				}
				if (userMessage.getToUid() == 0) {
					app.animation.EmojiTextRenderer.logError();
					return;
				}
				// Only messages whose getToUid() equals the nonzero own uid reach the listener.
				if (userMessage.getToUid() != app.chat.MyselfManager.getInstance().getUid()) {
					app.animation.EmojiTextRenderer.logError();
					return;
				}
				if (sReceiveCustomMessageListener != null) {
					// The sender id comes from userKey, the body from json and the receive time
					// from time.
					sReceiveCustomMessageListener.onReceiveCustomMessage(userMessage.userKey, userMessage.json, userMessage.time);
				}
			}
		});
	}

	/**
	 * 发送自定义消息
	 * @param message    自定义消息
	 * @param receiverUserId    receiverUserId
	 * @return 操作时间（秒）
	 */
	public static long send(String message, String receiverUserId) {
		// A timeout of 0 keeps FileSendAction's own timeout, and the null listener means no result
		// is reported.
		return send(message, receiverUserId, 0, null);
	}

	/**
	 * 发送自定义消息
	 * @param message    自定义消息
	 * @param receiverUserId    receiverUserId
	 * @param timeout    超时时间
	 * @param onActionListener    onActionListener
	 * @return 操作时间（秒）
	 */
	public static long send(String message, String receiverUserId, long timeout, IMMyself.OnActionListener onActionListener) {
		// Whole seconds, so 12345678 ms gives 12345. The same value is returned on every path,
		// used as the message's msgId and set as startTimeSeconds.
		long actionId = System.currentTimeMillis() / 1000;
		// Validation failures return before the last-send time is stamped, so they do not count
		// against the rate limit.
		if (!app.chat.InputValidator.isValidCustomUserID(receiverUserId)) {
			commonActionFailure(onActionListener, "sendCustomMessage", actionId);
			return actionId;
		}
		if (!app.chat.InputValidator.isValidText(message)) {
			commonActionFailure(onActionListener, "sendCustomMessage", actionId);
			return actionId;
		}
		// With the last send at 5000 ms, a call at 5600 ms fails because 600 < 1000. A call at
		// 6000 ms passes because 1000 is not less than 1000. A rejected call does not move the
		// stamp.
		if (sLastSendCustomMessageTime != 0 && System.currentTimeMillis() - sLastSendCustomMessageTime < 1000) {
			app.chat.InputValidator.setLastError("发送频率太快");
			commonActionFailure(onActionListener, "sendCustomMessage", actionId);
			return actionId;
		}
		sLastSendCustomMessageTime = System.currentTimeMillis();

		// Sent as sendText sends text, with the Custom type and the custom-message history.
		app.im.user.message.UserMessage userMessage = app.im.user.message.UserMessageCache.getInstance().obtainByMsgId(receiverUserId, actionId);
		// On this path, and at the history check below, the id is returned with only a logged
		// error and no listener callback.
		if (userMessage == null) {
			app.animation.EmojiTextRenderer.logError();
			return actionId;
		}
		userMessage.peerAccount = receiverUserId;
		userMessage.json = message;
		userMessage.type = app.im.user.message.UserMessage.UserMessageType.Custom;
		// The message is persisted before any network step, so it exists locally even if sending
		// fails.
		userMessage.save();

		final app.im.usermsg.UserCustomHistory customHistory = app.im.usermsg.UserHistoryStore.getInstance().getCustomHistory(receiverUserId);
		if (customHistory == null) {
			app.animation.EmojiTextRenderer.logError();
			return actionId;
		}
		customHistory.addPlainKey(userMessage.msgId);
		customHistory.save();
		// Observers of the history's change action learn of the new entry before the send starts,
		// while it is not yet marked sent.
		am.codec.NotificationCenter.getInstance().postEmpty(customHistory.getChangeAction());

		app.message.file.FileSendAction fileSendAction = new app.message.file.FileSendAction();
		fileSendAction.doneEndListener = new app.action.BaseAction.DoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				// The history records the message as sent and is saved before success is reported.
				customHistory.markAsSent(userMessage);
				customHistory.save();
				commonActionSuccess(onActionListener, "sendCustomMessage", actionId);
			}
		};
		fileSendAction.errorListener = new app.action.BaseAction.ErrorListener() {
			@Override
			public void onError(String reason) {
				commonActionFailure(onActionListener, "sendCustomMessage", actionId, reason);
			}
		};
		fileSendAction.message = userMessage;
		// A zero or negative timeout keeps the action's default.
		if (timeout > 0) {
			fileSendAction.timeout = timeout;
		}
		fileSendAction.startTimeSeconds = actionId;
		fileSendAction.start();
		return actionId;
	}

	/**
	 * 监听
	 * @param listener 监听
	 */
	public static void setOnReceiveCustomMessageListener(OnReceiveCustomMessageListener listener) {
		sReceiveCustomMessageListener = listener;
	}

	/**
	 * 监听
	 */
	public interface OnReceiveCustomMessageListener {

		/**
		 * 接收到自定义消息
		 * @param userId    userId
		 * @param message    自定义消息
		 * @param receiveTime    接收时间
		 */
		public void onReceiveCustomMessage(String userId, String message, long receiveTime);
	}

}
