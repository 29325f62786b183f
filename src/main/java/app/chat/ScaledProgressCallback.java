/*
 * Reports a thumbnail request's progress to the photo listener as a fraction, dividing the
 * percentage by 100, so 25 reaches the listener as 0.25.
 */
package app.chat;

import app.action.BaseAction;

import imsdk.data.mainphoto.IMSDKMainPhoto;

final class ScaledProgressCallback implements BaseAction.ProgressListener
{
	private final IMSDKMainPhoto.OnBitmapRequestProgressListener listener;

	ScaledProgressCallback(IMSDKMainPhoto.OnBitmapRequestProgressListener listener)
	{
		this.listener = listener;
	}

	@Override
	public final void onActionPartiallyDone(double percent)
	{
		if (listener != null)
		{
			listener.onProgress(percent / 100.0);
		}
	}
}
