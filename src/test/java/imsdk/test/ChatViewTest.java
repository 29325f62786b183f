/*
 * Robolectric tests that drive IMChatView inside a ViewHostActivity as the logged-in user alice
 * chatting with bob. Bob's messages are pushed through MessageModule on the test server, and
 * alice's sends are counted there as messages pending for bob. Each test first calls aliceAndBob
 * to create both users and the host activity, then attaches the view with open or a constructor
 * plus activity.show before reading any row. Rows are read through the ListView: row waits until a
 * position is laid out, and rowText marks received rows with "<" and sent ones with ">". step and
 * sendAndScrollBack run the main looper one task at a time, with the fake clock following wall
 * time, so passing states such as download progress or a reused row can be sampled.
 */
package imsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.provider.MediaStore;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.audio.AudioCache;
import app.im.user.message.UserMessage;
import imsdk.data.IMMyself;
import imsdk.res.R;
import imsdk.views.IMChatView;
import imsdk.views.RoundedImageView;
import imserver.ImServer;
import imserver.MessageModule;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * IMChatView as an app holds it: alice chats with bob in a host Activity, bob's side played by the
 * server stand-in.
 */
public class ChatViewTest extends ImTestBase {
	/**
	 * aliceAndBob sets these three fields, so every test that uses them must call it first.
	 */
	private ImServer.User bob;
	private ImServer.User alice;
	private ViewHostActivity activity;

	/**
	 * Bob is created on the server only, while alice goes through register; her server record is
	 * then looked up so that tests can address her uid.
	 */
	private void aliceAndBob() throws Exception {
		bob = server.addUser(appKey, "bob", "pw");
		register("alice", "secret");
		alice = server.user(appKey, "alice");
		activity = Robolectric.buildActivity(ViewHostActivity.class).setup().get();
		// the SDK sends at most one message a second, and the test before may just have sent one
		idle(1000);
	}

	private IMChatView open() throws Exception {
		// The view is bound to bob from the start, so attaching it loads that conversation.
		IMChatView view = new IMChatView(activity, "bob");
		activity.show(view);
		// The 100 ms idle gives the attached view time to load its history before tests count
		// rows.
		idle(100);
		return view;
	}

	/** bob sends a message; returns once alice's SDK has taken it. */
	private void fromBob(int type, String content) throws Exception {
		// The wait ends once alice's pending count at the server is zero, meaning her SDK has
		// fetched the message; the view may not show it yet, so tests still wait on the adapter
		// count.
		MessageModule.of(server).sendUserMessage(bob, alice, type, content);
		waitFor("bob's message", () -> MessageModule.of(server).pendingCount(alice.uid) == 0);
	}

	/**
	 * Nothing here fetches bob's messages, so each message alice's view sends adds one to this
	 * count.
	 */
	private int toBob() {
		return MessageModule.of(server).pendingCount(bob.uid);
	}

	static ListView list(View view) {
		return (ListView) view.findViewById(R.id.imchatview_listview);
	}

