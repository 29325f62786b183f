/*
 * Drives one SDK client's group API against the shared server, with each user logged in in turn
 * through as(). as() logs the previous user out and waits for the group module. Outcomes of
 * asynchronous calls come back through Result or a one-slot array, which waitFor polls while
 * running the main looper. listen() turns pushed group events and messages into strings in the
 * shared events list, which waitEvent searches. The listeners are static, so unlisten clears them
 * after every test. Group ids are hex strings of the server's team ids, which is how raw Device
 * calls and history() reach the same group.
 */
package imsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import am.codec.EncodingUtil;
import am.im.ImCommand;
import app.audio.AudioCache;
import app.image.ImageCache;
import app.im.team.message.TeamMessage;
import app.im.teammsg.TeamChatHistory;
import app.im.teammsg.TeamHistoryStore;
import imsdk.data.IMMyself;
import imsdk.data.group.IMGroupInfo;
import imsdk.data.group.IMMyselfGroup;
import imsdk.data.group.IMSDKGroup;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Groups: the module at login, create and delete, members, group info, group messages and group
 * events, with their owner and membership checks. Other members are other users logged in in turn,
 * or a second device (a raw socket client) where a member must be online while another acts.
 */
public class GroupTest extends ImTestBase {
	/** Group events and messages as the listeners report them. */
	private final List<String> events = new CopyOnWriteArrayList<String>();

	@Before
	public void users() {
		server.addUser(appKey, "alice", "pw");
		server.addUser(appKey, "bob", "pw");
		server.addUser(appKey, "carol", "pw");
	}

	/**
	 * The listeners are static on IMMyselfGroup and would otherwise outlive the test; this runs
	 * before the base class's logout, so events from logging out are not recorded.
	 */
	@After
	public void unlisten() {
		IMMyselfGroup.setOnGroupEventsListener(null);
		IMMyselfGroup.setOnGroupMessageListener(null);
	}

	/**
	 * Each callback appends one string: its kind, the group id, then the sender and payload where
	 * there are any, so tests can wait for an exact event; member lists print through
	 * ArrayList.toString, for example "[alice]".
	 */
	private void listen() {
		IMMyselfGroup.setOnGroupEventsListener(new IMMyselfGroup.OnGroupEventsListener() {
			@Override
			public void onInitialized() {
				events.add("initialized");
			}

			@Override
			public void onGroupMemberUpdated(ArrayList members, String groupID, long actionID) {
				events.add("members:" + groupID + ":" + members);
			}

			@Override
			public void onGroupNameUpdated(String groupID, String name, long actionID) {
				events.add("name:" + groupID + ":" + name);
			}

			@Override
			public void onCustomGroupInfoUpdated(String groupID, String info, long actionID) {
				events.add("info:" + groupID + ":" + info);
			}

			@Override
			public void onAddedToGroup(String groupID, long actionID) {
				events.add("added:" + groupID);
			}

			@Override
			public void onRemovedFromGroup(String groupID, String by, long actionID) {
				events.add("removed:" + groupID + ":" + by);
			}

			@Override
			public void onGroupDeletedByUser(String groupID, String by, long actionID) {
				events.add("deleted:" + groupID + ":" + by);
			}
		});
		IMMyselfGroup.setOnGroupMessageListener(new IMMyselfGroup.OnGroupMessageListener() {
			@Override
			public void onReceiveText(String text, String from, String groupID, long actionID) {
				events.add("text:" + groupID + ":" + from + ":" + text);
			}

			@Override
			public void onReceiveCustomMessage(String message, String from, String groupID, long actionID) {
				events.add("custom:" + groupID + ":" + from + ":" + message);
			}

			@Override
			public void onReceiveBitmapMessage(String url, String from, String groupID, long actionID) {
				events.add("picture:" + groupID + ":" + from + ":" + url);
			}

			@Override
			public void onReceiveBitmapProgress(double progress, String from, String groupID, long actionID) {
				// Progress is cut to a whole percent, so 1.0 records as 100 and 0.456 as 45.
				events.add("progress:" + groupID + ":" + from + ":" + (int) (progress * 100));
			}

			@Override
			public void onReceiveBitmap(Bitmap bitmap, String from, String groupID, long actionID) {
				events.add("bitmap:" + groupID + ":" + from + ":" + bitmap.getWidth() + "x" + bitmap.getHeight());
			}
		});
	}

