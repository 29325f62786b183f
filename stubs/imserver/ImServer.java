/*
 * STAND-IN: a small IM server for local runs and tests, not the product's server. It speaks the
 * frames that am.a.a.net.socket.ImSocketClient reads and writes, keeps its state in memory and
 * listens on 127.0.0.1 only. Point the SDK at it with -Dimsdk.server=127.0.0.1:<port>:<filePort>.
 */
package imserver;

import am.im.ImCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The IM server stand-in.
 *
 * <p>TCP on 127.0.0.1:port carries the frames: a 24-byte big-endian header (length including the
 * header, command, version, sequence, then the error code in bytes 8-11 of a reply, or the sid and
 * uid in bytes 8-19 of a request) and a UTF-8 JSON body. A reply carries the request's command and
 * sequence; a push has sequence 0. A UDP socket on the same port number answers the address probe
 * with {"ips":["127.0.0.1:port"]}, or with {@link #probeIps} when set. An app's customer service account is the user registered under
 * its app key as {@link #CUSTOMER_SERVICE}; app info answers its uid.
 *
 * <p>Every request is handled on its connection's thread while holding the lock of this server,
 * so handlers may read and change the state without further locking. Handlers for further
 * commands are added with {@link #register(ImCommand, Handler)}, usually from a {@link Module}
 * that {@link #start(int)} installs.
 */
public final class ImServer {
	/** Malformed or incomplete request. */
	public static final int ERROR_BAD_REQUEST = 1;
	/** The command needs a logged-in connection. */
	public static final int ERROR_NOT_LOGGED_IN = 2;
	/** No handler for the command. */
	public static final int ERROR_UNKNOWN_COMMAND = 3;
	/** The reply would not fit into one frame. */
	public static final int ERROR_REPLY_TOO_LARGE = 4;
	/** Automatic login refused: another device took over the session (client: "Login Conflict"). */
	public static final int ERROR_LOGIN_CONFLICT = 14;
	/** Wrong password (client: "Wrong Password"). */
	public static final int ERROR_WRONG_PASSWORD = 100;
	/** No such user. */
	public static final int ERROR_NO_SUCH_USER = 101;
	/** The custom user id is taken. */
	public static final int ERROR_USER_EXISTS = 102;

	/** The custom user id of an app's customer service account. */
	public static final String CUSTOMER_SERVICE = "#CustomerService";

	/** Largest frame the client accepts, header included. */
	public static final int MAX_FRAME = 2048;
	/** Header size. */
	public static final int HEADER = 24;

	/**
	 * Answers one request.
	 */
	public interface Handler {
		/**
		 * @return the reply body; null sends {}
		 * @throws Failure to reply with an error code (and optional body)
		 * @throws JSONException a missing or malformed field: replied as ERROR_BAD_REQUEST
		 */
		JSONObject handle(Request request) throws Failure, JSONException;
	}

	/**
	 * Hears of each reply after it was sent, outside the server's lock.
	 */
	public interface ReplyListener {
		void replied(Connection connection, ImCommand command);
	}

	/**
	 * A group of handlers, installed when the server starts.
	 */
	public interface Module {
		void install(ImServer server);
	}

	/**
	 * An error reply.
	 */
	public static final class Failure extends Exception {
		private static final long serialVersionUID = 1L;

		public final int code;
		public final JSONObject body;

		public Failure(int code) {
			this(code, null);
		}

		public Failure(int code, JSONObject body) {
			super("error " + code);
			this.code = code;
			this.body = body;
		}

		/**
		 * An error whose body is {"error": message}; the client shows the body's text.
		 */
		public static Failure of(int code, String message) {
			JSONObject body = new JSONObject();
			try {
				body.put("error", message);
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			return new Failure(code, body);
		}
	}

	/**
	 * A user of one app key.
	 */
	public static final class User {
		public final String appKey;
		public final String cid;
		public final long uid;
		/** Lowercase hex MD5 of the password, as the client sends it. */
		public String password;
		/** Setup id of the device that owns the session; 0 before any was set. */
		public long setupId;
		/** Base info as the client sends it (Base64). */
		public String baseInfo = "";
		/** Custom user info as the client sends it (Base64). */
		public String exInfo = "";
		/** Heartbeats (UserHello) received from this user. */
		public int hellos;

		User(String appKey, String cid, long uid, String password) {
			this.appKey = appKey;
			this.cid = cid;
			this.uid = uid;
			this.password = password;
		}
	}

	/**
	 * One request, with what a handler needs to know about its caller.
	 */
	public static final class Request {
		private final ImServer server;
		private final Connection connection;
		private final JSONObject body;

		Request(ImServer server, Connection connection, JSONObject body) {
			this.server = server;
			this.connection = connection;
			this.body = body;
		}

		public ImServer server() {
			return server;
		}

		public Connection connection() {
			return connection;
		}

		/** The request body; {} when the frame had none. */
		public JSONObject body() {
			return body;
		}

		/** The user logged in on this connection, or null. */
		public User user() {
			return server.user(connection.uid);
		}

		/**
		 * @return the caller, logged in on this connection
		 * @throws Failure ERROR_NOT_LOGGED_IN when nobody is logged in here
		 */
		public User requireLogin() throws Failure {
			User user = user();
			if (user == null) {
				throw new Failure(ERROR_NOT_LOGGED_IN);
			}
			return user;
		}
	}

	/**
	 * One client connection.
	 */
	public final class Connection {
		private final Socket socket;
		private final OutputStream out;
		private volatile boolean open = true;
		long uid;
		long sid;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		public long getUid() {
			return uid;
		}

		public long getSid() {
			return sid;
		}

		/**
		 * Pushes a frame (sequence 0) to this connection.
		 *
		 * @return false if the connection is closed or the write failed
		 */
		public boolean push(ImCommand command, JSONObject body) {
			return send(command.getCode(), 0, 0, body);
		}

		/**
		 * Writes one frame. A failed write closes the connection.
		 *
		 * @return false if the connection is closed or the write failed
		 */
		public boolean send(int command, int sequence, long errorCode, JSONObject body) {
			byte[] frame = encode(command, sequence, errorCode, body);
			synchronized (out) {
				if (!open) {
					return false;
				}
				try {
					out.write(frame);
					out.flush();
					return true;
				} catch (IOException e) {
					// closed below, outside the stream's lock
				}
			}
			close();
			return false;
		}

		/**
		 * Closes the socket; the user, if any, goes offline.
		 */
		public void close() {
			open = false;
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
			synchronized (ImServer.this) {
				connections.remove(this);
				if (uid != 0 && online.get(uid) == this) {
					online.remove(uid);
				}
			}
		}

		void readLoop() {
			try {
				InputStream in = socket.getInputStream();
				byte[] header = new byte[HEADER];
				while (open) {
					if (!readFully(in, header, HEADER)) {
						break;
					}
					int length = u16(header, 0);
					if (length < HEADER || length > MAX_FRAME) {
						break;
					}
					byte[] body = new byte[length - HEADER];
					if (!readFully(in, body, body.length)) {
						break;
					}
					dispatch(this, u16(header, 2), u16(header, 6), body);
				}
			} catch (IOException e) {
				// connection lost
			} finally {
				close();
			}
		}
	}

	private final ServerSocket serverSocket;
	private final DatagramSocket udpSocket;
	private final int port;
	private volatile boolean running = true;
	/** The "ips" the address probe answers, as "host:port"; null answers this server's own. */
	public volatile String[] probeIps;

	private final Map<ImCommand, Handler> handlers = new EnumMap<ImCommand, Handler>(ImCommand.class);
	private final List<ReplyListener> replyListeners = new ArrayList<ReplyListener>();
	/** app key, then cid, to user */
	private final Map<String, Map<String, User>> apps = new HashMap<String, Map<String, User>>();
	private final Map<Long, User> usersByUid = new HashMap<Long, User>();
	private final Map<Long, Connection> online = new HashMap<Long, Connection>();
	private final List<Connection> connections = new ArrayList<Connection>();
	private long nextUid = 10001;
	private long nextSid = 1;
	private long nextSetupId = 1;

	private ImServer(ServerSocket serverSocket, DatagramSocket udpSocket) {
		this.serverSocket = serverSocket;
		this.udpSocket = udpSocket;
		this.port = serverSocket.getLocalPort();
		registerUserHandlers();
	}

	/**
	 * Starts a server on 127.0.0.1: TCP on port and UDP on the same port number.
	 *
	 * @param port 0 for a free port
	 */
	public static ImServer start(int port) throws IOException {
		InetAddress loopback = InetAddress.getByName("127.0.0.1");
		for (int attempt = 0; ; attempt++) {
			ServerSocket tcp = new ServerSocket();
			tcp.setReuseAddress(true);
			tcp.bind(new InetSocketAddress(loopback, port));
			DatagramSocket udp;
			try {
				udp = new DatagramSocket(new InetSocketAddress(loopback, tcp.getLocalPort()));
			} catch (SocketException e) {
				tcp.close();
				// A free TCP port may be taken for UDP: try another one.
				if (port != 0 || attempt >= 20) {
					throw e;
				}
				continue;
			}

			final ImServer server = new ImServer(tcp, udp);
			new MessageModule().install(server);
			new SocialModule().install(server);
			new TeamModule().install(server);
			server.startThreads();
			return server;
		}
	}

	/** The TCP port, also the UDP port. */
	public int getPort() {
		return port;
	}

	/**
	 * Stops listening and closes every connection.
	 */
	public void stop() {
		running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
			// already closed
		}
		udpSocket.close();
		List<Connection> all;
		synchronized (this) {
			all = new ArrayList<Connection>(connections);
		}
		for (Connection connection : all) {
			connection.close();
		}
	}

	/**
	 * Sets the handler of a command, replacing any earlier one (built-in ones included).
	 */
	public synchronized void register(ImCommand command, Handler handler) {
		handlers.put(command, handler);
	}

	/**
	 * Adds a listener that hears of each reply after it was sent.
	 */
	public synchronized void addReplyListener(ReplyListener listener) {
		replyListeners.add(listener);
	}

	/**
	 * Pushes a frame (sequence 0) to the connection where the user is logged in.
	 *
	 * @return false if the user is offline or the write failed
	 */
	public synchronized boolean push(long uid, ImCommand command, JSONObject body) {
		Connection connection = online.get(uid);
		return connection != null && connection.push(command, body);
	}

	/** Whether the user is logged in on an open connection. */
	public synchronized boolean isOnline(long uid) {
		return online.containsKey(uid);
	}

	/** The connection where the user is logged in, or null. */
	public synchronized Connection connectionOf(long uid) {
		return online.get(uid);
	}

	/**
	 * Closes the connection where the user is logged in, as a network drop would.
	 *
	 * @return false if the user was offline
	 */
	public boolean disconnect(long uid) {
		Connection connection = connectionOf(uid);
		if (connection == null) {
			return false;
		}
		connection.close();
		return true;
	}

	/** The user with this uid, or null. */
	public synchronized User user(long uid) {
		return usersByUid.get(uid);
	}

	/** The user with this custom user id under the app key, or null. */
	public synchronized User user(String appKey, String cid) {
		Map<String, User> users = apps.get(appKey);
		return users == null ? null : users.get(cid);
	}

	/** The users of an app key, in order of creation. */
	public synchronized Collection<User> users(String appKey) {
		Map<String, User> users = apps.get(appKey);
		return users == null ? new ArrayList<User>() : new ArrayList<User>(users.values());
	}

	/**
	 * Creates a user directly, as a registration from another device would.
	 *
	 * @param password the plain password
	 * @return the new user, or null if the cid is taken
	 */
	public synchronized User addUser(String appKey, String cid, String password) {
		if (user(appKey, cid) != null) {
			return null;
		}
		return createUser(appKey, cid, md5Hex(password));
	}

	/** Lowercase hex MD5 of the UTF-8 bytes, as the client hashes passwords. */
	public static String md5Hex(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Starts the server on the port given as the first argument (default: a free one) and the file
	 * server on the second (default: a free one), prints their ports, then sends each line typed on
	 * standard input ("appkey customUserId text") as a system message.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		ImServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);

		int filePort = FileServer.start(args.length > 1 ? Integer.parseInt(args[1]) : 0).getPort();

		System.out.println("IM server: TCP and UDP on 127.0.0.1:" + server.getPort());
		System.out.println("File server: HTTP on 127.0.0.1:" + filePort);
		System.out.println("SDK setting: -Dimsdk.server=127.0.0.1:" + server.getPort() + ":" + filePort);
		System.out.println("System message: type <appkey> <customUserId> <text> and Enter");
		MessageModule.readSystemMessages(server, System.in);
		// Standard input closed (as when started in the background): serve until stopped.
		Thread.currentThread().join();
	}

	// ---------------------------------------------------------------------------------------
	// connections and frames

	private void startThreads() {
		Thread accept = new Thread(new Runnable() {
			@Override
			public void run() {
				acceptLoop();
			}
		}, "imserver-accept-" + port);
		accept.setDaemon(true);
		accept.start();

		Thread udp = new Thread(new Runnable() {
			@Override
			public void run() {
				udpLoop();
			}
		}, "imserver-udp-" + port);
		udp.setDaemon(true);
		udp.start();
	}

	private void acceptLoop() {
		while (running) {
			Socket socket;
			try {
				socket = serverSocket.accept();
				socket.setTcpNoDelay(true);
			} catch (IOException e) {
				return;
			}

			final Connection connection;
			try {
				connection = new Connection(socket);
			} catch (IOException e) {
				continue;
			}
			synchronized (this) {
				connections.add(connection);
			}
			Thread reader = new Thread(new Runnable() {
				@Override
				public void run() {
					connection.readLoop();
				}
			}, "imserver-conn-" + port);
			reader.setDaemon(true);
			reader.start();
		}
	}

	/** Answers the address probe: 128 bytes, "UE" at 2-3. */
	private void udpLoop() {
		byte[] buffer = new byte[1024];
		while (running) {
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			try {
				udpSocket.receive(packet);
			} catch (IOException e) {
				return;
			}
			if (packet.getLength() < 4 || buffer[2] != 'U' || buffer[3] != 'E') {
				continue;
			}

			String[] ips = probeIps != null ? probeIps : new String[] { "127.0.0.1:" + port };
			byte[] answer = ("{\"ips\":" + new JSONArray(Arrays.asList(ips)) + "}").getBytes(StandardCharsets.UTF_8);
			try {
				udpSocket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
			} catch (IOException e) {
				// the client is gone
			}
		}
	}

	private void dispatch(Connection connection, int code, int sequence, byte[] bodyBytes) {
		JSONObject reply;
		long error = 0;
		JSONObject errorBody = null;

		ImCommand command = ImCommand.fromCode(code);
		synchronized (this) {
			try {
				Handler handler = command == null ? null : handlers.get(command);
				if (handler == null) {
					throw new Failure(ERROR_UNKNOWN_COMMAND);
				}
				String text = new String(bodyBytes, StandardCharsets.UTF_8);
				JSONObject body = text.length() == 0 ? new JSONObject() : new JSONObject(text);
				reply = handler.handle(new Request(this, connection, body));
				if (reply == null) {
					reply = new JSONObject();
				}
			} catch (Failure e) {
				reply = null;
				error = e.code;
				errorBody = e.body;
			} catch (JSONException e) {
				reply = null;
				error = ERROR_BAD_REQUEST;
				errorBody = Failure.of(ERROR_BAD_REQUEST, String.valueOf(e.getMessage())).body;
			} catch (RuntimeException e) {
				// a fault of a handler: shown, and answered so that the client does not wait
				e.printStackTrace();
				reply = null;
				error = ERROR_BAD_REQUEST;
				errorBody = Failure.of(ERROR_BAD_REQUEST, String.valueOf(e)).body;
			}
		}

		if (error == 0 && encodedLength(reply) > MAX_FRAME) {
			error = ERROR_REPLY_TOO_LARGE;
			reply = null;
		}
		connection.send(code, sequence, error, error == 0 ? reply : errorBody);
		if (command != null) {
			List<ReplyListener> listeners;
			synchronized (this) {
				listeners = new ArrayList<ReplyListener>(replyListeners);
			}
			for (ReplyListener listener : listeners) {
				listener.replied(connection, command);
			}
		}
	}

	private static int encodedLength(JSONObject body) {
		return HEADER + (body == null ? 0 : body.toString().getBytes(StandardCharsets.UTF_8).length);
	}

	/**
	 * Encodes one frame as the client reads it.
	 */
	static byte[] encode(int command, int sequence, long errorCode, JSONObject body) {
		byte[] bodyBytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
		int length = HEADER + bodyBytes.length;
		if (length > MAX_FRAME) {
			throw new IllegalArgumentException("frame of " + length + " bytes");
		}
		ByteArrayOutputStream frame = new ByteArrayOutputStream(length);
		frame.write(length >> 8);
		frame.write(length);
		frame.write(command >> 8);
		frame.write(command);
		frame.write(0);
		frame.write(1);
		frame.write(sequence >> 8);
		frame.write(sequence);
		frame.write((int) (errorCode >> 24));
		frame.write((int) (errorCode >> 16));
		frame.write((int) (errorCode >> 8));
		frame.write((int) errorCode);
		for (int i = 12; i < HEADER; i++) {
			frame.write(0);
		}
		frame.write(bodyBytes, 0, bodyBytes.length);
		return frame.toByteArray();
	}

	private static boolean readFully(InputStream in, byte[] buffer, int length) throws IOException {
		int done = 0;
		while (done < length) {
			int n = in.read(buffer, done, length - done);
			if (n < 0) {
				return false;
			}
			done += n;
		}
		return true;
	}

	private static int u16(byte[] b, int at) {
		return ((b[at] & 0xff) << 8) | (b[at + 1] & 0xff);
	}

	// ---------------------------------------------------------------------------------------
	// users

	private User createUser(String appKey, String cid, String password) {
		Map<String, User> users = apps.get(appKey);
		if (users == null) {
			users = new LinkedHashMap<String, User>();
			apps.put(appKey, users);
		}
		User user = new User(appKey, cid, nextUid++, password);
		users.put(cid, user);
		usersByUid.put(user.uid, user);
		return user;
	}

	/**
	 * Binds the user to the connection with a new sid. Another connection where the user was
	 * logged in gets the login-conflict push and loses the user.
	 */
	private JSONObject login(Connection connection, User user) throws JSONException {
		if (connection.uid != 0 && connection.uid != user.uid && online.get(connection.uid) == connection) {
			online.remove(connection.uid);
		}

		Connection previous = online.get(user.uid);
		if (previous != null && previous != connection) {
			previous.uid = 0;
			previous.push(ImCommand.IM_PUSH_CMD_USER_LOGIN_CONFLICT, new JSONObject());
		}

		connection.uid = user.uid;
		connection.sid = nextSid++;
		online.put(user.uid, connection);

		JSONObject reply = new JSONObject();
		reply.put("uid", user.uid);
		reply.put("sid", connection.sid);
		return reply;
	}

	private static String appKeyOf(JSONObject body) throws Failure {
		String appKey = body.optString("appkey", "");
		if (!appKey.matches("^[a-zA-Z0-9]{24}$")) {
			throw Failure.of(ERROR_BAD_REQUEST, "Invalid AppKey");
		}
		return appKey;
	}

	private static String cidOf(JSONObject body) throws Failure {
		String cid = body.optString("cid", "");
		if (!cid.equals(CUSTOMER_SERVICE) && !cid.matches("^[a-zA-Z0-9_@.]{1,32}$")) {
			throw Failure.of(ERROR_BAD_REQUEST, "Invalid CustomUserID");
		}
		return cid;
	}

	private static String passwordOf(JSONObject body) throws Failure {
		String password = body.optString("password", "");
		if (password.length() == 0) {
			throw Failure.of(ERROR_BAD_REQUEST, "Invalid Password");
		}
		return password;
	}

	private void registerUserHandlers() {
		// {"login":1|0, "cid", "password", "appkey"}: log in, or register and log in
		handlers.put(ImCommand.IM_CMD_USER_PURE, new Handler() {
			@Override
			public JSONObject handle(Request request) throws Failure, JSONException {
				JSONObject body = request.body();
				String appKey = appKeyOf(body);
				String cid = cidOf(body);
				String password = passwordOf(body);
				User user = user(appKey, cid);
				if (body.optInt("login", 0) == 1) {
					if (user == null) {
						throw Failure.of(ERROR_NO_SUCH_USER, "CustomUserID Not Exist");
					}
					if (!user.password.equals(password)) {
						throw new Failure(ERROR_WRONG_PASSWORD);
					}
				} else {
					if (user != null) {
						throw Failure.of(ERROR_USER_EXISTS, "CustomUserID Already Exist");
					}
					user = createUser(appKey, cid, password);
				}
				return login(request.connection(), user);
			}
		});

		// {"cid"?, "password"?, "appkey"}: one-key login; creates the user when needed
		handlers.put(ImCommand.IM_CMD_USER_REGISTER, new Handler() {
			@Override
			public JSONObject handle(Request request) throws Failure, JSONException {
				JSONObject body = request.body();
				String appKey = appKeyOf(body);
				String password = body.optString("password", "");
				User user;
				if (body.optString("cid", "").length() == 0) {
					while (user(appKey, "u" + nextUid) != null) {
						nextUid++;
					}
					user = createUser(appKey, "u" + nextUid, password);
				} else {
					String cid = cidOf(body);
					user = user(appKey, cid);
					if (user == null) {
						user = createUser(appKey, cid, password);
					} else if (!user.password.equals(password)) {
						throw new Failure(ERROR_WRONG_PASSWORD);
					}
				}
				JSONObject reply = login(request.connection(), user);
				reply.put("cid", user.cid);
				return reply;
			}
		});

		// {"uid", "cid", "password", "appkey", ["auto":1, "setupid"]}: log in a known uid
		handlers.put(ImCommand.IM_CMD_USER_LOGIN, new Handler() {
			@Override
			public JSONObject handle(Request request) throws Failure, JSONException {
				JSONObject body = request.body();
				String appKey = appKeyOf(body);
				String cid = cidOf(body);
				String password = passwordOf(body);
				User user = user(body.optLong("uid", 0));
				if (user == null || !user.appKey.equals(appKey) || !user.cid.equals(cid)) {
					throw Failure.of(ERROR_NO_SUCH_USER, "CustomUserID Not Exist");
				}
				if (!user.password.equals(password)) {
					throw new Failure(ERROR_WRONG_PASSWORD);
				}
				// An automatic login of a device whose session another device has taken over.
				if (body.optInt("auto", 0) == 1 && user.setupId != 0 && body.optLong("setupid", 0) != user.setupId) {
					throw new Failure(ERROR_LOGIN_CONFLICT);
				}
				return login(request.connection(), user);
			}
		});

		handlers.put(ImCommand.IM_CMD_USER_HELLO, new Handler() {
			@Override
			public JSONObject handle(Request request) throws Failure {
				request.requireLogin().hellos++;
				return new JSONObject();
			}
		});

		// {} -> {"setupid"}: a new device id
		handlers.put(ImCommand.IM_CMD_USER_GET_SETUP_ID, new Handler() {
			@Override
			public JSONObject handle(Request request) throws Failure, JSONException {
				request.requireLogin();
				JSONObject reply = new JSONObject();
				reply.put("setupid", nextSetupId++);
				return reply;
			}
		});

		// {"setupid"}: this device now owns the caller's session
		handlers.put(ImCommand.IM_CMD_USER_SET_SETUP_ID, new Handler() {
			@Override
			public JSONObject handle(Request request) throws Failure, JSONException {
				User user = request.requireLogin();
				long setupId = request.body().getLong("setupid");
				if (setupId == 0) {
					throw Failure.of(ERROR_BAD_REQUEST, "Invalid SetupID");
				}
				user.setupId = setupId;
				return new JSONObject();
			}
		});

		// {"appkey"} -> {"kefu"}: the uid of the app's customer service account, 0 while there is none
		handlers.put(ImCommand.IM_CMD_USER_GET_APP_INFO, new Handler() {
			@Override
			public JSONObject handle(Request request) throws Failure, JSONException {
				User desk = user(appKeyOf(request.body()), CUSTOMER_SERVICE);
				JSONObject reply = new JSONObject();
				reply.put("kefu", desk == null ? 0 : desk.uid);
				return reply;
			}
		});

		// {"appkey", "cidlist"} -> {"uidlist"}, 0 for an unknown cid
		handlers.put(ImCommand.IM_CMD_USER_GET_UID, new Handler() {
			@Override
			public JSONObject handle(Request request) throws Failure, JSONException {
				String appKey = appKeyOf(request.body());
				JSONArray cids = request.body().getJSONArray("cidlist");
				JSONArray uids = new JSONArray();
				for (int i = 0; i < cids.length(); i++) {
					User user = user(appKey, cids.getString(i));
					uids.put(user == null ? 0 : user.uid);
				}
				JSONObject reply = new JSONObject();
				reply.put("uidlist", uids);
				return reply;
			}
		});

		// {"uidlist", "propertylist"} -> {"infolist": [{"uid", and each property}]}
		handlers.put(ImCommand.IM_CMD_USER_GET_INFO, new Handler() {
			@Override
			public JSONObject handle(Request request) throws Failure, JSONException {
				User caller = request.requireLogin();
				JSONArray uids = request.body().getJSONArray("uidlist");
				JSONArray properties = request.body().getJSONArray("propertylist");
				JSONArray infos = new JSONArray();
				for (int i = 0; i < uids.length(); i++) {
					long uid = uids.getLong(i);
					User user = user(uid);
					if (user != null && !user.appKey.equals(caller.appKey)) {
						user = null;
					}
					JSONObject info = new JSONObject();
					info.put("uid", uid);
					for (int j = 0; j < properties.length(); j++) {
						String property = properties.getString(j);
						if (property.equals("cid")) {
							info.put("cid", user == null ? "" : user.cid);
						} else if (property.equals("baseinfo")) {
							info.put("baseinfo", user == null ? "" : user.baseInfo);
						} else if (property.equals("exinfo")) {
							info.put("exinfo", user == null ? "" : user.exInfo);
						}
					}
					infos.put(info);
				}
				JSONObject reply = new JSONObject();
				reply.put("infolist", infos);
				return reply;
			}
		});

		// {["baseinfo"], ["exinfo"]}: the caller's own info
		handlers.put(ImCommand.IM_CMD_USER_SET_INFO, new Handler() {
			@Override
			public JSONObject handle(Request request) throws Failure {
				User user = request.requireLogin();
				JSONObject body = request.body();
				if (!body.has("baseinfo") && !body.has("exinfo")) {
					throw Failure.of(ERROR_BAD_REQUEST, "Nothing To Set");
				}
				if (body.has("baseinfo")) {
					user.baseInfo = body.optString("baseinfo", "");
				}
				if (body.has("exinfo")) {
					user.exInfo = body.optString("exinfo", "");
				}
				return new JSONObject();
			}
		});
	}
}
