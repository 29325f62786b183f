/*
 * Uploads a new profile picture in three levels, and the levels share the bitmap, data and fileId
 * fields. Level 1 JPEG-compresses the bitmap on an AsyncTask, unless data already holds bytes.
 * Level 2 uploads those bytes with FileUploadTask and keeps the returned file ID. Level 3 merges
 * that ID under the key "p" into the current user's info JSON and sends it with UserSetInfo. Each
 * level moves on from a callback by calling nextLevel() or done(). onDone then stores the bitmap
 * and bytes in ImageCache under the new file ID.
 */
package app.photo;

import app.action.BaseAction;
import app.filedownload.FileUploadTask;
import app.chat.MyselfManager;
import app.user.command.UserSetInfo;
import app.animation.EmojiTextRenderer;
import app.image.ImageCache;
import app.image.ImageFile;

import am.a.a.net.socket.Packet.FailListener;
import am.a.a.net.socket.Packet.FailReason;
import am.a.a.net.socket.Packet.RecvListener;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AvatarUploader extends BaseAction {

    /**
     * 要上传的图像
     */
    public Bitmap bitmap;

    /**
     * 图像压缩后的字节流
     */
    public byte[] data;

    /**
     * 上传后返回的图像FileID
     */
    public String fileId;

    /**
     * 构造函数
     */
    public AvatarUploader() {
        // The caller must set bitmap or data before running, because onRun fails the action when
        // both are still null.
        this.bitmap = null;
        this.data = null;

        // maxLevel 3 matches the three cases handled in onLevel.
        this.maxLevel = 3;
        this.timeout = 30L;
    }

    @Override
    public final void onRun() {
        // Only one of the two inputs is required: when data is already set, level 1 skips
        // compression.
        if (bitmap == null && data == null) {
            this.failIMSDKError();
        }
    }

    @Override
    public final void onLevel(int level) {
        switch (level) {
            // 压缩图像
            case 1: {
                // An empty array counts the same as null, so in that case compression runs again
                // from bitmap.
                if (data == null || data.length == 0) {
                    final AsyncTask<Bitmap, Integer, byte[]> task = new AsyncTask<Bitmap, Integer, byte[]>() {

                        // Writes the bitmap as JPEG at quality 50 into an in-memory stream and
                        // returns its bytes; a failure to close the stream is only logged, because
                        // the bytes have already been taken.
                        private byte[] compress(Bitmap... source) {
                            Bitmap bitmap = source[0];
                            byte[] data;

                            ByteArrayOutputStream out = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 50, out);
                            data = out.toByteArray();
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                                EmojiTextRenderer.logError();
                            }

                            return data;
                        }

                        @Override
                        protected byte[] doInBackground(Bitmap... params) {
                            return compress(params);
                        }

                        // Runs after doInBackground, and its result replaces the outer data field;
                        // a null or empty result fails the action, so an empty upload never
                        // starts.
                        protected void onPostExecute(byte[] source) {
                            super.onPostExecute(source);
                            // 准备上传
                            data = source;
                            if (data == null || data.length == 0) {
                                failIMSDKError();
                                return;
                            }
                            nextLevel();
                        }
                    };
                    // The result comes back asynchronously, so this case returns without
                    // advancing; onPostExecute calls nextLevel() later.
                    task.execute(bitmap);
                } else {
                    // 继续上传
                    nextLevel();
                }
                break;
            }
            // 上传图像獲取FileId
            case 2: {
                // The upload task's callbacks are forwarded: a failure fails this action, and
                // completion records fileId before advancing, so level 3 can read it.
                final FileUploadTask task = new FileUploadTask();
                task.data = data;
                task.failedListener = new FailedListener() {
                    @Override
                    public void onActionFailed(String message) {
                        fail(message);
                    }
                };
                task.progressListener = new ProgressListener() {
                    @Override
                    public void onActionPartiallyDone(double percentage) {
                        // Upload progress is scaled so it never reaches 100 during the upload. With
                        // percentage 100 and a total size of 850, this reports 100 × 850 / 1000 =
                        // 85.
                        reportProgress(percentage * task.getTotalSize() / (task.getTotalSize() + 150L));
                        EmojiTextRenderer.logMessage("percentage:" + percentage);
                    }
                };
                task.doneEndListener = new DoneEndListener() {
                    @Override
                    public void onActionDoneEnd() {
                        fileId = task.fileId;
                        // 继续上传
                        nextLevel();
                    }
                };
                task.start();
                break;
            }
            // 调用IMSDK接口，上传头像信息及用户扩展
            case 3: {
                // 等待的过程中，该用户已经被更改
                if (MyselfManager.getInstance().getUid() != getStartUid()) {
                    done();
                    break;
                }
                // 检查上传结果
                if (fileId == null) {
                    // A null or empty file ID means the upload produced nothing usable, so the
                    // profile is left unchanged.
                    failIMSDKError();
                    break;
                }
                if (fileId.length() == 0) {
                    failIMSDKError();
                    break;
                }

                UserSetInfo setUserInfo = new UserSetInfo();
                String extraInfo = MyselfManager.getInstance().getInfoText();
                // 取得用户扩展属性，生成JSON对象
                JSONObject json;
                // If the existing info text is not valid JSON, it is replaced by an empty object,
                // so its old contents are dropped and the avatar can still be set.
                try {
                    json = new JSONObject(extraInfo);
                } catch (JSONException e) {
                    json = new JSONObject();
                }
                // 添加头像信息
                try {
                    // put replaces any earlier "p" value and keeps the other keys of the info
                    // object.
                    json.put("p", fileId);
                } catch (JSONException e) {
                    e.printStackTrace();
                    failIMSDKError();
                    break;
                }
                EmojiTextRenderer.logMessage("upload mFileID: " + fileId);
                setUserInfo.baseInfo = json.toString();
                setUserInfo.failListener = new FailListener() {
                    @Override
                    public void onCommonFailed(FailReason r, long errorCode, JSONObject body) {
                        failIMSDKError();
                    }
                };
                setUserInfo.recvListener = new RecvListener() {
                    @Override
                    public void onRecvEnd(JSONObject body) {
                        // Progress reaches 100 only here, once the server has accepted the new
                        // info.
                        reportProgress(100.0);
                        done();
                    }
                };
                setUserInfo.send();
                break;
            }
        }
    }

    @Override
    public final void onDone() {
        // Caching needs both a bitmap and non-empty bytes; when the caller supplied only data,
        // bitmap is null and nothing is cached.
        if (bitmap == null) {
            EmojiTextRenderer.logError();
            return;
        }
        if (data == null) {
            EmojiTextRenderer.logError();
            return;
        }
        if (data.length == 0) {
            EmojiTextRenderer.logError();
            return;
        }
        // 保存图像到本地
        ImageFile image = ImageCache.getInstance().getImage(fileId);
        image.setBitmap(bitmap);
        image.data = data;
        image.save();
    }
}
