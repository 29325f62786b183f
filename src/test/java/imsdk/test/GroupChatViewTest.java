/*
 * Drives IMGroupChatView inside a host activity for a group that alice creates and bob joins.
 * aliceGroupWithBob must run first: it fills group, bob and activity, which the other helpers
 * read. bob's Device sends team messages straight to the server, and fromBob blocks until alice's
 * TeamHistoryStore has one more message, so later view checks see it. Rows read as "<" for
 * received and ">" for sent text; each test checks the list adapter, row views, dialogs and media
 * players after clicks and touches.
 */
package imsdk.test;

import static imsdk.test.ChatViewTest.hold;
import static imsdk.test.ChatViewTest.list;
import static imsdk.test.ChatViewTest.row;
import static imsdk.test.ChatViewTest.rowText;
import static imsdk.test.ChatViewTest.shows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import am.codec.EncodingUtil;
import am.im.ImCommand;
import app.im.team.message.TeamMessage;
import app.im.teammsg.TeamHistoryStore;
import imsdk.data.IMMyself;
import imsdk.data.group.IMMyselfGroup;
import imsdk.res.R;
import imsdk.views.IMGroupChatView;
import imsdk.views.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * IMGroupChatView as an app holds it: alice in her group with bob, whose device is a raw
 * connection to the server stand-in.
 */
public class GroupChatViewTest extends ImTestBase {
	/**
	 * The group ID as the SDK reports it, a hex string; it is parsed to a long for the server and
	 * the history store.
	 */
	private String group;
	/**
	 * bob's raw connection, closed after each test so it does not outlive the server.
	 */
	private Device bob;
	private ViewHostActivity activity;

	@After
	public void bobLeaves() throws Exception {
		// bob is null when a test fails before aliceGroupWithBob reaches the Device.
		if (bob != null) {
			bob.close();
		}
	}

	/** alice registers, makes a group and adds bob, whose device then logs in. */
	private void aliceGroupWithBob() throws Exception {
		server.addUser(appKey, "bob", "pw");
		register("alice", "secret");
		// Group calls are only made once the group module is initialized after registration.
		waitFor("the group module", () -> IMMyselfGroup.isInitialized());
		final String[] created = new String[1];
		IMMyselfGroup.createGroup("team", new IMMyself.OnActionResultListener() {
			@Override
			public void onSuccess(Object groupID) {
				created[0] = (String) groupID;
			}

			@Override
			public void onFailure(String error) {
				// A failure is stored too so the wait below ends either way; the later addMemeber
				// call then shows the error.
				created[0] = "fail:" + error;
			}
		});
		waitFor("the group", () -> created[0] != null);
		group = created[0];
		Result added = new Result();
		IMMyselfGroup.addMemeber(group, "bob", added);
		assertEquals("ok", added.await());
		bob = new Device("bob", "pw");
		activity = Robolectric.buildActivity(ViewHostActivity.class).setup().get();
		// the SDK sends at most one message a second
		idle(1000);
	}

	private IMGroupChatView open() throws Exception {
		IMGroupChatView view = new IMGroupChatView(activity, group);
		activity.show(view);
		// Gives the view time to load history and lay out rows.
		idle(100);
		return view;
	}

	private int stored() {
		// Counts what alice's SDK has stored for the group, looked up by the numeric team ID.
		return TeamHistoryStore.getInstance().getChatHistory(EncodingUtil.parseHexLong(group)).getMessageCount();
	}

	/** bob sends to the group; returns once alice's SDK has stored it. */
	private void fromBob(int type, String content) throws Exception {
		// Taken before sending so the wait can tell when exactly this message has been stored.
		int before = stored();
		bob.call(ImCommand.IM_CMD_IM_SEND_TEAM_MSG, new JSONObject().put("msgtype", type)
				.put("toteamid", EncodingUtil.parseHexLong(group)).put("msgcontent", content));
		waitFor("bob's message", () -> stored() == before + 1);
	}

