/*
 * Covers the SDK's login life cycle: user id and password checks, register, password and one-key
 * logins, failures, logout, auto-login on a new init, reconnects, a login from another device,
 * heartbeats and custom user info. listen() records status changes by enum name and connection
 * events as strings in the shared events list. unlisten clears those static listeners after each
 * test. Some tests bend the shared server by pointing the SDK elsewhere, listing refused addresses
 * or sending unreadable pushes, and they restore it in finally blocks.
 */
package imsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import am.im.ImCommand;
import am.sdk.im.config.ConnectionConfig;
import app.chat.ChatInfo;
import imsdk.data.IMMyself;
import imsdk.data.IMMyself.LoginStatus;
import imsdk.data.IMSDK;
import imserver.ImServer;

import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class LoginTest extends ImTestBase {
	/** Login statuses as OnLoginStatusChangedListener reports them, and connection events. */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	private void listen() {
		IMMyself.setOnLoginStatusChangedListener(new IMMyself.OnLoginStatusChangedListener() {
			@Override
			public void onLoginStatusChanged(LoginStatus oldStatus, LoginStatus newStatus) {
				events.add(newStatus.name());
			}
		});
		IMMyself.setOnConnectionChangedListener(new IMMyself.OnConnectionChangedListener() {
			@Override
			public void onDisconnected(boolean isServerClosed) {
				events.add("disconnected:" + isServerClosed);
			}

			@Override
			public void onReconnected() {
				events.add("reconnected");
			}
		});
	}

	@After
	public void unlisten() {
		IMMyself.setOnLoginStatusChangedListener(null);
		IMMyself.setOnConnectionChangedListener(null);
	}

	/**
	 * Looks the user up under this test's app key.
	 */
	private ImServer.User serverUser(String cid) {
		return server.user(appKey, cid);
	}

	@Test
	public void userIdAndPasswordAreCheckedAndKept() {
		init();
		// Both checks fail at the setter itself, each leaving its reason in getLastError.
		assertFalse(IMMyself.setCustomUserID("has space"));
		assertEquals("customUserID不得包含空格", IMSDK.getLastError());
		// 33 characters, one over the limit of 32.
		assertFalse(IMMyself.setPassword("123456789012345678901234567890123"));
		assertEquals("password长度不得超过32", IMSDK.getLastError());

		// Underscore, at sign and dots are accepted in a user id.
		assertTrue(IMMyself.setCustomUserID("carol_1@x.y"));
		assertTrue(IMMyself.setPassword("pw"));
	}

	@Test
	public void loginReplyWithoutSessionFails() throws Exception {
		// A second server on a free port whose login handler replies with a uid and nothing more;
		// the property points at it for this test only.
		ImServer other = ImServer.start(0);
		other.register(ImCommand.IM_CMD_USER_PURE, request -> new JSONObject().put("uid", 10001));
		System.setProperty("imsdk.server", "127.0.0.1:" + other.getPort() + ":" + fileServer.getPort());
		try {
			init();
			IMMyself.setCustomUserID("alice");
			IMMyself.setPassword("secret");
			Result result = new Result();
			IMMyself.login(false, 30, result);
			// That reply fails the login with a generic reason and leaves the status at None.
			assertEquals("fail:IMSDK Server error", result.await());
			assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
		} finally {
			// Stopped in finally so the extra server never outlives a failing test; the base class
			// sets the property back before the next test.
			other.stop();
		}
	}

	@Test
	public void loginMovesOnPastAddressesThatRefuse() throws Exception {
		// Both sockets are bound and then closed before the login, so their ports refuse
		// connections; the server's real port comes third in the probe list.
		try (ServerSocket a = new ServerSocket(0); ServerSocket b = new ServerSocket(0)) {
			server.probeIps = new String[] { "127.0.0.1:" + a.getLocalPort(), "127.0.0.1:" + b.getLocalPort(),
					"127.0.0.1:" + server.getPort() };
		}
		try {
			init();
			// The probe must list all three addresses before register, so the login has to get
			// past the two refused ones.
			waitFor("the address probe", () -> ConnectionConfig.getInstance().addressList.size() == 3);
			IMMyself.setCustomUserID("alice");
			IMMyself.setPassword("secret");
			Result result = new Result();
			IMMyself.register(30, result);
			assertEquals("ok", result.await());
		} finally {
			// probeIps belongs to the shared server, so it is cleared whatever the outcome.
			server.probeIps = null;
		}
	}

	@Test
	public void pushesTheClientCannotReadAreSkipped() throws Exception {
		server.addUser(appKey, "bob", "pw");
		register("alice", "secret");
		ImServer.Connection connection = server.connectionOf(serverUser("alice").uid);
		// a push of a kind the client has no handler for, then one whose body is not JSON
		connection.send(999, 0, 0, new JSONObject());
		// Overriding toString makes the pushed body the text "not json".
		connection.push(ImCommand.IM_PUSH_CMD_IM_SYSTEM_MSG, new JSONObject() {
			@Override
			public String toString() {
				return "not json";
			}
		});
		// This send succeeds only if the client kept reading frames after both pushes.
		sendText("bob", "still heard");
	}

	@Test
	public void loginWithoutPasswordFailsBeforeTheServer() throws Exception {
		init();
		IMMyself.setCustomUserID("dave");
		IMMyself.setPassword("");
		Result result = new Result();
		IMMyself.login(false, 30, result);
		// The empty password fails the login with that reason and leaves the status unchanged.
		assertEquals("fail:password不能为空字符串", result.await());
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
	}

	@Test
	public void registerLogsInTheNewUser() throws Exception {
		register("alice", "secret");
		assertEquals(LoginStatus.Logined, IMMyself.getLoginStatus());
		ImServer.User alice = serverUser("alice");
		// The server keeps the password as MD5 hex, so register sent it in that form.
		assertEquals(ImServer.md5Hex("secret"), alice.password);
		assertTrue(server.isOnline(alice.uid));
	}

	@Test
	public void registeringATakenIdFailsWithTheServersReason() throws Exception {
		server.addUser(appKey, "alice", "other");
		init();
		IMMyself.setCustomUserID("alice");
		IMMyself.setPassword("secret");
		Result result = new Result();
		IMMyself.register(30, result);
		// The server's reason comes through as its raw JSON text.
		assertEquals("fail:{\"error\":\"CustomUserID Already Exist\"}", result.await());
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
	}

	@Test
	public void loginWithTheRightPassword() throws Exception {
		server.addUser(appKey, "alice", "secret");
		login("alice", "secret");
		assertEquals(LoginStatus.Logined, IMMyself.getLoginStatus());
		assertTrue(server.isOnline(serverUser("alice").uid));
	}

	@Test
	public void loginWithAWrongPasswordFails() throws Exception {
		server.addUser(appKey, "alice", "secret");
		init();
		IMMyself.setCustomUserID("alice");
		IMMyself.setPassword("wrong");
		Result result = new Result();
		IMMyself.login(false, 30, result);
		assertEquals("fail:Wrong Password", result.await());
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
		// A failed login leaves no session open on the server.
		assertFalse(server.isOnline(serverUser("alice").uid));
	}

	@Test
	public void oneKeyLoginWithoutIdGetsOneAndKeepsIt() throws Exception {
		init();
		IMMyself.setCustomUserID("");
		IMMyself.setPassword("");
		Result result = new Result();
		// true asks for a one-key login; with an empty id the server creates a user, whose id the
		// SDK then reports.
		IMMyself.login(true, 30, result);
		assertEquals("ok", result.await());
		String given = IMMyself.getCustomUserID();
		assertNotNull(serverUser(given));
		assertTrue(server.isOnline(serverUser(given).uid));

		IMMyself.logout();
		// A second one-key login, again with an empty id, gets the kept id back, and the server
		// still has a single user.
		IMMyself.setCustomUserID("");
		result = new Result();
		IMMyself.login(true, 30, result);
		assertEquals("ok", result.await());
		assertEquals(given, IMMyself.getCustomUserID());
		assertEquals(1, server.users(appKey).size());
	}

	@Test
	public void oneKeyLoginWithIdCreatesThatUser() throws Exception {
		init();
		IMMyself.setCustomUserID("bob");
		IMMyself.setPassword("pw2");
		Result result = new Result();
		IMMyself.login(true, 30, result);
		assertEquals("ok", result.await());
		assertEquals(LoginStatus.Logined, IMMyself.getLoginStatus());
		assertEquals(ImServer.md5Hex("pw2"), serverUser("bob").password);
	}

	@Test
	public void logoutClosesAndTheNextInitStaysOut() throws Exception {
		register("alice", "secret");
		long uid = serverUser("alice").uid;
		IMMyself.logout();
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
		// The status turns None at once, while the server sees the socket close only a moment
		// later.
		waitFor("the connection to close", () -> !server.isOnline(uid));

		listen();
		init();
		// 500 ms in which an auto-login would have started; no status or connection event and no
		// server session may follow.
		idle(500);
		assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
		assertTrue(events.isEmpty());
		assertFalse(server.isOnline(uid));
	}

	@Test
	public void newInitLogsInAgainByItself() throws Exception {
		register("alice", "secret");
		idle(300);
		listen();
		final String[] auto = {null};
		// A second init while alice is logged in starts her auto-login, reported through this
		// listener.
		assertTrue(IMMyself.init(context, appKey, new IMMyself.OnAutoLoginListener() {
			@Override
			public void onAutoLoginSuccess() {
				auto[0] = "ok";
			}

			@Override
			public void onAutoLoginFailure(boolean disconnectByServer) {
				auto[0] = "fail:" + disconnectByServer;
			}
		}));
		waitFor("auto-login", () -> auto[0] != null);
		assertEquals("ok", auto[0]);
		assertEquals("alice", IMMyself.getCustomUserID());
		assertEquals(LoginStatus.Logined, IMMyself.getLoginStatus());
		// Statuses run from AutoLogining first to Logined last.
		assertEquals("AutoLogining", events.get(0));
		assertEquals("Logined", events.get(events.size() - 1));

		// the user object that the new init replaced keeps no heartbeat of its own
		idle(300);
		ImServer.User alice = serverUser("alice");
		int before = alice.hellos;
		// Moves the looper's clock 80 s at once, which fires the heartbeat timer; the 300 ms after
		// the first hello let any second hello arrive, so the equality proves that only one timer
		// runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(80));
		waitFor("a hello", () -> alice.hellos > before);
		idle(300);
		assertEquals(before + 1, alice.hellos);
	}

	@Test
	public void droppedConnectionReconnects() throws Exception {
		register("alice", "secret");
		// the reconnect sends the setup id that the server gives after the login
		waitFor("the setup id", () -> ChatInfo.getInstance().size != 0);
		listen();
		long uid = serverUser("alice").uid;
		// The server drops alice's socket; the disconnect event's flag must be false, and the
		// status must pass Reconnecting before Logined.
		server.disconnect(uid);
		waitFor("the reconnection", () -> events.contains("reconnected"));
		assertEquals(LoginStatus.Logined, IMMyself.getLoginStatus());
		assertTrue(events.indexOf("Reconnecting") < events.indexOf("Logined"));
		assertTrue(events.contains("disconnected:false"));
		assertTrue(server.isOnline(uid));
	}

	@Test
	public void loginElsewhereEndsThisSession() throws Exception {
		register("alice", "secret");
		listen();
		// A raw Device logging in as alice ends the SDK session: the disconnect flag is true, the
		// status goes to None, and no reconnect starts within 300 ms.
		try (Device other = new Device("alice", "secret")) {
			waitFor("the conflict", () -> events.contains("disconnected:true"));
			assertEquals(LoginStatus.None, IMMyself.getLoginStatus());
			idle(300);
			assertFalse(events.contains("Reconnecting"));
		}
	}

	@Test
	public void heartbeatKeepsTheSession() throws Exception {
		register("alice", "secret");
		ImServer.User alice = serverUser("alice");
		// hellos counts the heartbeats the server has received from alice.
		int before = alice.hellos;
		// the heartbeat timer's 80 seconds pass on the main looper's clock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(80));
		waitFor("a hello", () -> alice.hellos > before);
		idle(300);
		assertEquals(LoginStatus.Logined, IMMyself.getLoginStatus());
		assertTrue(server.isOnline(alice.uid));
	}

	@Test
	public void customUserInfoComesFromTheServer() throws Exception {
		ImServer.User alice = server.addUser(appKey, "alice", "secret");
		// The server keeps custom info as Base64 without line breaks; the SDK hands back the
		// decoded text only once it fetches it after login, hence the wait.
		alice.exInfo = Base64.encodeToString("likes tea".getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
		login("alice", "secret");
		waitFor("the custom info", () -> IMMyself.getCustomUserInfo().equals("likes tea"));
	}
}
