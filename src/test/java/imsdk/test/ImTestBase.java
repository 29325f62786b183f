package imsdk.test;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import imsdk.data.IMMyself;
import imserver.FileServer;
import imserver.ImServer;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Base of the tests that run the SDK against the server stand-ins: one IM server and one file
 * server on free loopback ports for the whole run, the setting pointing the SDK at them, and a
 * fresh app key for every test so that no test sees another's users.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ImTestBase {
	protected static ImServer server;
	protected static FileServer fileServer;
	private static int keys;

	/** The app key of this test. */
	protected String appKey;
	protected Context context;

	@Before
	public void startServers() throws Exception {
		if (server == null) {
			server = ImServer.start(0);
			fileServer = FileServer.start(0);
		}

		System.setProperty("imsdk.server", "127.0.0.1:" + server.getPort() + ":" + fileServer.getPort());
		appKey = String.format("testkey%017d", ++keys);
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void logout() throws Exception {
		if (IMMyself.getLoginStatus() != IMMyself.LoginStatus.None) {
			IMMyself.logout();
		}

		idle(100);
	}

	/**
	 * Runs the main looper for about that many milliseconds, its clock moving as real time does
	 * (delayed tasks such as reconnects, timeouts and the recorder's ticks run).
	 */
	protected static void idle(long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;

		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until the condition holds, failing after 20 seconds. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;

		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/** An OnActionListener that keeps its outcome: "ok", or "fail:" and the reason. */
	protected static class Result implements IMMyself.OnActionListener {
		public volatile String value;

		@Override
		public void onSuccess() {
			value = "ok";
		}

		@Override
		public void onFailure(String error) {
			value = "fail:" + error;
		}

		/** Waits for the outcome and returns it. */
		public String await() throws Exception {
			waitFor("an action's result", () -> value != null);
			return value;
		}
	}

	/** Inits with this test's app key. */
	protected void init() {
		assertTrue(IMMyself.init(context, appKey, null));
	}

	/** Inits, then registers and logs in a new user, failing the test if that does not work. */
	protected void register(String userId, String password) throws Exception {
		init();
		assertTrue(IMMyself.setCustomUserID(userId));
		assertTrue(IMMyself.setPassword(password));
		Result result = new Result();
		IMMyself.register(10, result);
		org.junit.Assert.assertEquals("ok", result.await());
	}

	/** Inits, then logs in an existing user, failing the test if that does not work. */
	protected void login(String userId, String password) throws Exception {
		// Logged out first: an init with a logged-in user starts that user's auto-login.
		if (IMMyself.getLoginStatus() != IMMyself.LoginStatus.None) {
			IMMyself.logout();
		}
		init();
		assertTrue(IMMyself.setCustomUserID(userId));
		assertTrue(IMMyself.setPassword(password));
		Result result = new Result();
		IMMyself.login(false, 10, result);
		org.junit.Assert.assertEquals("ok", result.await());
	}
}