	/**
	 * Logs the user in and waits for the group module. The user before logs out first, so that
	 * init starts no automatic login of that user.
	 */
	private void as(String userId) throws Exception {
		// The looper runs for about 100 ms after the logout, before login inits again.
		if (IMMyself.getLoginStatus() != IMMyself.LoginStatus.None) {
			IMMyself.logout();
			idle(100);
		}
		login(userId, "pw");
		// login returns once the login callback reports ok; this further wait polls isInitialized
		// until the group module is ready too.
		waitFor("the group module", () -> IMMyselfGroup.isInitialized());
	}

	private void waitEvent(String event) throws Exception {
		waitFor(event, () -> events.contains(event));
	}

	/** Creates a group: "ok:" and its id, or "fail:" and the reason. */
	private static String tryCreate(String name) throws Exception {
		// A one-slot array holds the outcome because the anonymous listener can only write through
		// effectively final locals; waitFor polls it until either callback fills it.
		final String[] result = new String[1];
		IMMyselfGroup.createGroup(name, new IMMyself.OnActionResultListener() {
			@Override
			public void onSuccess(Object groupID) {
				result[0] = "ok:" + groupID;
			}

			@Override
			public void onFailure(String error) {
				result[0] = "fail:" + error;
			}
		});
		waitFor("createGroup", () -> result[0] != null);
		return result[0];
	}

	/** Creates a group and returns its id, failing the test if that does not work. */
	private static String create(String name) throws Exception {
		String result = tryCreate(name);
		assertTrue(result, result.startsWith("ok:"));
		// Strips the three characters of "ok:", so "ok:1f" gives "1f".
		return result.substring(3);
	}

	/** alice creates a group and adds bob; alice stays logged in. */
	private String groupOfAliceAndBob() throws Exception {
		as("alice");
		String group = create("team");
		Result added = new Result();
		// bob is offline here; tests that log him in later expect the addition to reach him then.
		IMMyselfGroup.addMemeber(group, "bob", added);
		assertEquals("ok", added.await());
		return group;
	}

	private static TeamChatHistory history(String group) {
		// Group ids are hex, so group "ff" reads the history of team 255.
		return TeamHistoryStore.getInstance().getChatHistory(EncodingUtil.parseHexLong(group));
	}

	@Test
	public void moduleIsReadyAfterLoginAndListsANewGroupAtOnce() throws Exception {
		listen();
		as("alice");
		waitEvent("initialized");
		// A user with no groups gets an empty list, not null.
		assertEquals(new ArrayList<Object>(), IMMyselfGroup.getMyGroupList());

		String group = create("team");
		// Right after create's callback, with no new login, the list already holds the group and
		// alice counts as its owner.
		assertEquals(Arrays.asList(group), IMMyselfGroup.getMyGroupList());
		assertEquals(Arrays.asList(group), IMMyselfGroup.getMyOwnGroupIDList());
		assertTrue(IMMyselfGroup.isGroupInMyList(group));
		assertTrue(IMMyselfGroup.isMyOwnGroup(group));

		// the next login loads it from the server
		as("alice");
		assertEquals(Arrays.asList(group), IMMyselfGroup.getMyGroupList());
		assertTrue(IMMyselfGroup.isMyOwnGroup(group));
		assertEquals("team", IMSDKGroup.getGroupInfo(group).getGroupName());
	}

	@Test
	public void ownerDeletesGroup() throws Exception {
		String group = groupOfAliceAndBob();
		Result deleted = new Result();
		IMMyselfGroup.deleteGroup(group, deleted);
		assertEquals("ok", deleted.await());
		// The local list drops the group at once; the two logins that follow check that the server
		// dropped it for the owner and for bob as well.
		assertFalse(IMMyselfGroup.isGroupInMyList(group));

		as("alice");
		assertEquals(new ArrayList<Object>(), IMMyselfGroup.getMyGroupList());
		as("bob");
		assertEquals(new ArrayList<Object>(), IMMyselfGroup.getMyGroupList());
	}

