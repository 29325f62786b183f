/*
 * Tests file-backed messaging end to end against the in-process server and file server: bitmaps,
 * voice recordings and long texts are sent, received, cached and played back. Each test registers
 * or logs in through the base class, drives the IMMyself API, then checks the sender's callbacks,
 * the recipient's events and the server's pending queue via messages(). The Progress and Result
 * listeners are awaited on the test thread while SDK callbacks fill them. The Mic shadow replaces
 * Robolectric's recorder in two tests so that prepare and stop fail the way a device recorder
 * does.
 */
package imsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import app.action.BaseAction;
import app.chat.AudioPlayer;
import app.filedownload.DownloadTask;
import app.im.user.message.UserMessage;
import app.im.usermsg.UserHistoryStore;
import app.audio.AudioCache;
import app.image.ImageCache;

import imsdk.data.IMMyself;
import imsdk.data.custommessage.IMMyselfCustomMessage;
import imsdk.data.recentcontacts.IMMyselfRecentContacts;
import imsdk.res.R;
import imserver.ImServer;
import imserver.MessageModule;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

import lombok.SneakyThrows;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

/**
 * Bitmaps, voice messages and long texts: upload, download and playback.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest extends ImTestBase {
	@After
	public void clearListeners() {
		// MessagingTest.Events keeps static state, so it is reset after every test to keep events
		// from one test out of the next.
		MessagingTest.Events.clear();
	}

	/**
	 * Collects every progress value reported before the final result, so a test can check both
	 * that progress arrived and where it ended.
	 */
	private static class Progress extends Result implements IMMyself.OnActionProgressListener {
		/**
		 * Callbacks may append while the test thread reads the list; a copy-on-write list lets
		 * both happen without a ConcurrentModificationException.
		 */
		final List<Double> steps = new java.util.concurrent.CopyOnWriteArrayList<Double>();

		@Override
		public void onProgress(double progress) {
			steps.add(progress);
		}
	}

	/**
	 * Builds a new MessageModule view of the server on each call, so pending counts are read fresh
	 * inside waitFor loops.
	 */
	private MessageModule messages() {
		return MessageModule.of(server);
	}

	/**
	 * Encodes a blank RGB image of the given size as JPEG bytes; the file server serves these so
	 * the received bitmap's decoded size can be checked, e.g. 64 by 48.
	 */
	private static byte[] jpeg(int width, int height) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
		return out.toByteArray();
	}

	@Test
	public void sendBitmapReportsProgressThenSuccess() throws Exception {
		ImServer.User bob = server.addUser(appKey, "bob", "pw");
		register("alice", "pw");
		MessagingTest.Events events = new MessagingTest.Events().listen();
		// Lets the login settle before the send.
		idle(1000);

		Progress progress = new Progress();
		IMMyself.sendBitmap(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888), "bob", 10, progress);
		assertEquals("ok", progress.await());
		assertFalse(progress.steps.isEmpty());
		// The last reported step must be 1.0, meaning the upload finished before success was
		// reported.
		assertEquals(1.0, progress.steps.get(progress.steps.size() - 1), 0.001);
		events.await("success:sendBitmap");

		login("bob", "pw");
		waitFor("the bitmap", () -> events.bitmap != null);
		assertEquals(40, events.bitmap.getWidth());
		assertEquals(30, events.bitmap.getHeight());
		// bob's server queue must drain, which shows his client acknowledged the message after
		// decoding it.
		waitFor("the ack", () -> messages().pendingCount(bob.uid) == 0);
	}

	@Test
	public void sendBitmapToABadIdFailsAtOnce() throws Exception {
		register("alice", "pw");
		Progress progress = new Progress();
		IMMyself.sendBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "b o b", 10, progress);
		// The result is read without await, so the failure must be reported synchronously inside
		// sendBitmap for an ID containing spaces.
		assertTrue(progress.value.startsWith("fail:customUserID"));
	}

	@Test
	public void receiveBitmapThenShowItAgainAfterANewInit() throws Exception {
		ImServer.User alice = server.addUser(appKey, "alice", "pw");
		ImServer.User bob = server.addUser(appKey, "bob", "pw");
		fileServer.put("photo1", jpeg(64, 48));
		login("bob", "pw");
		MessagingTest.Events events = new MessagingTest.Events().listen();

		// Type 3 with fileID, width and height is the bitmap payload; the returned msgid is the
		// serial that the events use in hex.
		long serial = messages().sendUserMessage(alice, bob, 3, "{\"fileID\":\"photo1\",\"width\":64,\"height\":48}").getLong("msgid");
		waitFor("the bitmap", () -> events.bitmap != null);
		String ids = "alice:" + Long.toHexString(serial);
		// indexOf returns -1 when the line is missing and get(-1) then throws, so this asserts the
		// bitmapMessage event was seen.
		assertEquals("bitmapMessage:" + ids, events.lines.get(events.lines.indexOf("bitmapMessage:" + ids)));
		assertTrue(events.count("bitmapProgress:" + ids + ":") > 0);
		assertEquals(64, events.bitmap.getWidth());
		assertEquals(48, events.bitmap.getHeight());

		// After logout and a fresh login the message must come back from stored history and the
		// image from ImageCache, not from a new delivery.
		IMMyself.logout();
		login("bob", "pw");
		assertEquals(1, IMMyselfRecentContacts.getChatMessageCount("alice"));
		UserMessage message = UserHistoryStore.getInstance().getChatHistory("alice").getMessageAt(0);
		Bitmap again = ImageCache.getInstance().getImage(message.getFileId()).getBitmap();
		assertNotNull(again);
		assertEquals(64, again.getWidth());
	}

	@Test
	public void recordAndSendVoice() throws Exception {
		ImServer.User bob = server.addUser(appKey, "bob", "pw");
		register("alice", "pw");

		assertTrue(IMMyself.startRecording("bob"));
		speak(AMR);
		// Gives the recorder time to write audio before stopping.
		idle(600);
		Result result = new Result();
		IMMyself.stopRecording(true, 10, result);
		assertEquals("ok", result.await());
		// One voice message reached the server queue for bob.
		assertEquals(1, messages().pendingCount(bob.uid));

		assertTrue(IMMyself.startRecording("bob"));
		speak(AMR);
		Result cancelled = new Result();
		// Stopping with false discards the recording: the callback is never called, so its value
		// stays null even after waiting, and the pending count stays at one.
		IMMyself.stopRecording(false, 10, cancelled);
		idle(1500);
		assertEquals(null, cancelled.value);
		assertEquals(1, messages().pendingCount(bob.uid));
	}

	@Test
	public void anEmptyRecordingIsNotSent() throws Exception {
		ImServer.User bob = server.addUser(appKey, "bob", "pw");
		register("alice", "pw");

		assertTrue(IMMyself.startRecording("bob"));
		// A recording with no audio bytes must fail rather than send.
		speak(new byte[0]);
		Result result = new Result();
		IMMyself.stopRecording(true, 2, result);
		assertTrue(result.await().startsWith("fail:"));
		assertEquals(0, messages().pendingCount(bob.uid));
	}

	@Test
	public void receivedVoiceIsInHistoryAndPlays() throws Exception {
		ImServer.User alice = server.addUser(appKey, "alice", "pw");
		ImServer.User bob = server.addUser(appKey, "bob", "pw");
		fileServer.put("voice1", AMR);
		login("bob", "pw");

		// Type 2 with fileID and durationInMilliSeconds is the voice payload; 2600 ms is expected
		// to show as 3 seconds.
		messages().sendUserMessage(alice, bob, 2, "{\"fileID\":\"voice1\",\"durationInMilliSeconds\":2600,\"format\":\"AMR_NB\"}");
		waitFor("the voice message", () -> IMMyselfRecentContacts.getChatMessageCount("alice") == 1);
		UserMessage message = UserHistoryStore.getInstance().getChatHistory("alice").getMessageAt(0);
		assertEquals(3, message.getDurationSeconds());

		String path = AudioCache.getInstance().getAudio(message.getFileId()).getFilePath();
		// Robolectric's player needs media info for this path, here 2600 ms, or it will not
		// prepare; the completion listener then fires once playback reaches the end.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(2600, 0));
		final boolean[] completed = new boolean[1];
		assertTrue(AudioPlayer.getInstance().play(message, mp -> completed[0] = true));
		waitFor("the end of playback", () -> completed[0]);
	}

	@Test
	public void longTextAndLongCustomMessageGoAsFiles() throws Exception {
		server.addUser(appKey, "bob", "pw");
		register("alice", "pw");
		MessagingTest.Events events = new MessagingTest.Events().listen();
		StringBuilder text = new StringBuilder();
		// The loop stops as soon as the length exceeds 500, so the text is always longer than 500
		// characters.
		for (int i = 0; text.length() <= 500; i++) {
			text.append("第").append(i).append("行 ");
		}
		idle(1000);

		Result sent = new Result();
		IMMyself.sendText(text.toString(), "bob", 10, sent);
		assertEquals("ok", sent.await());
		idle(1000);
		Result custom = new Result();
		// The custom message carries the same long text behind a prefix, so both send paths are
		// tested with over 500 characters.
		IMMyselfCustomMessage.send("custom " + text, "bob", 10, custom);
		assertEquals("ok", custom.await());

		login("bob", "pw");
		// Both messages must arrive intact on bob's side after he logs in.
		events.await("text:alice:" + text + ":true");
		events.await("custom:alice:custom " + text + ":true");
	}

	@Test
	public void downloadOfAnUnknownFileFails() throws Exception {
		register("alice", "pw");
		final String[] reason = new String[1];
		DownloadTask download = new DownloadTask();
		// An ID the file server does not have; the download is expected to fail with "Illegal
		// FileID".
		download.url = "nosuchfile";
		download.failedListener = new BaseAction.FailedListener() {
			@Override
			public void onActionFailed(String error) {
				reason[0] = error;
			}
		};
		download.start();
		waitFor("the failure", () -> reason[0] != null);
		assertEquals("Illegal FileID", reason[0]);
	}

	@Test
	public void downloadOfAFileSentChunkedFailsAtOnce() throws Exception {
		register("alice", "pw");
		// The file is served with chunked transfer, which the download is expected to reject with
		// "IMSDK Server Error".
		fileServer.putChunked("chunked1", AMR);
		final String[] reason = new String[1];
		DownloadTask download = new DownloadTask();
		download.url = "chunked1";
		download.failedListener = error -> reason[0] = error;
		download.start();
		waitFor("the failure", () -> reason[0] != null);
		assertEquals("IMSDK Server Error", reason[0]);
	}

	@Test
	public void aVoiceThatEndsCanPlayTheNext() throws Exception {
		ImServer.User alice = server.addUser(appKey, "alice", "pw");
		ImServer.User bob = server.addUser(appKey, "bob", "pw");
		fileServer.put(appKey + "v", AMR);
		login("bob", "pw");
		messages().sendUserMessage(alice, bob, 2, "{\"fileID\":\"" + appKey + "v\",\"durationInMilliSeconds\":600,\"format\":\"AMR_NB\"}");
		waitFor("the voice message", () -> IMMyselfRecentContacts.getChatMessageCount("alice") == 1);
		UserMessage message = UserHistoryStore.getInstance().getChatHistory("alice").getMessageAt(0);
		// Every source gets a 600 ms duration so both plays complete quickly.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600, 0));
		final int[] ended = new int[1];
		// the app plays the message once more when it ends, then stops at the second end
		assertTrue(AudioPlayer.getInstance().play(message, new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// The first completion plays again with the same listener; the second stops the
				// player, so ended reaches exactly 2.
				if (++ended[0] == 1) {
					assertTrue(AudioPlayer.getInstance().play(message, this));
				} else {
					AudioPlayer.getInstance().stop();
				}
			}
		}));
		waitFor("the end of the second play", () -> ended[0] == 2);
	}

	/**
	 * The device's recorder as a real one behaves: it cannot prepare the AMR_NB encoder in another
	 * container, and its stop throws when no audio has arrived yet.
	 */
	@Implements(MediaRecorder.class)
	public static class Mic extends ShadowMediaRecorder {
		/**
		 * The recorder most recently prepared, read by tests to check its state after a stop.
		 */
		static Mic last;

		@Implementation
		@SneakyThrows
		protected void prepare() {
			// An AMR_NB encoder is accepted only with the AMR_NB output format; any other
			// container makes prepare fail.
			if (getAudioEncoder() == MediaRecorder.AudioEncoder.AMR_NB && getOutputFormat() != MediaRecorder.OutputFormat.AMR_NB) {
				throw new IOException("prepare failed.");
			}
			super.prepare();
			last = this;
		}

		@Implementation
		protected void stop() {
			// File.length is 0 both for an empty file and for one that does not exist, so stop
			// fails in either case.
			if (new File(getOutputPath()).length() == 0) {
				throw new RuntimeException("stop failed.");
			}
			super.stop();
		}
	}

	@Test
	@Config(shadows = Mic.class)
	public void aRecordingStoppedAtOnceFailsAndFreesTheMic() throws Exception {
		server.addUser(appKey, "bob", "pw");
		register("alice", "pw");

		// Nothing has been written yet, so the shadow's stop throws.
		assertTrue(IMMyself.startRecording("bob")); // no file yet
		Result none = new Result();
		IMMyself.stopRecording(true, 10, none);
		// The failure must reach the callback as "fail:IMSDK Error" and the recorder must still
		// end up released.
		assertEquals("fail:IMSDK Error", none.value);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, Mic.last.getState());

		assertTrue(IMMyself.startRecording("bob"));
		// Now the output file exists but is empty, which also makes stop throw.
		speak(new byte[0]); // the file is there, no audio yet
		Result empty = new Result();
		IMMyself.stopRecording(true, 10, empty);
		assertEquals("fail:IMSDK Error", empty.value);
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, Mic.last.getState());
	}

	@Test
	@Config(shadows = Mic.class)
	public void theOlderViewRecordsAndFreesTheMicAfterAQuickTap() throws Exception {
		register("alice", "pw");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		BaseChatViewTest.AppChatView view = new BaseChatViewTest.AppChatView(activity, "bob");
		activity.setContentView(view);
		idle(100);
		// With the input empty, the send button switches the view to voice mode.
		view.findViewById(R.id.chat_btn_send).performClick(); // empty input: voice mode
		View voice = view.findViewById(R.id.chat_btn_voice);
		idle(100);

		long now = SystemClock.uptimeMillis();
		// Pressing the voice button starts recording at once.
		voice.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, Mic.last.getState());
		// Releasing 100 ms later, too short for audio, must still release the recorder.
		voice.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 5, 5, 0));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, Mic.last.getState());
	}
}
