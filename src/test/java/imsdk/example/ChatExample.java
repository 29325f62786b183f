/*
 * Runs a whole chat as an app would. A Robolectric test starts the local IM and file servers on
 * free ports, registers alice and bob, and builds ChatActivity, whose onCreate logs in and builds
 * the chat view only after that. The test waits for the view, then types and sends a text. It
 * waits until the server holds the text for bob and the sending spinner is hidden, then prints
 * what the screen shows. Everything runs on the main looper, which runUntil advances in small
 * steps.
 */
package imsdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import imsdk.data.IMMyself;
import imsdk.res.R;
import imsdk.views.IMChatView;
import imserver.FileServer;
import imserver.ImServer;
import imserver.MessageModule;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: a chat screen in an app. The Activity inits the SDK, logs alice in, shows an IMChatView
 * with bob and sends him one text. It runs under Robolectric against the server stand-ins:
 *
 * <pre>mvn -B test -Dtest=ChatExample</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class ChatExample {
	/**
	 * Both users are registered under this app key, and the Activity initialises the SDK with it.
	 */
	static final String APP_KEY = "exampleappkey00000000001";

	/** The app's chat Activity. */
	public static class ChatActivity extends Activity {
		IMChatView chatView;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			IMMyself.init(this, APP_KEY, null);
			IMMyself.setCustomUserID("alice");
			IMMyself.setPassword("secret");
			IMMyself.login(false, 30, new IMMyself.OnActionListener() {
				@Override
				public void onSuccess() {
					say("logged in as alice");
					// chatView stays null until login succeeds, and the test polls it to know the
					// screen is ready.
					chatView = new IMChatView(ChatActivity.this, "bob");
					chatView.setTitleBarVisible(true);
					chatView.setTitle("Chat with bob");
					setContentView(chatView);
					say("showing the chat with bob");
				}

				@Override
				public void onFailure(String error) {
					say("login failed: " + error);
				}
			});
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			// the chat view sends the photos picked from the gallery or taken with the camera
			chatView.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Test
	public void chatWithBob() throws Exception {
		// the server stand-ins on this machine, and the setting that points the SDK at them
		ImServer server = ImServer.start(0);
		// Port 0 lets each server pick a free port, which is read back with getPort.
		FileServer files = FileServer.start(0);
		// The setting joins host, IM port and file port with colons, and it is set before the
		// Activity is built.
		System.setProperty("imsdk.server", "127.0.0.1:" + server.getPort() + ":" + files.getPort());
		server.addUser(APP_KEY, "alice", "secret");
		ImServer.User bob = server.addUser(APP_KEY, "bob", "secret");

		ChatActivity activity = Robolectric.buildActivity(ChatActivity.class).setup().get();
		runUntil(() -> activity.chatView != null);
		// the SDK sends at most one message a second, and a test before in the same JVM may just have sent one
		long shown = System.currentTimeMillis();
		runUntil(() -> System.currentTimeMillis() - shown >= 1000);

		EditText field = (EditText) activity.findViewById(R.id.imchatview_edittext);
		field.setText("Hello bob!");
		activity.findViewById(R.id.imchatview_sendoraudioswtich).performClick();
		say("typed \"Hello bob!\" and tapped send");
		runUntil(() -> MessageModule.of(server).pendingCount(bob.uid) == 1);
		say("the server holds 1 message for bob");
		// A right-hand progress view that exists but is no longer visible means the sent message
		// has left the sending state.
		runUntil(() -> activity.findViewById(R.id.chatting_item_right_progress) != null
				&& activity.findViewById(R.id.chatting_item_right_progress).getVisibility() != View.VISIBLE);

		say("the screen shows:");
		say("  title: " + ((TextView) activity.findViewById(R.id.imchatview_title)).getText());
		ListView list = (ListView) activity.findViewById(R.id.imchatview_listview);
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			// A visible left part marks a message received from bob; otherwise the row is one of
			// ours, and its spinner tells sending from sent.
			boolean received = row.findViewById(R.id.chatting_item_left).getVisibility() == View.VISIBLE;
			TextView text = (TextView) row.findViewById(received ? R.id.chatting_item_left_content : R.id.chatting_item_right_content);
			boolean sending = !received && row.findViewById(R.id.chatting_item_right_progress).getVisibility() == View.VISIBLE;
			say("  " + (received ? "bob: " : "me:  ") + text.getText() + (received ? "" : sending ? "  (sending)" : "  (sent)"));
		}
		say("  input field: \"" + field.getText() + "\"");

		// Teardown runs in reverse of setup: log out first, then stop both servers.
		IMMyself.logout();
		server.stop();
		files.stop();
	}

	static void say(String line) {
		System.out.println("[example] " + line);
	}

	/** Runs the app's main thread until the condition holds (at most 40 seconds). */
	static void runUntil(Callable<Boolean> condition) throws Exception {
		// Example: each round idles the main looper by 10 ms of its clock and sleeps 10 ms of real
		// time, so background threads also get to run; after 40 s of real time the method throws
		// timed out.
		long end = System.currentTimeMillis() + 40000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
	}
}
