/*
 * STAND-IN: the friends list, blacklist and nearby-users part of the IM server stand-in, not the
 * product's server. State lives in memory, per uid.
 */
package imserver;

import am.im.ImCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handlers of the friends list and blacklist commands (type 1 friends, 2 blacklist) and of the
 * nearby-users request.
 *
 * <ul>
 * <li>IM_CMD_TEAM_ADD_MEMBER_2_WB {uid, type}: adds the user to the caller's list of that type and
 * drops it from the caller's other list. Only the caller's lists change.</li>
 * <li>IM_CMD_TEAM_DEL_MEMBER_FROM_WB {type, uid}: removes the user from the caller's list.</li>
 * <li>IM_CMD_TEAM_GET_MEMBER_FROM_WB {type} -> {uidlist}.</li>
 * <li>IM_CMD_AROUND_GET_AROUND_USER_LOCATION {xpos, ypos, level, page} -> {userlocations:[{uid,
 * xpos, ypos}]}: stores the caller's position, then answers the located users of the caller's
 * app key nearest to it first (the caller included), {@link #PAGE_SIZE} a page.</li>
 * </ul>
 */
public final class SocialModule implements ImServer.Module {
	/** Users per page of nearby users. */
	public static final int PAGE_SIZE = 28;
	/** A user that is unknown, of another app key, or the caller. */
	public static final int ERROR_BAD_USER = 110;

	private final Map<Long, Set<Long>> friends = new HashMap<Long, Set<Long>>();
	private final Map<Long, Set<Long>> blacklists = new HashMap<Long, Set<Long>>();
	/** uid to {longitude, latitude} */
	private final Map<Long, double[]> locations = new HashMap<Long, double[]>();
	private ImServer server;

	private static final Map<ImServer, SocialModule> installed = new HashMap<ImServer, SocialModule>();

	/** The module installed in that server, or null. */
	public static synchronized SocialModule of(ImServer server) {
		return installed.get(server);
	}

	/**
	 * Stores a user's position, as the user's own nearby request would.
	 */
	public void locate(long uid, double longitude, double latitude) {
		synchronized (server) {
			locations.put(uid, new double[] { longitude, latitude });
		}
	}

	/** A copy of the user's friends (type 1) or blacklist (type 2), in order of addition. */
	public List<Long> uids(long uid, int type) throws ImServer.Failure {
		synchronized (server) {
			return new ArrayList<Long>(list(uid, type));
		}
	}

	/** Whether the owner has the user on the blacklist. */
	public boolean blocks(long owner, long uid) {
		synchronized (server) {
			return blacklists.containsKey(owner) && blacklists.get(owner).contains(uid);
		}
	}

	@Override
	public void install(ImServer server) {
		this.server = server;
		synchronized (SocialModule.class) {
			installed.put(server, this);
		}
		server.register(ImCommand.IM_CMD_TEAM_ADD_MEMBER_2_WB, new ImServer.Handler() {
			@Override
			public JSONObject handle(ImServer.Request request) throws ImServer.Failure, JSONException {
				ImServer.User caller = request.requireLogin();
				long uid = otherUser(request, caller);
				int type = request.body().getInt("type");
				list(caller.uid, type).add(uid);
				list(caller.uid, type == 1 ? 2 : 1).remove(uid);
				return null;
			}
		});

		server.register(ImCommand.IM_CMD_TEAM_DEL_MEMBER_FROM_WB, new ImServer.Handler() {
			@Override
			public JSONObject handle(ImServer.Request request) throws ImServer.Failure, JSONException {
				ImServer.User caller = request.requireLogin();
				long uid = request.body().getLong("uid");
				list(caller.uid, request.body().getInt("type")).remove(uid);
				return null;
			}
		});

		server.register(ImCommand.IM_CMD_TEAM_GET_MEMBER_FROM_WB, new ImServer.Handler() {
			@Override
			public JSONObject handle(ImServer.Request request) throws ImServer.Failure, JSONException {
				ImServer.User caller = request.requireLogin();
				JSONArray uids = new JSONArray();
				for (long uid : list(caller.uid, request.body().getInt("type"))) {
					uids.put(uid);
				}
				JSONObject reply = new JSONObject();
				reply.put("uidlist", uids);
				return reply;
			}
		});

		server.register(ImCommand.IM_CMD_AROUND_GET_AROUND_USER_LOCATION, new ImServer.Handler() {
			@Override
			public JSONObject handle(ImServer.Request request) throws ImServer.Failure, JSONException {
				ImServer.User caller = request.requireLogin();
				JSONObject body = request.body();
				final double longitude = body.getDouble("xpos");
				final double latitude = body.getDouble("ypos");
				int page = body.optInt("page", 0);
				if (page < 0) {
					throw ImServer.Failure.of(ImServer.ERROR_BAD_REQUEST, "Invalid Page");
				}
				locations.put(caller.uid, new double[] { longitude, latitude });

				List<ImServer.User> located = new ArrayList<ImServer.User>();
				for (ImServer.User user : request.server().users(caller.appKey)) {
					if (locations.containsKey(user.uid)) {
						located.add(user);
					}
				}
				Collections.sort(located, new Comparator<ImServer.User>() {
					@Override
					public int compare(ImServer.User a, ImServer.User b) {
						return Double.compare(distance(locations.get(a.uid), longitude, latitude),
								distance(locations.get(b.uid), longitude, latitude));
					}
				});

				JSONArray result = new JSONArray();
				for (int i = page * PAGE_SIZE; i < located.size() && i < (page + 1) * PAGE_SIZE; i++) {
					double[] position = locations.get(located.get(i).uid);
					JSONObject entry = new JSONObject();
					entry.put("uid", located.get(i).uid);
					// rounded to about 10 cm, so that a full page fits into one frame
					entry.put("xpos", Math.round(position[0] * 1e6) / 1e6);
					entry.put("ypos", Math.round(position[1] * 1e6) / 1e6);
					result.put(entry);
				}
				JSONObject reply = new JSONObject();
				reply.put("userlocations", result);
				return reply;
			}
		});
	}

	/** The caller's friends (type 1) or blacklist (type 2). */
	private Set<Long> list(long uid, int type) throws ImServer.Failure {
		Map<Long, Set<Long>> lists;
		if (type == 1) {
			lists = friends;
		} else if (type == 2) {
			lists = blacklists;
		} else {
			throw ImServer.Failure.of(ImServer.ERROR_BAD_REQUEST, "Invalid Type");
		}
		Set<Long> list = lists.get(uid);
		if (list == null) {
			list = new LinkedHashSet<Long>();
			lists.put(uid, list);
		}
		return list;
	}

	/** The request's "uid": a user of the caller's app key other than the caller. */
	private static long otherUser(ImServer.Request request, ImServer.User caller) throws ImServer.Failure, JSONException {
		long uid = request.body().getLong("uid");
		ImServer.User user = request.server().user(uid);
		if (user == null || !user.appKey.equals(caller.appKey) || uid == caller.uid) {
			throw ImServer.Failure.of(ERROR_BAD_USER, "Invalid User");
		}
		return uid;
	}

	/** Great-circle distance in radians between a {longitude, latitude} and a point. */
	private static double distance(double[] position, double longitude, double latitude) {
		double lat1 = Math.toRadians(position[1]);
		double lat2 = Math.toRadians(latitude);
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(longitude - position[0]);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * Math.asin(Math.min(1, Math.sqrt(a)));
	}
}