	/** The row at that position as the list shows it. */
	static View row(View view, int position) throws Exception {
		ListView list = list(view);
		idle(50);
		// Children are numbered from the first visible position, so position 5 with first visible
		// 3 is child 2; the wait lasts until layout has produced that child.
		waitFor("row " + position + " on screen", () -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static boolean received(View row) {
		// One row view holds both a left (received) and a right (sent) part, and whether the left
		// part is visible decides the direction.
		return row.findViewById(R.id.chatting_item_left).getVisibility() == View.VISIBLE;
	}

	/** "<text" for a received row, ">text" for a sent one. */
	static String rowText(View view, int position) throws Exception {
		View row = row(view, position);
		int id = received(row) ? R.id.chatting_item_left_content : R.id.chatting_item_right_content;
		return (received(row) ? "<" : ">") + ((TextView) row.findViewById(id)).getText();
	}

	/**
	 * Runs the main looper one task at a time, its clock moving with real time, until the
	 * condition holds; calls sample after each task (so passing states are seen too).
	 */
	static void step(String what, Callable<Boolean> condition, Runnable sample) throws Exception {
		// the screen is laid out as soon as it changes, as on a fast device
		step(what, condition, sample, Duration.ofMillis(1));
	}

	/** The same, each frame falling due that long after it is asked for. */
	static void step(String what, Callable<Boolean> condition, Runnable sample, Duration frameDelay) throws Exception {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		ShadowChoreographer.setFrameDelay(frameDelay);
		// The 40 second limit is measured in real time, not on the looper's fake clock.
		long end = System.currentTimeMillis() + 40000;
		long last = System.currentTimeMillis();
		while (!condition.call()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			// With nothing due, the fake clock is moved by the real time that has passed, at least
			// 1 ms, so delayed posts and frames fall due; if 5 ms passed since the last move, the
			// clock moves 5 ms.
			if (looper.isIdle()) {
				Thread.sleep(2);
				ShadowSystemClock.advanceBy(Duration.ofMillis(Math.max(1, System.currentTimeMillis() - last)));
				last = System.currentTimeMillis();
			} else {
				// Only one task runs before each sample, so a state that lasts for a single task
				// is still seen.
				looper.runOneTask();
				sample.run();
			}
		}
	}

	static void touch(View button, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// The event starts and happens at the same uptime, with no meta state; x and y are in the
		// button's own coordinates.
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		button.dispatchTouchEvent(event);
		// The event is returned to the pool once dispatch has returned.
		event.recycle();
	}

	/** Whether a TextView under root shows that text. */
	static boolean shows(View root, String text) {
		// Depth-first search: the root itself is checked first, then each child subtree in order.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return true;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				if (shows(((ViewGroup) root).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	/** A hold on the record button: down, a move to (x, y), then up there. */
	static void hold(View record, float x, float y, Runnable whileHeld) throws Exception {
		// The press starts at the button's centre, so the later move alone decides whether the
		// finger has left it.
		touch(record, MotionEvent.ACTION_DOWN, record.getWidth() / 2f, record.getHeight() / 2f);
		speak(AMR);
		// The 300 ms idle lets the recording get under way before the finger moves.
		idle(300);
		touch(record, MotionEvent.ACTION_MOVE, x, y);
		whileHeld.run();
		// The release happens at the moved point, and that point decides the outcome: the tests
		// show that a release well above the button cancels and one at the centre sends.
		touch(record, MotionEvent.ACTION_UP, x, y);
	}

	/**
	 * Starts a send from the view and, once its row is on screen but before the send has ended,
	 * scrolls back a screen, so that the list reuses that row for an older message; returns
	 * whether a row on screen showed a sent message before the send had ended.
	 */
	static boolean sendAndScrollBack(View view, Callable<Object> send, Callable<Boolean> ended) throws Exception {
		ListView list = list(view);
		// The current count is the position the new row will take; after 20 received messages the
		// sent one lands at 20.
		int row = list.getAdapter().getCount();
		// frames fall due at once, ahead of anything the send posts after asking for one
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		send.call();
		// The new row is known to be on screen once it is the last visible position.
		step("the new row", () -> list.getLastVisiblePosition() == row, () -> { }, Duration.ZERO);
		// Scrolling back one list height takes the new row off screen, so its view is recycled for
		// an older message.
		list.scrollListBy(-list.getHeight());
		final boolean[] sent = new boolean[1];
		step("the send's end", ended, () -> {
			// After the scroll every visible row should hold one of bob's messages, so any
			// right-side row seen here is a reused row that the send has written into.
			for (int i = 0; i < list.getChildCount(); i++) {
				sent[0] |= !received(list.getChildAt(i));
			}
		});
		return sent[0];
	}

	static byte[] png(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The image is a blank RGB picture encoded as PNG; only its size matters to the tests,
		// which check widths 40 and 120.
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** A photo as the gallery hands it over. */
	static File photoFile(Activity activity) throws Exception {
		// Every call writes the same file name in the cache dir, overwriting the last photo.
		File file = new File(activity.getCacheDir(), "picked.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(png(40, 30));
		}
		return file;
	}

	@Test
	public void opensWithHistoryOldestFirstAndShowsArrivals() throws Exception {
		aliceAndBob();
		// The history holds bob's "one" and then alice's "two", so oldest first puts "<one" at row
		// 0 and ">two" at row 1.
		fromBob(0, "one");
		Result sent = new Result();
		IMMyself.sendText("two", "bob", 10, sent);
		assertEquals("ok", sent.await());

		IMChatView view = open();
		assertEquals(2, list(view).getAdapter().getCount());
		assertEquals("<one", rowText(view, 0));
		assertEquals(">two", rowText(view, 1));

		fromBob(0, "three");
		// A message arriving while the view is open adds a row at the end without reopening.
		waitFor("the new row", () -> list(view).getAdapter().getCount() == 3);
		assertEquals("<three", rowText(view, 2));
	}

	@Test
	public void fromXmlWithSetCustomUserIDShowsThatHistory() throws Exception {
		aliceAndBob();
		fromBob(0, "hi alice");
		// The view is built from XML attributes with no peer; the title bar attribute takes effect
		// at once, while history waits for setCustomUserID.
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.title_bar_visible, "true").build();
		IMChatView view = new IMChatView(activity, attrs);
		activity.show(view);
		assertTrue(view.isTitleBarVisible());

		view.setCustomUserID("bob");
		idle(100);
		assertEquals(1, list(view).getAdapter().getCount());
		assertEquals("<hi alice", rowText(view, 0));
		fromBob(0, "and more");
		waitFor("the new row", () -> list(view).getAdapter().getCount() == 2);
	}

	@Test
	public void sendsTypedTextAndAnEmptyFieldSwitchesToVoice() throws Exception {
		aliceAndBob();
		IMChatView view = open();
		EditText field = (EditText) view.findViewById(R.id.imchatview_edittext);
		View send = view.findViewById(R.id.imchatview_sendoraudioswtich);
		field.setText("hello bob");
		// With text in the field the send button sends, clears the field and adds the row before
		// the server has the message.
		send.performClick();
		waitFor("the sent row", () -> list(view).getAdapter().getCount() == 1);
		assertEquals("", field.getText().toString());
		assertEquals(">hello bob", rowText(view, 0));
		waitFor("the message at the server", () -> toBob() == 1);
		// Success hides the progress mark; the resend mark (addon) stays invisible.
		waitFor("the sent state", () -> row(view, 0).findViewById(R.id.chatting_item_right_progress).getVisibility() != View.VISIBLE);
		assertEquals(View.INVISIBLE, row(view, 0).findViewById(R.id.chatting_item_right_addon).getVisibility());

		// With the field empty the same button switches to voice input and sends nothing, so the
		// server still holds one message.
		send.performClick();
		assertEquals(View.GONE, field.getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.imchatview_record).getVisibility());
		assertEquals(1, toBob());
	}

	@Test
	public void aFailedSendShowsTheResendMark() throws Exception {
		aliceAndBob();
		// No user "nobody" exists on the server, so the send fails.
		IMChatView view = new IMChatView(activity, "nobody");
		activity.show(view);
		((EditText) view.findViewById(R.id.imchatview_edittext)).setText("anyone there?");
		view.findViewById(R.id.imchatview_sendoraudioswtich).performClick();
		// A failed send leaves one row, shows its resend mark and hides its progress.
		waitFor("the failed state", () -> list(view).getAdapter().getCount() == 1
				&& row(view, 0).findViewById(R.id.chatting_item_right_addon).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, row(view, 0).findViewById(R.id.chatting_item_right_progress).getVisibility());
	}

	@Test
	public void holdToRecordSendsOnReleaseInsideOnly() throws Exception {
		aliceAndBob();
		IMChatView view = open();
		// The empty field makes this click switch to the record button.
		view.findViewById(R.id.imchatview_sendoraudioswtich).performClick();
		idle(100);
		View record = view.findViewById(R.id.imchatview_record);
		String recordingHint = activity.getString(R.string.str_voice_recording_hint);
		String cancelHint = activity.getString(R.string.str_voice_cancel_hint);

		// The move to three button heights above the button leaves it, so the dialog shows the
		// cancel hint and the release discards the recording.
		hold(record, record.getWidth() / 2f, -3f * record.getHeight(), () -> {
			assertTrue(ShadowDialog.getLatestDialog().isShowing());
			assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), cancelHint));
		});
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The 1000 ms idle gives any send time to show up, so the empty list and server count
		// below prove that nothing was sent.
		idle(1000);
		assertEquals(0, list(view).getAdapter().getCount());
		assertEquals(0, toBob());

