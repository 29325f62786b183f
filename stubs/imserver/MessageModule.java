/*
 * STAND-IN: the message commands of the IM server stand-in (stubs/imserver/ImServer.java), not the
 * product's server. One-to-one user messages and system messages, kept in memory until their
 * recipient acknowledges them; what a user sends to someone who has that user on the blacklist is
 * not delivered.
 */
package imserver;

import am.im.ImCommand;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * User and system messages.
 *
 * <ul>
 * <li>{@code IM_CMD_IM_SEND_USER_MSG {msgtype, touid, msgcontent[, apnstext]}} -> {@code {msgid, sendtime}}:
 * the message goes to touid as {@code IM_PUSH_CMD_IM_USER_MSG {sendtime, msgcontent, msgid,
 * msgtype, touid, fromuid}}. Every msgtype is routed the same way (text, files, custom, friend
 * requests, group notices), except that what a user on touid's blacklist sends is dropped (group
 * notices, types 31 and 32, excepted).</li>
 * <li>{@code IM_CMD_IM_USER_MSG_RECEIVED {msgid, uid}}: the recipient's ack; the message is
 * dropped.</li>
 * <li>{@link #sendSystemMessage}: {@code IM_PUSH_CMD_IM_SYSTEM_MSG {touid, sendtime, msgcontent,
 * systemmsgid}}, acked by {@code IM_CMD_IM_SYSTEM_MSG_RECEIVED {systemmsgid}}.</li>
 * </ul>
 *
 * <p>A message stays until it is acked. It is pushed at once when its recipient is online; what is
 * still unacked is pushed again after each new login, on the first request that follows the login
 * (the client takes pushes only once it has finished logging in).
 */
public final class MessageModule implements ImServer.Module {
	private static final Map<ImServer, MessageModule> modules = new WeakHashMap<ImServer, MessageModule>();

	private ImServer server;
	/** recipient uid, then msgid, to the push body */
	private final Map<Long, LinkedHashMap<Long, JSONObject>> userMessages = new HashMap<Long, LinkedHashMap<Long, JSONObject>>();
	/** recipient uid, then systemmsgid, to the push body */
	private final Map<Long, LinkedHashMap<Long, JSONObject>> systemMessages = new HashMap<Long, LinkedHashMap<Long, JSONObject>>();
	/** uid to the sid of the session that got the user's unacked messages */
	private final Map<Long, Long> deliveredSids = new HashMap<Long, Long>();
	private long nextMsgId = 1;
	private long nextSystemMsgId = 1;

	/** The module installed in that server, or null. */
	public static synchronized MessageModule of(ImServer server) {
		return modules.get(server);
	}

	@Override
	public void install(ImServer server) {
		this.server = server;
		synchronized (MessageModule.class) {
			modules.put(server, this);
		}

		server.register(ImCommand.IM_CMD_IM_SEND_USER_MSG, new ImServer.Handler() {
			@Override
			public JSONObject handle(ImServer.Request request) throws ImServer.Failure, JSONException {
				ImServer.User from = request.requireLogin();
				JSONObject body = request.body();
				ImServer.User to = request.server().user(body.getLong("touid"));
				if (to == null || !to.appKey.equals(from.appKey)) {
					throw ImServer.Failure.of(ImServer.ERROR_NO_SUCH_USER, "CustomUserID Not Exist");
				}
				JSONObject push = sendUserMessage(from, to, body.getInt("msgtype"), body.getString("msgcontent"));
				JSONObject reply = new JSONObject();
				reply.put("msgid", push.getLong("msgid"));
				reply.put("sendtime", push.getLong("sendtime"));
				return reply;
			}
		});

		server.register(ImCommand.IM_CMD_IM_USER_MSG_RECEIVED, new ImServer.Handler() {
			@Override
			public JSONObject handle(ImServer.Request request) throws ImServer.Failure, JSONException {
				ImServer.User user = request.requireLogin();
				LinkedHashMap<Long, JSONObject> pending = userMessages.get(user.uid);
				long msgId = request.body().getLong("msgid");
				if (pending != null && pending.containsKey(msgId) && pending.get(msgId).getLong("fromuid") == request.body().getLong("uid")) {
					pending.remove(msgId);
				}
				return new JSONObject();
			}
		});

		server.register(ImCommand.IM_CMD_IM_SYSTEM_MSG_RECEIVED, new ImServer.Handler() {
			@Override
			public JSONObject handle(ImServer.Request request) throws ImServer.Failure, JSONException {
				ImServer.User user = request.requireLogin();
				LinkedHashMap<Long, JSONObject> pending = systemMessages.get(user.uid);
				if (pending != null) {
					pending.remove(request.body().getLong("systemmsgid"));
				}
				return new JSONObject();
			}
		});

		server.addReplyListener(new ImServer.ReplyListener() {
			@Override
			public void replied(ImServer.Connection connection, ImCommand command) {
				if (command == ImCommand.IM_CMD_USER_LOGIN || command == ImCommand.IM_CMD_USER_PURE || command == ImCommand.IM_CMD_USER_REGISTER) {
					return;
				}
				deliverPending(connection);
			}
		});
	}

