/*
 * Runs one-to-one text, system and custom messaging, recent contacts and stored history through
 * the SDK's static API, with the test's server object playing the other users. It adds users,
 * delivers and pushes messages through MessageModule, and reports how many pushes still wait for
 * the client's acknowledgement. Events registers one object as every SDK listener and turns each
 * callback into a prefixed string in a shared list. Tests poll that list with waitFor until the
 * expected count appears. Because the listeners are static SDK state, @After clears them so no
 * Events outlives its test. Sends are spaced with idle, since back-to-back sends fail on the send
 * rate.
 */
package imsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import imsdk.data.IMMyself;
import imsdk.data.IMSDK;
import imsdk.data.custommessage.IMMyselfCustomMessage;
import imsdk.data.recentcontacts.IMMyselfRecentContacts;
import imsdk.data.recentcontacts.IMUserChatMessage;
import imserver.ImServer;
import imserver.MessageModule;

import am.im.ImCommand;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

/**
 * One-to-one text, system and custom messages, recent contacts and chat history.
 */
public class MessagingTest extends ImTestBase {
	/** What reaches the SDK's message listeners, one line each. */
	public static class Events implements IMMyself.IMMyselfListener, IMMyself.OnReceiveTextListener, IMMyself.OnReceiveBitmapListener,
			IMMyselfCustomMessage.OnReceiveCustomMessageListener, IMSDK.OnDataChangedListener {
		/**
		 * Callbacks append from SDK threads while the test thread iterates in lines(prefix); a
		 * copy-on-write list lets that iteration run over a snapshot without a
		 * ConcurrentModificationException.
		 */
		public final List<String> lines = new CopyOnWriteArrayList<String>();
		/**
		 * Written by onReceiveBitmap on the callback thread; volatile so a test thread reading it
		 * sees the latest image.
		 */
		public volatile Bitmap bitmap;

		/** Sets this as every listener. */
		public Events listen() {
			// The same object goes to all five setters, so a callback the SDK raises on two of
			// these listeners is logged twice; returning this allows new Events().listen().
			IMMyself.setListener(this);
			IMMyself.setOnReceiveTextListener(this);
			IMMyself.setOnReceiveBitmapListener(this);
			IMMyselfCustomMessage.setOnReceiveCustomMessageListener(this);
			IMMyselfRecentContacts.setOnDataChangedListener(this);
			return this;
		}

		/**
		 * Static, because the listeners belong to the SDK rather than to an Events object; setting
		 * each back to null keeps a finished test's object from collecting the next test's
		 * callbacks.
		 */
		public static void clear() {
			IMMyself.setListener(null);
			IMMyself.setOnReceiveTextListener(null);
			IMMyself.setOnReceiveBitmapListener(null);
			IMMyselfCustomMessage.setOnReceiveCustomMessageListener(null);
			IMMyselfRecentContacts.setOnDataChangedListener(null);
		}

		/**
		 * A prefix match, so "text:alice:" counts every text from alice whatever its content.
		 */
		public int count(String prefix) {
			return lines(prefix).size();
		}

		/**
		 * Returns a new list in arrival order; an empty list when nothing matches, never null.
		 */
		public List<String> lines(String prefix) {
			List<String> found = new java.util.ArrayList<String>();
			for (String line : lines) {
				if (line.startsWith(prefix)) {
					found.add(line);
				}
			}
			return found;
		}

		/** Waits for a line that starts with prefix and returns it. */
		public String await(final String prefix) throws Exception {
			// The prefix doubles as waitFor's description; get(0) is then safe because count was
			// above zero, and it gives the oldest match.
			waitFor(prefix, () -> count(prefix) > 0);
			return lines(prefix).get(0);
		}

		/**
		 * Action outcomes become "success:<action>" or "failure:<action>:<error>", e.g.
		 * "success:sendText".
		 */
		@Override public void onActionSuccess(String action, long time) { lines.add("success:" + action); }
		@Override public void onActionFailure(String action, String error, long time) { lines.add("failure:" + action + ":" + error); }
		/**
		 * Connection changes are not recorded, so no test can wait on them through this class.
		 */
		@Override public void onDisconnected(boolean closed) { }
		@Override public void onReconnected() { }
		/**
		 * The time is reduced to whether it is positive, so expected lines such as
		 * "text:alice:hello:true" don't depend on clock values.
		 */
		@Override public void onReceiveText(String userId, String text, long time) { lines.add("text:" + userId + ":" + text + ":" + (time > 0)); }
		@Override public void onReceiveSystemText(String text, long time) { lines.add("system:" + text + ":" + (time > 0)); }
		@Override public void onReceiveBitmapMessage(String userId, String serialId, long time) { lines.add("bitmapMessage:" + userId + ":" + serialId); }
		@Override public void onReceiveBitmapProgress(double progress, String userId, String serialId, long time) { lines.add("bitmapProgress:" + userId + ":" + serialId + ":" + progress); }
		@Override public void onReceiveBitmap(Bitmap img, String userId, String serialId, long time) { bitmap = img; lines.add("bitmap:" + userId + ":" + serialId); }
		@Override public void onReceiveCustomMessage(String userId, String message, long time) { lines.add("custom:" + userId + ":" + message + ":" + (time > 0)); }
		/**
		 * Carries no data; tests only count these lines, e.g. one more after a successful
		 * removeUser.
		 */
		@Override public void onDataChanged() { lines.add("changed"); }
	}

