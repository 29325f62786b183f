/*
 * When a main-photo request completes, hands its bitmap and data fields to the photo listener.
 * They are read from the held request when the callback runs, not when it is built.
 */
package app.chat;

import app.action.BaseAction;
import app.photo.MainPhotoLoader;

import imsdk.data.mainphoto.IMSDKMainPhoto;

final class SuccessCallback implements BaseAction.DoneEndListener
{
	private final IMSDKMainPhoto.OnBitmapRequestProgressListener listener;
	private final MainPhotoLoader request;

	SuccessCallback(IMSDKMainPhoto.OnBitmapRequestProgressListener listener, MainPhotoLoader request)
	{
		this.listener = listener;
		this.request = request;
	}

	@Override
	public final void onActionDoneEnd()
	{
		if (listener != null)
		{
			listener.onSuccess(request.bitmap, request.data);
		}
	}
}
