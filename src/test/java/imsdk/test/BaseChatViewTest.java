/*
 * Tests IMBaseChatView through AppChatView, a subclass playing the app's part. It supplies history
 * from the recent contacts and, instead of sending, records each hook call as a string in calls
 * and the object passed in sent. Each test registers a peer and a user, opens the view in a
 * Robolectric Activity, and drives it with clicks, touches and activity results. It then checks
 * both the recorded calls and the rendered rows. row() builds a fresh row from the adapter, so the
 * checks do not depend on which rows the list has laid out.
 */
package imsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.animation.TextAnimationDrawable;
import app.audio.AudioCache;
import app.emoticon.TimeUtil;
import app.im.user.message.UserMessage;
import imsdk.data.IMMyself;
import imsdk.data.recentcontacts.IMMyselfRecentContacts;
import imsdk.data.recentcontacts.IMUserChatMessage;
import imsdk.res.R;
import imsdk.views.IMBaseChatView;
import imsdk.views.RoundedImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

/**
 * The older chat view IMBaseChatView as an app uses it: an Activity holding a subclass that hands
 * in the history and takes the messages to send.
 */
public class BaseChatViewTest extends ImTestBase {
	/**
	 * The text tag of one face from the face pack; sending it shows the face as an image span.
	 */
	private static final String SMILE = "{/fac:f01.gif}";

	/** The app's part: history from the recent contacts, every call noted. */
	static class AppChatView extends IMBaseChatView {
		/**
		 * calls and sent grow together, so index i of each belongs to the same hook call.
		 */
		final List<String> calls = new ArrayList<String>();
		final List<Object> sent = new ArrayList<Object>();

		AppChatView(Activity activity, String peer) {
			super(activity, new Conversation(peer));
		}

		@Override
		public ArrayList getHistoryMessage(String peer) {
			// Example: with 2 messages, index 1 is the older one and is added first, so the list
			// reads oldest to newest.
			ArrayList list = new ArrayList();
			// The recent contacts count from the newest message; the list runs from the oldest.
			for (int i = IMMyselfRecentContacts.getChatMessageCount(peer) - 1; i >= 0; i--) {
				list.add(IMMyselfRecentContacts.getUserChatMessage(peer, i));
			}
			return list;
		}

		private void note(String call, Object msg) {
			calls.add(call);
			sent.add(msg);
		}

		@Override
		protected void sendMessage(Object msg, long actionTime) {
			// The recorded text is the message body, so a face is recorded by its tag.
			note("text:" + ((UserMessage) msg).json, msg);
		}

		@Override
		protected void sendAudioMessage(Object msg, long actionTime) {
			note("audio:" + ((UserMessage) msg).json, msg);
		}

		@Override
		protected void sendPhotoMessage(Object msg, long actionTime) {
			note("photo:" + ((UserMessage) msg).json, msg);
		}

		@Override
		protected void right_TitleBarBtnClick(View v) {
			note("title", v);
		}

		@Override
		protected void resendMessage(View v) {
			// Records the clicked view's tag; the resend test expects 0 for its only row.
			note("resend:" + v.getTag(), v);
		}

		@Override
		protected void setOnReceiveTextListener() {
		}

		@Override
		protected void onHeadPhotoClick(View v) {
		}

		@Override
		protected void onChoiceVideoBtnClick(View v) {
		}

		@Override
		protected void onVideoCallClick(View v) {
		}

		@Override
		protected void sendBigEmotion() {
		}

		@Override
		protected boolean isMultiChat() {
			return false;
		}
	}

	private Activity activity;

	/**
	 * Each call builds a new Activity and keeps it in activity, so tests can read the intents it
	 * started.
	 */
	private AppChatView open(String peer) throws Exception {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		AppChatView view = new AppChatView(activity, peer);
		activity.setContentView(view);
		return view;
	}

	/** Lets the window lay the view out. */
	private static void layout(AppChatView view) throws Exception {
		idle(100);
	}

	private static View row(AppChatView view, int position) {
		ListView list = (ListView) view.findViewById(R.id.chat_listview);
		// A null convertView makes the adapter build a new row, so the result reflects the current
		// data even for rows that are off screen.
		return list.getAdapter().getView(position, null, list);
	}

	/** Another user to talk to, then this test's user logged in. */
	private void users(String me, String peer) throws Exception {
		// The peer registers first so that it exists on the server; its session is then logged out
		// before this test's user logs in.
		register(peer, "pw");
		IMMyself.logout();
		register(me, "pw");
	}

