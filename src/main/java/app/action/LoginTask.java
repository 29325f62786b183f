/*
 * Runs one login attempt as a two-level action. onRun checks the inputs, sets the session's login
 * status and loading flags, and subscribes a socket observer. Level 1 waits for a connected
 * socket, and level 2 sends a pure login, register, login or reconnect request chosen by loginType
 * and uid. onDone checks the server response, hands uid and sid to the socket client, binds the
 * user name, updates the session and ChatInfo, and posts "IMActionLogin_done". Only the task held
 * in the static instance acts: the request methods, the inline callbacks, onDone and onFailed all
 * stop once it has been replaced or cleared.
 */
package app.action;

import am.ui.UiHelper;
import am.codec.NotificationCenter;
import am.a.a.net.socket.ImSocketClient;
import am.a.a.net.socket.Packet;
import am.im.ImCommandFactory;
import app.animation.EmojiTextRenderer;
import app.chat.ChatInfo;
import app.chat.InputValidator;
import app.chat.MyselfManager;
import app.user.UserManager;
import app.user.command.UserGetSetupId;
import app.user.command.UserLogin;
import app.user.command.UserLoginPure;
import app.user.command.UserRegister;
import app.user.command.UserSetSetupId;
import im.api.IMFacade;

import android.util.SparseArray;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public final class LoginTask extends BaseAction {
	public enum LoginType {
		None(0),
		PureLogin(1),
		PureRegister(2),
		OneKeyLogin(3),
		Reconnect(10),
		AutoLogin(11);

		@SuppressWarnings("unused")
		private int getCode() {
			return code;
		}

		private final int code;
		private LoginType(int code) {
			this.code = code;
		}

		private final static SparseArray codeMap = new SparseArray();

		static {
			for (LoginType t : LoginType.values()) {
				codeMap.put(t.code, t);
			}
		}

		/**
		 * Maps a numeric code back to its constant, for example 10 to Reconnect. An unknown code
		 * such as 4 logs an error and returns null.
		 */
		private static LoginType fromCode(int code) {
			LoginType ret = (LoginType) codeMap.get(code);
			if (ret == null) {
				EmojiTextRenderer.logError();
				return null;
			}

			return ret;
		}

	}

	public LoginType loginType;

	// app key
	public String appKey;

	/**
	 * For OneKeyLogin a nonzero uid selects requestLogin. It makes PureRegister fail as
	 * already existing. Reconnect and AutoLogin need it nonzero.
	 */
	public long uid;
	// login password
	public String password;
	public String customUserId;

	/**
	 * Set by the pure-login success callback just before done(). onDone reads uid, sid and, when
	 * no custom ID was given, cid from it.
	 */
	JSONObject loginResponse = null;

	/**
	 * Kept so that a later onRun or createInstance can unsubscribe it before another observer
	 * drives the same task.
	 */
	private Observer socketObserver;
	/**
	 * The MyselfManager seen at the end of onRun. onDone stops if getInstance() returns a
	 * different object by then.
	 */
	private MyselfManager session;
	/** Set when the socket leaves Connected after level 1. */
	private boolean connectionLost;

	private LoginTask() {
		super();

		// Level 1 waits for the socket and level 2 sends the request.
		maxLevel = 2;
	}

	@Override
	public final void onRun() {
		if (loginType == null) {
			failIMSDKError();
			return;
		}
		if (loginType == LoginType.None) {
			failIMSDKError();
			return;
		}
		if (loginType == LoginType.OneKeyLogin) {
            // instanceof is false only for null, so OneKeyLogin rejects a null ID but lets an
            // empty one through, where it means that no ID was given.
            if (!(customUserId instanceof String)) {
                failIMSDKError();
                return;
            }
			if (!InputValidator.isValidCustomUserID(customUserId) && customUserId != null && customUserId.length() != 0) {
				failIMSDKError();
				return;
			}
		} else {
			// Every other login type needs a valid custom ID.
			if (!InputValidator.isValidCustomUserID(customUserId)) {
				failIMSDKError();
				return;
			}
		}

		// The password follows the same rule: non-null, and empty only for
		// OneKeyLogin.
		if (loginType == LoginType.OneKeyLogin) {
			if (!(password instanceof String)) {
				failIMSDKError();
				return;
			}
			if (!InputValidator.isValidPassword(password) && password != null && password.length() != 0) {
				failIMSDKError();
				return;
			}
			// With no ID, uid 0 routes level 2 to requestRegister.
			if (customUserId == null || customUserId.length() == 0) uid = 0;
		} else {
			if (!InputValidator.isValidPassword(password)) {
				failIMSDKError();
				return;
			}
		}
		// The app key is sent with every request.
		if (!InputValidator.isValidAppKey(appKey)) {
			failIMSDKError();
			return;
		}

		// Fresh logins clear the loading flags. Reconnect and AutoLogin instead mark all data as
		// already initialised.
		if (loginType == LoginType.PureLogin || loginType == LoginType.PureRegister || loginType == LoginType.OneKeyLogin) {
			MyselfManager.getInstance().setLoginStatus(IMMyself.LoginStatus.Logining);
			MyselfManager.getInstance().clearCustomUserInfoLoading(false);
			MyselfManager.getInstance().clearGroupLoading(false);
			MyselfManager.getInstance().clearRelationLoading(false);
			MyselfManager.getInstance().clearExtraLoading(false);
		} else if (loginType == LoginType.Reconnect) {
			MyselfManager.getInstance().setLoginStatus(IMMyself.LoginStatus.Reconnecting);
			MyselfManager.getInstance().onCustomUserInfoInited(true);
			MyselfManager.getInstance().onGroupInited(true);
			MyselfManager.getInstance().onRelationInited(true);
			MyselfManager.getInstance().onExtraInited(true);
		} else if (loginType == LoginType.AutoLogin) {
			MyselfManager.getInstance().setLoginStatus(IMMyself.LoginStatus.AutoLogining);
			MyselfManager.getInstance().onCustomUserInfoInited(true);
			MyselfManager.getInstance().onGroupInited(true);
			MyselfManager.getInstance().onRelationInited(true);
			MyselfManager.getInstance().onExtraInited(true);
		} else {
			EmojiTextRenderer.logError();
		}

		// Running onRun again must not leave an earlier observer subscribed next to the new one.
		if (socketObserver != null) NotificationCenter.getInstance().unsubscribeAll(socketObserver);

		socketObserver = new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				// A stale observer removes itself once this task is over or createInstance has
				// replaced it.
				if (isOver() || LoginTask.getInstance() != LoginTask.this) {
					NotificationCenter.getInstance().unsubscribeAll(this);
					return;
				}

				if (ImCommandFactory.getClient().getState() == ImSocketClient.ConnectState.Connected) {
					// At level 1, Connected ends the wait. At any other level, a connection change
					// under a running request fails the attempt. A Connected without a loss before
					// it is the connection that level 1 already found.
					if (getLevel() != 1) {
						if (connectionLost) failNetworkError();
					} else {
						nextLevel();
					}
				} else {
					// After level 1, any state other than Connected records a loss, so a later
					// Connected fails with a network error. The None state also asks for a
					// reconnect, and at level 1 that reconnect is how the wait ends.
					if (getLevel() != 1) connectionLost = true;
					if (ImCommandFactory.getClient().getState() == ImSocketClient.ConnectState.None) {
						ImCommandFactory.getClient().reconnect();
					}
				}
			}
		};
		NotificationCenter.getInstance().subscribe("SOCKET_UPDATED", socketObserver);

		session = MyselfManager.getInstance();
	}

	private void requestRegister() {
		UserRegister req = new UserRegister();

		// The request object is built first, but a task that is no longer current or already over
		// sends nothing.
		if (LoginTask.getInstance() != this || isOver()) {
			return;
		}

		// An empty password becomes a fixed default, and onDone later stores this value in the
		// session.
		if (password == null || password.length() == 0) {
			password = "messaging.example";
		}

		req.cid = customUserId;
		req.password = password;
		req.appKey = appKey;
		req.failListener = new RegisterFailureCallback(this);
		req.recvListener = new RegisterSuccessCallback(this);
		req.send();
	}

	private void requestLogin() {
		UserLogin req = new UserLogin();

		if (LoginTask.getInstance() != this || isOver()) {
			return;
		}

		req.uid = uid;
		req.password = password;
		req.appKey = appKey;
		req.failListener = new LoginFailureCallback(this);
		req.recvListener = new LoginSuccessCallback(this);
		req.send();
	}

	private void requestReconnect() {
		// Reconnecting needs ChatInfo's nonzero size, which is sent as setupId. Zero fails at
		// once.
		if (ChatInfo.getInstance().size == 0) {
			failIMSDKError();
			return;
		}

		UserLogin req = new UserLogin();

		if (LoginTask.getInstance() != this || isOver()) {
			return;
		}

		req.uid = uid;
		req.password = password;
		req.appKey = appKey;
		req.autoLogin = true;
		req.setupId = ChatInfo.getInstance().size;
		req.failListener = new ReconnectFailureCallback(this);
		req.recvListener = new ReconnectSuccessCallback(this);
		req.send();
	}

	private void requestLoginPure(boolean loginFlag) {
		UserLoginPure req = new UserLoginPure();

		if (LoginTask.getInstance() != this || isOver()) {
			return;
		}

		if (!InputValidator.isValidCustomUserID(customUserId)) {
			failIMSDKError();
			return;
		}

		req.loginFlag = loginFlag;
		req.cid = customUserId;
		req.password = password;
		req.appKey = appKey;
		req.failListener = new Packet.FailListener() {
			@Override
			public void onCommonFailed(Packet.FailReason reason, long errorCode, JSONObject failResponse) {
				if (LoginTask.getInstance() != LoginTask.this || isOver()) {
					return;
				}

				// A server reply with code 100 fails with "Wrong Password". Other codes fail with
				// the response JSON text, or with "Error code:7" for code 7 when there is no
				// response.
				if (reason == Packet.FailReason.RecvError) {
					if (100L == errorCode) {
						fail("Wrong Password");
						return;
					}
					fail(failResponse != null ? failResponse.toString() : "Error code:" + errorCode);
				} else {
					// Other failure reasons do not fail here. The socket reconnects, and the
					// observer records the loss and fails the task when Connected returns.
					ImCommandFactory.getClient().reconnect();
				}
			}
		};

		req.recvListener = new Packet.RecvListener() {
			@Override
			public void onRecvEnd(JSONObject response) {
				if (LoginTask.getInstance() != LoginTask.this || isOver()) {
					return;
				}

				// Stored before done() because onDone reads it.
				loginResponse = response;
				done();
			}
		};
		req.send();
	}

	@Override
	public final void onLevel(int level) {
		switch (level) {
			case 1:
				// If the socket is already connected, level 2 starts now. Otherwise the observer
				// calls nextLevel when Connected arrives.
				if (ImCommandFactory.getClient().getState() == ImSocketClient.ConnectState.Connected) {
					nextLevel();
				} else {
					ImCommandFactory.getClient().reconnect();
				}
				break;
			case 2:
				// The socket may have dropped between levels, so level 2 checks it again before
				// sending.
				if (ImCommandFactory.getClient().getState() != ImSocketClient.ConnectState.Connected) {
					failNetworkError();
					break;
				}

				switch (loginType) {
					case PureLogin:
						requestLoginPure(true);
						break;
					case PureRegister:
						// A nonzero uid means the account is already known, so registering fails
						// instead of sending a request.
						if (uid != 0) {
							fail("CustomUserID Already Exist");
						} else {
							requestLoginPure(false);
						}
						break;
					case OneKeyLogin:
						if (uid == 0) {
							// requestRegister sends both fields, so nulls become empty strings.
							if (customUserId == null) customUserId = "";
							if (password == null) password = "";
							requestRegister();
						} else {
							requestLogin();
						}
						break;
					case Reconnect:
					case AutoLogin:
						// Recovery logs in by uid, so a zero uid cannot be sent.
						if (uid == 0) {
							failIMSDKError();
						} else {
							requestReconnect();
						}
						break;
					default:
						EmojiTextRenderer.logError();
						break;
				}
				break;
			default:
				EmojiTextRenderer.logError();
				break;
		}
	}

	@Override
	public final void onBegin() {
	}

	/**
	 * Returns null when no attempt has been created or after onDone or onFailed has cleared it.
	 */
	public static LoginTask getInstance() {
		return instance;
	}

	/**
	 * Replaces any running task. The old task's observer is unsubscribed here, and its callbacks
	 * then see that they are no longer current and stop.
	 */
	public static void createInstance() {
		synchronized (LoginTask.class) {
			if (instance != null && instance.socketObserver != null) {
				NotificationCenter.getInstance().unsubscribeAll(instance.socketObserver);
			}

			instance = new LoginTask();
		}
	}

	private static volatile LoginTask instance;

	@Override
	public final void onDone() {
		// Stops silently when the requested ID differs from IMMyself's current ID (a null ID
		// passes), when the task is no longer current, or when the session object has changed.
		if (customUserId != null && !customUserId.equals(IMMyself.getCustomUserID())) {
			return;
		}

		if (LoginTask.getInstance() != this) {
			return;
		}

		if (session != MyselfManager.getInstance()) {
			return;
		}

		// Fresh logins start with an empty team ID list; recovery keeps the existing one.
		if (loginType != LoginType.Reconnect && loginType != LoginType.AutoLogin) {
			MyselfManager.getInstance().setTeamIDs(new ArrayList());
			MyselfManager.getInstance().save();
		}

		switch (loginType) {
			case PureLogin:
			case PureRegister:
			case OneKeyLogin:
				// The status must still be the one onRun set. On a mismatch the method logs and
				// returns without onFailed, so the instance stays set.
				if (MyselfManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.Logining) {
					EmojiTextRenderer.logError();
					return;
				}
				break;
			case Reconnect:
				if (MyselfManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.Reconnecting) {
					EmojiTextRenderer.logError();
					return;
				}
				break;
			case AutoLogin:
				if (MyselfManager.getInstance().getLoginStatus() != IMMyself.LoginStatus.AutoLogining) {
					EmojiTextRenderer.logError();
					return;
				}
				break;
			default:
				EmojiTextRenderer.logError();
				return;
		}

		// done() has already marked the task over, so fail() would ignore a failure here; it goes
		// to onFailed directly.
		if (loginResponse == null) {
			EmojiTextRenderer.logError();
			onFailed("IMSDK Error");
			return;
		}

		try {
			// A missing "uid" or "sid" key throws JSONException, which the catch block turns into
			// "IMSDK Server error".
			long loginUid = loginResponse.getLong("uid");
			long loginSid = loginResponse.getLong("sid");

			if (loginUid == 0) {
				EmojiTextRenderer.logError();
				onFailed("IMSDK Server Error");
				return;
			}
			if (loginSid == 0) {
				EmojiTextRenderer.logError();
				onFailed("IMSDK Server Error");
				return;
			}

			ImCommandFactory.getClient().setUid(loginUid);
			ImCommandFactory.getClient().setSid(loginSid);

			// A OneKeyLogin without an ID takes the server-assigned cid, which must be valid, and
			// publishes it through IMFacade.
			if (customUserId == null || customUserId.length() == 0) {
				customUserId = loginResponse.getString("cid");
				if (!InputValidator.isValidCustomUserID(customUserId)) {
					EmojiTextRenderer.logError();
					onFailed("IMSDK Error");
					return;
				}
				IMFacade.privateSetCustomUserID(customUserId);
			}

			UserManager.getInstance().bindName(customUserId, loginUid);
			UserManager.getInstance().save();

		} catch (JSONException e) {
			e.printStackTrace();
			EmojiTextRenderer.logError();
			EmojiTextRenderer.logToDownloadFile(e.toString());
			onFailed("IMSDK Server error");
			return;
		}

		// A password already in the session is kept. An empty one is filled from this task.
		if (MyselfManager.getInstance().getPassword().length() == 0) {
			MyselfManager.getInstance().setPassword(password);
		}
		// Runs after a registration (uid 0) or when the session name differs from the logged-in
		// ID. The session is reinitialised with this password and must then report a nonzero uid.
		if (uid == 0 || !IMMyself.getCustomUserID().equals(MyselfManager.getInstance().getName())) {
			MyselfManager.getInstance().reinit();
			MyselfManager.getInstance().setPassword(password);
			MyselfManager.getInstance().save();

			if (MyselfManager.getInstance().getUid() == 0) {
				EmojiTextRenderer.logError();
				onFailed("IMSDK Error");
				return;
			}
		}

		// Cleared only once the response has passed its checks, so that a failure above still
		// passes onFailed's instance check.
		instance = null;
		MyselfManager.getInstance().setLoginStatus(IMMyself.LoginStatus.Logined);
		// The face pack downloads only for a known user: fetched now if it is still missing.
		UiHelper.init();
		if (loginType == LoginType.PureLogin || loginType == LoginType.OneKeyLogin) {
			MyselfManager.getInstance().resetInit();
		} else if (loginType == LoginType.PureRegister) {
			MyselfManager.getInstance().markAllInited();
		} else {
			MyselfManager.getInstance().initAll();
		}

		// When ChatInfo's size is zero the setup id is requested from the server; otherwise the
		// stored value is sent.
		if (ChatInfo.getInstance().size == 0) {
			UserGetSetupId sendReq = new UserGetSetupId();
			sendReq.send();
		} else {
			UserSetSetupId sendReq = new UserSetSetupId();
			sendReq.setupId = ChatInfo.getInstance().size;
			sendReq.send();
		}

		// A name mismatch stops here, after the status is already Logined and the instance already
		// cleared, so ChatInfo is not updated and no done notice is posted.
		if (!customUserId.equals(MyselfManager.getInstance().getName())) {
			EmojiTextRenderer.logError();
			return;
		}

		// ChatInfo keeps the session name in filePath and the password in fileName. onFailed
		// clears filePath on failures that end the session.
		ChatInfo.getInstance().filePath = MyselfManager.getInstance().getName();
		ChatInfo.getInstance().fileName = MyselfManager.getInstance().getPassword();
		if (loginType == LoginType.OneKeyLogin) {
			// An earlier remark or extra that differs is only logged, then overwritten with the
			// session's name and password.
			if (ChatInfo.getInstance().remark != null && ChatInfo.getInstance().remark.length() != 0 && !ChatInfo.getInstance().remark.equals(customUserId)) {
				EmojiTextRenderer.logError();
			}
			if (ChatInfo.getInstance().extra != null && ChatInfo.getInstance().extra.length() != 0 && !ChatInfo.getInstance().extra.equals(password)) {
				EmojiTextRenderer.logError();
			}
			ChatInfo.getInstance().remark = MyselfManager.getInstance().getName();
			ChatInfo.getInstance().extra = MyselfManager.getInstance().getPassword();
		}
		ChatInfo.getInstance().persist();

		NotificationCenter.getInstance().postEmpty("IMActionLogin_done");

		if (ChatInfo.getInstance().filePath == null || ChatInfo.getInstance().filePath.length() == 0) {
			EmojiTextRenderer.logError();
		}
	}

	@Override
	public final void onFailed(String reason) {
		// Clearing the instance below makes any later call on this task return here.
		if (LoginTask.getInstance() != this) {
			return;
		}

		instance = null;

		switch (loginType) {
			case PureLogin:
			case PureRegister:
			case OneKeyLogin:
				MyselfManager.getInstance().setLoginStatus(IMMyself.LoginStatus.None);

				ImCommandFactory.getClient().closeSocket();

				ChatInfo.getInstance().filePath = "";
				ChatInfo.getInstance().persist();

				NotificationCenter.getInstance().post("IMActionUserLogin_failed", reason);
				break;
			case Reconnect:
				// Only a wrong password or a login conflict ends a reconnect and closes the
				// socket. Any other reason asks the socket to reconnect again.
				if (reason.equals("Wrong Password") || reason.equals("Login Conflict")) {
					MyselfManager.getInstance().setLoginStatus(IMMyself.LoginStatus.None);

					ImCommandFactory.getClient().closeSocket();

					ChatInfo.getInstance().filePath = "";
					ChatInfo.getInstance().persist();

					NotificationCenter.getInstance().post("LoginConflict", reason);
				} else {
					ImCommandFactory.getClient().reconnect();
				}
				break;
			case AutoLogin:
				if (reason.equals("Wrong Password") || reason.equals("Login Conflict")) {
					MyselfManager.getInstance().setLoginStatus(IMMyself.LoginStatus.None);

					ImCommandFactory.getClient().closeSocket();

					ChatInfo.getInstance().filePath = "";
					ChatInfo.getInstance().persist();

					// The Boolean tells listeners whether the cause was a login conflict rather
					// than a wrong password.
					NotificationCenter.getInstance().post("IMActionLogin_failed", Boolean.valueOf(reason.equals("Login Conflict")));
					NotificationCenter.getInstance().post("LoginConflict", reason);
				} else {
					ImCommandFactory.getClient().reconnect();
				}
				break;
		}
	}
}
