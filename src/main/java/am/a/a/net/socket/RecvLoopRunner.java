/*
 * Runs recvLoop as the body of the receive thread that sendLoop starts.
 */
package am.a.a.net.socket;

final class RecvLoopRunner implements Runnable {


	private ImSocketClient owner;

	RecvLoopRunner(ImSocketClient _owner) {
		owner = _owner;
	}

	@Override
	public void run() {
		owner.recvLoop();
	}
}
