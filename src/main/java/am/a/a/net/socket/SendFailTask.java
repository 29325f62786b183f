package am.a.a.net.socket;

import org.json.JSONException;
import org.json.JSONObject;

import app.animation.EmojiTextRenderer;
import app.env.AppEnv;

/**
 * Runs on the main handler after SendIMSDK returns nonzero. Packets from an earlier session are
 * ignored. Otherwise failListener gets SendFailed, or onSent is called without one, and a
 * reconnect follows if the loop thread that failed is still the current one.
 */
final class SendFailTask implements Runnable {

	final ImSocketClient owner;
	private final Packet p;
	/** The loop thread that failed to send; the task is built there and runs on the main thread. */
	private final Thread sender = Thread.currentThread();

	SendFailTask(ImSocketClient _owner, Packet _p) {
		this.owner = _owner;
		this.p = _p;
	}

	@Override
	public void run() {

		if (p.getUid() != owner.uid) {
			return;
		}

		if (p.failListener != null) {
			try {
				p.failListener.onCommonFailed(Packet.FailReason.SendFailed, 0, new JSONObject());
			} catch (JSONException e) {

				e.printStackTrace();
				EmojiTextRenderer.logError();
				return;
			}
		} else {
			p.onSent();
		}

		synchronized (owner.lock)
		{
			if ((owner.loopThread == null) || (owner.loopThread.isStopped()) || (owner.loopThread != sender)) {
				return;
			}
		}

		synchronized (owner.lock)
		{
			if ((owner.loopThread == null) || (owner.loopThread.isStopped()) || (owner.loopThread != sender)) {
				return;
			}
		}

		AppEnv.getHandler().post(new Runnable() {

			@Override
			public void run() {

				owner.reconnect();
			}
		});
	}
}
