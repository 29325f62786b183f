/*
 * Runs on the main handler for each reply that parseRecvBuffer matched to a sent packet. Replies
 * for a packet made under another uid are dropped. The body is parsed into a JSONObject, or left
 * null when empty, and an unparseable body ends the task with no callback. A positive error code
 * goes to failListener with RecvError, or to onTimeout when there is no failListener; otherwise
 * onResponse runs, then recvListener.onRecvEnd if a recvListener is set.
 */
package am.a.a.net.socket;

import org.json.JSONException;
import org.json.JSONObject;

import app.animation.EmojiTextRenderer;

final class RecvDispatchTask implements Runnable {

	private ImSocketClient owner;

	private final ImSocketClient.RecvResult result;

	RecvDispatchTask(ImSocketClient _owner, ImSocketClient.RecvResult _result)
	{
		owner = _owner;
		result = _result;
	}

	@Override
	public void run() {

		if (result.request == null) {
			EmojiTextRenderer.logError();
			return;
		}

		EmojiTextRenderer.logIf(false, "OnRecv: " + result.request.getClass().getSimpleName());

		if (result.request.getUid() != owner.uid) {
			EmojiTextRenderer.logError();
			return;
		}


		JSONObject o = null;

		if(result.json != null && result.json.length() > 0)
		{
			try {
				o = new JSONObject(result.json);
			} catch (JSONException e) {

				e.printStackTrace();
				EmojiTextRenderer.logError();
				return;
			}
		}


		try {
			// errorCode is read unsigned from the header, so any nonzero code counts as an error.
			if (result.errorCode > 0) {

				EmojiTextRenderer.logIf(false, "DTSocket RecvError:" + result.errorCode + " " + result.request.getClass().getSimpleName());

				if (result.request.failListener != null) {
					result.request.failListener.onCommonFailed(Packet.FailReason.RecvError, result.errorCode, o);
				} else {
					result.request.onTimeout();
				}
				return;
			}

			result.request.onResponse(o);
			if (result.request.recvListener == null) {
				return;
			}

			result.request.recvListener.onRecvEnd(o);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
			EmojiTextRenderer.logError();
			return;
		}
	}
}
