/*
 * Adapts a main-photo request's failure to the photo listener, passing the error text through
 * unchanged and doing nothing when no listener was given.
 */
package app.chat;

import app.action.BaseAction;

import imsdk.data.mainphoto.IMSDKMainPhoto;

final class FailureCallback implements BaseAction.FailedListener
{
	private final IMSDKMainPhoto.OnBitmapRequestProgressListener listener;

	FailureCallback(IMSDKMainPhoto.OnBitmapRequestProgressListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void onActionFailed(String error)
	{
		if (listener != null)
		{
			listener.onFailure(error);
		}
	}
}
