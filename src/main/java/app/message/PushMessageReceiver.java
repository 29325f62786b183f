/*
 * Handles pushed user-message packets: each push is parsed by a FetchChatMessageTask, checked, and
 * then routed by message type to a handler that acknowledges it to the server, stores it, updates
 * chat or custom history and recent contacts, and posts named notifications. Audio, photo and
 * file-text messages first fetch their payload with a DownloadTask. File-text messages are
 * dispatched again as Normal or Custom once decoded. A static counter shared by all instances
 * drives a periodic heartbeat notification. Most handlers use fileExists to spot a message that is
 * already stored and only acknowledge it.
 */
package app.message;

import am.codec.EncodingUtil;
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
import app.team.task.TeamDetailLoader;
import app.animation.EmojiTextRenderer;

import imsdk.data.IMMyself;

import java.io.UnsupportedEncodingException;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public final class PushMessageReceiver extends PacketStub {
	public PushMessageReceiver() {
		// Sets the inherited command field to the code of ImCommand.IM_PUSH_CMD_IM_USER_MSG.
		command = ImCommand.IM_PUSH_CMD_IM_USER_MSG.getCode();
	}

	/**
	 * Static, so it is shared across instances, and it counts every push, including those that
	 * arrive while logged out, because the increment runs before the login check.
	 */
	private static int heartbeatCounter = 0;

	@Override
	public final void onResponse(JSONObject json) {
		// every fifth push also signals a heartbeat
		++PushMessageReceiver.heartbeatCounter;
		// For example, the 5th, 10th and 15th pushes post "heartbeat" and the others do not.
		if (PushMessageReceiver.heartbeatCounter % 5 == 0)
			NotificationCenter.getInstance().postEmpty("heartbeat");

		// When not logged in, the push is counted but is otherwise dropped without parsing or
		// acknowledgement.
		if (MyselfManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logined)
			return;

		// The parsed result is read back from task.message inside doneEndListener, so both
		// listeners and task.json must be set before start().
		final FetchChatMessageTask task = new FetchChatMessageTask();
		// A parse failure is ignored, and no acknowledgement is sent for that push.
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
				// The checks run in a fixed order, and the first one that fails drops the message
				// without an ack. For example, a Unit message or one with a zero time never
				// reaches dispatch.
				if (message.type == UserMessage.UserMessageType.Unit) {
					EmojiTextRenderer.logError();
					return;
				}
				if (!InputValidator.isValidCustomUserID(message.userKey)) {
					EmojiTextRenderer.logError();
					return;
				}
				if (!InputValidator.isValidCustomUserID(message.peerAccount)) {
					EmojiTextRenderer.logError();
					return;
				}
				// Only messages whose getToUid() equals the current user's uid reach dispatch.
				if (message.getToUid() != MyselfManager.getInstance().getUid()) {
					EmojiTextRenderer.logError();
					return;
				}
				if (message.serverId == 0) {
					EmojiTextRenderer.logError();
					return;
				}
				if (message.time == 0) {
					EmojiTextRenderer.logError();
					return;
				}

				dispatchMessage(message);
			}
		};
		task.json = json;
		task.start();
	}

	/**
	 * Acknowledges receipt using serverId and getFromUid(). A null message or a zero value in
	 * either field is never acknowledged here.
	 */
	private static void sendAck(final UserMessage message) {
		if (message == null) {
			EmojiTextRenderer.logError();
			return;
		}
		if (message.serverId == 0) {
			EmojiTextRenderer.logError();
			return;
		}
		if (message.getFromUid() == 0) {
			EmojiTextRenderer.logError();
			return;
		}
		final UserMsgReceived received = new UserMsgReceived();
		received.msgId = message.serverId;
		received.uid = message.getFromUid();
		received.send();
	}

	/**
	 * Requires a valid userKey, a set flagged field and a non-zero serverId. The received key and
	 * unread count are added to the chat history for userKey before the change is posted.
	 */
	static void saveToConversation(final UserMessage message) {
		if (!InputValidator.isValidCustomUserID(message.userKey)) {
			EmojiTextRenderer.logError();
			return;
		}
		if (!message.flagged) {
			EmojiTextRenderer.logError();
			return;
		}
		if (message.serverId == 0) {
			EmojiTextRenderer.logError();
			return;
		}

		final UserChatHistory history = UserHistoryStore.getInstance().getChatHistory(message.userKey);
		history.addReceivedKey(message.serverId);
		++history.unreadCount;
		history.save();

		NotificationCenter.getInstance().postEmpty(history.getChangeAction());
		// Removing and then prepending keeps the contact once, at the head. For example, [b, a, c]
		// becomes [a, b, c] for a message from a.
		RecentContacts.getInstance().removeByName(message.userKey);
		RecentContacts.getInstance().prependByName(message.userKey);
		RecentContacts.getInstance().save();
		NotificationCenter.getInstance().postEmpty(RecentContacts.getInstance().getChangeAction());
	}

	/**
	 * Most branches follow one pattern: a message that is already stored is only acknowledged; a
	 * failed save is acknowledged and then stops; otherwise the message is acknowledged, and its
	 * side effects and notifications follow. File-text and deferred friend-agree messages call
	 * this method again.
	 */
	private void dispatchMessage(final UserMessage message) {
		switch (message.type) {
			case Normal: {
				// A stored Normal message is a repeat delivery, so it is acknowledged without
				// being added to history or re-announced.
				if (message.fileExists()) {
					sendAck(message);
					return;
				}
				sendAck(message);
				// The result of save() is not used on this path, and the message is saved
				// either way.
				message.save();
				saveToConversation(message);
				NotificationCenter.getInstance().post("IMReceiveText", message);
				break;
			}
			case Audio: {
				if (!InputValidator.isValidFileID(message.getFileId())) {
					EmojiTextRenderer.logError();
					sendAck(message);
					return;
				}
				if (message.fileExists()) {
					sendAck(message);
					return;
				}
				// The AudioCache entry is looked up by the file id. If it already holds a file, no
				// download is needed and the message completes at once.
				final AudioFile audioFile = AudioCache.getInstance().getAudio(message.getFileId());
				if (audioFile.fileExists()) {
					sendAck(message);
					message.save();
					saveToConversation(message);
					NotificationCenter.getInstance().post("IMReceiveAudio", message);
					break;
				}
				final DownloadTask download = new DownloadTask();
				download.failedListener = new BaseAction.FailedListener() {
					@Override
					public final void onActionFailed(String message) {
					}
				};
				download.doneEndListener = new BaseAction.DoneEndListener() {
					@Override
					public final void onActionDoneEnd() {
						if (message.fileExists()) {
							sendAck(message);
							return;
						}
						// On the download path the ack comes before save(), so the sender is
						// acknowledged even when storing fails.
						sendAck(message);
						if (!message.save()) {
							sendAck(message);
							EmojiTextRenderer.logError();
							return;
						}
						// The cache entry must still be keyed by the file id. It is then renamed
						// to download.url and filled with the downloaded bytes before the
						// conversation is updated.
						if (!audioFile.path.equals(message.getFileId())) {
							EmojiTextRenderer.logError();
							return;
						}
						AudioCache.getInstance().renameAudio(audioFile.path, download.url);
						audioFile.path = download.url;
						audioFile.data = download.data;
						audioFile.save();
						saveToConversation(message);
						NotificationCenter.getInstance().post("IMReceiveAudio", message);
					}
				};
				// The file id doubles as the download URL for audio, photo and file-text payloads.
				download.url = message.getFileId();
				download.start();
				break;
			}
			case Photo: {
				// A photo with an empty json body is dropped without acknowledgement, as is one
				// with an invalid file id below.
				if (message.json.length() == 0) {
					EmojiTextRenderer.logError();
					return;
				}
				if (message.fileExists()) {
					sendAck(message);
					return;
				}
				if (!InputValidator.isValidFileID(message.getFileId())) {
					EmojiTextRenderer.logError();
					return;
				}
				final ImageFile imageFile = ImageCache.getInstance().getImage(message.getFileId());
				if (imageFile.fileExists()) {
					sendAck(message);
					message.save();
					saveToConversation(message);
					NotificationCenter.getInstance().post("IMReceiveBitmapMessage", message);
					NotificationCenter.getInstance().post("IMReceiveBitmap", message);
					break;
				}
				// Unlike audio, a photo is acknowledged, saved and listed before its download.
				// IMReceiveBitmapMessage is posted at once, while IMReceiveBitmap waits for the
				// image to be saved and to yield a bitmap.
				sendAck(message);
				message.save();
				saveToConversation(message);
				final DownloadTask download = new DownloadTask();
				download.url = message.getFileId();

				NotificationCenter.getInstance().post("IMReceiveBitmapMessage", message);

				download.progressListener = new BaseAction.ProgressListener() {
					@Override
					public final void onActionPartiallyDone(double d) {
						if (message.getJsonBody() == null) {
							EmojiTextRenderer.logError();
							return;
						}
						try {
							// The progress value is divided by 100, so 45 is stored as 0.45 under
							// "progress" in the json body before IMReceiveBitmapProgress is
							// posted.
							message.getJsonBody().put("progress", Double.valueOf(d / 100));
						} catch (JSONException e) {
							e.printStackTrace();
							EmojiTextRenderer.logError();
							return;
						}
						NotificationCenter.getInstance().post("IMReceiveBitmapProgress", message);
					}
				};
				download.doneEndListener = new BaseAction.DoneEndListener() {
					@Override
					public final void onActionDoneEnd() {
						// The downloaded bytes are saved only if the cache entry is still keyed by
						// this message's file id.
						if (!imageFile.key.equals(message.getFileId())) {
							EmojiTextRenderer.logError();
							return;
						}
						imageFile.data = download.data;
						imageFile.save();
						if (imageFile.getBitmap() == null) {
							EmojiTextRenderer.logError();
							return;
						}
						NotificationCenter.getInstance().post("IMReceiveBitmap", message);
					}
				};
				download.start();
				break;
			}
			case NormalFileText:
			case CustomFileText: {
				// The text sits in an uploaded file. It is acknowledged while the body is still the
				// short file reference, then dispatched again as Normal or Custom once decoded, which
				// acknowledges it once more.
				if (!InputValidator.isValidFileID(message.getFileId())) {
					EmojiTextRenderer.logError();
					sendAck(message);
					return;
				}
				if (message.fileExists()) {
					sendAck(message);
					return;
				}
				final DownloadTask download = new DownloadTask();
				// A download error still acknowledges the message, so a text whose file cannot be
				// fetched is not left unacknowledged.
				download.errorListener = new BaseAction.ErrorListener() {
					@Override
					public final void onError(String reason) {
						sendAck(message);
					}
				};
				download.doneEndListener = new BaseAction.DoneEndListener() {
					@Override
					public final void onActionDoneEnd() {
						sendAck(message);
						String data;
						try {
							// The bytes are read as UTF-8 and base64-decoded into the json body.
							// The type then changes to a non-file type, so the recursive dispatch
							// enters the Normal or Custom branch and cannot come back here.
							data = new String(download.data, "UTF8");
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
							EmojiTextRenderer.logError();
							return;
						}
						message.json = EncodingUtil.base64Decode(data);
						if (message.type == UserMessage.UserMessageType.NormalFileText) {
							message.type = UserMessage.UserMessageType.Normal;
						} else {
							message.type = UserMessage.UserMessageType.Custom;
						}
						dispatchMessage(message);
					}
				};
				download.url = message.getFileId();
				download.start();
				break;
			}
			case IMSDKFriendRequest: {
				if (message.fileExists()) {
					sendAck(message);
					return;
				}
				if (!message.save()) {
					sendAck(message);
					EmojiTextRenderer.logError();
					return;
				}
				sendAck(message);
				NotificationCenter.getInstance().post("ReceiveFriendRequest", message);
				break;
			}
			case IMSDKAgreeToFriendRequest: {
				// Handled once the login's relation sync is done; the sync would otherwise replace
				// the new friend with the list it fetched before.
				if (!MyselfManager.getInstance().isRelationReady()) {
					NotificationCenter.getInstance().subscribe("UsersRelationsInitialzed", new Observer() {
						@Override
						public final void update(Observable observable, Object data) {
							NotificationCenter.getInstance().unsubscribe("UsersRelationsInitialzed", this);
							if (message.getToUid() == MyselfManager.getInstance().getUid()) {
								dispatchMessage(message);
							}
						}
					});
					return;
				}
				if (message.fileExists()) {
					sendAck(message);
					return;
				}
				if (!message.save()) {
					sendAck(message);
					EmojiTextRenderer.logError();
					return;
				}
				sendAck(message);
				NotificationCenter.getInstance().post("ReceiveAgreeToFriendRequest", message);

				// After an accepted friend request, the sender's uid is added to the Friends list.
				// BuildFriendshipWithUser is posted only when that request gets a reply; failures
				// are ignored.
				final TeamAddMemberByList addMember = new TeamAddMemberByList();
				addMember.failListener = new Packet.FailListener() {
					@Override
					public final void onCommonFailed(Packet.FailReason reason, long errorCode, JSONObject json) {
					}
				};
				addMember.recvListener = new Packet.RecvListener() {
					@Override
					public final void onRecvEnd(JSONObject json) {
						NotificationCenter.getInstance().post("BuildFriendshipWithUser", message);
					}
				};
				addMember.listType = TeamAddMemberByList.ListType.Friends;
				addMember.uid = message.getFromUid();
				addMember.send();
				break;
			}
			case IMSDKRejectToFriendRequest: {
				if (message.fileExists()) {
					sendAck(message);
					return;
				}
				if (!message.save()) {
					sendAck(message);
					EmojiTextRenderer.logError();
					return;
				}
				sendAck(message);
				NotificationCenter.getInstance().post("ReceiveRejectToFriendRequest", message);
				break;
			}
			case IMSDKBlacklist: {
				if (message.fileExists()) {
					sendAck(message);
					return;
				}
				if (!message.save()) {
					sendAck(message);
					EmojiTextRenderer.logError();
					return;
				}
				sendAck(message);
				// Each list is saved only when removeByName reports that it removed the user.
				if (RecentContacts.getInstance().removeByName(message.userKey)) {
					RecentContacts.getInstance().save();
				}
				if (FriendsListManager.getInstance().removeByName(message.userKey)) {
					FriendsListManager.getInstance().save();
				}
				break;
			}
			case IMSDKGroupNoticeBeAdded: {
				if (message.fileExists()) {
					sendAck(message);
					return;
				}
				if (!message.save()) {
					sendAck(message);
					EmojiTextRenderer.logError();
					return;
				}
				sendAck(message);
				// The group is loaded and listed before the app hears of it.
				final TeamDetailLoader loader = new TeamDetailLoader();
				// The group id is parsed as a hexadecimal long, just as for removal below. The
				// team is recorded and saved only after the loader finishes, so AddedToGroup
				// follows the load.
				loader.teamId = EncodingUtil.parseHexLong(message.getGroupId());
				loader.doneEndListener = new BaseAction.DoneEndListener() {
					@Override
					public final void onActionDoneEnd() {
						MyselfManager.getInstance().addTeamID(loader.teamId);
						MyselfManager.getInstance().save();
						NotificationCenter.getInstance().post("AddedToGroup", message);
					}
				};
				loader.start();
				break;
			}
			case IMSDKGroupNoticeBeRemoved: {
				if (message.fileExists()) {
					sendAck(message);
					return;
				}
				if (!message.save()) {
					sendAck(message);
					EmojiTextRenderer.logError();
					return;
				}
				sendAck(message);
				// The saved team list is written only if the id was present and removed, but
				// RemovedFromGroup is posted either way.
				if (MyselfManager.getInstance().removeTeamID(EncodingUtil.parseHexLong(message.getGroupId()))) {
					MyselfManager.getInstance().save();
				}
				NotificationCenter.getInstance().post("RemovedFromGroup", message);
				break;
			}
			case Custom: {
				if (message.fileExists()) {
					sendAck(message);
					return;
				}
				if (!message.save()) {
					sendAck(message);
					EmojiTextRenderer.logError();
					return;
				}
				sendAck(message);
				// Custom messages get their own history and unread count. Unlike Normal messages,
				// they do not touch RecentContacts.
				final UserCustomHistory history = UserHistoryStore.getInstance().getCustomHistory(message.userKey);
				// Received custom messages are keyed by serverId, as the chat history is.
				history.addReceivedKey(message.serverId);
				++history.unreadCount;
				history.save();
				NotificationCenter.getInstance().postEmpty(history.getChangeAction());

				//	broadcast custom-message
				NotificationCenter.getInstance().post("IMReceiveCustomMessage", message);
				break;
			}
			// Any type without its own branch is still stored and acknowledged, but no
			// notification is posted.
			default:
				EmojiTextRenderer.logError();
				if (message.fileExists()) {
					sendAck(message);
					return;
				}
				if (!message.save()) {
					sendAck(message);
					EmojiTextRenderer.logError();
					return;
				}
				sendAck(message);
				break;
		}
	}
}