	@Test
	public void createAndDeleteAreRefusedWhenNotAllowed() throws Exception {
		String group = groupOfAliceAndBob();
		// An owner may found only one group: a second create fails, and the same reason is kept as
		// getLastError.
		assertEquals("fail:You have already found a group.", tryCreate("second"));
		assertEquals("You have already found a group.", IMMyselfGroup.getLastError());

		as("bob");
		Result deleted = new Result();
		IMMyselfGroup.deleteGroup(group, deleted);
		// Only the owner may delete; bob's failed attempt leaves the group in his list.
		assertEquals("fail:It is not your own group", deleted.await());
		assertEquals("It is not your own group", IMMyselfGroup.getLastError());
		assertTrue(IMMyselfGroup.isGroupInMyList(group));
	}

	@Test
	public void ownerAddsAndRemovesMembersWhoAreTold() throws Exception {
		String group = groupOfAliceAndBob();
		// Compared as sets, so the member order the server returns does not matter.
		assertEquals(new HashSet<Object>(Arrays.asList("alice", "bob")), new HashSet<Object>(IMSDKGroup.getGroupInfo(group).getMemberList()));

		listen();
		as("bob");
		// bob was offline when alice added him, so the event must come with his login; listen() is
		// called before as() so that it is not missed.
		waitEvent("added:" + group);
		assertTrue(IMMyselfGroup.isGroupInMyList(group));
		assertFalse(IMMyselfGroup.isMyOwnGroup(group));

		as("alice");
		Result removed = new Result();
		IMMyselfGroup.removeMember(group, "bob", removed);
		assertEquals("ok", removed.await());
		// After the removal the owner is the only member left.
		assertEquals(Arrays.asList("alice"), IMSDKGroup.getGroupInfo(group).getMemberList());

		as("bob");
		// The removal reaches bob at his next login and names alice as the one who removed him.
		waitEvent("removed:" + group + ":alice");
		assertFalse(IMMyselfGroup.isGroupInMyList(group));
	}

	@Test
	public void memberQuitsAndTheOwnerIsTold() throws Exception {
		String group = groupOfAliceAndBob();
		as("bob");
		Result quit = new Result();
		IMMyselfGroup.quitGroup(group, quit);
		assertEquals("ok", quit.await());
		// Quitting drops the group from bob's list at once.
		assertFalse(IMMyselfGroup.isGroupInMyList(group));

		listen();
		as("alice");
		// alice learns of the quit as a member update after her next login, listing only herself.
		waitEvent("members:" + group + ":[alice]");
	}

	@Test
	public void memberChangesAreCheckedForOwnerAndMembership() throws Exception {
		String group = groupOfAliceAndBob();
		// Each refusal has its own reason: adding a present member, removing a non-member, and the
		// owner removing or quitting her own group.
		assertEquals("fail:Group already contain this member.", addMember(group, "bob"));
		assertEquals("fail:The user is not a member of Group.", removeMember(group, "carol"));
		assertEquals("fail:Couldn't remove yourself.", removeMember(group, "alice"));
		Result quit = new Result();
		IMMyselfGroup.quitGroup(group, quit);
		assertEquals("fail:Couldn't quit your owner Group.", quit.await());

		as("bob");
		// bob is a member but not the owner, so he can neither add nor remove; the reasons are
		// matched exactly, full stops included.
		assertEquals("fail:It is not a group in my list", addMember(group, "carol"));
		assertEquals("fail:It is not my own Group.", removeMember(group, "alice"));

		as("carol");
		quit = new Result();
		IMMyselfGroup.quitGroup(group, quit);
		// carol is no member, so quitting and sending text fail with the same reason, this one
		// ending in a full stop.
		assertEquals("fail:It is not a group in my list.", quit.await());
		Result sent = new Result();
		IMMyselfGroup.sendText(group, "hi", sent);
		assertEquals("fail:It is not a group in my list.", sent.await());
	}

	private static String addMember(String group, String user) throws Exception {
		Result result = new Result();
		IMMyselfGroup.addMemeber(group, user, result);
		return result.await();
	}

	private static String removeMember(String group, String user) throws Exception {
		Result result = new Result();
		IMMyselfGroup.removeMember(group, user, result);
		return result.await();
	}