	@Test
	public void opensWithTheHistoryAndItsTimes() throws Exception {
		users("base_me", "base_peer");
		sendText("base_peer", "first");
		sendText("base_peer", "second");
		AppChatView view = open("base_peer");
		layout(view);

		// Indexes count from the newest message, so index 1 is the message "first".
		IMUserChatMessage first = IMMyselfRecentContacts.getUserChatMessage("base_peer", 1);
		View row0 = row(view, 0);
		assertEquals("first", ((TextView) row0.findViewById(R.id.chatting_item_right_content)).getText().toString());
		TextView time = (TextView) row0.findViewById(R.id.chatting_item_system);
		assertEquals(View.VISIBLE, time.getVisibility());
		// The time label uses the client send time in seconds, multiplied by 1000 for formatTime;
		// only the first of the two rows shows one.
		assertEquals(TimeUtil.formatTime(first.getClientSendTime() * 1000L), time.getText().toString());
		View row1 = row(view, 1);
		assertEquals("second", ((TextView) row1.findViewById(R.id.chatting_item_right_content)).getText().toString());
		assertEquals(View.GONE, row1.findViewById(R.id.chatting_item_system).getVisibility());
		assertEquals("base_peer", ((TextView) view.findViewById(R.id.title_bar_title)).getText().toString());
	}

	@Test
	public void textAndFaceReachSendMessage() throws Exception {
		users("base_text", "base_peer2");
		waitForFacePack();
		AppChatView view = open("base_peer2");
		layout(view);
		EditText input = (EditText) view.findViewById(R.id.chat_msg_edit);

		input.setText("hello");
		view.findViewById(R.id.chat_btn_send).performClick();
		assertEquals("text:hello", view.calls.get(0));
		assertEquals("", input.getText().toString());

		view.findViewById(R.id.onEmoBtnClick).performClick();
		layout(view);
		View pager = view.findViewById(R.id.chat_viewpager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		// Faces in the pager are found by their text tag.
		pager.findViewWithTag(SMILE).performClick();
		idle(100);
		assertEquals(SMILE, input.getText().toString());
		// The inserted tag is shown as a single image span that covers it.
		assertEquals(1, ((Spanned) input.getText()).getSpans(0, SMILE.length(), ImageSpan.class).length);
		view.findViewById(R.id.chat_btn_send).performClick();
		assertEquals("text:" + SMILE, view.calls.get(1));
	}

	@Test
	public void photoIsUploadedWithItsPercentThenReachesSendPhotoMessage() throws Exception {
		users("base_photo", "base_peer3");
		AppChatView view = open("base_peer3");
		layout(view);
		File photo = new File(context.getCacheDir(), "photo.png");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);

		view.findViewById(R.id.onChoicePhotoBtnClick).performClick();
		// The photo button starts a pick activity for a result, and the test answers it directly
		// through onActivityResult with a file Uri.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		view.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		TextView percent = (TextView) row(view, 0).findViewById(R.id.content_right_image_progress);
		assertEquals(View.VISIBLE, percent.getVisibility());
		// The row appears at 0% before the upload has made any progress.
		assertEquals("0%", percent.getText().toString());

		// Polls until sendPhotoMessage has been called once.
		waitFor("the photo upload", () -> view.calls.size() == 1);
		// The recorded body is 32 lowercase hex characters, not the image itself.
		assertTrue(view.calls.get(0), view.calls.get(0).matches("photo:[0-9a-f]{32}"));
		percent = (TextView) row(view, 0).findViewById(R.id.content_right_image_progress);
		assertEquals("100%", percent.getText().toString());
	}

	@Test
	public void aSecondPhotoDuringTheFirstUploadIsSentApart() throws Exception {
		users("base_photos", "base_peer7");
		AppChatView view = open("base_peer7");
		layout(view);
		File photo = new File(context.getCacheDir(), "photo.png");
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);

		view.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		// the next photo in the next second, before the first upload has started
		Thread.sleep(1100);
		view.onActivityResult(0, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		waitFor("both uploads", () -> view.calls.size() == 2);
		// Two distinct message objects reached sendPhotoMessage, so the second photo did not
		// replace the first.
		assertNotSame(view.sent.get(0), view.sent.get(1));
		assertEquals("100%", ((TextView) row(view, 0).findViewById(R.id.content_right_image_progress)).getText().toString());
	}

