/*
 * Bridges a finished action to a bitmap request listener: when the action reports that it is done,
 * the loader's bitmap and data are handed to the listener, if one was given.
 */
package app.chat;

import app.action.BaseAction;
import app.photo.ThumbnailLoader;

import imsdk.data.mainphoto.IMSDKMainPhoto;

final class BitmapDoneListener implements BaseAction.DoneEndListener {

    private final IMSDKMainPhoto.OnBitmapRequestProgressListener listener;
    private final ThumbnailLoader request;

    BitmapDoneListener(IMSDKMainPhoto.OnBitmapRequestProgressListener listener,
            ThumbnailLoader request) {
        this.listener = listener;
        this.request = request;
    }

    @Override
    public void onActionDoneEnd() {
        if (null != listener) {
            // The bitmap and data are read from the loader at completion time, not when this
            // object is built.
            listener.onSuccess(request.bitmap, request.data);
        }
    }

}