	@Test
	public void groupInfoIsReadAndCommitted() throws Exception {
		as("alice");
		String group = create("team");
		IMGroupInfo info = IMSDKGroup.getGroupInfo(group);
		assertEquals(group, info.getGroupID());
		assertEquals("team", info.getGroupName());
		assertEquals("alice", info.getOwnerCustomUserID());
		// A new group comes back with a capacity of 100 and alice as its only member.
		assertEquals(100, info.getMaxUserCount());
		assertEquals(Arrays.asList("alice"), info.getMemberList());

		// The setters change only this object until commitGroupInfo; the fields keep the new
		// values after its callback.
		info.setGroupName("renamed");
		// Non-ASCII text in the custom info must survive the trip to the server and back
		// unchanged.
		info.setCustomGroupInfo("{\"topic\":\"组\"}");
		Result committed = new Result();
		info.commitGroupInfo(committed);
		assertEquals("ok", committed.await());
		assertEquals("renamed", info.getGroupName());
		assertEquals("{\"topic\":\"组\"}", info.getCustomGroupInfo());

		// as the server keeps it
		as("alice");
		info = IMSDKGroup.getGroupInfo(group);
		assertEquals("renamed", info.getGroupName());
		assertEquals("{\"topic\":\"组\"}", info.getCustomGroupInfo());
	}

	@Test
	public void groupInfoAndMembersAreRefreshedFromTheServer() throws Exception {
		String group = groupOfAliceAndBob();
		as("bob");
		// This object is read before alice's changes, so it stays stale until a refresh is asked
		// for.
		IMGroupInfo info = IMSDKGroup.getGroupInfo(group);

		// alice changes them from another device, telling nobody
		try (Device alice = new Device("alice", "pw")) {
			// The raw request carries exinfo as Base64; the SDK must hand back the decoded text,
			// as the x=1 check below shows.
			alice.call(ImCommand.IM_CMD_TEAM_SET_INFO, new JSONObject().put("teamid", Long.parseLong(group, 16))
					.put("teamname", "elsewhere").put("exinfo", base64("x=1")));
			alice.call(ImCommand.IM_CMD_TEAM_ADD_MEMBER, new JSONObject().put("teamid", Long.parseLong(group, 16))
					.put("uid", server.user(appKey, "carol").uid));
		}
		assertEquals("team", info.getGroupName());

		Result updated = new Result();
		// Name and custom info come from this refresh, the member list from a second one, each
		// reporting through its own Result.
		info.requestUpdateGroupInfo(updated);
		assertEquals("ok", updated.await());
		assertEquals("elsewhere", info.getGroupName());
		assertEquals("x=1", info.getCustomGroupInfo());

		updated = new Result();
		info.requestUpdateMemberList(updated);
		assertEquals("ok", updated.await());
		assertTrue(info.getMemberList().contains("carol"));
	}

	@Test
	public void groupInfoRefreshWithoutAGroupFails() throws Exception {
		as("alice");
		Result updated = new Result();
		// A blank IMGroupInfo has no group id, and the refresh fails with the generic reason.
		new IMGroupInfo().requestUpdateGroupInfo(updated);
		assertEquals("fail:IMSDK Error", updated.await());
	}

	@Test
	public void textReachesTheOtherMembersAndStaysInTheHistory() throws Exception {
		String group = groupOfAliceAndBob();
		Result sent = new Result();
		IMMyselfGroup.sendText(group, "hello team", sent);
		assertEquals("ok", sent.await());
		// The sender's own text sits at index 0 of the group history as soon as the send succeeds,
		// with the plain text as its json.
		TeamMessage mine = history(group).getMessageAt(0);
		assertEquals("hello team", mine.json);

		listen();
		as("bob");
		waitEvent("text:" + group + ":alice:hello team");
		// After his login bob's history for the group holds exactly one message, the text he was
		// sent.
		TeamChatHistory history = history(group);
		assertEquals(1, history.getMessageCount());
		assertEquals("hello team", history.getMessageAt(0).json);
	}

