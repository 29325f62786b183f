/*
 * STAND-IN: the team (group) commands of the IM server stand-in, not the product's server. Teams,
 * each user's team list and the team messages waiting for an acknowledgement live in memory.
 */
package imserver;

import am.im.ImCommand;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Team commands as app.team.command and app.message.TeamMsgSend send them.
 *
 * <ul>
 * <li>IM_CMD_TEAM_CREATE {teamtype, teamname} → {teamid, maxcount}; the caller owns the team and
 * is its first member. A user owns at most one group (teamtype 1).</li>
 * <li>IM_CMD_TEAM_GET_ALL {uid} → {teamidlist}: the caller's teams.</li>
 * <li>IM_CMD_TEAM_GET_INFO {teamidlist} → {teaminfolist}: one entry per existing team.</li>
 * <li>IM_CMD_TEAM_GET_MEMBERS {teamid, uid} → {members}.</li>
 * <li>IM_CMD_TEAM_SET_INFO {teamid, teamname?, exinfo?}: by a member; exinfo is kept as sent
 * (Base64).</li>
 * <li>IM_CMD_TEAM_ADD_MEMBER {teamid, uid}: by the owner. IM_CMD_TEAM_REMOVE_MEMBER {teamid, uid}:
 * by the owner for another member, or by a member for themselves (quit); the owner cannot
 * leave.</li>
 * <li>IM_CMD_TEAM_DELETE {teamid}: by the owner; the team leaves every member's list.</li>
 * <li>IM_CMD_IM_SEND_TEAM_MSG {msgtype, toteamid, msgcontent, apnstext?} → {msgid, sendtime}: from a
 * member, or a removal notice (12) from a user who has just left the team. Each other member gets
 * IM_PUSH_CMD_IM_TEAM_MSG {sendtime, msgcontent, msgid, msgtype, toteamid, fromuid}, pushed again
 * while online until IM_CMD_IM_TEAM_MSG_RECEIVED {msgid, teamid} acknowledges it.</li>
 * </ul>
 */
public final class TeamModule implements ImServer.Module {
	/** No such team. */
	public static final int ERROR_NO_SUCH_TEAM = 200;
	/** The caller may not do this to the team (not the owner, or not a member). */
	public static final int ERROR_NOT_ALLOWED = 201;
	/** The user is a member already, or is not one. */
	public static final int ERROR_MEMBERSHIP = 202;
	/** The caller owns a group already. */
	public static final int ERROR_ALREADY_OWNER = 203;
	/** The team is full. */
	public static final int ERROR_TEAM_FULL = 204;

	/** Members a team may have. */
	public static final int MAX_COUNT = 100;
	/** A message not acknowledged for this long is pushed again, in milliseconds. */
	public static final long REDELIVERY_MS = 1500;

	private static final int TYPE_GROUP = 1;
	private static final int MSG_USER_REMOVED = 12;

	/** A team. */
	static final class Team {
		final long id;
		final String appKey;
		final int type;
		final long owner;
		String name;
		String exInfo = "";
		final List<Long> members = new ArrayList<Long>();
		/** Users who left the team and may still send their removal notice. */
		final Set<Long> leaving = new HashSet<Long>();

		Team(long id, String appKey, int type, long owner, String name) {
			this.id = id;
			this.appKey = appKey;
			this.type = type;
			this.owner = owner;
			this.name = name;
		}
	}

	/** A push waiting for one member's acknowledgement. */
	private static final class Pending {
		final long msgId;
		final long teamId;
		final JSONObject push;
		long lastSent;

		Pending(long msgId, long teamId, JSONObject push) {
			this.msgId = msgId;
			this.teamId = teamId;
			this.push = push;
		}
	}

	private ImServer server;
	private final Map<Long, Team> teams = new HashMap<Long, Team>();
	/** uid to the ids of its teams, in the order joined */
	private final Map<Long, List<Long>> teamLists = new HashMap<Long, List<Long>>();
	/** uid to its unacknowledged team messages, by msgid */
	private final Map<Long, Map<Long, Pending>> pending = new HashMap<Long, Map<Long, Pending>>();
	private long nextTeamId = 1001;
	private long nextMsgId = 1;

