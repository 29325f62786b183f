package app.message;

import am.codec.NotificationCenter;
import am.a.a.net.socket.Packet;
import am.a.a.net.socket.PacketStub;
import app.action.BaseAction;
import app.filedownload.DownloadTask;
import app.message.file.FetchChatMessageTask;
import app.chat.InputValidator;
import app.chat.MyselfManager;
import app.im.user.message.UserMessage;
import app.social.FriendsListManager;
import app.im.usermsg.RecentContacts;
import app.im.usermsg.UserChatHistory;
import app.im.usermsg.UserCustomHistory;
import app.im.usermsg.UserHistoryStore;
import app.audio.AudioCache;
import app.audio.AudioFile;
import app.image.ImageCache;
import app.image.ImageFile;
import am.im.ImCommand;
import app.team.command.TeamAddMemberByList;
import app.im.view.animation.Animation;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives user-message pushes for IM_PUSH_CMD_IM_USER_MSG, parses each with FetchChatMessageTask,
 * checks its fields, then dispatches it by message type.
 */
public final class PushMessageReceiver extends PacketStub {
	public PushMessageReceiver() {
		command = ImCommand.IM_PUSH_CMD_IM_USER_MSG.getCode();
	}

	/**
	 * Static, so the count is shared by every receiver instance. When the int wraps to negative
	 * values, the five-push spacing shifts once.
	 */
	private static int heartbeatCounter = 0;

	@Override
	public final void onResponse(JSONObject json) {
		// every fifth push also signals a heartbeat
		++PushMessageReceiver.heartbeatCounter;
		// The counter is updated before the login check, so pushes that arrive while logged out
		// still count toward the heartbeat.
		if (PushMessageReceiver.heartbeatCounter % 5 == 0)
			NotificationCenter.getInstance().postEmpty("heartbeat");

		// While not logged in, a push is dropped without being parsed or acknowledged.
		if (MyselfManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined)
			return;

		final FetchChatMessageTask task = new FetchChatMessageTask();
		task.failedListener = new BaseAction.FailedListener() {
			@Override
			public final void onActionFailed(String message) {
			}
		};
		task.doneEndListener = new BaseAction.DoneEndListener() {
			@Override
			public final void onActionDoneEnd() {
				final UserMessage message = task.message;
				if (message == null) return;
				if (message.type == UserMessage.UserMessageType.Unit) {
					Animation.logError();
					return;
				}
				if (!InputValidator.isValidCustomUserID(message.userKey)) {
					Animation.logError();
					return;
				}
				if (!InputValidator.isValidCustomUserID(message.peerAccount)) {
					Animation.logError();
					return;
				}
				// Only messages whose getHeight() equals the current user's uid reach dispatch.
				if (message.getHeight() != MyselfManager.getInstance().getUid()) {
					Animation.logError();
					return;
				}
				// sendAck also refuses a zero serverId, so rejecting it here keeps dispatch from
				// reaching unacknowledgeable messages.
				if (message.serverId == 0) {
					Animation.logError();
					return;
				}
				if (message.time == 0) {
					Animation.logError();
					return;
				}

				dispatchMessage(message);
			}
		};
		task.json = json;
		task.start();
	}

	/**
	 * Acknowledges receipt using serverId and getFieldValues(). A null message, a zero value in
	 * either field, or json longer than 400 characters is never acknowledged here.
	 */
	private static void sendAck(final UserMessage message) {
		if (message == null) {
			Animation.logError();
			return;
		}
		if (message.serverId == 0) {
			Animation.logError();
			return;
		}
		if (message.getFieldValues() == 0) {
			Animation.logError();
			return;
		}
		// messages longer than 400 are not acknowledged
		if (message.json.length() > 400) {
			return;
		}

		final UserMsgReceived received = new UserMsgReceived();
		received.msgId = message.serverId;
		received.uid = message.getFieldValues();
		received.send();
	}

