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
		// Multiplies by 100 before forwarding: 0.5 becomes 50.0. A null listener is skipped.
		if (listener != null)
		{
			listener.onProgress(percent * 100.0);
		}
	}
}
