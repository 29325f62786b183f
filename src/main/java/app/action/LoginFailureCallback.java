/*
 * Routes a failed login request back to the LoginTask that sent it.
 */
package app.action;

import am.a.a.net.socket.Packet;
import am.im.ImCommandFactory;

import org.json.JSONObject;

/**
 * Failure handler for requestLogin. Code 100 becomes "Wrong Password"; transport failures
 * reconnect and leave the task running.
 */
final class LoginFailureCallback implements Packet.FailListener {
	private LoginTask task;
	LoginFailureCallback(LoginTask t) {
		task = t;
	}

	@Override
	public void onCommonFailed(Packet.FailReason reason, long errorCode, JSONObject failResponse) {
		// Drops callbacks for a task that is no longer the current instance or has already
		// finished, so a late reply cannot end a newer attempt.
		if (LoginTask.getInstance() != task || task.isOver()) {
			return;
		}
		if (reason == Packet.FailReason.RecvError) {
			if (100L == errorCode) {
				task.fail("Wrong Password");
				return;
			}
			task.fail(failResponse != null ? failResponse.toString() : "Error code:" + errorCode);
		} else {
			// Any reason other than RecvError counts as a transport failure. The task keeps
			// running and the client reconnects.
			ImCommandFactory.getClient().reconnect();
		}
	}
}
