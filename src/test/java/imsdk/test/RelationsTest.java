/*
 * Tests friend requests, answers and the friends and blacklists by logging several users in and
 * out of the one SDK in turn. Requests and answers are sent by one user, then the other logs in
 * and receives them as relation events. The events list records each listener callback as a
 * string. loginReady clears it and waits for "initialized" before any relation call is made.
 * SocialModule.of(server).uids(uid, n) reads what the server stored, with n = 1 the friends list
 * and n = 2 the blacklist, as these tests use it.
 */
package imsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import am.im.ImCommand;
import imsdk.data.IMMyself;
import imsdk.data.recentcontacts.IMMyselfRecentContacts;
import imsdk.data.relations.IMMyselfUsersRelations;
import imserver.SocialModule;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Friends list and blacklist against the server stand-in. */
public class RelationsTest extends ImTestBase {
	/** Relation events as "event:user[:text]". */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	/**
	 * Registered before each test, so events collects from the first login on.
	 */
	@Before
	public void listen() {
		IMMyselfUsersRelations.setOnUsersRelationsEventListener(new IMMyselfUsersRelations.OnUsersRelationsEventListener() {
			@Override
			public void onInitialized() {
				events.add("initialized");
			}

			@Override
			public void onReceiveFriendRequest(String fromCustomUserID, String summary, long serverTime) {
				events.add("request:" + fromCustomUserID + ":" + summary);
			}

			@Override
			public void onReceiveAgreeToFriendRequest(String fromCustomUserID, long serverTime) {
				events.add("agree:" + fromCustomUserID);
			}

			@Override
			public void onReceiveRejectToFriendRequest(String fromCustomUserID, String summary, long serverTime) {
				events.add("reject:" + fromCustomUserID + ":" + summary);
			}

			@Override
			public void onBuildFriendshipWithUser(String fromCustomUserID, long serverTime) {
				events.add("friend:" + fromCustomUserID);
			}
		});
	}

	@After
	public void unlisten() {
		// The listener is static SDK state; clearing it keeps this test's list from growing in
		// later tests.
		IMMyselfUsersRelations.setOnUsersRelationsEventListener(null);
	}

	private void awaitEvent(final String event) throws Exception {
		// The description includes the events seen so far, so a timeout shows what arrived
		// instead.
		waitFor(event + " among " + events, () -> events.contains(event));
	}

	/** Logs in and waits until the relations are loaded. */
	private void loginReady(String userId) throws Exception {
		// Cleared first, so an "initialized" left over from an earlier login can't end the wait
		// early.
		events.clear();
		login(userId, "pw");
		awaitEvent("initialized");
		assertTrue(IMMyselfUsersRelations.isInitialized());
	}

	/** Sends a friend request as one user, then logs out. */
	private void requestAs(String from, String to) throws Exception {
		// Logs the sender in, sends with summary "hi" and logs out, leaving the device free for
		// the receiver's login.
		loginReady(from);
		Result send = new Result();
		IMMyselfUsersRelations.sendFriendRequest(to, "hi", 0, send);
		assertEquals("ok", send.await());
		IMMyself.logout();
	}

	@Test
	public void friendRequestAgreedMakesBothFriends() throws Exception {
		long alice = server.addUser(appKey, "alice", "pw").uid;
		long bob = server.addUser(appKey, "bob", "pw").uid;
		loginReady("alice");
		Result send = new Result();
		IMMyselfUsersRelations.sendFriendRequest("bob", "hello bob", 0, send);
		assertEquals("ok", send.await());
		// Alice logs out before bob logs in, so bob receives the request as a user who was offline
		// when it was sent.
		IMMyself.logout();

		loginReady("bob");
		awaitEvent("request:alice:hello bob");
		Result agree = new Result();
		IMMyselfUsersRelations.agreeToFriendRequest("alice", 0, agree);
		assertEquals("ok", agree.await());
		// The agreeing side also gets the friendship event.
		awaitEvent("friend:alice");
		assertTrue(IMMyselfUsersRelations.isMyFriend("alice"));
		// The server now holds alice in bob's friends list.
		assertEquals(Arrays.asList(alice), SocialModule.of(server).uids(bob, 1));
		IMMyself.logout();

		loginReady("alice");
		// On her next login alice receives both the agreement and the friendship event for bob.
		awaitEvent("agree:bob");
		awaitEvent("friend:bob");
		assertTrue(IMMyselfUsersRelations.isMyFriend("bob"));
		assertEquals(Arrays.asList(bob), SocialModule.of(server).uids(alice, 1));
	}

