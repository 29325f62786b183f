/*
 * Acts as the static front end of the messaging client. init configures the shared socket client
 * and the stored ChatInfo, and may start an auto-login. register, login and the auto-login path
 * each create a LoginTask, and its outcome comes back on NotificationCenter result channels that
 * are re-subscribed per call. sendText and sendBitmap store the message, update the chat history
 * and recent contacts, then hand the message to a FileSendAction. A static block forwards incoming
 * messages, connection changes and audio results to whichever listeners are set, and all of these
 * share the static user ID, the send timestamp and the listener fields.
 */
package im.api;

import am.a.a.net.socket.ImSocketClient;
import am.sdk.im.config.ConnectionConfig;
import am.codec.FileUtils;
import am.codec.NotificationCenter;
import am.im.ImCommandFactory;
import am.ui.UiHelper;
import app.action.BaseAction;
import app.action.LoginTask;
import app.animation.EmojiTextRenderer;
import app.chat.ChatInfo;
import app.chat.InputValidator;
import app.chat.MyselfManager;
import app.chat.VoiceRecorder;
import app.env.AppEnv;
import app.image.ImageCache;
import app.image.ImageFile;
import app.im.user.message.UserMessage;
import app.im.user.message.UserMessageCache;
import app.im.usermsg.RecentContacts;
import app.im.usermsg.UserChatHistory;
import app.im.usermsg.UserHistoryStore;
import app.message.file.FileSendAction;
import app.session.SessionHelper;
import app.user.UserManager;

