/*
 * Formats times as yyyy-MM-dd HH:mm:ss in the default time zone, and keeps a start mark so markEnd
 * can log the milliseconds elapsed since markStart.
 */
package app.emoticon;

import app.animation.EmojiTextRenderer;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class TimeUtil {
	private static String formatNow() {
		SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(new Date());
	}
	
	public static String formatTime(long milliseconds) {
		Date date = new Date(milliseconds);
		// A new SimpleDateFormat is built on each call because the class is not thread-safe and
		// must not be shared.
		SimpleDateFormat sdf =  new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sdf.format(date);
	}
	
	private static long startTime = 0;
	private static long endTime = 0;
	private static String lastFormatted;
	
	private static void markStart() {
		startTime = System.currentTimeMillis();
	}
	
	private static void markEnd() {
		endTime = System.currentTimeMillis();
		EmojiTextRenderer.logMessage("=== 共花时间：" + (endTime - startTime));
	}
}