	/**
	 * Runs after every test, including failed ones, so leftover listeners can't skew a later
	 * test's counts.
	 */
	@After
	public void clearListeners() {
		Events.clear();
	}

	protected MessageModule messages() {
		return MessageModule.of(server);
	}

	/** Sends a user message from one server user to another, as that user's client would. */
	protected JSONObject deliver(ImServer.User from, ImServer.User to, int type, String content) throws Exception {
		// Returns the message object from sendUserMessage; duplicatePushIsShownOnceAndAcked pushes
		// that same object a second time.
		return messages().sendUserMessage(from, to, type, content);
	}

	@Test
	public void sendTextReachesTheOtherUser() throws Exception {
		// Bob exists only on the server here; alice is created through the SDK by register.
		server.addUser(appKey, "bob", "pw");
		register("alice", "pw");
		Events events = new Events().listen();
		idle(1000);

		Result result = new Result();
		IMMyself.sendText("hello", "bob", 10, result);
		assertEquals("ok", result.await());
		// The send is reported twice: to the Result callback and to the IMMyselfListener as
		// "success:sendText".
		events.await("success:sendText");
		// Keeps the second send apart from the first; two quick sends fail on the rate limit, as
		// the next test shows.
		idle(1000);
		// The overload without a callback still reports to the listener, so success is counted
		// instead of awaited.
		IMMyself.sendText("again", "bob");
		waitFor("second success", () -> events.count("success:sendText") == 2);
		// Two texts to bob still give one recent-contacts entry.
		assertEquals(Arrays.asList("bob"), IMMyselfRecentContacts.getUsersList());

		// The same SDK now logs in as bob, and the registered Events object keeps listening.
		login("bob", "pw");
		// Two texts, each reaching two listeners on the one Events object, give four lines.
		waitFor("both texts", () -> events.count("text:alice:") == 4);
		// Each message reaches both listeners before the next one arrives: hello, hello, again,
		// again.
		assertEquals(Arrays.asList("text:alice:hello:true", "text:alice:hello:true", "text:alice:again:true", "text:alice:again:true"), events.lines("text:"));
	}

	@Test
	public void sendTextChecksFailWithTheReason() throws Exception {
		server.addUser(appKey, "bob", "pw");
		register("alice", "pw");
		idle(1000);

		Result badId = new Result();
		// A user id with spaces is rejected in the client; the Result failure carries the same
		// text as IMSDK.getLastError().
		IMMyself.sendText("hello", "b o b", 10, badId);
		assertEquals("fail:" + IMSDK.getLastError(), badId.await());
		assertTrue(IMSDK.getLastError().contains("customUserID"));

		Result empty = new Result();
		IMMyself.sendText("", "bob", 10, empty);
		assertEquals("fail:" + IMSDK.getLastError(), empty.await());
		assertTrue(IMSDK.getLastError().contains("text"));

		Result first = new Result();
		Result second = new Result();
		// Sent back to back: "one" is accepted, even though two failed sends just came before, so
		// a rejected send doesn't count against the rate.
		IMMyself.sendText("one", "bob", 10, first);
		IMMyself.sendText("two", "bob", 10, second);
		// The second send is refused with the SDK's send-rate message; it is awaited before the
		// first because the refusal comes without a server round trip.
		assertEquals("fail:" + IMSDK.getLastError(), second.await());
		assertEquals("发送频率太快", IMSDK.getLastError());
		assertEquals("ok", first.await());
		// Only "one" is stored; the refused send leaves no history.
		assertEquals(1, IMMyselfRecentContacts.getChatMessageCount("bob"));
	}

