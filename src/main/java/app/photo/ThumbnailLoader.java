/*
 * Loads a user's avatar scaled to width × height, in the same three levels as MainPhotoLoader but
 * with its own user query and a scaled cache. Level 2 resolves the uid from the name and sends
 * UserGetInfo asking only for "baseinfo", then moves on when the reply arrives. Level 3 reads the
 * avatar file ID and looks up a ScaledImageFile for the requested size. On a miss,
 * ImageDownloadTask downloads the image with the same width and height. An empty file ID completes
 * the action with bitmap and data still null.
 */
package app.photo;

import app.action.BaseAction;
import app.filedownload.ImageDownloadTask;
import app.chat.InputValidator;
import app.user.PrivateUserInfo;
import app.user.UserManager;
import app.user.command.UserGetInfo;
import app.animation.EmojiTextRenderer;
import app.image.ImageCache;
import app.image.ScaledImageFile;

import am.a.a.net.socket.Packet.FailListener;
import am.a.a.net.socket.Packet.FailReason;
import am.a.a.net.socket.Packet.RecvListener;

import android.graphics.Bitmap;
import android.util.Log;

import org.json.JSONObject;

public final class ThumbnailLoader extends BaseAction {

    /**
     * 用戶ID
     */
    public String userId;

    /**
     * 用户的uid
     */
    private long uid;

    /**
     * 縮略圖的寬
     */
    public int width;

    /**
     * 縮略圖的高
     */
    public int height;

    /**
     * 加載成功后返回的圖像
     */
    public Bitmap bitmap;

    /**
     * 加載成功后返回的圖像字節流
     */
    public byte[] data;

    /**
     * 构造函数
     */
    public ThumbnailLoader() {
        this.userId = "";
        this.uid = 0;
        // The width and height start at 0, so the caller must set both; onRun rejects any size
        // that is not positive.
        this.width = 0;
        this.height = 0;
        this.bitmap = null;
        this.data = null;
        this.maxLevel = 3;
    }

    @Override
    public final void onRun() {
        // 检查用户ID格式
        if (!InputValidator.isValidCustomUserID(userId)) {
            this.failIMSDKError();
            return;
        }
        // Both dimensions are passed to the cache lookup and to the download, so a request with
        // width 120 and height 0 fails here.
        if (width <= 0) {
            this.failIMSDKError();
            return;
        }
        if (height <= 0) {
            this.failIMSDKError();
            return;
        }
    }

    @Override
    public final void onLevel(int level) {
        switch (level) {
            case 1: {
                loadByName(userId);
                break;
            }
            // 获取用户信息
            case 2: {
                // Unlike MainPhotoLoader, this level looks up the uid every time and overwrites
                // any earlier value.
                uid = UserManager.getInstance().getUidByName(userId);
                if (uid == 0) {
                    failIMSDKError();
                    break;
                }

                UserGetInfo userGetInfo = new UserGetInfo();
                userGetInfo.addUid(uid);
                // 取得用户属性时，只取得最简单的信息
                userGetInfo.addProperty("baseinfo");
                userGetInfo.failListener = new FailListener() {
                    @Override
                    public void onCommonFailed(FailReason r, long errorCode, JSONObject body) {
                        // The failure message is the reply body as text when there is one;
                        // otherwise it reads, for example, "Error code:42" for code 42.
                        fail(body != null ? body.toString() : "Error code:" + errorCode);
                    }
                };
                userGetInfo.recvListener = new RecvListener() {
                    @Override
                    public void onRecvEnd(JSONObject body) {
                        // 请求成功，进入下一个阶段
                        nextLevel();
                    }
                };
                userGetInfo.send();
                break;
            }
            // 获取头像
            case 3: {
                // 读取头像的fileID
                PrivateUserInfo userInfo = UserManager.getInstance().getUser(uid);
                String mainPhotoFileID = userInfo.getProfileKey();
                // The file ID is written both to the Android log at error level and to logMessage,
                // even when the load succeeds.
                Log.e("IMSDK",mainPhotoFileID);
                EmojiTextRenderer.logMessage("mainPhotoFileID:" + mainPhotoFileID);
                if (mainPhotoFileID.length() == 0) {
                    done();
                }
                else {
                    // 检查本地图像缓存
                    EmojiTextRenderer.logMessage("mainPhotoFileID:" + mainPhotoFileID);
                    // The lookup takes the requested size as well as the file ID, and a null
                    // bitmap in the returned entry counts as a miss.
                    ScaledImageFile image = ImageCache.getInstance().getScaledImage(mainPhotoFileID, width, height);
                    if (image.bitmap != null) {
                        this.bitmap = image.bitmap;
                        this.data = image.data;
                        done();
                        // This is logged after done() has returned.
                        EmojiTextRenderer.logMessage("mainPhotoFileID3:" + mainPhotoFileID);
                    } else {
                        final ImageDownloadTask task = new ImageDownloadTask();
                        // The download uses the same width and height as the cache lookup above.
                        task.url = mainPhotoFileID;
                        task.width = width;
                        task.height = height;

                        // 覆盖任务的回调，使下载完成之后做相应的处理
                        task.failedListener = new FailedListener() {
                            @Override
                            public void onActionFailed(String message) {
                                fail(message);
                            }
                        };
                        task.progressListener = new ProgressListener() {
                            @Override
                            public void onActionPartiallyDone(double percentage) {
                                reportProgress(percentage);
                            }
                        };
                        task.doneEndListener = new DoneEndListener() {
                            @Override
                            public void onActionDoneEnd() {
                                // The result is copied into this action before done(), as
                                // MainPhotoLoader does, so bitmap and data are set when it completes.
                                bitmap = task.bitmap;
                                data = task.data;
                                done();
                            }
                        };
                        task.start();
                    }
                }
                break;
            }
        }
    }
}