	@Test
	public void bitmapReachesTheOtherMembers() throws Exception {
		String group = groupOfAliceAndBob();
		// The odd 40 by 30 size lets the received bitmap event prove that the whole picture
		// arrived, as "40x30".
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		final String[] result = new String[1];
		IMMyselfGroup.sendBitmap(bitmap, group, 10, new IMMyself.OnActionProgressListener() {
			@Override
			public void onSuccess() {
				result[0] = "ok";
			}

			@Override
			public void onProgress(double progress) {
			}

			@Override
			public void onFailure(String error) {
				result[0] = "fail:" + error;
			}
		});
		waitFor("sendBitmap", () -> result[0] != null);
		assertEquals("ok", result[0]);
		// bob's device has no copy of the picture, so it downloads it
		String fileId = history(group).getMessageAt(0).getFileId();
		// delete returns false if the send left no picture in the image cache, which fails the
		// test.
		assertTrue(new File(ImageCache.getInstance().getImage(fileId).getFilePath()).delete());

		listen();
		as("bob");
		waitEvent("bitmap:" + group + ":alice:40x30");
		assertEquals(TeamMessage.TeamMessageType.Photo, history(group).getMessageAt(0).type);
		// the picture's message comes first, then its download's progress up to the whole
		int picture = events.indexOf("picture:" + group + ":alice:" + fileId);
		int whole = events.indexOf("progress:" + group + ":alice:100");
		// indexOf gives -1 for a missing event, so requiring picture >= 0 and each index above the
		// one before proves that all three arrived in that order; the event list is the failure
		// message.
		assertTrue(events.toString(), picture >= 0 && picture < whole && whole < events.indexOf("bitmap:" + group + ":alice:40x30"));
	}

	@Test
	public void voiceReachesTheOtherMembers() throws Exception {
		String group = groupOfAliceAndBob();
		// speak comes after startRecording, so the file the recorder chose holds the bytes when
		// stopRecording sends it.
		assertTrue(IMMyselfGroup.startRecording(group));
		speak(AMR);
		Result sent = new Result();
		IMMyselfGroup.stopRecording(true, 10, sent);
		assertEquals("ok", sent.await());

		as("bob");
		// No listener is set, so arrival is seen in bob's history; the audio load then checks that
		// the file is there on his side.
		waitFor("the voice message", () -> history(group).getMessageCount() == 1);
		TeamMessage voice = history(group).getMessageAt(0);
		assertEquals(TeamMessage.TeamMessageType.Audio, voice.type);
		assertTrue(AudioCache.getInstance().getAudio(voice.getFileId()).load());
	}

	@Test
	public void eventsReachTheMembersOnline() throws Exception {
		String group = groupOfAliceAndBob();
		// Raw Device calls take the team id as a number, the group id read as hex.
		long teamId = Long.parseLong(group, 16);
		listen();
		as("bob");

		// bob stays logged in through the SDK while alice acts from a raw connection, so these
		// events must reach him while he is online, not at a login.
		try (Device alice = new Device("alice", "pw")) {
			alice.call(ImCommand.IM_CMD_TEAM_SET_INFO, new JSONObject().put("teamid", teamId)
					.put("teamname", "renamed").put("exinfo", base64("v2")));
			alice.call(ImCommand.IM_CMD_IM_SEND_TEAM_MSG, new JSONObject().put("msgtype", 10)
					.put("toteamid", teamId).put("msgcontent", ""));
			// The rename and the custom info, sent Base64 as "v2", must each show up as an event
			// of its own.
			waitEvent("name:" + group + ":renamed");
			waitEvent("info:" + group + ":v2");

			alice.call(ImCommand.IM_CMD_IM_SEND_TEAM_MSG, new JSONObject().put("msgtype", 13)
					.put("toteamid", teamId).put("msgcontent", ""));
			// The deletion's event names alice as the one who deleted the group, and the group
			// leaves bob's list.
			alice.call(ImCommand.IM_CMD_TEAM_DELETE, new JSONObject().put("teamid", teamId));
			waitEvent("deleted:" + group + ":alice");
			assertFalse(IMMyselfGroup.isGroupInMyList(group));
		}
	}

	private static String base64(String text) {
		// java.util.Base64 with padding, the form in which the raw team requests carry exinfo.
		return java.util.Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
