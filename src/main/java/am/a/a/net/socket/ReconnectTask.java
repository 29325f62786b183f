/*
 * Posted by sendLoop when InitIMSDK fails; it re-arms reconnectCheck with delay 3 so the next
 * candidate is tried.
 */
package am.a.a.net.socket;

import app.env.AppEnv;

final class ReconnectTask implements Runnable {

	private ImSocketClient owner;


	ReconnectTask(ImSocketClient _owner)
	{
		owner = _owner;
	}

	@Override
	public void run() {
		AppEnv.removeTask(owner.reconnectCheck);
		AppEnv.postDelayed(3, owner.reconnectCheck);
	}

}
