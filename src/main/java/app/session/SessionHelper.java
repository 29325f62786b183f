/*
 * Starts the long-running ImService once a login has completed, and only logs an error when it is
 * given no context.
 */
package app.session;

import app.animation.EmojiTextRenderer;
import app.chat.ImService;

import android.content.Context;
import android.content.Intent;

/**
 * 登录会话的辅助操作.
 */
public final class SessionHelper {
	/**
	 * No instances; only the static helper is used.
	 */
	private SessionHelper() {
	}

	/**
	 * 登录成功后启动后台服务{@link ImService}, 使连接在应用退到后台时仍然保持.
	 *
	 * @param context Context
	 */
	public static void onLoginDone(Context context) {
		if (context == null) {
			EmojiTextRenderer.logError();
			return;
		}

		context.startService(new Intent(context, ImService.class));
	}
}