	@Test
	public void rejectionCarriesTheReason() throws Exception {
		server.addUser(appKey, "alice", "pw");
		server.addUser(appKey, "bob", "pw");
		loginReady("alice");
		Result send = new Result();
		IMMyselfUsersRelations.sendFriendRequest("bob", "hi", 0, send);
		assertEquals("ok", send.await());
		IMMyself.logout();

		loginReady("bob");
		awaitEvent("request:alice:hi");
		Result reject = new Result();
		IMMyselfUsersRelations.rejectToFriendRequest("alice", "not now", 0, reject);
		assertEquals("ok", reject.await());
		IMMyself.logout();

		loginReady("alice");
		// The rejection's reason comes back as its summary.
		awaitEvent("reject:bob:not now");
		assertFalse(IMMyselfUsersRelations.isMyFriend("bob"));
	}

	@Test
	public void listChangesAreKeptByTheServer() throws Exception {
		long alice = server.addUser(appKey, "alice", "pw").uid;
		// Erin sends no request; she is used only for the blacklist.
		for (String user : new String[] { "carol", "dave", "erin", "frank" }) {
			server.addUser(appKey, user, "pw");
		}
		long dave = server.user(appKey, "dave").uid;
		long frank = server.user(appKey, "frank").uid;
		// Three requests wait for alice before she logs in.
		for (String user : new String[] { "carol", "dave", "frank" }) {
			requestAs(user, "alice");
		}
		loginReady("alice");
		for (String user : new String[] { "carol", "dave", "frank" }) {
			Result agree = new Result();
			IMMyselfUsersRelations.agreeToFriendRequest(user, 0, agree);
			assertEquals("ok", agree.await());
		}
		Result remove = new Result();
		// Removing carol leaves dave and frank as friends.
		IMMyselfUsersRelations.removeUserFromFriendsList("carol", 0, remove);
		assertEquals("ok", remove.await());
		assertFalse(IMMyselfUsersRelations.isMyFriend("carol"));

		Result block = new Result();
		IMMyselfUsersRelations.moveUserToBlacklist("erin", 0, block);
		assertEquals("ok", block.await());
		Result blockFriend = new Result();
		// Blacklisting a friend also takes dave off the friends list.
		IMMyselfUsersRelations.moveUserToBlacklist("dave", 0, blockFriend);
		assertEquals("ok", blockFriend.await());
		assertFalse(IMMyselfUsersRelations.isMyFriend("dave"));
		assertTrue(IMMyselfUsersRelations.isMyBlacklistUser("dave"));

		Result unblock = new Result();
		// Erin leaves the blacklist, so only dave remains on it.
		IMMyselfUsersRelations.removeUserFromBlacklist("erin", 0, unblock);
		assertEquals("ok", unblock.await());
		assertFalse(IMMyselfUsersRelations.isMyBlacklistUser("erin"));

		SocialModule social = SocialModule.of(server);
		// The server agrees with the client: frank alone in list 1, dave alone in list 2.
		assertEquals(Arrays.asList(frank), social.uids(alice, 1));
		assertEquals(Arrays.asList(dave), social.uids(alice, 2));

		// another user on this device in between, then alice again: the lists come from the server
		IMMyself.logout();
		loginReady("erin");
		// Erin's empty blacklist shows that alice's lists don't carry over to the next user on the
		// device.
		assertEquals(0, IMMyselfUsersRelations.getBlackList().size());
		IMMyself.logout();
		loginReady("alice");
		// Reloaded for alice after the switch, so the lists match what the server kept.
		assertEquals(Arrays.asList("frank"), IMMyselfUsersRelations.getFriendsList());
		assertEquals(Arrays.asList("dave"), IMMyselfUsersRelations.getBlackList());
		assertTrue(IMMyselfUsersRelations.isMyFriend("frank"));
		assertTrue(IMMyselfUsersRelations.isMyBlacklistUser("dave"));
		assertFalse(IMMyselfUsersRelations.isMyFriend("dave"));
	}