	/**
	 * Sends a user message as if the sender had sent it: it is kept until acked and pushed when
	 * the recipient is online, unless the recipient has the sender on the blacklist.
	 *
	 * @return the push body, with the new msgid and sendtime
	 */
	public JSONObject sendUserMessage(ImServer.User from, ImServer.User to, int msgType, String content) throws JSONException {
		synchronized (server) {
			JSONObject push = new JSONObject();
			push.put("sendtime", System.currentTimeMillis() / 1000);
			push.put("msgcontent", content);
			push.put("msgid", nextMsgId++);
			push.put("msgtype", msgType);
			push.put("touid", to.uid);
			push.put("fromuid", from.uid);
			// The recipient's blacklist holds back what its users send one-to-one; group notices pass.
			if (msgType != 31 && msgType != 32 && SocialModule.of(server).blocks(to.uid, from.uid)) {
				return push;
			}
			queue(userMessages, to.uid).put(push.getLong("msgid"), push);
			if (isReady(to.uid)) {
				server.push(to.uid, ImCommand.IM_PUSH_CMD_IM_USER_MSG, push);
			}
			return push;
		}
	}

	/**
	 * Sends a system message to a user; it is kept until acked and pushed when the user is online.
	 *
	 * @return the systemmsgid
	 */
	public long sendSystemMessage(ImServer.User to, String text) throws JSONException {
		synchronized (server) {
			JSONObject push = new JSONObject();
			push.put("touid", to.uid);
			push.put("sendtime", System.currentTimeMillis() / 1000);
			push.put("msgcontent", text);
			push.put("systemmsgid", nextSystemMsgId++);
			queue(systemMessages, to.uid).put(push.getLong("systemmsgid"), push);
			if (isReady(to.uid)) {
				server.push(to.uid, ImCommand.IM_PUSH_CMD_IM_SYSTEM_MSG, push);
			}
			return push.getLong("systemmsgid");
		}
	}

	/** How many user and system messages to that user are not acked yet. */
	public int pendingCount(long uid) {
		synchronized (server) {
			return queue(userMessages, uid).size() + queue(systemMessages, uid).size();
		}
	}

	/**
	 * Reads lines "appkey customUserId text" and sends each text as a system message to that
	 * user, until the input ends.
	 */
	public static void readSystemMessages(ImServer server, InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		String line;
		while ((line = reader.readLine()) != null) {
			String[] parts = line.trim().split("\\s+", 3);
			if (parts.length < 3) {
				System.out.println("usage: <appkey> <customUserId> <text>");
				continue;
			}
			ImServer.User user = server.user(parts[0], parts[1]);
			if (user == null) {
				System.out.println("no user " + parts[1] + " under app key " + parts[0]);
				continue;
			}
			try {
				long id = of(server).sendSystemMessage(user, parts[2]);
				System.out.println("system message " + id + " to " + parts[1] + (server.isOnline(user.uid) ? "" : " (kept until the user logs in)"));
			} catch (JSONException e) {
				System.out.println(e);
			}
		}
	}

	// Whether the user's current session has had its unacked messages: new pushes may follow.
	private boolean isReady(long uid) {
		ImServer.Connection connection = server.connectionOf(uid);
		return connection != null && deliveredSids.containsKey(uid) && deliveredSids.get(uid) == connection.getSid();
	}

	// On the first request after a login: pushes what the user has not acked yet.
	private void deliverPending(ImServer.Connection connection) {
		synchronized (server) {
			long uid = connection.getUid();
			if (uid == 0 || server.connectionOf(uid) != connection || isReady(uid)) {
				return;
			}
			deliveredSids.put(uid, connection.getSid());
			List<JSONObject> users = new ArrayList<JSONObject>(queue(userMessages, uid).values());
			for (JSONObject push : users) {
				connection.push(ImCommand.IM_PUSH_CMD_IM_USER_MSG, push);
			}
			List<JSONObject> systems = new ArrayList<JSONObject>(queue(systemMessages, uid).values());
			for (JSONObject push : systems) {
				connection.push(ImCommand.IM_PUSH_CMD_IM_SYSTEM_MSG, push);
			}
		}
	}

	private static LinkedHashMap<Long, JSONObject> queue(Map<Long, LinkedHashMap<Long, JSONObject>> queues, long uid) {
		LinkedHashMap<Long, JSONObject> queue = queues.get(uid);
		if (queue == null) {
			queue = new LinkedHashMap<Long, JSONObject>();
			queues.put(uid, queue);
		}
		return queue;
	}
}