	/**
	 * Requires a valid userKey, flagged set and a nonzero serverId. Otherwise nothing is stored.
	 */
	static void saveToConversation(final UserMessage message) {
		if (!InputValidator.isValidCustomUserID(message.userKey)) {
			Animation.logError();
			return;
		}
		if (!message.flagged) {
			Animation.logError();
			return;
		}
		if (message.serverId == 0) {
			Animation.logError();
			return;
		}

		final UserChatHistory history = UserHistoryStore.getInstance().getChatHistory(message.userKey);
		// Newest first. For example, serverId 42 is stored as "R_42" at index 0.
		history.keys.add(0, "R_" + message.serverId);
		++history.unreadCount;
		history.save();

		// This is posted only after save(), so observers read the persisted history.
		NotificationCenter.getInstance().postEmpty(history.getKey());
		RecentContacts.getInstance().touch(message.userKey);
		RecentContacts.getInstance().save();
		NotificationCenter.getInstance().postEmpty(RecentContacts.getInstance().getChangeAction());
	}

	/**
	 * Duplicates are still acknowledged but are not stored or broadcast again.
	 */
	private void dispatchMessage(final UserMessage message) {
		switch (message.type) {
			case Normal: {
				if (message.isDuplicate()) {
					sendAck(message);
					return;
				}
				sendAck(message);
				// The result of isValid() is not used on this path, and the message is saved
				// either way.
				message.isValid();
				saveToConversation(message);
				NotificationCenter.getInstance().post2("IMReceiveText", message);
				break;
			}
			case Audio: {
				// Unlike the Photo case, an invalid file id here is still acknowledged.
				if (!InputValidator.isValidFileID(message.getFileId())) {
					Animation.logError();
					sendAck(message);
					return;
				}
				if (message.isDuplicate()) {
					sendAck(message);
					return;
				}
				final AudioFile audioFile = AudioCache.getInstance().getAudio(message.getFileId());
				if (audioFile.isCached()) {
					sendAck(message);
					message.isValid();
					saveToConversation(message);
					NotificationCenter.getInstance().post2("IMReceiveAudio", message);
					break;
				}
				// On a cache miss, the ack, save and broadcast all wait for the download. A failed
				// download does none of them.
				final DownloadTask download = new DownloadTask();
				download.failedListener = new BaseAction.FailedListener() {
					@Override
					public final void onActionFailed(String message) {
					}
				};
				download.doneEndListener = new BaseAction.DoneEndListener() {
					@Override
					public final void onActionDoneEnd() {
						if (message.isDuplicate()) {
							sendAck(message);
							return;
						}
						sendAck(message);
						if (!message.isValid()) {
							sendAck(message);
							Animation.logError();
							return;
						}
						if (!audioFile.path.equals(message.getFileId())) {
							Animation.logError();
							return;
						}
						// renameAudio needs the old path, so it must run before audioFile.path is
						// overwritten.
						AudioCache.getInstance().renameAudio(audioFile.path, download.url);
						audioFile.path = download.url;
						audioFile.data = download.data;
						audioFile.save();
						saveToConversation(message);
						NotificationCenter.getInstance().post2("IMReceiveAudio", message);
					}
				};
				download.url = message.getFileId();
				download.start();
				break;
			}
			case Photo: {
				// An empty json body is dropped without an acknowledgement.
				if (message.json.length() == 0) {
					Animation.logError();
					return;
				}
				if (message.isDuplicate()) {
					sendAck(message);
					return;
				}
				if (!InputValidator.isValidFileID(message.getFileId())) {
					Animation.logError();
					return;
				}
				final ImageFile imageFile = ImageCache.getInstance().getImage(message.getFileId());
				if (imageFile.isCached()) {
					sendAck(message);
					message.isValid();
					saveToConversation(message);
					NotificationCenter.getInstance().post2("IMReceiveBitmapMessage", message);
					break;
				}
				// On a cache miss, the message is stored and broadcast at once. IMReceiveBitmap
				// follows only after a successful decode.
				sendAck(message);
				message.isValid();
				saveToConversation(message);
				final DownloadTask download = new DownloadTask();
				download.url = message.getFileId();

				// This is posted before the download starts, so observers see the message before
				// any progress update.
				NotificationCenter.getInstance().post2("IMReceiveBitmapMessage", message);

				download.progressListener = new BaseAction.ProgressListener() {
					@Override
					public final void onActionPartiallyDone(double d) {
						if (message.getJsonBody() == null) {
							Animation.logError();
							return;
						}
						try {
							// The progress value is divided by 100, so 50 becomes 0.5. It is
							// written into the same message object that was already broadcast.
							message.getJsonBody().put("progress", Double.valueOf(d / 100));
						} catch (JSONException e) {
							e.printStackTrace();
							Animation.logError();
							return;
						}
						NotificationCenter.getInstance().post2("IMReceiveBitmapProgress", message);
					}
				};
				download.doneEndListener = new BaseAction.DoneEndListener() {
					@Override
					public final void onActionDoneEnd() {
						if (!imageFile.key.equals(message.getFileId())) {
							Animation.logError();
							return;
						}
						imageFile.data = download.data;
						imageFile.decode();
						if (imageFile.getFieldValues() == null) {
							Animation.logError();
							return;
						}
						NotificationCenter.getInstance().post2("IMReceiveBitmap", message);
					}
				};
				download.start();
				break;
			}
			case IMSDKFriendRequest: {
				if (message.isDuplicate()) {
					sendAck(message);
					return;
				}
				if (!message.isValid()) {
					sendAck(message);
					Animation.logError();
					return;
				}
				sendAck(message);
				NotificationCenter.getInstance().post2("ReceiveFriendRequest", message);
				break;
			}
			case IMSDKAgreeToFriendRequest: {
				if (message.isDuplicate()) {
					sendAck(message);
					return;
				}
				if (!message.isValid()) {
					sendAck(message);
					Animation.logError();
					return;
				}
				sendAck(message);
				NotificationCenter.getInstance().post2("ReceiveAgreeToFriendRequest", message);

				// Adds the sender to the Friends list. BuildFriendshipWithUser is posted only when
				// the response arrives, and a failure posts nothing.
				final TeamAddMemberByList addMember = new TeamAddMemberByList();
				addMember.failListener = new Packet.FailListener() {
					@Override
					public final void onCommonFailed(Packet.FailReason reason, long time, JSONObject json) {
					}
				};
				addMember.recvListener = new Packet.RecvListener() {
					@Override
					public final void onRecvEnd(JSONObject json) {
						NotificationCenter.getInstance().post2("BuildFriendshipWithUser", message);
					}
				};
				addMember.listType = TeamAddMemberByList.ListType.Friends;
				addMember.uid = message.getFieldValues();
				addMember.send();
				break;
			}
			case IMSDKRejectToFriendRequest: {
				if (message.isDuplicate()) {
					sendAck(message);
					return;
				}
				if (!message.isValid()) {
					sendAck(message);
					Animation.logError();
					return;
				}
				sendAck(message);
				NotificationCenter.getInstance().post2("ReceiveRejectToFriendRequest", message);
				break;
			}
			case IMSDKBlacklist: {
				if (message.isDuplicate()) {
					sendAck(message);
					return;
				}
				if (!message.isValid()) {
					sendAck(message);
					Animation.logError();
					return;
				}
				sendAck(message);
				// Each list is saved only when remove reports a change.
				if (RecentContacts.getInstance().remove(message.userKey)) {
					RecentContacts.getInstance().save();
				}
				if (FriendsListManager.getInstance().remove(message.userKey)) {
					FriendsListManager.getInstance().save();
				}
				break;
			}
			case IMSDKGroupNoticeBeAdded: {
				if (message.isDuplicate()) {
					sendAck(message);
					return;
				}
				if (!message.isValid()) {
					sendAck(message);
					Animation.logError();
					return;
				}
				sendAck(message);
				break;
			}
			case IMSDKGroupNoticeBeRemoved: {
				if (message.isDuplicate()) {
					sendAck(message);
					return;
				}
				if (!message.isValid()) {
					sendAck(message);
					Animation.logError();
					return;
				}
				sendAck(message);
				break;
			}
			case Custom: {
				if (message.isDuplicate()) {
					sendAck(message);
					return;
				}
				if (!message.isValid()) {
					sendAck(message);
					Animation.logError();
					return;
				}
				sendAck(message);
				final UserCustomHistory history = UserHistoryStore.getInstance().getCustomHistory(message.userKey);
				// Custom history is keyed by msgId rather than by the "R_" serverId keys.
				history.addMsgId(message.msgId);
				++history.unreadCount;
				history.save();
				NotificationCenter.getInstance().postEmpty(history.getKey());

				//	broadcast custom-message
				NotificationCenter.getInstance().post2("IMReceiveCustomMessage", message);
				break;
			}
			// Unknown types are logged, yet they still go through the same duplicate, validity and
			// ack steps.
			default:
				Animation.logError();
				if (message.isDuplicate()) {
					sendAck(message);
					return;
				}
				if (!message.isValid()) {
					sendAck(message);
					Animation.logError();
					return;
				}
				sendAck(message);
				break;
		}
	}
}
