/*
 * Handles the successful end of a one-to-one voice upload: the listener marks the message sent in
 * the chat history, saves it, and then closes the shared Recording so that its callback hears
 * onSendSuccess at most once. The static helpers first validate a custom user ID. They then either
 * start a photo loader action, whose result reaches the caller's listener through wrapper
 * callbacks, or read a user's profile image from the image cache by resolving the name to a uid
 * and then to a profile key.
 */
package app.chat;

import android.graphics.Bitmap;

import app.action.BaseAction;
import app.animation.EmojiTextRenderer;
import app.image.ImageCache;
import app.image.ImageFile;
import app.image.ScaledImageFile;
import app.im.user.message.UserMessage;
import app.im.usermsg.UserChatHistory;
import app.photo.MainPhotoLoader;
import app.photo.ThumbnailLoader;
import app.user.PrivateUserInfo;
import app.user.UserManager;

import imsdk.data.mainphoto.IMSDKMainPhoto;

public class ChatSendDoneListener implements BaseAction.DoneEndListener {
    /**
     * Shared with VoiceRecorder.Recording and with the matching fail listener; its sending and
     * finished flags decide whether this listener may report success.
     */
    private VoiceRecorder.Recording recording;
    private final UserChatHistory chatHistory;
    private final UserMessage userMessage;

    ChatSendDoneListener(
            VoiceRecorder.Recording recording,
            UserChatHistory chatHistory,
            UserMessage userMessage
    ) {
        this.recording = recording;
        this.chatHistory = chatHistory;
        this.userMessage = userMessage;
    }

    @Override
    public final void onActionDoneEnd() {
        // History is updated and saved before the checks below, so the message is marked sent even
        // when the recording's callback is not invoked.
        chatHistory.markAsSent(userMessage);
        chatHistory.save();

        // A recording that is already finished, or that was never marked as sending, gets no
        // callback, so each recording reports at most one outcome.
        if (recording.finished) {
            EmojiTextRenderer.logError();
            return;
        }
        if (! recording.sending) {
            EmojiTextRenderer.logError();
            return;
        }

        // Clearing sending and setting finished makes any later done or fail listener on the same
        // recording stop at the checks above.
        recording.sending = false;
        recording.finished = true;
        if (recording.callback != null) {
            recording.callback.onSendSuccess();
        }
    }

    public ChatSendDoneListener() {
        chatHistory = null;
        userMessage = null;
    }

    public static long loadPhoto(
            String customUserId,
            long timeoutSeconds,
            IMSDKMainPhoto.OnBitmapRequestProgressListener listener
    ) {
        // Whole seconds by integer division, e.g. 12,345 ms gives 12. It is returned on every
        // path, including a rejected ID.
        long startTime = System.currentTimeMillis() / 1000;
        // A rejected ID is reported through listener.onFailure with InputValidator's last error,
        // and no loader is created; a null listener is simply skipped here.
        if (! InputValidator.isValidCustomUserID(customUserId)) {
            if (listener != null) {
                listener.onFailure(InputValidator.getLastError());
            }
            return startTime;
        }

        MainPhotoLoader pAction = new MainPhotoLoader();
        pAction.userId = customUserId;
        pAction.failedListener = new FailureCallback(listener);
        pAction.progressListener = new ProgressCallback(listener);
        pAction.doneEndListener = new SuccessCallback(listener, pAction);
        pAction.timeout = timeoutSeconds;
        pAction.start();
        return startTime;
    }
    
    public static long loadPhotoSized(
            String customUserId,
            int width,
            int height,
            IMSDKMainPhoto.OnBitmapRequestProgressListener listener
    ) {
        long startTime = System.currentTimeMillis() / 1000;
        if (! InputValidator.isValidCustomUserID(customUserId)) {
            if (listener != null) {
                listener.onFailure(InputValidator.getLastError());
            }
            return startTime;
        }

        // Same flow as loadPhoto, but the thumbnail loader carries the requested width and height,
        // and no timeout is set on it.
        ThumbnailLoader pAction = new ThumbnailLoader();
        pAction.userId = customUserId;
        pAction.width = width;
        pAction.height = height;
        pAction.failedListener = new ScaledFailureCallback(listener);
        pAction.progressListener = new ScaledProgressCallback(listener);
        pAction.doneEndListener = new BitmapDoneListener(listener, pAction);
        pAction.start();
        return startTime;
    }

    private static Bitmap loadBitmap(String customUserId) {
        if (! InputValidator.isValidCustomUserID(customUserId)) {
            return null;
        }
        // A uid of 0 means the name did not resolve, and an empty profile key leaves nothing to
        // look up; both cases return null.
        long uid = UserManager.getInstance().getUidByName(customUserId);
        if (uid == 0) {
            return null;
        }
        PrivateUserInfo user = UserManager.getInstance().getUser(uid);
        if (user.getProfileKey().length() == 0) {
            return null;
        }

        ImageFile image = ImageCache.getInstance().getImage(user.getProfileKey());
        return image.getBitmap();
    }

    private static Bitmap loadBitmapSized(
            String customUserId,
            int width,
            int height
    ) {
        if (! InputValidator.isValidCustomUserID(customUserId)) {
            return null;
        }
        long uid = UserManager.getInstance().getUidByName(customUserId);
        if (uid == 0) {
            return null;
        }
        PrivateUserInfo user = UserManager.getInstance().getUser(uid);
        if (user.getProfileKey().length() == 0) {
            return null;
        }

        // Scaled variant: the cache is asked for the image at width by height under the same
        // profile key.
        ScaledImageFile image = ImageCache.getInstance().getScaledImage(
                user.getProfileKey(), width, height);
        return image.bitmap;
    }
}
