/*
 * Loads a user's full-size avatar in three levels. Level 1 calls loadByName for userId, and level
 * 2 resolves the uid and calls requestBaseInfo. Level 3 reads the avatar file ID from the user
 * record held by UserManager. A cached ImageFile with a bitmap is used directly; otherwise
 * ImageDownloadTask fetches the image, and its bitmap and bytes are copied into this action before
 * done(). An empty file ID finishes the action with bitmap and data still null.
 */
package app.photo;

import app.action.BaseAction;
import app.filedownload.ImageDownloadTask;
import app.chat.InputValidator;
import app.user.PrivateUserInfo;
import app.user.UserManager;
import app.animation.EmojiTextRenderer;
import app.image.ImageCache;
import app.image.ImageFile;

import android.graphics.Bitmap;

public final class MainPhotoLoader extends BaseAction {

    /**
     * 用户ID
     */
    public String userId;

    /**
     * 用户的uid
     */
    private long uid;

    /**
     * 加载的圖像
     */
    public Bitmap bitmap;

    /**
     * 圖像的字节流
     */
    public byte[] data;

    /**
     * 构造函数
     */
    public MainPhotoLoader() {
        this.userId = "";
        // A uid of 0 means it has not been resolved yet; level 2 fills it in from the name.
        this.uid = 0;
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
    }

    @Override
    public final void onLevel(int level) {
        switch (level) {
            case 1: {
                loadByName(userId);
                break;
            }
            // 取得用户信息
            case 2: {
                // Any uid already resolved is kept, so the name lookup runs only while uid is 0;
                // if it is still 0 after the lookup, the user is unknown.
                if (uid == 0) {
                    uid = UserManager.getInstance().getUidByName(userId);
                }
                if (uid == 0) {
                    failIMSDKError();
                    break;
                }
                // No nextLevel() call appears in this case, so moving on to level 3 depends on
                // requestBaseInfo.
                requestBaseInfo(uid);
                break;
            }
            // 取得图像
            case 3: {
                // Guards against reaching this level without a resolved uid.
                if (uid == 0) {
                    failIMSDKError();
                    break;
                }
                // 读取头像的fileID
                PrivateUserInfo userInfo = UserManager.getInstance().getUser(uid);
                String mainPhotoFileID = userInfo.getProfileKey();
                EmojiTextRenderer.logMessage("mainPhotoFileID:" + mainPhotoFileID);
                // An empty profile key means no avatar is set, and the action completes with both
                // results still null.
                if (mainPhotoFileID.length() == 0) {
                    done();
                }
                else {
                    // 检查本地图像缓存
                    ImageFile image = ImageCache.getInstance().getImage(mainPhotoFileID);
                    // On a cache hit, the bitmap and the raw bytes both come from the cached
                    // ImageFile, and no download starts.
                    if (image.getBitmap() != null) {
                        this.bitmap = image.getBitmap();
                        this.data = image.data;
                        done();
                    } else {
                        final ImageDownloadTask task = new ImageDownloadTask();
                        task.failedListener = new BaseAction.FailedListener() {
                            @Override
                            public void onActionFailed(String message) {
                                fail(message);
                            }
                        };
                        task.progressListener = new BaseAction.ProgressListener() {
                            @Override
                            public void onActionPartiallyDone(double percentage) {
                                reportProgress(percentage);
                            }
                        };
                        task.doneEndListener = new BaseAction.DoneEndListener() {
                            @Override
                            public void onActionDoneEnd() {
                                bitmap = task.bitmap;
                                data = task.data;
                                done();
                            }
                        };
                        // The avatar file ID is passed to the download task as its url.
                        task.url = mainPhotoFileID;
                        task.start();
                    }
                }
                break;
            }
        }
    }

    /**
     * These hooks are empty: callers read the results from the public bitmap and data fields
     * through the listeners.
     */
    @Override
    public final void onBegin() {

    }

    @Override
    public final void onFailed(String message) {

    }

    @Override
    public final void onDone() {

    }
}