	@Override
	public void install(ImServer server) {
		this.server = server;

		server.register(ImCommand.IM_CMD_TEAM_CREATE, new ImServer.Handler() {
			@Override
			public JSONObject handle(ImServer.Request request) throws ImServer.Failure, JSONException {
				ImServer.User user = request.requireLogin();
				int type = request.body().getInt("teamtype");
				String name = request.body().getString("teamname");
				if (type == TYPE_GROUP) {
					for (long id : listOf(user.uid)) {
						Team team = teams.get(id);
						if (team.type == TYPE_GROUP && team.owner == user.uid) {
							throw ImServer.Failure.of(ERROR_ALREADY_OWNER, "You have already found a group.");
						}
					}
				}
				Team team = new Team(nextTeamId++, user.appKey, type, user.uid, name);
				teams.put(team.id, team);
				join(team, user.uid);
				JSONObject reply = new JSONObject();
				reply.put("teamid", team.id);
				reply.put("maxcount", MAX_COUNT);
				return reply;
			}
		});

		server.register(ImCommand.IM_CMD_TEAM_GET_ALL, new ImServer.Handler() {
			@Override
			public JSONObject handle(ImServer.Request request) throws ImServer.Failure, JSONException {
				ImServer.User user = request.requireLogin();
				JSONObject reply = new JSONObject();
				reply.put("teamidlist", new JSONArray(listOf(user.uid)));
				return reply;
			}
		});

		server.register(ImCommand.IM_CMD_TEAM_GET_INFO, new ImServer.Handler() {
			@Override
			public JSONObject handle(ImServer.Request request) throws ImServer.Failure, JSONException {
				ImServer.User user = request.requireLogin();
				JSONArray ids = request.body().getJSONArray("teamidlist");
				JSONArray infos = new JSONArray();
				for (int i = 0; i < ids.length(); i++) {
					Team team = teams.get(ids.getLong(i));
					if (team == null || !team.appKey.equals(user.appKey)) {
						continue;
					}
					JSONObject info = new JSONObject();
					info.put("teamid", team.id);
					info.put("teamtype", team.type);
					info.put("teamname", team.name);
					info.put("uid", team.owner);
					info.put("coreinfo", "");
					info.put("exinfo", team.exInfo);
					info.put("maxcount", MAX_COUNT);
					infos.put(info);
				}
				JSONObject reply = new JSONObject();
				reply.put("teaminfolist", infos);
				return reply;
			}
		});

		server.register(ImCommand.IM_CMD_TEAM_GET_MEMBERS, new ImServer.Handler() {
			@Override
			public JSONObject handle(ImServer.Request request) throws ImServer.Failure, JSONException {
				ImServer.User user = request.requireLogin();
				Team team = team(user, request.body().getLong("teamid"));
				JSONObject reply = new JSONObject();
				reply.put("members", new JSONArray(team.members));
				return reply;
			}
		});

		server.register(ImCommand.IM_CMD_TEAM_SET_INFO, new ImServer.Handler() {
			@Override
			public JSONObject handle(ImServer.Request request) throws ImServer.Failure, JSONException {
				ImServer.User user = request.requireLogin();
				JSONObject body = request.body();
				Team team = team(user, body.getLong("teamid"));
				if (!team.members.contains(user.uid)) {
					throw ImServer.Failure.of(ERROR_NOT_ALLOWED, "Not a member of the group.");
				}
				if (body.has("teamname")) {
					team.name = body.getString("teamname");
				}
				if (body.has("exinfo")) {
					team.exInfo = body.getString("exinfo");
				}
				return null;
			}
		});

		server.register(ImCommand.IM_CMD_TEAM_ADD_MEMBER, new ImServer.Handler() {
			@Override
			public JSONObject handle(ImServer.Request request) throws ImServer.Failure, JSONException {
				ImServer.User user = request.requireLogin();
				Team team = team(user, request.body().getLong("teamid"));
				long uid = request.body().getLong("uid");
				if (team.owner != user.uid) {
					throw ImServer.Failure.of(ERROR_NOT_ALLOWED, "It is not your own group.");
				}
				ImServer.User member = server().user(uid);
				if (member == null || !member.appKey.equals(user.appKey)) {
					throw ImServer.Failure.of(ImServer.ERROR_NO_SUCH_USER, "CustomUserID Not Exist");
				}
				if (team.members.contains(uid)) {
					throw ImServer.Failure.of(ERROR_MEMBERSHIP, "Group already contain this member.");
				}
				if (team.members.size() >= MAX_COUNT) {
					throw ImServer.Failure.of(ERROR_TEAM_FULL, "The group is full.");
				}
				join(team, uid);
				return null;
			}
		});

		server.register(ImCommand.IM_CMD_TEAM_REMOVE_MEMBER, new ImServer.Handler() {
			@Override
			public JSONObject handle(ImServer.Request request) throws ImServer.Failure, JSONException {
				ImServer.User user = request.requireLogin();
				Team team = team(user, request.body().getLong("teamid"));
				long uid = request.body().getLong("uid");
				if (uid == team.owner) {
					throw ImServer.Failure.of(ERROR_NOT_ALLOWED, "The owner cannot leave the group.");
				}
				if (uid != user.uid && team.owner != user.uid) {
					throw ImServer.Failure.of(ERROR_NOT_ALLOWED, "It is not your own group.");
				}
				if (!team.members.remove(uid)) {
					throw ImServer.Failure.of(ERROR_MEMBERSHIP, "The user is not a member of Group.");
				}
				listOf(uid).remove(team.id);
				if (uid == user.uid) {
					team.leaving.add(uid);
				}
				return null;
			}
		});

		server.register(ImCommand.IM_CMD_TEAM_DELETE, new ImServer.Handler() {
			@Override
			public JSONObject handle(ImServer.Request request) throws ImServer.Failure, JSONException {
				ImServer.User user = request.requireLogin();
				Team team = team(user, request.body().getLong("teamid"));
				if (team.owner != user.uid) {
					throw ImServer.Failure.of(ERROR_NOT_ALLOWED, "It is not your own group.");
				}
				for (long member : team.members) {
					listOf(member).remove(team.id);
				}
				teams.remove(team.id);
				return null;
			}
		});

		server.register(ImCommand.IM_CMD_IM_SEND_TEAM_MSG, new ImServer.Handler() {
			@Override
			public JSONObject handle(ImServer.Request request) throws ImServer.Failure, JSONException {
				ImServer.User user = request.requireLogin();
				JSONObject body = request.body();
				int type = body.getInt("msgtype");
				Team team = team(user, body.getLong("toteamid"));
				String content = body.getString("msgcontent");
				if (!team.members.contains(user.uid)) {
					// the notice of one's own leaving, sent once just after it
					if (type != MSG_USER_REMOVED || !team.leaving.remove(user.uid)) {
						throw ImServer.Failure.of(ERROR_NOT_ALLOWED, "Not a member of the group.");
					}
				}

				long msgId = nextMsgId++;
				long sendTime = System.currentTimeMillis() / 1000;
				JSONObject push = new JSONObject();
				push.put("sendtime", sendTime);
				push.put("msgcontent", content);
				push.put("msgid", msgId);
				push.put("msgtype", type);
				push.put("toteamid", team.id);
				push.put("fromuid", user.uid);
				for (long member : team.members) {
					if (member != user.uid) {
						deliver(member, new Pending(msgId, team.id, push));
					}
				}

				JSONObject reply = new JSONObject();
				reply.put("msgid", msgId);
				reply.put("sendtime", sendTime);
				return reply;
			}
		});

		server.register(ImCommand.IM_CMD_IM_TEAM_MSG_RECEIVED, new ImServer.Handler() {
			@Override
			public JSONObject handle(ImServer.Request request) throws ImServer.Failure, JSONException {
				ImServer.User user = request.requireLogin();
				long msgId = request.body().getLong("msgid");
				Map<Long, Pending> mine = pending.get(user.uid);
				if (mine != null) {
					mine.remove(msgId);
				}
				return null;
			}
		});

		Thread redelivery = new Thread(new Runnable() {
			@Override
			public void run() {
				redeliveryLoop();
			}
		}, "imserver-team-redelivery");
		redelivery.setDaemon(true);
		redelivery.start();
	}

