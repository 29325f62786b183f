/*
 * Passes a successful registration reply to the LoginTask that sent it.
 */
package app.action;

import am.a.a.net.socket.Packet;

import org.json.JSONObject;

/**
 * Stores the requestRegister response for onDone unless the task was replaced or is over.
 */
final class RegisterSuccessCallback implements Packet.RecvListener {
	private LoginTask task;
	RegisterSuccessCallback(LoginTask t) {
		task = t;
	}

	@Override
	public void onRecvEnd(JSONObject response) {
		// A stale or finished task ignores the reply.
		if (LoginTask.getInstance() != task || task.isOver()) {
			return;
		}
		// Set before done(), so the response is in place when the task finishes.
		task.loginResponse = response;
		task.done();
	}
}
