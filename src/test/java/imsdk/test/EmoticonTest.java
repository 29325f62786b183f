/*
 * Robolectric tests of the face pack the SDK fetches after a login into MediaHelper.getGifPath(),
 * and of faces written as tags such as {/fac:f01.gif} in the chat view's face panel, in message
 * rows and in IMEmotionTextView. A face shows as an ImageSpan in a TextView's text; faces collects
 * the span drawables, and a TextAnimationDrawable among them marks an animated face. Tests that
 * put another pack on the file server restore the usual one with FacePack.install in finally, so
 * later logins fetch it again.
 */
package imsdk.test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.animation.TextAnimationDrawable;
import app.emoticon.MediaHelper;
import imsdk.data.IMMyself;
import imsdk.data.recentcontacts.IMMyselfRecentContacts;
import imsdk.res.R;
import imsdk.views.IMChatView;
import imsdk.views.IMEmotionTextView;
import imserver.FacePack;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The face pack download, the face panel of the chat view, faces in message rows and
 * IMEmotionTextView, against the file server stand-in's face pack.
 */
public class EmoticonTest extends ImTestBase {
	private static final String SMILE = "{/fac:f01.gif}"; // animated, 3 frames
	private static final String WAVE = "{/fac:f02.gif}"; // animated, 3 frames
	private static final String STILL = "{/fac:f05.gif}"; // one frame

	/**
	 * Only the first face is checked, so a row whose first face is animated counts as animated.
	 */
	private static boolean animated(TextView view) {
		Drawable[] faces = faces(view);
		return faces.length > 0 && faces[0] instanceof TextAnimationDrawable;
	}

	private static File gifDir() {
		return new File(MediaHelper.getGifPath());
	}

	private Activity newActivity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Registers a new user and waits for the face pack that the login fetches. */
	private void loadFacePack(String user) throws Exception {
		register(user, "pw");
		waitForFacePack();
		idle(100);
	}

	private IMChatView openChat(String peer, int maxGifCount) {
		Activity activity = newActivity();
		IMChatView view = new IMChatView(activity, peer);
		// The maximum is set before attaching, so the first rows bound already obey it.
		view.setMaxGifCountInMessage(maxGifCount);
		activity.setContentView(view);
		shadowOf(Looper.getMainLooper()).idle();
		return view;
	}

	/** The pictures of the faces in the view's text. */
	static Drawable[] faces(TextView view) {
		CharSequence text = view.getText();
		// Text with no spans, such as a plain String, yields an empty array.
		if (!(text instanceof Spanned)) {
			return new Drawable[0];
		}
		ImageSpan[] spans = ((Spanned) text).getSpans(0, text.length(), ImageSpan.class);
		Drawable[] drawables = new Drawable[spans.length];
		for (int i = 0; i < spans.length; i++) {
			drawables[i] = spans[i].getDrawable();
		}
		return drawables;
	}

	@Test
	public void facePackIsFetchedOnceAfterTheFirstLogin() throws Exception {
		// The first init runs before any login: no user, no download.
		init();
		// The first init finds no logged-in user, so after 500 ms no face.xml may exist.
		idle(500);
		assertFalse(new File(gifDir(), "face.xml").exists());

		loadFacePack("emo_fetch");
		byte[] xml = Files.readAllBytes(new File(gifDir(), "face.xml").toPath());
		// The fetched pack holds an entry for f60, f01.gif with exactly the stub's size, and the
		// delete button image.
		assertTrue(new String(xml, "UTF-8").contains("name=\"f60\""));
		assertEquals(Files.size(new File("stubs/facepack/f01.gif").toPath()), new File(gifDir(), "f01.gif").length());
		assertTrue(new File(gifDir(), "emoticon_delete_button@2x.png").exists());

		// Another pack on the server would leave its extra file if the pack were fetched again.
		Map<String, byte[]> other = new LinkedHashMap<String, byte[]>();
		// The other pack reuses the same face.xml and adds extra.gif; if extra.gif is absent after
		// a new login, the pack was not fetched again.
		other.put("face.xml", xml);
		other.put("extra.gif", Files.readAllBytes(new File("stubs/facepack/f01.gif").toPath()));
		fileServer.put(FacePack.FILE_ID, FacePack.pack(other));
		try {
			IMMyself.logout();
			login("emo_fetch", "pw");
			idle(1500);
			assertFalse(new File(gifDir(), "extra.gif").exists());
		} finally {
			FacePack.install(fileServer);
		}
	}

	@Test
	public void facePanelPutsFacesIntoTheTextAndSendsTheirTags() throws Exception {
		register("emo_peer", "pw");
		IMMyself.logout();
		loadFacePack("emo_panel");
		// The first view exists only to be detached, so the test checks that the second view still
		// shows faces after the shared cache is emptied.
		IMChatView closed = openChat("emo_peer", 9);
		IMChatView view = openChat("emo_peer", 9);
		((ViewGroup) closed.getParent()).removeView(closed); // its releaseAll empties the shared bitmap cache

		view.findViewById(R.id.imchatview_face).performClick();
		idle(100);
		View pager = view.findViewById(R.id.imchatview_facesviewpager);
		assertEquals(View.VISIBLE, pager.getVisibility());
		// Each face button is tagged with its face's tag text.
		assertNotNull(((ImageView) pager.findViewWithTag(SMILE)).getDrawable());

		pager.findViewWithTag(SMILE).performClick();
		pager.findViewWithTag(WAVE).performClick();
		idle(100);
		EditText input = (EditText) view.findViewById(R.id.imchatview_edittext);
		assertEquals(SMILE + WAVE, input.getText().toString());
		assertEquals(2, faces(input).length);

		// The delete button removes the last face whole, one tag rather than one character, so
		// SMILE plus WAVE becomes SMILE.
		pager.findViewWithTag("[DEL]0").performClick();
		idle(100);
		assertEquals(SMILE, input.getText().toString());

		view.findViewById(R.id.imchatview_sendoraudioswtich).performClick();
		// The sent message stores the tag text, not the picture.
		waitFor("the sent face", () -> IMMyselfRecentContacts.getChatMessageCount("emo_peer") == 1);
		assertEquals(SMILE, IMMyselfRecentContacts.getUserChatMessage("emo_peer", 0).getText());
	}

