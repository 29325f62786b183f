/*
 * Posted to the main handler when a read ends the connection; it stops the session threads and
 * returns the state to None.
 */
package am.a.a.net.socket;

final class DisconnectTask implements Runnable {

	private ImSocketClient owner;


	DisconnectTask(ImSocketClient _owner)
	{
		owner = _owner;
	}

	@Override
	public void run() {
		if (owner.getState() != ImSocketClient.ConnectState.None) {

			owner.closeSubThreads();
			owner.setState(ImSocketClient.ConnectState.None);
		}
	}
}