	private ImServer server() {
		return server;
	}

	/** The team of the caller's app key. */
	private Team team(ImServer.User user, long id) throws ImServer.Failure {
		Team team = teams.get(id);
		if (team == null || !team.appKey.equals(user.appKey)) {
			throw ImServer.Failure.of(ERROR_NO_SUCH_TEAM, "No such group.");
		}
		return team;
	}

	private List<Long> listOf(long uid) {
		List<Long> list = teamLists.get(uid);
		if (list == null) {
			list = new ArrayList<Long>();
			teamLists.put(uid, list);
		}
		return list;
	}

	private void join(Team team, long uid) {
		team.members.add(uid);
		team.leaving.remove(uid);
		listOf(uid).add(team.id);
	}

	/** Keeps the push for the member and sends it now if the member is online. */
	private void deliver(long uid, Pending message) {
		Map<Long, Pending> mine = pending.get(uid);
		if (mine == null) {
			mine = new LinkedHashMap<Long, Pending>();
			pending.put(uid, mine);
		}
		mine.put(message.msgId, message);
		message.lastSent = System.currentTimeMillis();
		server.push(uid, ImCommand.IM_PUSH_CMD_IM_TEAM_MSG, message.push);
	}

	/**
	 * Pushes again, in order, what an online member has not acknowledged for REDELIVERY_MS: messages
	 * kept while the member was offline, or dropped by a client that was not ready for them. Messages
	 * of a team that is gone, or that the user has left, are dropped: the client takes team
	 * messages only from its own teams.
	 */
	private void redeliveryLoop() {
		while (true) {
			try {
				Thread.sleep(REDELIVERY_MS / 3);
			} catch (InterruptedException e) {
				return;
			}
			synchronized (server) {
				long now = System.currentTimeMillis();
				for (Map.Entry<Long, Map<Long, Pending>> entry : pending.entrySet()) {
					if (!server.isOnline(entry.getKey())) {
						continue;
					}
					for (Iterator<Pending> it = entry.getValue().values().iterator(); it.hasNext(); ) {
						Pending message = it.next();
						Team team = teams.get(message.teamId);
						if (team == null || !team.members.contains(entry.getKey())) {
							it.remove();
						} else if (now - message.lastSent >= REDELIVERY_MS) {
							message.lastSent = now;
							server.push(entry.getKey(), ImCommand.IM_PUSH_CMD_IM_TEAM_MSG, message.push);
						}
					}
				}
			}
		}
	}
}
