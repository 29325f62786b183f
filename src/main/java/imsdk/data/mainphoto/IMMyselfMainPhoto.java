/*
 * Uploads a bitmap as the current user's main photo and passes the result to an optional SDK
 * listener. It checks the input, fills an AvatarUploader with the bitmap and three callbacks that
 * forward failure, completion and progress to the listener, then starts it. A null bitmap ends the
 * call before any uploader is made.
 */
package imsdk.data.mainphoto;

import app.action.BaseAction;
import app.photo.AvatarUploader;

import android.graphics.Bitmap;

import imsdk.data.IMSDK;

/** 修改自身主照片相关方法*/
public final class IMMyselfMainPhoto
{
    /** <p>上传自身主照片</p>
     * 
     *  @param bitmap   Android的图片对象Bitmap，不能为null
     *  @param listener 以异步方式让用户获知上传结果的回调接口，可以为null
     */
    public static void upload(Bitmap bitmap, final IMSDK.OnActionProgressListener listener)
    {
        // 检查接口调用条件
        if (null == bitmap)
        {
            // A null bitmap is reported as a failure on the caller's own thread. No uploader
            // exists at this point, so no other callback will follow.
            if (null != listener) listener.onFailure("bitmap shouldn\'t be null.");

            return;
        }

        // 填充异步器内容
        AvatarUploader uploader = new AvatarUploader();
        // The uploader must have its bitmap and listeners set before start() is called.
        uploader.bitmap = bitmap;

        // 将异步结果转给listener
        uploader.failedListener = new BaseAction.FailedListener()
        {
            @Override
            public void onActionFailed(String actionResult)
            {
                // The listener may be null, so each forwarding callback checks it before use. The
                // failure text comes straight from the uploader's action result.
                if (null != listener) listener.onFailure(actionResult);
            }
        };

        uploader.doneEndListener = new BaseAction.DoneEndListener()
        {
            @Override
            public void onActionDoneEnd()
            {
                // Success is reported only when the uploader signals done-end. No bitmap or data
                // is passed back.
                if (null != listener) listener.onSuccess();
            }
        };

        uploader.progressListener = new BaseAction.ProgressListener()
        {
            @Override
            public void onActionPartiallyDone(double progressRate)
            {
                // The uploader reports percent, 0 to 100; the listener gets 0 to 1.
                if (null != listener) listener.onProgress(progressRate / 100);
            }
        };

        // 提交异步请求
        uploader.start();
    }
}
