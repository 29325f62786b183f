/*
 * Routes a failed recovery login back to the LoginTask that sent it and turns server error codes
 * into failure text.
 */
package app.action;

import am.a.a.net.socket.Packet;
import am.im.ImCommandFactory;

import org.json.JSONObject;

/**
 * Failure handler for the recovery login. Code 100 gives "Wrong Password" and 14 gives "Login
 * Conflict", the two reasons onFailed treats as ending the session.
 */
final class ReconnectFailureCallback implements Packet.FailListener {
	private LoginTask task;
	ReconnectFailureCallback(LoginTask t) {
		task = t;
	}

	@Override
	public void onCommonFailed(Packet.FailReason reason, long errorCode, JSONObject failResponse) {
		// Drops callbacks for a replaced or finished task, so a late reply cannot end a newer
		// attempt.
		if (LoginTask.getInstance() != task || task.isOver()) {
			return;
		}
		if (reason == Packet.FailReason.RecvError) {
			if (100L == errorCode) {
				task.fail("Wrong Password");
			} else if (14L == errorCode) {
				task.fail("Login Conflict");
			} else {
				// Any other server code uses the reply JSON as the message. When no body came, the
				// message is "Error code:" plus the code.
				task.fail(failResponse != null ? failResponse.toString() : "Error code:" + errorCode);
			}
		} else {
			// Transport failures reconnect and leave the task running.
			ImCommandFactory.getClient().reconnect();
		}
	}
}
