/*
 * Entry points for fetching a user's main photo, either full or scaled. Each validates the custom
 * user id; on success it builds a request, wires the adapter callbacks to the caller's listener
 * and starts the request without waiting. Both return the current time in whole seconds, taken
 * before validation, whether or not a request starts. Two private helpers instead read an already
 * cached bitmap through UserManager and ImageCache.
 */
package app.chat;

import app.image.ImageCache;
import app.image.ImageFile;
import app.image.ScaledImageFile;
import app.photo.ThumbnailLoader;
import app.user.PrivateUserInfo;
import app.user.UserManager;

import android.graphics.Bitmap;

import imsdk.data.mainphoto.IMSDKMainPhoto;

public final class MainPhotoLoader
{
	public static long loadPhoto(String userId, long ttl, IMSDKMainPhoto.OnBitmapRequestProgressListener callback)
	{
		long timestamp = System.currentTimeMillis() / 1000L;
		// An invalid id starts no request; the listener, if any, gets the validator's last message
		// straight away.
		if (!InputValidator.isValidCustomUserID(userId))
		{
			if (callback != null)
			{
				callback.onFailure(InputValidator.getLastError());
			}
			return timestamp;
		}
		// Fully qualified because the request class shares this class's simple name.
		app.photo.MainPhotoLoader request = new app.photo.MainPhotoLoader();
		request.userId = userId;
		request.failedListener = new FailureCallback(callback);
		request.progressListener = new ProgressCallback(callback);
		request.doneEndListener = new SuccessCallback(callback, request);
		request.timeout = ttl;
		request.start();
		return timestamp;
	}

	public static long loadScaledPhoto(String userId, int width, int height, IMSDKMainPhoto.OnBitmapRequestProgressListener callback)
	{
		long timestamp = System.currentTimeMillis() / 1000L;
		if (!InputValidator.isValidCustomUserID(userId))
		{
			if (callback != null)
			{
				callback.onFailure(InputValidator.getLastError());
			}
			return timestamp;
		}
		ThumbnailLoader request = new ThumbnailLoader();
		request.userId = userId;
		request.width = width;
		request.height = height;
		request.failedListener = new ScaledFailureCallback(callback);
		request.progressListener = new ScaledProgressCallback(callback);
		request.doneEndListener = new BitmapDoneListener(callback, request);
		request.start();
		return timestamp;
	}

	/**
	 * Returns null for an invalid id, an unknown name (uid 0) or a user with an empty profile key;
	 * otherwise the cache is looked up by that key.
	 */
	private static Bitmap getCachedPhoto(String userId)
	{
		if (!InputValidator.isValidCustomUserID(userId))
		{
			return null;
		}
		long uid = UserManager.getInstance().getUidByName(userId);
		if (uid == 0L)
		{
			return null;
		}
		PrivateUserInfo user = UserManager.getInstance().getUser(uid);
		if (user.getProfileKey().length() == 0)
		{
			return null;
		}
		ImageFile photo = ImageCache.getInstance().getImage(user.getProfileKey());
		return photo.getBitmap();
	}

	private static Bitmap getCachedScaledPhoto(String userId, int width, int height)
	{
		if (!InputValidator.isValidCustomUserID(userId))
		{
			return null;
		}
		long uid = UserManager.getInstance().getUidByName(userId);
		if (uid == 0L)
		{
			return null;
		}
		PrivateUserInfo user = UserManager.getInstance().getUser(uid);
		if (user.getProfileKey().length() == 0)
		{
			return null;
		}
		ScaledImageFile photo = ImageCache.getInstance().getScaledImage(user.getProfileKey(), width, height);
		return photo.bitmap;
	}
}
