/*
 * Passes a successful login reply to the LoginTask that sent it.
 */
package app.action;

import am.a.a.net.socket.Packet;

import org.json.JSONObject;

/**
 * Stores the requestLogin response for onDone unless the task was replaced or is over.
 */
final class LoginSuccessCallback implements Packet.RecvListener {
	private LoginTask task;
	LoginSuccessCallback(LoginTask t) {
		task = t;
	}

	@Override
	public void onRecvEnd(JSONObject response) {
		// A stale or finished task ignores the reply, so a replaced attempt is never completed.
		if (LoginTask.getInstance() != task || task.isOver()) {
			return;
		}
		// The response is set before done(), so it is already in place when the task finishes.
		task.loginResponse = response;
		task.done();
	}
}
