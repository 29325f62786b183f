/*
 * Gives every test the shared servers, a fresh app key and helpers that turn the SDK's
 * asynchronous callbacks into blocking steps. Both servers start once on free ports and stay up
 * across tests. Before each test the imsdk.server property is set to their loopback ports and a
 * new key is made; after it, the user is logged out. Under Robolectric the main looper runs only
 * when idle or waitFor advance it, in 10 ms steps. Device opens a second, raw connection to the IM
 * server and speaks its frame format directly.
 */
package imsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import am.im.ImCommand;
import app.audio.AudioFile;
import app.emoticon.MediaHelper;
import imsdk.data.IMMyself;
import imserver.FileServer;
import imserver.ImServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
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
	/** Seven bytes of an AMR_NB file: its header and one empty frame. */
	static final byte[] AMR = { '#', '!', 'A', 'M', 'R', '\n', 0x7c };

	/**
	 * Static, so one server serves every test; users are kept apart by appKey instead of by
	 * restarting.
	 */
	protected static ImServer server;
	protected static FileServer fileServer;
	/**
	 * Counts keys over the whole run, so each test's key is unique.
	 */
	private static int keys;

	/** The app key of this test. */
	protected String appKey;
	protected Context context;

	@Before
	public void startServers() throws Exception {
		// Port 0 picks a free port; the null check starts the servers only for the first test.
		if (server == null) {
			server = ImServer.start(0);
			fileServer = FileServer.start(0);
		}

		// Set again for every test, so a test that points the property at its own server affects
		// only itself.
		System.setProperty("imsdk.server", "127.0.0.1:" + server.getPort() + ":" + fileServer.getPort());
		// Always 24 characters, "testkey" and the counter padded to 17 digits; the third test gets
		// testkey00000000000000003.
		appKey = String.format("testkey%017d", ++keys);
		context = RuntimeEnvironment.getApplication();
	}

	@After
	public void logout() throws Exception {
		if (IMMyself.getLoginStatus() != IMMyself.LoginStatus.None) {
			IMMyself.logout();
		}

		// Runs the looper a little after logout so that its queued work is done before the next
		// test starts.
		idle(100);
	}

	/**
	 * Runs the main looper for about that many milliseconds, its clock moving as real time does
	 * (delayed tasks such as reconnects, timeouts and the recorder's ticks run).
	 */
	protected static void idle(long millis) throws Exception {
		// A do-while, so even a zero wait runs the looper once.
		long end = System.currentTimeMillis() + millis;

		do {
			// Each step moves the looper's clock 10 ms and then sleeps 10 ms, keeping that clock
			// roughly in step with real time and the server threads.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		} while (System.currentTimeMillis() < end);
	}

	/** Runs the main looper until the condition holds, failing after 40 seconds. */
	protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 40000;

		// The condition is checked first, so one that already holds returns without running the
		// looper.
		while (!condition.call()) {
			// Fails only once the condition has been found false after about 40 s.
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}

	/** An OnActionListener that keeps its outcome: "ok", or "fail:" and the reason. */
	protected static class Result implements IMMyself.OnActionListener {
		/**
		 * volatile so a callback made on another thread is seen by the waiting loop; the value is
		 * never reset, so each action needs a new Result.
		 */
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
		// The third argument is the auto-login listener, left null here.
		assertTrue(IMMyself.init(context, appKey, null));
	}

	/** Inits, then registers and logs in a new user, failing the test if that does not work. */
	protected void register(String userId, String password) throws Exception {
		init();
		assertTrue(IMMyself.setCustomUserID(userId));
		assertTrue(IMMyself.setPassword(password));
		Result result = new Result();
		IMMyself.register(30, result);
		assertEquals("ok", result.await());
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
		// The first argument is false here, unlike the true that LoginTest's one-key logins pass.
		IMMyself.login(false, 30, result);
		assertEquals("ok", result.await());
	}

	/** Sends a text, then waits out the SDK's limit of one text a second. */
	protected static void sendText(String peer, String text) throws Exception {
		Result result = new Result();
		IMMyself.sendText(text, peer, 10, result);
		assertEquals("ok", result.await());
		// 1100 ms leaves a margin over the one second.
		Thread.sleep(1100);
	}

	/** Waits until the face pack, fetched once a user is logged in, is unpacked. */
	protected static void waitForFacePack() throws Exception {
		File faces = new File(MediaHelper.getGifPath());
		// list() gives null until the folder exists; the wait ends once it lists at least 62
		// entries.
		waitFor("the face pack", () -> faces.list() != null && faces.list().length >= 62);
	}

	/**
	 * Plays the microphone: writes what the recorder would write into the file it was given, the
	 * audio cache's first name with no file (the shadow recorder writes nothing).
	 */
	static void speak(byte[] bytes) throws Exception {
		AudioFile recording = new AudioFile();
		// Tries the names "0", "1" and so on until one has no file; with 0 and 1 taken it writes
		// file 2.
		int i = 0;
		do {
			recording.path = String.valueOf(i++);
		} while (recording.fileExists());
		File file = new File(recording.getFilePath());
		// Creates the cache folder in case nothing has been written there yet.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(bytes);
		}
	}

	/** Another device of a user: a raw connection to the server, logged in; it keeps what is pushed to it. */
	protected class Device implements AutoCloseable {
		private final Socket socket;
		private final DataInputStream in;
		/**
		 * Every frame read, reply or push, is appended here, with its command in pushCommands at
		 * the same index; the two lists must stay parallel.
		 */
		private final List<JSONObject> pushes = new ArrayList<JSONObject>();
		private final List<ImCommand> pushCommands = new ArrayList<ImCommand>();
		/**
		 * Sequence of the last request; replies are matched to it through header byte 7.
		 */
		private int sequence;

		Device(String userId, String password) throws Exception {
			this(userId, password, 1);
		}

		/** With login 0, registers the user first. */
		Device(String userId, String password, int login) throws Exception {
			socket = new Socket("127.0.0.1", server.getPort());
			// A read waits at most 10 s, so a missing reply fails the test with an exception
			// instead of hanging.
			socket.setSoTimeout(10000);
			in = new DataInputStream(socket.getInputStream());
			// Logs in with the password as MD5 hex, the form the server stores, and with this
			// test's appKey, so the device meets the test's own users.
			call(ImCommand.IM_CMD_USER_PURE, new JSONObject().put("login", login).put("cid", userId)
					.put("password", ImServer.md5Hex(password)).put("appkey", appKey));
		}

		/** Sends a request and returns the reply's body, failing on an error code. */
		JSONObject call(ImCommand command, JSONObject body) throws Exception {
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
			// A 24-byte header comes before the UTF-8 JSON body; bytes 0 and 1 hold the whole
			// frame length big-endian, so a 100-byte body gives 124, written as 0 and 124.
			byte[] frame = new byte[24 + bytes.length];
			frame[0] = (byte) (frame.length >> 8);
			frame[1] = (byte) frame.length;
			// Byte 3 carries the command code and byte 7 the sequence; apart from byte 5 the rest
			// of the header stays zero.
			frame[3] = (byte) command.getCode();
			frame[5] = 1;
			frame[7] = (byte) ++sequence;
			System.arraycopy(bytes, 0, frame, 24, bytes.length);
			socket.getOutputStream().write(frame);
			// Pushes that come in before the reply are read and kept for nextMessage; the reply is
			// the frame read last, so it is taken off the ends of both lists.
			while (true) {
				byte[] header = read();
				if ((header[7] & 0xff) == sequence) {
					// Bytes 8 to 11 must all be zero; ORing them and masking gives zero only then.
					assertEquals(command + " error", 0, (header[8] | header[9] | header[10] | header[11]) & 0xff);
					pushCommands.remove(pushCommands.size() - 1);
					return pushes.remove(pushes.size() - 1);
				}
			}
		}

		/** Waits for the next message push of that command and type to this device, running the main looper meanwhile. */
		JSONObject nextMessage(ImCommand push, int type) throws Exception {
			long end = System.currentTimeMillis() + 40000;
			while (true) {
				assertTrue("timed out waiting for a " + push, System.currentTimeMillis() < end);
				// Kept pushes are searched oldest first, and a match is removed from both lists.
				for (int i = 0; i < pushes.size(); i++) {
					if (pushCommands.get(i) == push && pushes.get(i).getInt("msgtype") == type) {
						pushCommands.remove(i);
						return pushes.remove(i);
					}
				}
				// Between checks the main looper runs for 50 ms so the SDK can act, and one frame
				// is read only when bytes are already waiting, so the loop does not block on an
				// idle socket.
				idle(50);
				if (in.available() > 0) {
					read();
				}
			}
		}

		/** Reads one frame, keeping its body and command; returns its header. */
		private byte[] read() throws Exception {
			byte[] header = new byte[24];
			in.readFully(header);
			// The body length is the frame length from bytes 0 and 1 minus the 24-byte header.
			byte[] body = new byte[((header[0] & 0xff) << 8 | (header[1] & 0xff)) - 24];
			in.readFully(body);
			pushes.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
			// The command code is read big-endian from bytes 2 and 3.
			pushCommands.add(ImCommand.fromCode((header[2] & 0xff) << 8 | (header[3] & 0xff)));
			return header;
		}

		@Override
		public void close() throws Exception {
			socket.close();
		}
	}
}
