/*
 * STAND-IN: not the native library. This class replaces the native byte pipe with plain Java
 * sockets so that the SDK can run on a JVM and against the server stand-in in stubs/imserver/.
 * It does no framing: ImSocketClient frames the packets itself.
 */
package am.core.jni;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The native byte pipe: one global TCP connection, with blocking connect, send and receive.
 */
public final class IMProtocol {
	private static final Object lock = new Object();
	private static final Object sendLock = new Object();

	/** The live connection, or null. */
	private static Socket socket;
	/** A connect in progress, so that Close() can abort it. */
	private static Socket connecting;
	/** Raised by every InitIMSDK and Close(); a connect that finishes under an older value is dropped. */
	private static int generation;

	private IMProtocol() {
	}

	/**
	 * Connects to host:port, blocking. Closes any earlier connection first.
	 *
	 * @return 0 once connected, -1 on failure or when Close() was called meanwhile
	 */
	public static int InitIMSDK(String host, int port) {
		Socket s = new Socket();
		int gen;
		synchronized (lock) {
			closeQuietly(socket);
			socket = null;
			closeQuietly(connecting);
			connecting = s;
			gen = ++generation;
		}

		try {
			s.connect(new InetSocketAddress(host, port), 10000);
			s.setTcpNoDelay(true);
		} catch (IOException e) {
			synchronized (lock) {
				if (connecting == s) {
					connecting = null;
				}
			}
			closeQuietly(s);
			return -1;
		}

		synchronized (lock) {
			if (gen != generation) {
				closeQuietly(s);
				return -1;
			}
			connecting = null;
			socket = s;
		}
		return 0;
	}

	/**
	 * Writes length bytes of buf from offset.
	 *
	 * @return 0 on success, -1 on failure
	 */
	public static int SendIMSDK(byte[] buf, int offset, int length) {
		Socket s;
		synchronized (lock) {
			s = socket;
		}
		if (s == null) {
			return -1;
		}

		try {
			synchronized (sendLock) {
				s.getOutputStream().write(buf, offset, length);
				s.getOutputStream().flush();
			}
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}

	/**
	 * Reads up to maxLength bytes into buf from offset, blocking.
	 *
	 * @return the number of bytes read; 0 or less when the connection is closed or broken
	 */
	public static int RecvIMSDK(byte[] buf, int offset, int maxLength) {
		Socket s;
		synchronized (lock) {
			s = socket;
		}
		if (s == null || maxLength <= 0) {
			return -1;
		}

		try {
			InputStream in = s.getInputStream();
			return in.read(buf, offset, maxLength);
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Closes the connection and aborts a connect in progress; a blocked RecvIMSDK returns.
	 *
	 * @return 0
	 */
	public static int Close() {
		synchronized (lock) {
			generation++;
			closeQuietly(socket);
			socket = null;
			closeQuietly(connecting);
			connecting = null;
		}
		return 0;
	}

	private static void closeQuietly(Socket s) {
		if (s == null) {
			return;
		}
		try {
			s.close();
		} catch (IOException e) {
			// already closed
		}
	}
}