	@Test
	public void voiceIsRecordedSentAndPlayed() throws Exception {
		users("base_voice", "base_peer4");
		AppChatView view = open("base_peer4");
		layout(view);
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every media file the shadow player opens reports 2500 ms, which matches the press of 2.5
		// s below.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
		// Keeps every player created, so the test can inspect the last one after the click.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// The recorder takes the first free name of the audio cache; the test plays the microphone.
		String recording = AudioCache.getInstance().cacheAudio((byte[]) null).getFilePath();

		view.findViewById(R.id.chat_btn_send).performClick(); // empty input: voice mode
		View voice = view.findViewById(R.id.chat_btn_voice);
		assertEquals(View.VISIBLE, voice.getVisibility());
		layout(view);
		long now = SystemClock.uptimeMillis();
		// The down and up events carry times 2500 ms apart, and speak feeds the audio between
		// them.
		voice.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		speak(AMR);
		voice.dispatchTouchEvent(MotionEvent.obtain(now, now + 2500, MotionEvent.ACTION_UP, 5, 5, 0));
		waitFor("the voice upload", () -> view.calls.size() == 1);
		assertTrue(view.calls.get(0), view.calls.get(0).matches("audio:[0-9a-f]{32}"));

		View row = row(view, 0);
		// The 2500 ms clip is shown in whole seconds, as 2 followed by a double quote.
		assertEquals("2\"", ((TextView) row.findViewById(R.id.chatting_item_right_content)).getText().toString());
		row.findViewById(R.id.right_content_p).performClick();
		MediaPlayer player = players.get(players.size() - 1);
		// Playback opens the file the recorder wrote, at the path taken from the audio cache
		// above.
		assertEquals(DataSource.toDataSource(recording), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
		// The audio icon's frame animation runs while the clip plays.
		assertTrue(((AnimationDrawable) row.findViewById(R.id.chatting_item_right_audio).getBackground()).isRunning());
	}

	@Test
	public void aSecondVoiceDuringTheFirstUploadIsSentApart() throws Exception {
		users("base_voices", "base_peer8");
		AppChatView view = open("base_peer8");
		layout(view);
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2500, 0));
		view.findViewById(R.id.chat_btn_send).performClick(); // empty input: voice mode
		View voice = view.findViewById(R.id.chat_btn_voice);
		layout(view);
		ListView list = (ListView) view.findViewById(R.id.chat_listview);
		for (int i = 1; i <= 2; i++) {
			long now = SystemClock.uptimeMillis();
			voice.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
			speak(AMR);
			voice.dispatchTouchEvent(MotionEvent.obtain(now, now + 2500, MotionEvent.ACTION_UP, 5, 5, 0));
			// the voice's row and upload start 300 ms after the release, before anything the first
			// upload posts later
			ShadowSystemClock.advanceBy(Duration.ofMillis(300));
			// Copied to an effectively final local so the lambda can use it.
			int rows = i;
			// Waits until the adapter holds i rows, one for each recorded voice.
			ChatViewTest.step("voice " + i, () -> list.getAdapter().getCount() == rows, () -> { });
			// the next voice in the next second
			Thread.sleep(1000);
		}
		waitFor("both uploads", () -> view.calls.size() == 2);
		assertNotSame(view.sent.get(0), view.sent.get(1));
	}

	@Test
	public void resendAndTitleBarButtonsReachTheirMethods() throws Exception {
		users("base_resend", "base_peer5");
		Result failed = new Result();
		// Sending to a user who was never registered fails, and that leaves a failed row in the
		// history.
		IMMyself.sendText("to nobody", "base_nobody", 10, failed);
		assertTrue(failed.await().startsWith("fail"));
		AppChatView view = open("base_nobody");
		layout(view);

		View retry = row(view, 0).findViewById(R.id.chatting_item_right_addon);
		assertEquals(View.VISIBLE, retry.getVisibility());
		// The retry control reaches resendMessage, then the title bar's right button reaches
		// right_TitleBarBtnClick, in that order in calls.
		retry.performClick();
		assertEquals("resend:0", view.calls.get(0));
		view.findViewById(R.id.title_rightClick).performClick();
		assertEquals("title", view.calls.get(1));
	}

	@Test
	public void displayOptionsTakeEffect() throws Exception {
		users("base_show", "base_peer6");
		waitForFacePack();
		sendText("base_peer6", SMILE + SMILE);
		sendText("base_peer6", SMILE);
		AppChatView view = open("base_peer6");
		// At most one animated face per message: the first message has two faces and shows still
		// images, while the second has one and animates.
		view.setDisplayMaxGifNumPerMessage(1);
		view.setDisplayUserName(true);
		view.setDisplayUserHead(true);
		view.setDisplayUserHeadRoundCorner(18);
		view.setChatRoomTitle("Room");
		layout(view);
		ListView list = (ListView) view.findViewById(R.id.chat_listview);
		// Waits until row 1's single face has become an animated drawable.
		waitFor("the animated face", () -> faces(list, 1).length == 1 && faces(list, 1)[0] instanceof TextAnimationDrawable);

		Drawable[] two = faces(list, 0);
		assertEquals(2, two.length);
		assertFalse(two[0] instanceof TextAnimationDrawable);
		View row = list.getChildAt(0);
		TextView name = (TextView) row.findViewById(R.id.chatting_item_right_username);
		assertEquals(View.VISIBLE, name.getVisibility());
		assertEquals("base_show", name.getText().toString());
		RoundedImageView head = (RoundedImageView) row.findViewById(R.id.chatting_item_right_userhead);
		assertEquals(View.VISIBLE, head.getVisibility());
		// The radius read back is 18 divided by 0.9, about 20, within a tolerance of 0.5.
		assertEquals(18f / 0.9f, head.getCornerRadius(), 0.5f);
		assertEquals("Room", ((TextView) view.findViewById(R.id.title_bar_title)).getText().toString());
	}

	private static Drawable[] faces(ListView list, int position) {
		// Reads the face drawables from a row's right-hand text through EmoticonTest.faces.
		return EmoticonTest.faces((TextView) list.getChildAt(position).findViewById(R.id.chatting_item_right_content));
	}
}
