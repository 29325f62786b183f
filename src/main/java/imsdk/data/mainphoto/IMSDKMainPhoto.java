/*
 * Fetches users' main photos. The static request methods hand the work to MainPhotoLoader and
 * return the ID it gives for the process. The instance getLocalData methods only read the local
 * image cache and never start a fetch. Each lookup follows the same path: validate the custom user
 * ID, map it to a numeric UID through UserManager, read that user's profile key, then look the key
 * up in ImageCache (at full size or at a given size).
 */
package imsdk.data.mainphoto;

import app.chat.MainPhotoLoader;
import app.chat.InputValidator;
import app.image.ImageCache;
import app.image.ImageFile;
import app.image.ScaledImageFile;
import app.user.PrivateUserInfo;
import app.user.UserManager;

import android.graphics.Bitmap;

/** 获取用户主头像的相关方法。其中静态方法用于发起获取工作，非静态方法用于获取缓存*/
public final class IMSDKMainPhoto
{
    /** 从服务器获取指定用户主照片*/
    public static long request(final String customUserID, long callbackThreadID, OnBitmapRequestProgressListener listener)
    {
        // The callbackThreadID is passed through to the loader. The result is delivered to the
        // listener's onProgress, onSuccess and onFailure methods.
        return MainPhotoLoader.loadPhoto(customUserID, callbackThreadID, listener);
    }

    /** 从服务器获取指定尺寸的指定用户主照片*/
    public static long request(final String customUserID, int width, int height, OnBitmapRequestProgressListener listener)
    {
        // This sized overload takes no callback thread ID, unlike the full-size one.
        return MainPhotoLoader.loadScaledPhoto(customUserID, width, height, listener);
    }


    /** 从缓存获取一张指定用户主照片（如果存在）*/
    public final Bitmap getLocalData(final String customUserID)
    {
        ImageFile cacheImage = null;

        // 检查
        if(!InputValidator.isValidCustomUserID(customUserID))
        {
            // An invalid custom user ID gives null before any user lookup is done.
            return null;
        }

        // 检查图片路径
        long uid = UserManager.getInstance().getUidByName(customUserID);

        // A UID of 0 means the name is not known to UserManager, so there is nothing cached to
        // look up.
        if (0 == uid)
        {
            return null;
        }

        // 通过UID获取缓存
        PrivateUserInfo userInfo = UserManager.getInstance().getUser(uid);

        // An empty profile key means the user has no main photo recorded, so the cache is not
        // queried.
        if (0 == userInfo.getProfileKey().length()) return null;

        // The full-size cache entry is keyed only by the user's profile key, not by the custom
        // user ID.
        cacheImage = ImageCache.getInstance().getImage(userInfo.getProfileKey());

        // 返回
        return cacheImage.getBitmap();
    }

    /** 从缓存获取一张指定用户指定尺寸主照片（如果存在）*/
    public final Bitmap getLocalData(final String customUserID, int width, int height)
    {
        ScaledImageFile cacheImage = null;

        // 检查
        if(!InputValidator.isValidCustomUserID(customUserID))
        {
            return null;
        }

        // 检查图片路径
        long uid = UserManager.getInstance().getUidByName(customUserID);

        if (0 == uid)
        {
            return null;
        }

        // 通过UID获取缓存
        PrivateUserInfo userInfo = UserManager.getInstance().getUser(uid);

        if (0 == userInfo.getProfileKey().length()) return null;

        // The sized entry is found by the same profile key plus the requested width and height. A
        // photo cached at another size is a different entry.
        cacheImage = ImageCache.getInstance().getScaledImage(userInfo.getProfileKey(), width, height);

        // 返回
        return cacheImage.bitmap;
    }


    /** 以异步方式让用户获取Bitmap/二进制数据的获取结果的回调接口*/
    public static interface OnBitmapRequestProgressListener
    {
        void onProgress(double progressRate);

        /**
         * On success the listener receives both the decoded bitmap and its raw bytes.
         */
        void onSuccess(Bitmap bitmap, byte[] data);

        void onFailure(String desc);
    }
}