	@Test
	public void opensWithHistoryOldestFirstAndShowsArrivals() throws Exception {
		aliceGroupWithBob();
		fromBob(0, "one");
		Result sent = new Result();
		IMMyselfGroup.sendText(group, "two", sent);
		assertEquals("ok", sent.await());

		IMGroupChatView view = open();
		assertEquals(2, list(view).getAdapter().getCount());
		// History shows oldest first: bob's message as received, alice's own as sent.
		assertEquals("<one", rowText(view, 0));
		assertEquals(">two", rowText(view, 1));
		fromBob(0, "three");
		// A message arriving while the view is shown adds a row without reopening.
		waitFor("the new row", () -> list(view).getAdapter().getCount() == 3);
		assertEquals("<three", rowText(view, 2));
	}

	@Test
	public void fromXmlWithSetCustomUserIDShowsThatGroup() throws Exception {
		aliceGroupWithBob();
		fromBob(0, "hi team");
		// Built from attributes, with main_photo_visible set to false, and without a group until
		// setCustomUserID.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.main_photo_visible, "false").build();
		IMGroupChatView view = new IMGroupChatView(activity, attrs);
		activity.show(view);
		view.setCustomUserID(group);
		idle(100);
		assertEquals("<hi team", rowText(view, 0));
		// The attribute hides the sender photo in incoming rows.
		assertEquals(View.GONE, row(view, 0).findViewById(R.id.chatting_item_left_userhead).getVisibility());
		fromBob(0, "more");
		waitFor("the new row", () -> list(view).getAdapter().getCount() == 2);
	}

