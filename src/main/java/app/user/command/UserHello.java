/*
 * Sends a keep-alive hello and tracks unanswered ones in a counter shared by all UserHello
 * instances. onSent and onFinish each raise the counter, and a response resets it to zero. For
 * example, at 3 the next onSent makes it 4 and posts reconnect() on the AppEnv handler. This
 * repeats on every later raise until a response arrives.
 */
package app.user.command;

import am.im.ImCommand;
import am.im.ImCommandFactory;
import app.animation.EmojiTextRenderer;
import am.a.a.net.socket.Packet;
import app.env.AppEnv;

import org.json.JSONObject;

public final class UserHello extends Packet {
	private static int failureCount = 0;
	
	public UserHello() {
		command = ImCommand.IM_CMD_USER_HELLO.getCode();
	}

	@Override
	public final void buildBody() {
	}

	@Override
	public final void onResponse(JSONObject jsonRsp) {
		failureCount = 0;
	}

	@Override
	public final void onTimeout() {
		EmojiTextRenderer.logError();
	}
	
	@Override
	public final void onSent() {
		failureCount++;
		checkFailures();
	}
	
	@Override
	public final void onFinish() {
		failureCount++;
		checkFailures();
	}
	
	// after more than 3 unanswered hellos the connection is handled on the main thread
	private void checkFailures() {
		if (failureCount > 3) {
			AppEnv.getHandler().post(new Runnable() {
				@Override
				public final void run() {
					ImCommandFactory.getClient().reconnect();
				}
			});
		}
	}
}