import android.content.Context;
import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.IMSystemMessage;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class IMFacade {
	/**
	 * User ID the session runs as. init loads it from ChatInfo.filePath, the two setters replace
	 * it, and getCustomUserID turns a null into "".
	 */
	private static String sCustomUserID = ""; // not null normally
	/**
	 * Wall-clock milliseconds of the last accepted send. sendText and sendBitmap both read and
	 * write it, so one rate limit covers text and images together; 0 means nothing has been sent
	 * and skips the check.
	 */
	private static long sLastSendTextTimeMillis = 0;
	/**
	 * Catch-all listener: every event forwarded in this class reaches it too, after the matching
	 * specific listener when one is set.
	 */
	private static IMMyself.IMMyselfListener sListener;
	private static IMMyself.OnReceiveTextListener sOnReceiveTextListener;
	private static IMMyself.OnReceiveBitmapListener sOnReceiveBitmapListener;
	private static IMMyself.OnConnectionChangedListener sOnConnectionChangedListener;
	private static IMMyself.OnLoginStatusChangedListener sLoginStatusChangedListener;
	
	/**
	 * Runs on each SOCKET_UPDATED notification and uses the login status to decide whether a
	 * LoginTask must be started. The auto-login and reconnect tasks are created here when no task
	 * exists; the other checks only log when the current task's type does not match the status or
	 * the task has already finished.
	 */
	private static Observer sSocketUpdatedObserver = new Observer() {
		@Override
		public void update(Observable observable, Object object) {
			IMMyself.LoginStatus loginStatus = MyselfManager.getInstance().getLoginStatus();
			switch (loginStatus) {
			case None:
				// 未登入
				break;
				
			case Logining:
				if (LoginTask.getInstance() == null) {
					EmojiTextRenderer.logError();
					break;
				}
				
				if (LoginTask.getInstance().loginType != LoginTask.LoginType.OneKeyLogin
						&& LoginTask.getInstance().loginType != LoginTask.LoginType.PureLogin
						&& LoginTask.getInstance().loginType != LoginTask.LoginType.PureRegister) {
					EmojiTextRenderer.logError();
					break;
				}
				if (LoginTask.getInstance().isOver()) {
					EmojiTextRenderer.logError();
					break;
				}
				break;
				
				
			case Reconnecting:
				// 尝试自动重连
				if (LoginTask.getInstance() == null) {
					tryReconnect();
				}
				// Read again after tryReconnect: if tryReconnect declined, for example because the
				// uid is 0, there is still no task and the case only logs.
				if (LoginTask.getInstance() == null) {
					EmojiTextRenderer.logError();
					break;
				}
				if (LoginTask.getInstance().loginType != LoginTask.LoginType.Reconnect) {
					EmojiTextRenderer.logError();
					break;
				}
				if (LoginTask.getInstance().isOver()) {
					EmojiTextRenderer.logError();
					break;
				}
				break;
				
			case AutoLogining:
				if (LoginTask.getInstance() == null) {
					tryAutoLogin();
				}
				// Read again after tryAutoLogin, which declines without saved info, with a zero
				// uid or with a status other than None or AutoLogining.
				if (LoginTask.getInstance() == null) {
					EmojiTextRenderer.logError();
					break;
				}
				if (LoginTask.getInstance().loginType != LoginTask.LoginType.AutoLogin) {
					EmojiTextRenderer.logError();
					break;
				}
				if (LoginTask.getInstance().isOver()) {
					EmojiTextRenderer.logError();
					break;
				}
				break;
				
			// Logined while the socket is None or Connecting starts a reconnect only when no
			// LoginTask exists, so a login already running is never replaced. A Connected socket
			// here is only logged.
			case Logined:	
				switch (ImCommandFactory.getClient().getState()) {
				case None:
				case Connecting:
					// 尝试重连socket
					if (LoginTask.getInstance() != null) {
						EmojiTextRenderer.logError();
						break;
					}
					tryReconnect();
					break;
					
				case Connected:
					EmojiTextRenderer.logError();
					break;
				default:
					break;
				}
				break;
				
			default:
				break;
			}
		}		
	};
	
	// init
	public static boolean init(
			Context context, 
			final String appKey,
			final IMMyself.OnAutoLoginListener listener) {
		// Returns false only for a null context or an invalid app key; every later path returns
		// true, whether or not an auto-login is started.
		if (context == null) {
			InputValidator.setLastError("context couldn't be null");		
			return false;
		}
		if (!InputValidator.isValidAppKey(appKey)) {
			return false;
		}

		// init stuff
		if (AppEnv.getContext() != context) {
			AppEnv.init(context);
			AppEnv.setFileName("IMSDK.im");
			EmojiTextRenderer.ensureDirectory(AppEnv.getCacheDir());
			UiHelper.init();

			// With the imsdk.server property set, only that server is used: its host stands in for
			// both domains, and its IM port serves the TCP connection and the UDP probe.
			String server = ConnectionConfig.imServer(null);
			if (server == null) {
				ImCommandFactory.getClient().setDomain("s.chatsrv.example");
				ImCommandFactory.getClient().setSisAddress("203.0.113.10:18000");
				ImCommandFactory.getClient().setImDomain("msg.chatsrv.example");
				ImCommandFactory.getClient().setBackupAddress("203.0.113.20:9100");
			} else {
				// server is read as host:port, and the host is the text before the first colon, so
				// "h:1" gives "h". That host replaces both domains, and the whole server string
				// replaces both addresses.
				String host = server.substring(0, server.indexOf(':'));
				ConnectionConfig.getInstance().useServer(server);
				ImCommandFactory.getClient().setDomain(host);
				ImCommandFactory.getClient().setSisAddress(server);
				ImCommandFactory.getClient().setImDomain(host);
				ImCommandFactory.getClient().setBackupAddress(server);
			}
			ImCommandFactory.getClient().connect();
		}

		// check chat info 
		ChatInfo.getInstance().load();
		if (!ChatInfo.getInstance().content.equals(appKey)) {
			EmojiTextRenderer.logError();
			FileUtils.deletePath(AppEnv.getCacheDir());
			ChatInfo.reset();
			ChatInfo.getInstance().load();
			ChatInfo.getInstance().content = appKey;
			ChatInfo.getInstance().save();
		}
		// A type of 0 or below marks a store that has not been stamped yet. It is wiped along with
		// the user manager and then stamped 1, so this runs once per store.
		if (ChatInfo.getInstance().type <= 0) {
			FileUtils.deletePath(AppEnv.getCacheDir());
			UserManager.resetInstance();
			ChatInfo.getInstance().type = 1;
			ChatInfo.getInstance().save();
		}

		// try auto login
		IMFacade.sCustomUserID = ChatInfo.getInstance().filePath;
		MyselfManager.getInstance().reinit();
		MyselfManager.getInstance().save();
		// Auto-login needs saved info, a non-empty user ID and a non-zero size. If any is missing,
		// init returns true after the reinit above and leaves the login status as it is.
		if (! (ChatInfo.getInstance().hasSavedInfo() &&
				sCustomUserID != null && sCustomUserID.length() != 0 &&
				ChatInfo.getInstance().size != 0)) {
			return true;
		}
		// A saved session without a uid cannot be resumed. The same wipe as for a changed app key
		// runs, and the user ID is cleared as well.
		if (MyselfManager.getInstance().getUid() == 0) {
			EmojiTextRenderer.logError();
			FileUtils.deletePath(AppEnv.getCacheDir());
			ChatInfo.reset();
			ChatInfo.getInstance().load();
			ChatInfo.getInstance().content = appKey;
			ChatInfo.getInstance().save();
			IMFacade.sCustomUserID = "";
			MyselfManager.getInstance().reinit();
			MyselfManager.getInstance().save();
			return true;
		}
		// Drops observers that earlier actions left on the result channels, so only the two
		// observers below receive this login's result.
		removeResultChannels();
		
		final long startTime = System.currentTimeMillis() / 1000;
		// startTime is in seconds, for example 12,345,678 ms gives 12,345. The callbacks pass it
		// to sListener so the result can be matched to this init call.
		NotificationCenter.getInstance().subscribe("IMActionLogin_done", new Observer(){
			@Override
			public void update(Observable observable, Object object) {
				if (listener != null) {
					listener.onAutoLoginSuccess();
				}
				commonActionSuccess(null, "autologin", startTime);
			}
		});
		// The failure payload must be a Boolean conflict flag. Any other payload is only logged,
		// and no callback runs.
		NotificationCenter.getInstance().subscribe("IMActionLogin_failed", new Observer(){
			@Override
			public void update(Observable observable, Object object) {
				if (!(object instanceof Boolean)) {
					EmojiTextRenderer.logError();
					return;
				}
				boolean conflict = (Boolean)object;

				if (listener != null) {
					listener.onAutoLoginFailure(conflict);
				}
				commonActionFailure(null, "autologin", startTime);			
			}
		});
		// The status is set before reconnect so the SOCKET_UPDATED observer takes its AutoLogining
		// branch, where tryAutoLogin creates the AutoLogin task.
		MyselfManager.getInstance().setLoginStatus(IMMyself.LoginStatus.AutoLogining);
		ImCommandFactory.getClient().reconnect();

		return true;
	}
	
	/**
	 * set CustomUserID. Must call after init.
	 */
	public static boolean setCustomUserID(final String customUserID) {
		// Fails until init has stored a valid app key. A null ID fails the instanceof test, an
		// empty ID skips validation, and any other ID must pass isValidCustomUserID.
		if (!InputValidator.isValidAppKey(IMMyself.getAppKey())) {
			InputValidator.setLastError("You should init first!");
			return false;
		}
		if ( !(customUserID instanceof String) ) {
			return false;
		}
		if (!InputValidator.isValidCustomUserID(customUserID) &&
				(customUserID != null && customUserID.length() != 0)) {
			return false;
		}
		// Only the very same String object counts as unchanged. An equal but distinct string goes
		// on to the logout and the reinit.
		if (sCustomUserID == customUserID) {
			return true;
		}
		// Changing the user ends any session or login attempt before MyselfManager is
		// reinitialized for the new ID.
		if (IMMyself.getLoginStatus() != IMMyself.LoginStatus.None) {
			IMMyself.logout();
		}
		sCustomUserID = customUserID;
		MyselfManager.getInstance().reinit();
		MyselfManager.getInstance().save();
		return true;
	}
	
	/**
	 * Same checks and update as setCustomUserID, but it never logs out, so the login status and
	 * the socket are left as they are.
	 */
	public static boolean privateSetCustomUserID(final String customUserID) {
		if (!InputValidator.isValidAppKey(IMMyself.getAppKey())) {
			InputValidator.setLastError("You should init first!");
			return false;
		}
		if ( !(customUserID instanceof String) ) {
			return false;
		}
		if (!InputValidator.isValidCustomUserID(customUserID) &&
				(customUserID != null && customUserID.length() != 0)) {
			return false;
		}
		if (sCustomUserID == customUserID) {
			return true;
		}
		sCustomUserID = customUserID;
		MyselfManager.getInstance().reinit();
		MyselfManager.getInstance().save();
		return true;
	}
	
	
	/**
	 * Needs no prior init. A null password is rejected, an empty one skips validation, and any
	 * other must pass isValidPassword. Setting a different String object logs out first when the
	 * status is not None.
	 */
	public static boolean setPassword(final String password) {
		if ( !(password instanceof String) ) {
			return false;
		}
		if (!InputValidator.isValidPassword(password) &&
				(password != null && password.length() != 0)) {
			return false;
		}
		if (MyselfManager.getInstance().getPassword() == password) {
			return true;
		}
		if (IMMyself.getLoginStatus() != IMMyself.LoginStatus.None) {
			IMMyself.logout();
		}
		MyselfManager.getInstance().setPassword(password);
		return true;
	}
	
	public static String getPassword() {
		return MyselfManager.getInstance().getPassword();
	}
	
	/**
	 * Both a null and an empty customInfo come back as "", so callers never get null.
	 */
	public static String getCustomUserInfo() {
		if (MyselfManager.getInstance().customInfo == null ||
				MyselfManager.getInstance().customInfo.length() == 0) {
			return "";
		}
		return MyselfManager.getInstance().customInfo;
	}
	
	// login
	public static boolean isLogined() {
		IMMyself.LoginStatus loginStatus = MyselfManager.getInstance().getLoginStatus();
		return loginStatus.equals(IMMyself.LoginStatus.Logined);
	}
	
	/**
	 * Validates the ID, password and app key, then starts a PureRegister LoginTask with the
	 * current credentials. The result arrives on IMActionLogin_done or IMActionUserLogin_failed
	 * and is reported as "register". startTime in seconds is returned at once, on failure too.
	 */
	public static long register(final long timeout, final IMMyself.OnActionListener listener) {
		final long startTime = System.currentTimeMillis() / 1000;
		if (!InputValidator.isValidCustomUserID(getCustomUserID())) {
			commonActionFailure(listener, "register", startTime);
			return startTime;
		}
		if (!InputValidator.isValidPassword(getPassword())) {
			commonActionFailure(listener, "register", startTime);
			return startTime;
		}
		// getAppKey reads ChatInfo.content, which init fills only with a key that passed
		// validation.
		if (getAppKey().length() == 0) {
			commonActionFailure(listener, "register", startTime, "appKey不能为空");
			return startTime;
		}
		removeResultChannels();
		NotificationCenter.getInstance().subscribe("IMActionLogin_done", new Observer(){
			@Override
			public void update(Observable observable, Object object) {
				commonActionSuccess(listener, "register", startTime);
			}
		});
		// A null reason becomes "" so the failure is still reported. A payload that is not a
		// String is only logged, and nothing is reported.
		NotificationCenter.getInstance().subscribe("IMActionUserLogin_failed", new Observer(){
			@Override
			public void update(Observable observable, Object object) {
				if (object == null) {
					object = "";
				}
				if (!(object instanceof String)) {
					EmojiTextRenderer.logError();
					return;
				}
				String reason = (String) object;

				commonActionFailure(listener, "register", startTime, reason);			
			}
		});
		// createInstance replaces the shared task, and the socket observer compares that task's
		// loginType against the login status. For that reason every field is set before start.
		LoginTask.createInstance();
		LoginTask.getInstance().loginType = LoginTask.LoginType.PureRegister;
		LoginTask.getInstance().timeout = timeout;
		LoginTask.getInstance().uid = MyselfManager.getInstance().getUid();
		LoginTask.getInstance().customUserId = IMMyself.getCustomUserID();
		LoginTask.getInstance().appKey = ChatInfo.getInstance().content;
		LoginTask.getInstance().password = MyselfManager.getInstance().getPassword();
		LoginTask.getInstance().start();

		return startTime;
	}
	
	/**
	 * Plain login with timeout 0 and no listener.
	 */
	public static long login() {
		return login(false, 0, null);
	}
	
	/**
	 * Starts a OneKeyLogin or PureLogin LoginTask and returns startTime in seconds at once. Early
	 * validation failures are reported as "onekeylogin" or "login", while the final result uses
	 * the action label.
	 */
	public static long login(final boolean useOneKeyLogin, final long timeout, final IMMyself.OnActionListener listener) {
		final long startTime = System.currentTimeMillis() / 1000;
		// Label that the result callbacks receive: "login" when one-key is on,
		// "loginWithAutoRegister" for a plain login.
		final String action = useOneKeyLogin ? "login" : "loginWithAutoRegister";
		
		// One-key login accepts an empty ID and an empty password and checks only non-empty
		// values. A plain login needs both to pass validation.
		if (useOneKeyLogin) {
			if (!InputValidator.isValidCustomUserID(getCustomUserID())
					&& (getCustomUserID() != null && getCustomUserID().length() != 0)) {
				commonActionFailure(listener, "onekeylogin", startTime);
				return startTime;
			}
		} else {
			if (!InputValidator.isValidCustomUserID(getCustomUserID())) {
				commonActionFailure(listener, "login", startTime);
				return startTime;
			}
		}

		if (useOneKeyLogin) {
			if (!InputValidator.isValidPassword(getPassword())
					&& (getPassword() != null && getPassword().length() != 0)) {
				commonActionFailure(listener, "onekeylogin", startTime);
				return startTime;
			}
		} else {
			if (!InputValidator.isValidPassword(getPassword())) {
				commonActionFailure(listener, "login", startTime);
				return startTime;
			}
		}

		if (getAppKey().length() == 0) {
			commonActionFailure(listener, useOneKeyLogin ? "onekeylogin" : "login", startTime, "appKey不能为空");
			return startTime;
		}

		removeResultChannels();
		NotificationCenter.getInstance().subscribe("IMActionLogin_done", new Observer(){
			@Override
			public void update(Observable observable, Object object) {
				// SessionHelper runs before the success callbacks are queued.
				SessionHelper.onLoginDone(AppEnv.getContext());
				commonActionSuccess(listener, action, startTime);
			}
		});
		NotificationCenter.getInstance().subscribe("IMActionUserLogin_failed", new Observer(){
			@Override
			public void update(Observable observable, Object object) {
				if (object == null) {
					object = "";
				}
				if (!(object instanceof String)) {
					EmojiTextRenderer.logError();
					return;
				}
				String reason = (String) object;

				commonActionFailure(listener, action, startTime, reason);
			}
		});

		// A one-key login with no ID but a saved remark restores the ID from remark and the
		// password from extra. A remark without an extra is only logged, and the login goes on
		// with the empty ID.
		if (useOneKeyLogin && IMMyself.getCustomUserID().length() == 0 &&
				ChatInfo.getInstance().remark != null && ChatInfo.getInstance().remark.length() != 0) {
			if (ChatInfo.getInstance().extra == null || ChatInfo.getInstance().extra.length() == 0) {
				EmojiTextRenderer.logError();
			} else {
				IMMyself.setCustomUserID(ChatInfo.getInstance().remark);
				IMMyself.setPassword(ChatInfo.getInstance().extra);
			}
		}

		LoginTask.createInstance();
		LoginTask.getInstance().loginType = useOneKeyLogin ? LoginTask.LoginType.OneKeyLogin : LoginTask.LoginType.PureLogin;
		LoginTask.getInstance().timeout = timeout;
		LoginTask.getInstance().uid = MyselfManager.getInstance().getUid();
		LoginTask.getInstance().customUserId = IMMyself.getCustomUserID();
		LoginTask.getInstance().appKey = ChatInfo.getInstance().content;
		LoginTask.getInstance().password = MyselfManager.getInstance().getPassword();
		LoginTask.getInstance().start();

		return startTime;
	}
	
	/**
	 * Clearing filePath keeps the next init from auto-logging in. The status becomes None before
	 * the socket closes.
	 */
	public static void logout() {
		ChatInfo.getInstance().filePath = "";
		ChatInfo.getInstance().save();
		MyselfManager.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
		ImCommandFactory.getClient().closeSocket();
	}

    // send text
	public static long sendText(final String text, final String toAccount) {
		// Timeout 10 and no listener; the result still reaches sListener.
		return sendText(text, toAccount, 10, null);
	}
	
	/**
	 * Validates the recipient and the text and enforces the shared one-second limit. It then
	 * stores the message in the history and recent contacts before sending, so it appears locally
	 * before the server confirms it. Returns startTime in seconds.
	 */
	public static long sendText(
			final String text, 
			final String toAccount,
			final long timeout,
			final IMMyself.OnActionListener listener) {
		final long startTime = System.currentTimeMillis() / 1000;

		if (!InputValidator.isValidCustomUserID(toAccount)) {
			commonActionFailure(listener, "sendText", startTime);
			return startTime;
		}
		
		if (!InputValidator.isValidText(text)) {
			commonActionFailure(listener, "sendText", startTime);
			return startTime;
		}
		
		// at most one send per second
		if (sLastSendTextTimeMillis != 0 &&
				(System.currentTimeMillis() - sLastSendTextTimeMillis < 1000)) {
			InputValidator.setLastError("发送频率太快");
			commonActionFailure(listener, "sendText", startTime);
			return startTime;
		}
		// Only accepted sends move the timestamp. With the last send at 5,000 ms, a send at 5,600
		// ms gives a gap of 600, which is under 1000 and rejected; a send at 6,000 ms gives a gap
		// of 1,000 and goes ahead.
		sLastSendTextTimeMillis = System.currentTimeMillis();
		
		
		// The message is keyed by recipient and startTime seconds and is saved before the history
		// records its msgId.
		UserMessage message = UserMessageCache.getInstance().obtainByMsgId(toAccount, startTime);
		if (message == null) {
			EmojiTextRenderer.logError();
			return  startTime;
		}
		message.peerAccount = toAccount;
		message.json = text;
		message.type = UserMessage.UserMessageType.Normal;
		message.save();
		
		final UserChatHistory chatHistory = UserHistoryStore.getInstance().getChatHistory(toAccount);
		if (chatHistory == null) {
			EmojiTextRenderer.logError();
			return startTime;
		}
		
		// History and recent contacts are saved and their change notifications posted before the
		// network send. Removing and then prepending the name moves an existing contact to the
		// front without adding it twice.
		chatHistory.addPlainKey(message.msgId);
		chatHistory.save();
		
		NotificationCenter.getInstance().postEmpty(chatHistory.getChangeAction());
		RecentContacts.getInstance().removeByName(toAccount);
		RecentContacts.getInstance().prependByName(toAccount);
		RecentContacts.getInstance().save();
		NotificationCenter.getInstance().postEmpty(RecentContacts.getInstance().getChangeAction());

		// The action's done callback marks the message as sent and saves the history. The error
		// callback reports the reason only and leaves the history entry without that mark.
		FileSendAction fileSendAction = new FileSendAction();
		fileSendAction.doneEndListener = new BaseAction.DoneEndListener() {
			
			@Override
			public void onActionDoneEnd() {
				chatHistory.markAsSent(message);
				chatHistory.save();
				commonActionSuccess(listener, "sendText", startTime);
			}
		};
		fileSendAction.errorListener = new BaseAction.ErrorListener() {
			@Override
			public void onError(String reason) {
				commonActionFailure(listener, "sendText", startTime, reason);				
			}
		};
		fileSendAction.message = message;
		fileSendAction.timeout = timeout;
		fileSendAction.startTimeSeconds = startTime;
		fileSendAction.start();
		
		return startTime;
	}

	/**
	 * Returns false for an invalid recipient; otherwise returns whatever VoiceRecorder reports.
	 */
	public static boolean startRecording(final String toAccount) {
		if (!InputValidator.isValidCustomUserID(toAccount)) {
			return false;
		}
		return VoiceRecorder.getInstance().startChatRecording(toAccount);
	}

	/**
	 * Recording success triggers no callback. Recording or send failures and send success go
	 * through the common helpers as "SendAudio". If stopRecording itself returns false, only the
	 * listener is told, directly and without sListener.
	 */
	public static long stopRecording(final boolean shouldSend, final long timeout, final IMMyself.OnActionListener listener) {
		final long startTime = System.currentTimeMillis() / 1000;
		boolean result = VoiceRecorder.getInstance().stopRecording(shouldSend, timeout, new VoiceRecorder.RecordCallback() {
			@Override
			public void onRecordSuccess() {
			}
			@Override
			public void onRecordFailure(String reason) {
				commonActionFailure(listener, "SendAudio", startTime);
			}
			@Override
			public void onSendSuccess() {
				commonActionSuccess(listener, "SendAudio", startTime);
			}
			@Override
			public void onSendFailure(String reason) {
				commonActionFailure(listener, "SendAudio", startTime);
			}
		}, startTime);
		if (!result) {
			if (listener != null) {
				listener.onFailure("IMSDK Error");
			}
		}
		return startTime;
	}

	/**
	 * Unlike sendText, its results go straight to listener and sListener rather than through the
	 * common helpers, so there is no main-thread check and no posting. It shares sendText's
	 * rate-limit timestamp, so a bitmap within a second of a text is rejected.
	 */
	public static long sendBitmap(
			final Bitmap bitmap, 
			final String recipientID,
			final long timeout,
			final IMMyself.OnActionProgressListener listener) {
		final long startTime = System.currentTimeMillis() / 1000;

		if (!InputValidator.isValidCustomUserID(recipientID)) {
			if (listener != null) {
				listener.onFailure(InputValidator.getLastError());
			}
			if (IMFacade.sListener != null) {
				IMFacade.sListener.onActionFailure("sendBitmap", InputValidator.getLastError(), startTime);
			}
			return startTime;
		}
		
		if (sLastSendTextTimeMillis != 0 &&
				(System.currentTimeMillis() - sLastSendTextTimeMillis < 1000)) {
			if (listener != null) {
				listener.onFailure("发送频率太快");
			}
			if (IMFacade.sListener != null) {
				IMFacade.sListener.onActionFailure("sendBitmap", "发送频率太快", startTime);
			}
			return startTime;
		}
		sLastSendTextTimeMillis = System.currentTimeMillis();

		// The bitmap is cached and saved first. Its key and dimensions become the message JSON,
		// for example {"fileID":key,"width":640,"height":480}.
		ImageFile file = ImageCache.getInstance().cacheBitmap(bitmap);
		file.save();
		
		JSONObject jsonBody = new JSONObject();
		try {
			jsonBody.put("fileID", file.key);
			jsonBody.put("width", file.getBitmap().getWidth());
			jsonBody.put("height", file.getBitmap().getHeight());
		} catch (JSONException e) {
			e.printStackTrace();
			EmojiTextRenderer.logError();
			if (listener != null) {
				listener.onFailure("IMSDK Error");
			}
			if (IMFacade.sListener != null) {
				IMFacade.sListener.onActionFailure("sendBitmap", "IMSDK Error", startTime);
			}
			return startTime;
		}
		// Same store-then-send order as sendText, but with a Photo message that carries the JSON
		// body.
		final UserMessage userMessage = UserMessageCache.getInstance().obtainByMsgId(recipientID, startTime);
		userMessage.peerAccount = recipientID;
		userMessage.json = jsonBody.toString();
		userMessage.type = UserMessage.UserMessageType.Photo;
		userMessage.save();
		
		final UserChatHistory chatHistory = UserHistoryStore.getInstance().getChatHistory(recipientID);
		chatHistory.addPlainKey(userMessage.msgId);
		chatHistory.save();
		
		NotificationCenter.getInstance().postEmpty(chatHistory.getChangeAction());
		RecentContacts.getInstance().removeByName(recipientID);
		RecentContacts.getInstance().prependByName(recipientID);
		RecentContacts.getInstance().save();
		NotificationCenter.getInstance().postEmpty(RecentContacts.getInstance().getChangeAction());
		
		FileSendAction fileSendAction = new FileSendAction();
		fileSendAction.doneEndListener = new BaseAction.DoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				chatHistory.markAsSent(userMessage);
				chatHistory.save();
				
				if (listener != null) {
					listener.onSuccess();
				}
				if (IMFacade.sListener != null) {
					IMFacade.sListener.onActionSuccess("sendBitmap", startTime);
				}
			}
		};
		// The action reports percent, which the listener receives as a fraction: 45 becomes 0.45.
		// sListener receives no progress.
		fileSendAction.progressListener = new BaseAction.ProgressListener() {
			@Override
			public void onActionPartiallyDone(double progress) {
				if (listener != null) {
					listener.onProgress(progress / 100);
				}
			}
		};
		fileSendAction.errorListener = new BaseAction.ErrorListener() {
			@Override
			public void onError(String reason) {
				if (listener != null) {
					listener.onFailure(reason);
				}
				if (IMFacade.sListener != null) {
					IMFacade.sListener.onActionFailure("sendBitmap", reason, startTime);
				}
			}
		};
		fileSendAction.message = userMessage;
		// A timeout of 0 or below leaves the FileSendAction timeout as it is.
		if (timeout > 0) {
			fileSendAction.timeout = timeout;
		}
		fileSendAction.startTimeSeconds = startTime;
		fileSendAction.start();

		return startTime;
	}

	/**
	 * Replaces the catch-all listener; null stops all sListener callbacks.
	 */
	public static void setListener(IMMyself.IMMyselfListener listener) {
		sListener = listener;
	}
	public static String getCustomUserID() {
		if (sCustomUserID != null) {
			return sCustomUserID;
		}
		return "";
	}
	public static String getAppKey() {
		return ChatInfo.getInstance().content;
	}

	public static IMMyself.LoginStatus getLoginStatus() {
		return MyselfManager.getInstance().getLoginStatus();
	}
	
	
	
	static {
		// Registered once, when the class is first used, and never removed here, so incoming
		// events are forwarded even before init runs.
		NotificationCenter.getInstance().subscribe("SOCKET_UPDATED", sSocketUpdatedObserver);
		// object carries the status before the change, and the current status is read from
		// MyselfManager. Entering Reconnecting is reported as onDisconnected(false). Moving from
		// Reconnecting to Logined is reported as onReconnected. The status listener then gets the
		// old and the new status.
		NotificationCenter.getInstance().subscribe("IMLoginStatusUpdated", new Observer(){
			@Override
			public void update(Observable observable, Object object) {
				if (MyselfManager.getInstance().getLoginStatus() == IMMyself.LoginStatus.Reconnecting) {
					if (IMFacade.sOnConnectionChangedListener != null) {
						IMFacade.sOnConnectionChangedListener.onDisconnected(false);
					}
					if (IMFacade.sListener != null) {
						IMFacade.sListener.onDisconnected(false);
					}
				}
				// Back to Logined from Reconnecting is reported as onReconnected.
				if (object == IMMyself.LoginStatus.Reconnecting && IMFacade.isLogined()) {
					if (IMFacade.sOnConnectionChangedListener != null) {
						IMFacade.sOnConnectionChangedListener.onReconnected();
					}
					if (IMFacade.sListener != null) {
						IMFacade.sListener.onReconnected();
					}
				}
				if (sLoginStatusChangedListener == null) {
					return;
				}
				if (!(object instanceof IMMyself.LoginStatus)) {
					EmojiTextRenderer.logError();
					return;
				}
				IMMyself.LoginStatus loginStatus = (IMMyself.LoginStatus)object;
				sLoginStatusChangedListener.onLoginStatusChanged(loginStatus, IMFacade.getLoginStatus());
			}
		});
		// An incoming text is forwarded only if it is flagged, Normal, addressed to our non-zero
		// uid and received while Logined. Each other rejection is logged.
		NotificationCenter.getInstance().subscribe("IMReceiveText", new Observer(){
			@Override
			public void update(Observable observable, Object object) {
				if (!(object instanceof UserMessage)) {
					EmojiTextRenderer.logError();
					return;
				}
				UserMessage userMsg = (UserMessage)object;
				if (!userMsg.flagged) {
					EmojiTextRenderer.logError();
					return;
				}
				if (userMsg.type != UserMessage.UserMessageType.Normal) {
					EmojiTextRenderer.logError();
					return;
				}
				// Messages that arrive while not Logined are dropped without a log entry.
				if (IMFacade.getLoginStatus() != IMMyself.LoginStatus.Logined) {
					return;
				}
				if (MyselfManager.getInstance().getUid() == 0) {
					EmojiTextRenderer.logError();
					return;
				}
				if (userMsg.getToUid() == 0) {
					EmojiTextRenderer.logError();
					return;
				}
				// getToUid() must equal our own uid; otherwise both values are logged and the
				// message is dropped.
				if (userMsg.getToUid() != MyselfManager.getInstance().getUid()) {
					EmojiTextRenderer.logMessage("userMsg.getToUID():" + userMsg.getToUid());
					EmojiTextRenderer.logMessage("IMPrivateMyself.getInstance().getUID():" + MyselfManager.getInstance().getUid());
					EmojiTextRenderer.logError();
					return;
				}
				
				// Sender key, text and time go to the specific listener first, then to sListener.
				if (IMFacade.sOnReceiveTextListener != null) {
					IMFacade.sOnReceiveTextListener.onReceiveText(userMsg.userKey, userMsg.json, userMsg.time);
				}
				if (IMFacade.sListener != null) {
					IMFacade.sListener.onReceiveText(userMsg.userKey, userMsg.json, userMsg.time);
				}
			}
		});
		// System texts need only the Logined status and a non-zero uid; there is no addressee
		// check.
		NotificationCenter.getInstance().subscribe("IMReceiveSystemText", new Observer(){
			@Override
			public void update(Observable observable, Object object) {
				if (!(object instanceof IMSystemMessage)) {
					EmojiTextRenderer.logError();
					return;
				}
				IMSystemMessage sysMessage = (IMSystemMessage)object;
				if (IMFacade.getLoginStatus() != IMMyself.LoginStatus.Logined) {
					return;
				}
				if (MyselfManager.getInstance().getUid() == 0) {
					EmojiTextRenderer.logError();
					return;
				}
				if (IMFacade.sOnReceiveTextListener != null) {
					EmojiTextRenderer.logMessage("onReceiveText");
					IMFacade.sOnReceiveTextListener.onReceiveSystemText(sysMessage.mContent, sysMessage.mServerSendTime);
				}
				if (IMFacade.sListener != null) {
					EmojiTextRenderer.logMessage("sListener onReceiveText");
					IMFacade.sListener.onReceiveSystemText(sysMessage.mContent, sysMessage.mServerSendTime);
				}
			}
		});
		// Ignored unless logged in or auto-logging in. It clears the saved user so the next init
		// will not auto-login, resets the status to None, reconnects the socket and reports
		// onDisconnected(true).
		NotificationCenter.getInstance().subscribe("LoginConflict", new Observer(){
			@Override
			public void update(Observable observable, Object object) {
				if (!MyselfManager.getInstance().isLogined() &&
						MyselfManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.AutoLogining) {
					return;
				}
				ChatInfo.getInstance().filePath = "";
				ChatInfo.getInstance().save();
				
				MyselfManager.getInstance().setLoginStatus(IMMyself.LoginStatus.None);
				ImCommandFactory.getClient().reconnect();
				if (IMFacade.sOnConnectionChangedListener != null) {
					IMFacade.sOnConnectionChangedListener.onDisconnected(true);
				}
				if (IMFacade.sListener != null) {
					IMFacade.sListener.onDisconnected(true);
				}
			}
		});
		
		// Reports a sent recording to sListener only, passing msgId where other calls pass a start
		// time. Payloads that are not Audio, or that arrive off the main thread, are only logged.
		NotificationCenter.getInstance().subscribe("StopRecordingThenSendAudio", new Observer(){
			@Override
			public void update(Observable observable, Object object) {
				if (!(object instanceof UserMessage)) {
					EmojiTextRenderer.logError();
					return;
				}
				UserMessage m = (UserMessage)object;
				if (m.type != UserMessage.UserMessageType.Audio) {
					EmojiTextRenderer.logError();
					return;
				}
				if (!AppEnv.isMainThread()) {
					EmojiTextRenderer.logError();
					return;
				}
				if (IMFacade.sListener != null) {
					IMFacade.sListener.onActionSuccess("StopRecordingThenSendAudio", m.msgId);
				}
			}
		});
		// Failure counterpart of the handler above, with an empty reason and msgId in the time
		// slot.
		NotificationCenter.getInstance().subscribe("StopRecordingThenSendAudioFailed", new Observer(){
			@Override
			public void update(Observable observable, Object object) {
				if (!(object instanceof UserMessage)) {
					EmojiTextRenderer.logError();
					return;
				}
				UserMessage m = (UserMessage)object;
				if (m.type != UserMessage.UserMessageType.Audio) {
					EmojiTextRenderer.logError();
					return;
				}
				if (!AppEnv.isMainThread()) {
					EmojiTextRenderer.logError();
					return;
				}
				if (IMFacade.sListener != null) {
					IMFacade.sListener.onActionFailure("StopRecordingThenSendAudio", "", m.msgId);
				}
			}
		});
		

		// Announces an incoming photo before its data arrives. The server id goes out as lowercase
		// hex, so 255 becomes "ff".
		NotificationCenter.getInstance().subscribe("IMReceiveBitmapMessage", new Observer(){
			@Override
			public void update(Observable observable, Object object) {
				if (!(object instanceof UserMessage)) {
					EmojiTextRenderer.logError();
					return;
				}
				UserMessage userMsg = (UserMessage)object;
				if (!userMsg.flagged) {
					EmojiTextRenderer.logError();
					return;
				}
				if (userMsg.type != UserMessage.UserMessageType.Photo) {
					EmojiTextRenderer.logError();
					return;
				}
				if (IMFacade.getLoginStatus() != IMMyself.LoginStatus.Logined) {
					return;
				}
				if (MyselfManager.getInstance().getUid() == 0) {
					EmojiTextRenderer.logError();
					return;
				}
				if (userMsg.getToUid() == 0) {
					EmojiTextRenderer.logError();
					return;
				}
				if (userMsg.getToUid() != MyselfManager.getInstance().getUid()) {
					EmojiTextRenderer.logError();
					return;
				}
				
				if (IMFacade.sOnReceiveBitmapListener != null) {
					IMFacade.sOnReceiveBitmapListener.onReceiveBitmapMessage(userMsg.userKey, Long.toHexString(userMsg.serverId), userMsg.time);
				}
				if (IMFacade.sListener != null) {
					IMFacade.sListener.onReceiveBitmapMessage(userMsg.userKey, Long.toHexString(userMsg.serverId), userMsg.time);
				}
			}
		});
		// A missing or unreadable "progress" key leaves progress at 0, and the update is still
		// forwarded.
		NotificationCenter.getInstance().subscribe("IMReceiveBitmapProgress", new Observer(){
			@Override
			public void update(Observable observable, Object object) {
				if (!(object instanceof UserMessage)) {
					EmojiTextRenderer.logError();
					return;
				}
				UserMessage userMsg = (UserMessage)object;
				if (!userMsg.flagged) {
					EmojiTextRenderer.logError();
					return;
				}
				if (userMsg.type != UserMessage.UserMessageType.Photo) {
					EmojiTextRenderer.logError();
					return;
				}
				if (IMFacade.getLoginStatus() != IMMyself.LoginStatus.Logined) {
					return;
				}
				if (MyselfManager.getInstance().getUid() == 0) {
					EmojiTextRenderer.logError();
					return;
				}
				if (userMsg.getToUid() == 0) {
					EmojiTextRenderer.logError();
					return;
				}
				if (userMsg.getToUid() != MyselfManager.getInstance().getUid()) {
					EmojiTextRenderer.logError();
					return;
				}
				if (userMsg.jsonBody == null) {
					EmojiTextRenderer.logError();
					return;
				}
				
				double progress = 0;
				try {
					progress = userMsg.jsonBody.getDouble("progress");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				if (IMFacade.sOnReceiveBitmapListener != null) {
					IMFacade.sOnReceiveBitmapListener.onReceiveBitmapProgress(progress, userMsg.userKey, Long.toHexString(userMsg.serverId), userMsg.time);
				}
				if (IMFacade.sListener != null) {
					IMFacade.sListener.onReceiveBitmapProgress(progress, userMsg.userKey, Long.toHexString(userMsg.serverId), userMsg.time);
				}
			}
		});
		// Forwarded only when the message file ID is valid and the image cache returns a decoded
		// bitmap, which is then passed to both listeners.
		NotificationCenter.getInstance().subscribe("IMReceiveBitmap", new Observer(){
			@Override
			public void update(Observable observable, Object object) {
				if (!(object instanceof UserMessage)) {
					EmojiTextRenderer.logError();
					return;
				}
				UserMessage userMsg = (UserMessage)object;
				if (!userMsg.flagged) {
					EmojiTextRenderer.logError();
					return;
				}
				if (userMsg.type != UserMessage.UserMessageType.Photo) {
					EmojiTextRenderer.logError();
					return;
				}
				if (IMFacade.getLoginStatus() != IMMyself.LoginStatus.Logined) {
					return;
				}
				if (MyselfManager.getInstance().getUid() == 0) {
					EmojiTextRenderer.logError();
					return;
				}
				if (userMsg.getToUid() == 0) {
					EmojiTextRenderer.logError();
					return;
				}
				if (userMsg.getToUid() != MyselfManager.getInstance().getUid()) {
					EmojiTextRenderer.logError();
					return;
				}
				
				String fileId = userMsg.getFileId();
				if (!InputValidator.isValidFileID(fileId)) {
					EmojiTextRenderer.logError();
					return;
				}
				ImageFile file = ImageCache.getInstance().getImage(fileId);
				if (file.getBitmap() == null) {
					EmojiTextRenderer.logError();
					return;
				}
				
				if (IMFacade.sOnReceiveBitmapListener != null) {
					IMFacade.sOnReceiveBitmapListener.onReceiveBitmap(file.getBitmap(), userMsg.userKey, Long.toHexString(userMsg.serverId), userMsg.time);
				}
				if (IMFacade.sListener != null) {
					IMFacade.sListener.onReceiveBitmap(file.getBitmap(), userMsg.userKey, Long.toHexString(userMsg.serverId), userMsg.time);
				}
			}
		});
	}
	
	/**
	 * Off the main thread nothing is reported and only a log entry is made. On it, each callback
	 * is handed to AppEnv.postDelayed with delay 0 rather than called directly.
	 */
	protected static void commonActionSuccess(final IMMyself.OnActionListener listener, final String action, final long startTimeSeconds) {
		if (!AppEnv.isMainThread()) {
			EmojiTextRenderer.logError();
			return;
		}
		if (listener != null) {
			AppEnv.postDelayed(0, new Runnable(){
				@Override
				public void run() {
					listener.onSuccess();
				}
			});
		}
		if (IMFacade.sListener != null) {
			AppEnv.postDelayed(0, new Runnable(){
				@Override
				public void run() {
					IMFacade.sListener.onActionSuccess(action, startTimeSeconds);
				}
			});
		}
	}
	
	/**
	 * The reason is the last error the validator recorded, which is why the validation calls above
	 * fail without passing their own text.
	 */
	protected static void commonActionFailure(final IMMyself.OnActionListener listener, final String action, final long startTimeSeconds) {
		commonActionFailure(listener, action, startTimeSeconds, InputValidator.getLastError());
	}
	protected static void commonActionFailure(final IMMyself.OnActionListener listener, final String action, final long startTimeSeconds, final String reason) {
		if (!AppEnv.isMainThread()) {
			EmojiTextRenderer.logError();
			return;
		}
		if (listener != null) {
			AppEnv.postDelayed(0, new Runnable(){
				@Override
				public void run() {
					listener.onFailure(reason);
				}
			});
		}
		if (IMFacade.sListener != null) {
			AppEnv.postDelayed(0, new Runnable(){
				@Override
				public void run() {
					IMFacade.sListener.onActionFailure(action, reason, startTimeSeconds);
				}
			});
		}
	}
	
	public static void setOnReceiveTextListener(IMMyself.OnReceiveTextListener listener) {
		sOnReceiveTextListener = listener;
	}
	public static void setOnReceiveBitmapListener(IMMyself.OnReceiveBitmapListener listener) {
		sOnReceiveBitmapListener = listener;
	}
	public static void setOnConnectionChangedListener(IMMyself.OnConnectionChangedListener listener) {
		sOnConnectionChangedListener = listener;
	}

	/**
	 * Clears all three result channels, including IMActionLogin_failed, which only init's
	 * auto-login subscribes to.
	 */
	private static void removeResultChannels() {
		NotificationCenter.getInstance().removeChannel("IMActionLogin_done"); 
		NotificationCenter.getInstance().removeChannel("IMActionUserLogin_failed");
		NotificationCenter.getInstance().removeChannel("IMActionLogin_failed");
	}
	/**
	 * Starts an AutoLogin task only with saved info, a non-zero uid and a status of None or
	 * AutoLogining. The socket observer calls it when no task exists.
	 */
	private static void tryAutoLogin() {
		if (!ChatInfo.getInstance().hasSavedInfo()) {
			return;
		}
		if (MyselfManager.getInstance().getUid() == 0) {
			EmojiTextRenderer.logError();
			return;
		}
		if (MyselfManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.None &&
				MyselfManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.AutoLogining) {
			EmojiTextRenderer.logError();
			return;
		}
		
		LoginTask.createInstance();
		LoginTask.getInstance().loginType = LoginTask.LoginType.AutoLogin;
		LoginTask.getInstance().uid = MyselfManager.getInstance().getUid();
		LoginTask.getInstance().customUserId = IMFacade.getCustomUserID();
		LoginTask.getInstance().appKey = ChatInfo.getInstance().content;
		LoginTask.getInstance().password = MyselfManager.getInstance().getPassword();
		LoginTask.getInstance().start();
	}
	
	
	
	
	/**
	 * Starts a Reconnect task when the uid is non-zero and either the status is Logined with the
	 * socket not Connected, or the status is Reconnecting.
	 */
	private static void tryReconnect() {
		EmojiTextRenderer.logMessage("tryReconnect");
		
		if (MyselfManager.getInstance().getUid() == 0) {
			EmojiTextRenderer.logError();
			return;
		}
		if (MyselfManager.getInstance().getLoginStatus() == IMMyself.LoginStatus.Logined) {
			if(ImCommandFactory.getClient().getState() == ImSocketClient.ConnectState.Connected) {
				EmojiTextRenderer.logError();
				return;
			}
		} else {
			if (MyselfManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.Reconnecting) {
				EmojiTextRenderer.logError();
				return;
			}
		}
		
		LoginTask.createInstance();
		LoginTask.getInstance().loginType = LoginTask.LoginType.Reconnect;
		LoginTask.getInstance().uid = MyselfManager.getInstance().getUid();
		LoginTask.getInstance().customUserId = IMFacade.getCustomUserID();
		LoginTask.getInstance().appKey = ChatInfo.getInstance().content;
		LoginTask.getInstance().password = MyselfManager.getInstance().getPassword();
		LoginTask.getInstance().start();
	}
	
	
	/**
	 * With null set here, the IMLoginStatusUpdated handler returns before its payload type check,
	 * but the connection callbacks before that check still run.
	 */
	public static void setOnLoginStatusChangedListener(
			IMMyself.OnLoginStatusChangedListener loginStatusChangedListener) {
		sLoginStatusChangedListener = loginStatusChangedListener;
	}

	
}