	@Test
	public void sendsTypedTextToTheGroupAndAnEmptyFieldSwitchesToVoice() throws Exception {
		aliceGroupWithBob();
		IMGroupChatView view = open();
		EditText field = (EditText) view.findViewById(R.id.imchatview_edittext);
		View send = view.findViewById(R.id.imchatview_sendoraudioswtich);
		field.setText("hello team");
		send.performClick();
		// bob receives exactly the typed text as a team message.
		assertEquals("hello team", bob.nextMessage(ImCommand.IM_PUSH_CMD_IM_TEAM_MSG, 0).getString("msgcontent"));
		waitFor("the sent state", () -> list(view).getAdapter().getCount() == 1
				&& row(view, 0).findViewById(R.id.chatting_item_right_progress).getVisibility() != View.VISIBLE);
		assertEquals(">hello team", rowText(view, 0));
		// The right-side addon stays invisible once the send has succeeded.
		assertEquals(View.INVISIBLE, row(view, 0).findViewById(R.id.chatting_item_right_addon).getVisibility());

		// The field is now empty, so the same button switches to voice input instead of sending.
		send.performClick();
		assertEquals(View.GONE, field.getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.imchatview_record).getVisibility());
	}

	@Test
	public void holdToRecordSendsOnReleaseInsideOnly() throws Exception {
		aliceGroupWithBob();
		IMGroupChatView view = open();
		view.findViewById(R.id.imchatview_sendoraudioswtich).performClick();
		idle(100);
		View record = view.findViewById(R.id.imchatview_record);
		String cancelHint = activity.getString(R.string.str_voice_cancel_hint);

		// Holding with the pointer three button heights above the button shows the cancel hint in
		// the recording dialog.
		hold(record, record.getWidth() / 2f, -3f * record.getHeight(), () -> {
			assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), cancelHint));
		});
		// Releasing outside closes the dialog, and after a second nothing has been added to the
		// list.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		idle(1000);
		assertEquals(0, list(view).getAdapter().getCount());

		// Releasing inside the button sends the recording, which bob gets as a message with a
		// fileID.
		hold(record, record.getWidth() / 2f, record.getHeight() / 2f, () -> { });
		assertTrue(bob.nextMessage(ImCommand.IM_PUSH_CMD_IM_TEAM_MSG, 2).getString("msgcontent").contains("fileID"));
		waitFor("the voice row", () -> list(view).getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, row(view, 0).findViewById(R.id.chatting_item_right_audio).getVisibility());
	}

	@Test
	public void aPickedPhotoIsSentToTheGroupAndShown() throws Exception {
		aliceGroupWithBob();
		IMGroupChatView view = open();
		view.findViewById(R.id.imchatview_plus).performClick();
		view.findViewById(R.id.imchatview_choosephoto).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		// Returns a picked photo file to the activity as the result of the pick intent.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(ChatViewTest.photoFile(activity))));

		assertTrue(bob.nextMessage(ImCommand.IM_PUSH_CMD_IM_TEAM_MSG, 3).getString("msgcontent").contains("fileID"));
		waitFor("the photo row", () -> list(view).getAdapter().getCount() == 1);
		ImageView photo = (ImageView) row(view, 0).findViewById(R.id.content_right_image);
		// The shown image has the picked photo's 40-pixel width.
		assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void tapAVoiceRowPlaysTapAgainStops() throws Exception {
		aliceGroupWithBob();
		fileServer.put(appKey + "v", AMR);
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// A 60-second duration keeps the first player running until the second tap stops it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Collects each player created, so the first one can be inspected after the tap.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		fromBob(2, "{\"fileID\":\"" + appKey + "v\",\"durationInMilliSeconds\":2600,\"format\":\"AMR_NB\"}");
		// a voice given by its file id alone
		fromBob(2, appKey + "v");
		IMGroupChatView view = open();
		// 2600 ms is shown as 2", and a voice given by file id alone as 1".
		assertEquals("<2\"", rowText(view, 0));
		assertEquals("<1\"", rowText(view, 1));
		View bubble = row(view, 0).findViewById(R.id.left_content_p);
		AnimationDrawable icon = (AnimationDrawable) row(view, 0).findViewById(R.id.chatting_item_left_audio).getBackground();

		bubble.performClick();
		idle(200);
		// The first tap starts playback and the speaker animation.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		assertTrue(icon.isRunning());
		bubble.performClick();
		idle(100);
		// The second tap ends the player and stops the animation.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertFalse(icon.isRunning());
	}

	@Test
	public void aReceivedPhotoShowsItsPlaceholderThenTheImage() throws Exception {
		aliceGroupWithBob();
		IMGroupChatView view = open();
		fileServer.put(appKey + "p", ChatViewTest.png(120, 90));
		bob.call(ImCommand.IM_CMD_IM_SEND_TEAM_MSG, new JSONObject().put("msgtype", 3)
				.put("toteamid", EncodingUtil.parseHexLong(group)).put("msgcontent", "{\"fileID\":\"" + appKey + "p\",\"width\":120,\"height\":90}"));
		final List<Integer> widths = new ArrayList<Integer>();
		final List<String> shown = new ArrayList<String>();
		// Polls the first row at every step until a 120-pixel image appears, recording each new
		// bitmap width and each progress text shown on the way.
		ChatViewTest.step("the image", () -> widths.contains(120), () -> {
			if (list(view).getChildCount() > 0) {
				ImageView image = (ImageView) list(view).getChildAt(0).findViewById(R.id.content_left_image);
				if (image.getDrawable() instanceof BitmapDrawable && !widths.contains(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth())) {
					widths.add(((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
				}
				TextView percent = (TextView) list(view).getChildAt(0).findViewById(R.id.content_left_image_progress);
				if (percent.getVisibility() == View.VISIBLE && !shown.contains(percent.getText().toString())) {
					shown.add(percent.getText().toString());
				}
			}
		});
		// Exactly two widths, the placeholder's and then the 120-pixel image's.
		assertEquals("the placeholder, then the image", 2, widths.size());
		// More than one percentage was shown, the last being "100%", and afterwards the progress
		// label is gone.
		assertTrue(shown.toString(), shown.size() > 1 && shown.get(shown.size() - 1).equals("100%"));
		assertEquals(View.GONE, list(view).getChildAt(0).findViewById(R.id.content_left_image_progress).getVisibility());
	}

	@Test
	public void optionsChangeTheRows() throws Exception {
		aliceGroupWithBob();
		fromBob(0, "hi");
		IMGroupChatView view = open();
		// Photo and name are visible by default.
		assertTrue(view.isUserMainPhotoVisible() && view.isUserNameVisible());
		TextView name = (TextView) row(view, 0).findViewById(R.id.chatting_item_left_username);
		assertEquals("bob", name.getText().toString());
		view.setTitleBarVisible(true);
		view.setChatRoomTitle("Team");
		assertEquals(View.VISIBLE, view.findViewById(R.id.imchatview_titlebar).getVisibility());
		assertEquals("Team", ((TextView) view.findViewById(R.id.imchatview_title)).getText().toString());

		view.setUserMainPhotoCornerRadius(45);
		// A requested radius of 45 is expected to yield 50 on the row's photo.
		assertEquals(50f, ((RoundedImageView) row(view, 0).findViewById(R.id.chatting_item_left_userhead)).getCornerRadius(), 0.01f);
		view.setUserMainPhotoVisible(false);
		view.setUserNameVisible(false);
		// Turning photo and name off hides them in rows already shown.
		assertEquals(View.GONE, row(view, 0).findViewById(R.id.chatting_item_left_userhead).getVisibility());
		assertEquals(View.GONE, row(view, 0).findViewById(R.id.chatting_item_left_username).getVisibility());
	}

	@Test
	public void aSendEndingAfterItsRowWasReusedLeavesThatRowAlone() throws Exception {
		aliceGroupWithBob();
		// Twenty rows make the list long enough to scroll the sending row away.
		for (int i = 0; i < 20; i++) {
			fromBob(0, "n" + i);
		}
		IMGroupChatView view = open();
		view.findViewById(R.id.imchatview_sendoraudioswtich).performClick();
		idle(100);
		View record = view.findViewById(R.id.imchatview_record);
		assertFalse(ChatViewTest.sendAndScrollBack(view, () -> {
			hold(record, record.getWidth() / 2f, record.getHeight() / 2f, () -> { });
			return null;
		}, () -> ((TeamMessage) list(view).getAdapter().getItem(20)).resultCode == 0));
	}

	@Test
	public void switchedAwayOrOffTheWindowTheViewTakesNoUpdates() throws Exception {
		aliceGroupWithBob();
		fromBob(0, "hi");
		IMGroupChatView view = open();
		// A team that bob created and alice is not in, so switching to it shows no rows.
		long other = bob.call(ImCommand.IM_CMD_TEAM_CREATE, new JSONObject().put("teamtype", 1).put("teamname", "bob's")).getLong("teamid");
		view.setCustomUserID(Long.toHexString(other));
		idle(100);
		assertEquals(0, list(view).getChildCount());
		int[] changes = ChatViewTest.changes(list(view));
		fromBob(0, "to the group before");
		// Messages to the previous group cause no list changes while another group is shown.
		assertEquals(0, changes[0]);

		view.setCustomUserID(group);
		// Replacing the content takes the view off the window, where it must also ignore updates.
		activity.show(new View(activity));
		changes[0] = 0;
		fromBob(0, "while away");
		assertEquals(0, changes[0]);
		activity.show(view);
		fromBob(0, "back");
		waitFor("the update", () -> changes[0] > 0);
		// The group now holds hi, to the group before, while away and back, so the new message is
		// row 3.
		assertEquals("<back", rowText(view, 3));
	}

	@Test
	public void backFinishesWithTheResultSet() throws Exception {
		aliceGroupWithBob();
		IMGroupChatView view = open();
		// The result set on the view is what the activity finishes with when back is pressed.
		view.setResult(Activity.RESULT_CANCELED, new Intent().putExtra("group", group));
		view.findViewById(R.id.imchatview_back).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals(group, shadowOf(activity).getResultIntent().getStringExtra("group"));
	}
}