	@Test
	public void friendRequestsThatAreRefused() throws Exception {
		server.addUser(appKey, "alice", "pw");
		server.addUser(appKey, "bob", "pw");
		requestAs("bob", "alice");
		loginReady("alice");
		Result agree = new Result();
		IMMyselfUsersRelations.agreeToFriendRequest("bob", 0, agree);
		assertEquals("ok", agree.await());

		Result self = new Result();
		IMMyselfUsersRelations.sendFriendRequest("alice", "me", 0, self);
		// The failure text comes from IMMyselfUsersRelations.getLastError(), not IMSDK's.
		assertEquals("fail:" + IMMyselfUsersRelations.getLastError(), self.await());
		// A request to oneself is refused, with "Yourself" in the reason.
		assertTrue(self.value.contains("Yourself"));

		Result friend = new Result();
		IMMyselfUsersRelations.sendFriendRequest("bob", "again", 0, friend);
		assertEquals("fail:" + IMMyselfUsersRelations.getLastError(), friend.await());
		// A request to an existing friend is refused, with "FriendsList" in the reason.
		assertTrue(friend.value.contains("FriendsList"));

		server.addUser(appKey, "carol", "pw");
		Result tooLong = new Result();
		// The summary is 33 characters, one over the 32 the reason names.
		IMMyselfUsersRelations.sendFriendRequest("carol", "123456789012345678901234567890123", 0, tooLong);
		assertEquals("fail:" + IMMyselfUsersRelations.getLastError(), tooLong.await());
		assertTrue(tooLong.value.contains("32"));
	}

	@Test
	public void blacklistHoldsBackWhatTheUserSends() throws Exception {
		long amy = server.addUser(appKey, "amy", "pw").uid;
		server.addUser(appKey, "cat", "pw");
		loginReady("amy");
		Result block = new Result();
		IMMyselfUsersRelations.moveUserToBlacklist("cat", 0, block);
		assertEquals("ok", block.await());

		try (Device cat = new Device("cat", "pw")) {
			// Cat sends raw type 10, which arrives as a friend request, then a type 0 text while
			// blacklisted.
			cat.call(ImCommand.IM_CMD_IM_SEND_USER_MSG, new JSONObject().put("msgtype", 10).put("touid", amy).put("msgcontent", "blocked"));
			cat.call(ImCommand.IM_CMD_IM_SEND_USER_MSG, new JSONObject().put("msgtype", 0).put("touid", amy).put("msgcontent", "hello amy"));
			Result unblock = new Result();
			IMMyselfUsersRelations.removeUserFromBlacklist("cat", 0, unblock);
			assertEquals("ok", unblock.await());
			// Sent after amy unblocks cat, so only this request may get through.
			cat.call(ImCommand.IM_CMD_IM_SEND_USER_MSG, new JSONObject().put("msgtype", 10).put("touid", amy).put("msgcontent", "let in"));
		}
		// pushed in order: what came before the last request would have arrived before it
		awaitEvent("request:cat:let in");
		// The request sent while blocked never arrives, not even after the unblock.
		assertFalse(events.contains("request:cat:blocked"));
		// The text sent while blocked is not stored either.
		assertEquals(0, IMMyselfRecentContacts.getChatMessageCount("cat"));
	}
}