	@Test
	public void receiveTextGoesToBothListeners() throws Exception {
		ImServer.User alice = server.addUser(appKey, "alice", "pw");
		ImServer.User bob = server.addUser(appKey, "bob", "pw");
		login("bob", "pw");
		Events events = new Events().listen();

		// Type 0 arrives as text, as the text: lines show.
		deliver(alice, bob, 0, "hi bob");
		waitFor("text on both listeners", () -> events.count("text:alice:hi bob:true") == 2);
		// The pending count falls to zero only after the client acknowledges the push.
		waitFor("the ack", () -> messages().pendingCount(bob.uid) == 0);

		// "%0401d" pads 7 with zeros to 401 characters; such a long text must still be shown and
		// acknowledged like a short one.
		String longText = String.format("%0401d", 7); // as another client may send it, not as a file
		deliver(alice, bob, 0, longText);
		events.await("text:alice:" + longText);
		waitFor("the ack of the long text", () -> messages().pendingCount(bob.uid) == 0);
	}

	@Test
	public void duplicatePushIsShownOnceAndAcked() throws Exception {
		ImServer.User alice = server.addUser(appKey, "alice", "pw");
		ImServer.User bob = server.addUser(appKey, "bob", "pw");
		login("bob", "pw");
		Events events = new Events().listen();

		JSONObject push = deliver(alice, bob, 0, "once");
		events.await("text:alice:once");
		// Pushes the very object delivered above, a repeat of the same message.
		server.push(bob.uid, ImCommand.IM_PUSH_CMD_IM_USER_MSG, push);
		idle(1000);
		// Still two lines, one message on two listeners; the repeat is not shown.
		assertEquals(2, events.count("text:"));
		assertEquals(1, IMMyselfRecentContacts.getChatMessageCount("alice"));
		assertEquals(0, messages().pendingCount(bob.uid));
	}

	@Test
	public void receiveSystemTextIsAcked() throws Exception {
		ImServer.User bob = server.addUser(appKey, "bob", "pw");
		login("bob", "pw");
		Events events = new Events().listen();

		messages().sendSystemMessage(bob, "maintenance tonight");
		// A system text reaches both listeners, hence two matching lines.
		waitFor("system text on both listeners", () -> events.count("system:maintenance tonight:true") == 2);
		waitFor("the ack", () -> messages().pendingCount(bob.uid) == 0);
	}

	@Test
	public void customMessageSendAndReceive() throws Exception {
		server.addUser(appKey, "bob", "pw");
		register("alice", "pw");
		Events events = new Events().listen();

		Result result = new Result();
		// Custom message content is an arbitrary string, here JSON, passed through unchanged.
		IMMyselfCustomMessage.send("{\"kind\":\"poke\"}", "bob", 10, result);
		assertEquals("ok", result.await());
		events.await("success:sendCustomMessage");

		login("bob", "pw");
		// After bob logs in, the custom message arrives with alice as sender.
		events.await("custom:alice:{\"kind\":\"poke\"}:true");
	}

	@Test
	public void recentContactsNewestFirstWithUnreadCounts() throws Exception {
		ImServer.User alice = server.addUser(appKey, "alice", "pw");
		ImServer.User carol = server.addUser(appKey, "carol", "pw");
		ImServer.User bob = server.addUser(appKey, "bob", "pw");
		login("bob", "pw");
		Events events = new Events().listen();

		deliver(alice, bob, 0, "a1");
		events.await("text:alice:a1");
		deliver(carol, bob, 0, "c1");
		events.await("text:carol:c1");
		// Newest first: carol's message came last, so carol leads.
		assertEquals(Arrays.asList("carol", "alice"), IMMyselfRecentContacts.getUsersList());
		deliver(alice, bob, 0, "a2");
		events.await("text:alice:a2");
		// A new message from alice moves her back to the front.
		assertEquals(Arrays.asList("alice", "carol"), IMMyselfRecentContacts.getUsersList());
		// At least one change per received message; the SDK may raise more.
		assertTrue(events.count("changed") >= 3);

		idle(1000);
		Result sent = new Result();
		IMMyself.sendText("b1", "alice", 10, sent);
		assertEquals("ok", sent.await());

		// a1, a2 and bob's own b1.
		assertEquals(3, IMMyselfRecentContacts.getChatMessageCount("alice"));
		// Index 0 is the newest message, so it is b1, sent by bob.
		IMUserChatMessage mine = IMMyselfRecentContacts.getUserChatMessage("alice", 0);
		assertEquals("bob", mine.getFromCustomUserID());
		assertEquals("alice", mine.getToCustomUserID());
		assertEquals("b1", mine.getText());
		assertTrue(mine.getClientSendTime() > 0 && mine.getServerSendTime() > 0);
		assertEquals(IMUserChatMessage.SUCCESS, mine.getState());
		assertFalse(mine.isReceivedMessage());
		IMUserChatMessage received = IMMyselfRecentContacts.getUserChatMessage("alice", 1);
		assertEquals("alice", received.getFromCustomUserID());
		assertEquals("bob", received.getToCustomUserID());
		assertEquals("a2", received.getText());
		assertTrue(received.getServerSendTime() > 0);
		assertTrue(received.isReceivedMessage());
		// Indexes run 0 to 2 for three messages; past the end gives null.
		assertNull(IMMyselfRecentContacts.getUserChatMessage("alice", 3));

		// a1, a2 and c1 are unread; bob's own b1 is not counted.
		assertEquals(3, IMMyselfRecentContacts.getUnreadChatMessageCount());
		assertTrue(IMMyselfRecentContacts.clearUnreadChatMessage("alice"));
		// Clearing alice leaves only carol's c1 unread.
		assertEquals(1, IMMyselfRecentContacts.getUnreadChatMessageCount());
		assertTrue(IMMyselfRecentContacts.clearUnreadChatMessage());
		assertEquals(0, IMMyselfRecentContacts.getUnreadChatMessageCount());

		int changes = events.count("changed");
		assertTrue(IMMyselfRecentContacts.removeUser("carol"));
		assertEquals(Arrays.asList("alice"), IMMyselfRecentContacts.getUsersList());
		// A second remove of the same user returns false.
		assertFalse(IMMyselfRecentContacts.removeUser("carol"));
		idle(100);
		// Only the successful remove raised a change; the short idle leaves time for a late
		// callback to show up.
		assertEquals(changes + 1, events.count("changed"));
	}