	@Test
	public void messageRowsAnimateFacesUpToTheMaximumAndStopWhileScrolling() throws Exception {
		register("emo_peer2", "pw");
		IMMyself.logout();
		loadFacePack("emo_rows");
		// One message has three faces and the other two, against a maximum of two, so only the
		// second row's faces animate.
		sendText("emo_peer2", "hi " + SMILE + WAVE + STILL);
		sendText("emo_peer2", SMILE + WAVE);
		IMChatView view = openChat("emo_peer2", 2);
		ListView list = (ListView) view.findViewById(R.id.imchatview_listview);
		waitFor("animated faces", () -> animated(rowText(list, SMILE + WAVE)));

		TextView three = rowText(list, "hi " + SMILE + WAVE + STILL);
		TextView two = rowText(list, SMILE + WAVE);
		Drawable[] still = faces(three);
		assertEquals(3, still.length);
		for (Drawable face : still) {
			// Faces over the maximum are all drawn as still bitmaps 16 px wide, even the animated
			// ones.
			assertTrue(face instanceof BitmapDrawable);
			assertEquals(16, face.getBounds().width());
		}
		Drawable[] animated = faces(two);
		assertEquals(2, animated.length);
		TextAnimationDrawable smile = (TextAnimationDrawable) animated[0];
		assertEquals(3, smile.getNumberOfFrames());
		assertTrue(smile.isRunning());
		assertEquals(16, smile.getBounds().height());

		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// Touch scrolling stops running face animations; going idle again rebinds the rows so the
		// animated faces run again.
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
		assertFalse(smile.isRunning());
		scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		waitFor("animated faces again", () -> animated(rowText(list, SMILE + WAVE))
				&& ((TextAnimationDrawable) faces(rowText(list, SMILE + WAVE))[0]).isRunning());
		assertEquals(3, faces(rowText(list, "hi " + SMILE + WAVE + STILL)).length);
		assertFalse(animated(rowText(list, "hi " + SMILE + WAVE + STILL)));
	}

	private static TextView rowText(ListView list, String text) {
		// Only visible content views are searched, on both sides of every row on screen.
		for (int i = 0; i < list.getChildCount(); i++) {
			for (int id : new int[] { R.id.chatting_item_right_content, R.id.chatting_item_left_content }) {
				TextView content = (TextView) list.getChildAt(i).findViewById(id);
				if (content != null && content.getVisibility() == View.VISIBLE
						&& text.equals(content.getText().toString())) {
					return content;
				}
			}
		}
		throw new AssertionError("no row shows " + text);
	}

	@Test
	public void emotionTextViewShowsStaticAndAnimatedFaces() throws Exception {
		loadFacePack("emo_text");
		LinearLayout layout = new LinearLayout(newActivity());
		IMEmotionTextView still = new IMEmotionTextView(layout.getContext());
		IMEmotionTextView animated = new IMEmotionTextView(layout.getContext());
		layout.addView(still);
		layout.addView(animated);

		// Static text draws every face as a bitmap, even the animated SMILE, at 16 px wide.
		still.setStaticEmotionText("a" + STILL + "b" + SMILE);
		Drawable[] stills = faces(still);
		assertEquals(2, stills.length);
		assertTrue(stills[1] instanceof BitmapDrawable);
		assertEquals(16, stills[1].getBounds().width());
		assertNotNull(((BitmapDrawable) stills[0]).getBitmap());

		// Animated faces arrive later, hence the wait, and the text itself stays the tag string.
		animated.setGifEmotionText("x" + SMILE);
		waitFor("an animated face", () -> animated(animated));
		Drawable[] frames = faces(animated);
		assertEquals(1, frames.length);
		assertEquals(3, ((TextAnimationDrawable) frames[0]).getNumberOfFrames());
		assertEquals("x" + SMILE, animated.getText().toString());
	}

	@Test
	public void aFaceThatCannotBeStoredLeavesTheNextOneItsBytes() throws Exception {
		byte[] later = Files.readAllBytes(new File("stubs/facepack/f05.gif").toPath());
		Map<String, byte[]> pack = new LinkedHashMap<String, byte[]>();
		pack.put("f".repeat(300) + ".gif", Files.readAllBytes(new File("stubs/facepack/f01.gif").toPath())); // too long a name to store
		pack.put("later.gif", later);
		// The pack holds a face whose name cannot be stored, followed by later.gif.
		fileServer.put(FacePack.FILE_ID, FacePack.pack(pack));
		try {
			register("emo_partial", "pw");
			File saved = new File(gifDir(), "later.gif");
			// The saved file must reach later.gif's full length with identical bytes, so the
			// failed face left none of its bytes in it.
			waitFor("the face after it", () -> saved.length() == later.length);
			assertArrayEquals(later, Files.readAllBytes(saved.toPath()));
		} finally {
			FacePack.install(fileServer);
		}
		// the pack counts as not loaded, so the next login fetches it whole
		IMMyself.logout();
		login("emo_partial", "pw");
		waitForFacePack();
	}
}