		// A release at the centre keeps the recording, so it is sent as a voice row.
		hold(record, record.getWidth() / 2f, record.getHeight() / 2f, () -> {
			assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), recordingHint));
		});
		waitFor("the voice row", () -> list(view).getAdapter().getCount() == 1);
		assertEquals(View.VISIBLE, row(view, 0).findViewById(R.id.chatting_item_right_audio).getVisibility());
		waitFor("the voice message at the server", () -> toBob() == 1);
	}

	@Test
	public void aPickedPhotoIsSentAndShown() throws Exception {
		aliceAndBob();
		IMChatView view = open();
		view.findViewById(R.id.imchatview_plus).performClick();
		// The plus button opens the panel that holds the photo buttons; choosing a photo starts an
		// ACTION_PICK.
		view.findViewById(R.id.imchatview_choosephoto).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());

		// The gallery result carries a file uri to a 40 by 30 PNG, and the row shows that bitmap
		// at width 40.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photoFile(activity))));
		waitFor("the photo row", () -> list(view).getAdapter().getCount() == 1);
		waitFor("the photo at the server", () -> toBob() == 1);
		ImageView photo = (ImageView) row(view, 0).findViewById(R.id.content_right_image);
		assertTrue(photo.getDrawable() instanceof BitmapDrawable);
		assertEquals(40, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());

		// the camera writes the photo where the view asked; the media store maps that uri to it
		idle(1000);
		view.findViewById(R.id.imchatview_takephoto).performClick();
		Intent capture = shadowOf(activity).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		final String shot = photoFile(activity).getPath();
		// The cursor answers every query of the capture uri with the photo's path in column 0,
		// which is how the view finds the file behind the uri it gave the camera.
		shadowOf(activity.getContentResolver()).setCursor((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), new BaseCursor() {
			@Override
			public boolean moveToFirst() {
				return true;
			}

			@Override
			public int getColumnIndexOrThrow(String column) {
				return 0;
			}

			@Override
			public String getString(int column) {
				return shot;
			}

			@Override
			public void close() {
			}
		});
		// The result carries no data, as the camera writes to EXTRA_OUTPUT, so the view has to use
		// the uri it passed.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		// Two messages at the server: the picked photo and the captured one.
		waitFor("the camera's photo at the server", () -> toBob() == 2);
		waitFor("its row", () -> list(view).getAdapter().getCount() == 2);
	}

	@Test
	public void tapAVoiceRowPlaysTapAgainStops() throws Exception {
		aliceAndBob();
		fileServer.put(appKey + "v", AMR);
		final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every played file reports 60000 ms, so playback cannot finish on its own during the
		// test; each created player is recorded.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// The JSON voice gives 2600 ms and its row shows 2", whole seconds only; the bare file id
		// below carries no duration and its row shows 1".
		fromBob(2, "{\"fileID\":\"" + appKey + "v\",\"durationInMilliSeconds\":2600,\"format\":\"AMR_NB\"}");
		// a voice given by its file id alone
		fromBob(2, appKey + "v");
		IMChatView view = open();
		assertEquals("<2\"", rowText(view, 0));
		assertEquals("<1\"", rowText(view, 1));
		View bubble = row(view, 0).findViewById(R.id.left_content_p);
		AnimationDrawable icon = (AnimationDrawable) row(view, 0).findViewById(R.id.chatting_item_left_audio).getBackground();

		// The first tap creates one player and starts it, and the row's icon animates.
		bubble.performClick();
		idle(200);
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
		assertTrue(icon.isRunning());

		// A second tap on the same row ends that player and stops the icon.
		bubble.performClick();
		idle(100);
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
		assertFalse(icon.isRunning());

		// a voice whose file is gone does not play, and its row does not stay "playing"
		assertTrue(new File(AudioCache.getInstance().getAudio(appKey + "v").getFilePath()).delete());
		// With the cached file deleted, no new player is created and the icon stays still.
		bubble.performClick();
		idle(100);
		assertEquals(1, players.size());
		assertFalse(icon.isRunning());
	}

	@Test
	public void aReceivedPhotoShowsProgressThenTheImage() throws Exception {
		aliceAndBob();
		IMChatView view = open();
		fileServer.put(appKey + "p", png(120, 90));
		// The message is sent without waiting for alice's SDK, so step can sample the row from its
		// arrival through the whole image download.
		MessageModule.of(server).sendUserMessage(bob, alice, 3, "{\"fileID\":\"" + appKey + "p\",\"width\":120,\"height\":90}");
		final List<String> shown = new ArrayList<String>();
		step("the image", () -> {
			ImageView image = list(view).getChildCount() == 0 ? null : (ImageView) list(view).getChildAt(0).findViewById(R.id.content_left_image);
			return image != null && image.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 120;
		}, () -> {
			// Each distinct percent text is kept only while the progress label is visible; the
			// test expects more than one, ending at "100%", and the label gone once the 120 px
			// image is shown.
			TextView percent = list(view).getChildCount() == 0 ? null : (TextView) list(view).getChildAt(0).findViewById(R.id.content_left_image_progress);
			if (percent != null && percent.getVisibility() == View.VISIBLE && !shown.contains(percent.getText().toString())) {
				shown.add(percent.getText().toString());
			}
		});
		assertTrue(shown.toString(), shown.size() > 1 && shown.get(shown.size() - 1).equals("100%"));
		assertEquals(View.GONE, list(view).getChildAt(0).findViewById(R.id.content_left_image_progress).getVisibility());
	}

	@Test
	public void optionsChangeTheRows() throws Exception {
		aliceAndBob();
		fromBob(0, "hi");
		IMChatView view = open();
		View titleBar = view.findViewById(R.id.imchatview_titlebar);
		// A view built in code starts with its title bar hidden.
		assertEquals(View.GONE, titleBar.getVisibility());
		view.setTitleBarVisible(true);
		view.setTitle("Bob");
		assertEquals(View.VISIBLE, titleBar.getVisibility());
		assertEquals("Bob", ((TextView) view.findViewById(R.id.imchatview_title)).getText().toString());

		view.setUserMainPhotoVisible(true);
		view.setUserMainPhotoCornerRadius(45);
		view.setUserNameVisible(true);
		// row rebinds the list after the option calls, so the avatar and name follow the new
		// settings.
		RoundedImageView avatar = (RoundedImageView) row(view, 0).findViewById(R.id.chatting_item_left_userhead);
		assertEquals(View.VISIBLE, avatar.getVisibility());
		assertEquals(50f, avatar.getCornerRadius(), 0.01f);
		TextView name = (TextView) row(view, 0).findViewById(R.id.chatting_item_left_username);
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals("bob", name.getText().toString());

		view.setUserMainPhotoVisible(false);
		assertEquals(View.GONE, row(view, 0).findViewById(R.id.chatting_item_left_userhead).getVisibility());

		// 3 is accepted; 0 throws a RuntimeException and leaves the maximum at 3.
		view.setMaxGifCountInMessage(3);
		try {
			view.setMaxGifCountInMessage(0);
			throw new AssertionError("0 accepted");
		} catch (RuntimeException expected) {
			assertEquals(3, view.getMaxGifCountInMessage());
		}
	}

	@Test
	public void aSendEndingAfterItsRowWasReusedLeavesThatRowAlone() throws Exception {
		aliceAndBob();
		// Twenty messages fill more than a screen, at positions 0 to 19, so the sent message
		// becomes item 20.
		for (int i = 0; i < 20; i++) {
			MessageModule.of(server).sendUserMessage(bob, alice, 0, "n" + i);
		}
		waitFor("bob's messages", () -> MessageModule.of(server).pendingCount(alice.uid) == 0);
		IMChatView view = open();
		assertFalse(sendAndScrollBack(view, () -> {
			((EditText) view.findViewById(R.id.imchatview_edittext)).setText("mine");
			return view.findViewById(R.id.imchatview_sendoraudioswtich).performClick();
		}, () -> ((UserMessage) list(view).getAdapter().getItem(20)).resultCode == 0));
	}

	@Test
	public void anEmptyRoundedImageViewIsDrawnWithTheScreen() throws Exception {
		// No users are needed: the check is only that an empty RoundedImageView drawn with
		// wrap_content has zero width.
		ViewHostActivity host = Robolectric.buildActivity(ViewHostActivity.class).setup().get();
		FrameLayout screen = new FrameLayout(host);
		RoundedImageView avatar = new RoundedImageView(host);
		screen.addView(avatar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		host.show(screen);
		idle(100);
		assertEquals(0, avatar.getWidth());
		// the whole window drawn into a bitmap, as for a screenshot
		host.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)));
	}

	/** Counts the adapter's change notices, as a list on screen would take them. */
	static int[] changes(ListView list) {
		// A one-element array lets the observer increment the count while the caller reads
		// changes[0] later.
		final int[] changes = new int[1];
		list.getAdapter().registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		return changes;
	}

	@Test
	public void switchedAwayOrOffTheWindowTheViewTakesNoUpdates() throws Exception {
		aliceAndBob();
		ImServer.User carol = server.addUser(appKey, "carol", "pw");
		fromBob(0, "hi");
		IMChatView view = open();
		// Carol has no messages, so the list is empty once the view switches to her.
		view.setCustomUserID("carol");
		idle(100);
		assertEquals(0, list(view).getChildCount());
		int[] changes = changes(list(view));
		// A message from bob, the previous peer, must not notify the adapter.
		fromBob(0, "to the chat before");
		assertEquals(0, changes[0]);

		// Replacing the content detaches the view, so carol's message arriving meanwhile makes no
		// change notice.
		activity.show(new View(activity));
		MessageModule.of(server).sendUserMessage(carol, alice, 0, "while away");
		waitFor("carol's message", () -> MessageModule.of(server).pendingCount(alice.uid) == 0);
		assertEquals(0, changes[0]);
		activity.show(view);
		// After reattaching, "while away" is reloaded at row 0, and a new message notifies and
		// shows at row 1.
		MessageModule.of(server).sendUserMessage(carol, alice, 0, "back");
		waitFor("the update", () -> changes[0] > 0);
		assertEquals("<back", rowText(view, 1));
	}

	@Test
	public void backFinishesWithTheResultSet() throws Exception {
		aliceAndBob();
		IMChatView view = open();
		view.setTitleBarVisible(true);
		Intent data = new Intent().putExtra("peer", "bob");
		// The result is stored on the view; the back button finishes the host activity with that
		// code and intent.
		view.setResult(Activity.RESULT_OK, data);
		view.findViewById(R.id.imchatview_back).performClick();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertNotNull(shadowOf(activity).getResultIntent());
		assertEquals("bob", shadowOf(activity).getResultIntent().getStringExtra("peer"));
	}
}