	@Test
	public void historyIsReadBackAfterANewInit() throws Exception {
		ImServer.User alice = server.addUser(appKey, "alice", "pw");
		ImServer.User bob = server.addUser(appKey, "bob", "pw");
		login("bob", "pw");
		Events events = new Events().listen();
		deliver(alice, bob, 0, "kept");
		events.await("text:alice:kept");
		idle(1000);
		Result sent = new Result();
		IMMyself.sendText("kept too", "alice", 10, sent);
		assertEquals("ok", sent.await());

		// Logout and a fresh login rebuild the lists from stored history rather than from memory.
		IMMyself.logout();
		login("bob", "pw");
		assertEquals(Arrays.asList("alice"), IMMyselfRecentContacts.getUsersList());
		assertEquals(2, IMMyselfRecentContacts.getChatMessageCount("alice"));
		// Newest first, as in the live list: the sent "kept too" is index 0.
		assertEquals("kept too", IMMyselfRecentContacts.getUserChatMessage("alice", 0).getText());
		assertEquals("kept", IMMyselfRecentContacts.getUserChatMessage("alice", 1).getText());
		// The received "kept" stays unread across the re-login.
		assertEquals(1, IMMyselfRecentContacts.getUnreadChatMessageCount());
	}

	@Test
	public void customerServiceAnswersUnderItsReservedId() throws Exception {
		// Opened once and closed at once, so that the "#CustomerService" account exists before eve
		// writes to it.
		new Device("#CustomerService", "pw", 0).close(); // the desk signs up from its own client
		long eve = server.addUser(appKey, "eve", "pw").uid;
		login("eve", "pw");
		Events events = new Events().listen();
		idle(1000); // the login's app info arrives
		Result sent = new Result();
		// The reserved id is accepted as a recipient despite its '#', while "b o b" earlier failed
		// the id check.
		IMMyself.sendText("My order 1234 has not arrived", "#CustomerService", 20, sent);
		assertEquals("ok", sent.await());

		try (Device desk = new Device("#CustomerService", "pw")) {
			desk.call(ImCommand.IM_CMD_USER_HELLO, new JSONObject()); // its first request brings what waited
			JSONObject text = desk.nextMessage(ImCommand.IM_PUSH_CMD_IM_USER_MSG, 0);
			// The raw push names the sender by numeric uid, not by custom user id.
			assertEquals(eve, text.getLong("fromuid"));
			assertEquals("My order 1234 has not arrived", text.getString("msgcontent"));
			// Replies through the raw protocol, addressing eve by uid with type 0, text.
			desk.call(ImCommand.IM_CMD_IM_SEND_USER_MSG, new JSONObject().put("msgtype", 0).put("touid", eve).put("msgcontent", "It ships today"));
		}
		// The reply is shown under the reserved id, with both listeners giving the same line.
		assertEquals("text:#CustomerService:It ships today:true", events.await("text:#CustomerService:"));
	}
}
