/*
 * Forwards a thumbnail request's failure message to the photo listener unchanged, and drops it
 * when no listener was supplied.
 */
package app.chat;

import app.action.BaseAction;

import imsdk.data.mainphoto.IMSDKMainPhoto;

final class ScaledFailureCallback implements BaseAction.FailedListener
{
	private final IMSDKMainPhoto.OnBitmapRequestProgressListener listener;

	ScaledFailureCallback(IMSDKMainPhoto.OnBitmapRequestProgressListener listener)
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
