/*
 * Static media helpers for the chat view. They start the gallery and camera intents, create a
 * MediaStore entry for a camera photo, turn a returned Uri into a file path, and give the storage
 * paths under AppEnv's cache directory. The chat view sets a Context with setContext and clears it
 * when detached. createImageUri falls back to AppEnv's context when none is set.
 */
package app.emoticon;

import app.animation.EmojiTextRenderer;
import app.env.AppEnv;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * 聊天视图用到的媒体工具：选图、拍照、Uri 转路径，以及表情和录音文件的存放目录。
 */
public final class MediaHelper {
	/**
	 * 聊天视图在 initViews 时设置，在 onDetachedFromWindow 时清除。
	 */
	private static Context context;

	private MediaHelper() {
	}

	/**
	 * 设置当前使用的 Context
	 * @param ctx 一般为聊天视图所在的 Activity
	 */
	public static void setContext(Context ctx) {
		// The Activity is held statically until clearContext is called.
		context = ctx;
	}

	/**
	 * 清除 setContext 设置的 Context
	 */
	public static void clearContext() {
		context = null;
	}

	/**
	 * 打开相册选择一张图片，结果回到 activity 的 onActivityResult
	 * @param activity 发起选择的 Activity
	 * @param requestCode 请求码
	 */
	public static void pickImage(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 在媒体库中新建一条图片记录，用于接收相机拍摄的照片
	 * @return 图片的 content Uri，没有可用的 Context 时返回 null
	 */
	public static Uri createImageUri() {
		// Uses the chat view's context when one is set, otherwise the application-wide one.
		Context ctx = context != null ? context : AppEnv.getContext();
		if (ctx == null) {
			EmojiTextRenderer.logError();
			return null;
		}
		ContentValues values = new ContentValues();
		// A millisecond timestamp makes the display name unique per capture, such as
		// IMG_<millis>.jpg.
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.currentTimeMillis() + ".jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// The Uri must be passed to captureImageToUri, and the caller should check for a null
		// result.
		return ctx.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	}

	/**
	 * 打开相机拍照，照片写入 uri，结果回到 activity 的 onActivityResult
	 * @param activity 发起拍照的 Activity
	 * @param uri 照片的保存位置
	 * @param requestCode 请求码
	 */
	public static void captureImageToUri(Activity activity, Uri uri, int requestCode) {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// Lets the camera app write into the MediaStore entry behind the Uri.
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * 由 Uri 得到文件路径：file Uri 直接取路径，content Uri 查询媒体库
	 * @param ctx Context
	 * @param uri 图片 Uri
	 * @return 文件路径，得不到时返回 null
	 */
	public static String getFilePathFromUri(Context ctx, Uri uri) {
		if (uri == null) {
			EmojiTextRenderer.logError();
			return null;
		}
		// A file Uri already holds the path, so the media store is not queried.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// Asks the provider for its DATA column, which holds the file path.
		Cursor cursor = ctx.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor == null) {
			EmojiTextRenderer.logError();
			return null;
		}
		try {
			// An empty cursor means the provider has no row for this Uri.
			if (!cursor.moveToFirst()) {
				EmojiTextRenderer.logError();
				return null;
			}
			// Throws IllegalArgumentException if the provider returns no DATA column.
			return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		} finally {
			// Closes the cursor on every path, including the early null return.
			cursor.close();
		}
	}

	/**
	 * SDK 文件的根目录（以 / 结尾）
	 */
	public static String getStorageRoot() {
		// Built from AppEnv's cache directory, with a trailing separator so names can be appended
		// directly.
		return AppEnv.getCacheDir() + File.separator;
	}

	/**
	 * 表情文件（face.xml 和表情图片）所在的目录
	 */
	public static String getGifPath() {
		// Has no trailing separator, so callers join file names with new File(getGifPath(), name).
		return getStorageRoot() + "gif";
	}
}
