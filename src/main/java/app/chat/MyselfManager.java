/*
 * Holds the signed-in user's own profile, login status and team ids as a persisted singleton built
 * from IMMyself's custom user id. Four asynchronous loads (custom info, team ids, relations and
 * extra app info) each set an inited flag on success or failure. Once all four flags are true,
 * checkAllInited marks the object initialized, saves it and sends a heartbeat. The heartbeat sends
 * a hello while logged in, re-posts itself, and also runs on the "heartbeat" notification. reinit
 * swaps in a fresh instance and resets the other per-user singletons.
 */
package app.chat;

import am.codec.NotificationCenter;
import am.a.a.net.socket.Packet;
import app.action.BaseAction;
import app.action.LoginStateNotifier;
import app.action.UserInfoTask;
import app.animation.EmojiTextRenderer;
import app.env.AppEnv;
import app.im.recentgroups.RecentGroups;
import app.im.team.message.TeamMessageCache;
import app.im.teammsg.TeamHistoryStore;
import app.im.user.message.UserMessageCache;
import app.im.usermsg.RecentContacts;
import app.im.usermsg.UserHistoryStore;
import app.relation.FriendSyncAction;
import app.social.BlacklistManager;
import app.social.FriendsListManager;
import app.group.GroupManager;
import app.group.PrivateTeamInfo;
import app.team.task.TeamIdListLoader;
import app.user.PrivateUserInfo;
import app.user.UserManager;
import app.user.command.UserGetAppInfo;
import app.user.command.UserHello;

import imsdk.data.IMMyself;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public final class MyselfManager extends PrivateUserInfo {
	/** The login password; the field keeps the name it is stored under. */
	private String customUserInfo;
	/** The ids of the user's teams of any type; the field keeps the name it is stored under. */
	private ArrayList<Long> userIDs;
	/**
	 * Subset of the team ids whose team type is Group; addTeamID, setTeamIDs and removeTeamID keep
	 * it in step with userIDs.
	 */
	private ArrayList<Long> groupIDs;
	private IMMyself.LoginStatus loginStatus;
	private boolean heartbeatEnabled;
	private boolean customUserInfoInited;
	private boolean groupInited;
	private boolean relationInited;
	private boolean extraInited;
	/**
	 * The loading flags are set to true only by markAllInited in this class. While one is true,
	 * initAll and loadMissing skip that load, and a direct load call logs an error and returns.
	 */
	private boolean customUserInfoLoading;
	private boolean groupLoading;
	private boolean relationLoading;
	private boolean extraLoading;
	/**
	 * Becomes true once, in checkAllInited. resetInit does not clear it, so later completions
	 * neither save nor heartbeat through that path.
	 */
	private boolean initialized;
	private Runnable heartbeatRunnable;

	private MyselfManager() {
		customUserInfo = "";
		userIDs = new ArrayList<Long>();
		groupIDs = new ArrayList<Long>();
		loginStatus = IMMyself.LoginStatus.None;
		heartbeatEnabled = true;

		// An instance that reinit has replaced stops its timer and leaves the "heartbeat" channel.
		heartbeatRunnable = new Runnable() {
			@Override
			public final void run() {
				if (instance != MyselfManager.this) return;
				MyselfManager.this.heartbeat();
			}
		};
		depth = 2;
		// These fields are passed to addExcludedField; initialized and the loading flags are not.
		addExcludedField("loginStatus");
		addExcludedField("customUserInfoInited");
		addExcludedField("groupInited");
		addExcludedField("relationInited");
		addExcludedField("extraInited");
		addExcludedField("heartbeatRunnable");
		if ((IMMyself.getCustomUserID() != null) && (IMMyself.getCustomUserID().length() > 0)) {
			uid = UserManager.getInstance().getUidByName(IMMyself.getCustomUserID());
			if (uid > 0L) {
				long previousUid = uid;
				load();
				// loading the stored state must not change the uid
				if (uid != previousUid) {
					EmojiTextRenderer.logError();
				}
			}
		}
		// Starts the timer chain on construction, so every instance heartbeats even before login,
		// sending a hello only once logged in.
		heartbeat();
		NotificationCenter.getInstance().subscribe("heartbeat", new Observer() {
			@Override
			public final void update(Observable observable, Object data) {
				if (instance != MyselfManager.this) {
					NotificationCenter.getInstance().unsubscribe("heartbeat", this);
					return;
				}
				MyselfManager.this.heartbeat();
			}
		});
	}

	public final void setPassword(String password) {
		customUserInfo = password;
	}

	public final String getPassword() {
		return customUserInfo;
	}

	private void setHeartbeatEnabled(boolean enabled) {
		heartbeatEnabled = enabled;
	}

	private boolean isHeartbeatEnabled() {
		return heartbeatEnabled;
	}

	private boolean isCustomUserInfoReady() {
		if ((customUserInfoInited) && (getInstance().loginStatus == IMMyself.LoginStatus.Logined)) {
			return true;
		}
		return false;
	}

	private boolean isExtraReady() {
		if ((extraInited) && (getInstance().loginStatus == IMMyself.LoginStatus.Logined)) {
			return true;
		}
		return false;
	}

	/**
	 * As with the other on*Inited and clear*Loading setters, the argument is not read.
	 */
	public final void onExtraInited(boolean value) {
		extraInited = true;
	}

	public final void clearExtraLoading(boolean value) {
		extraLoading = false;
	}

	public final boolean isRelationReady() {
		if ((relationInited) && (getInstance().loginStatus == IMMyself.LoginStatus.Logined)) {
			return true;
		}
		return false;
	}

	public final void onCustomUserInfoInited(boolean value) {
		customUserInfoInited = true;
	}

	public final void clearCustomUserInfoLoading(boolean value) {
		customUserInfoLoading = false;
	}

	public final void onRelationInited(boolean value) {
		relationInited = true;
	}

	public final void clearRelationLoading(boolean value) {
		relationLoading = false;
	}

	private boolean isAllInitialized() {
		if ((customUserInfoInited) && (groupInited) && (relationInited) && (extraInited)) {
			return true;
		}
		return false;
	}

	/**
	 * The singleton is replaced before the other resets, so constructors such as
	 * AroundUsersManager's read the new instance through getInstance.
	 */
	public final void reinit() {
		EmojiTextRenderer.logMessage("reinit");
		if (IMMyself.getCustomUserID().length() == 0) {
			return;
		}

		synchronized (MyselfManager.class) {
			instance = new MyselfManager();
		}
		AroundUsersManager.reset();
		FriendsListManager.resetInstance();
		BlacklistManager.resetInstance();
		UserMessageCache.resetInstance();
		RecentContacts.resetInstance();
		RecentGroups.resetInstance();
		TeamMessageCache.resetInstance();
		UserHistoryStore.resetInstance();
		TeamHistoryStore.resetInstance();
		LoginStateNotifier.getInstance().onUserChanged(uid);
	}

	/**
	 * Both outcomes set customUserInfoInited and post CustomUserInfoInitialized, so listeners are
	 * released even when the request fails; neither outcome calls checkAllInited.
	 */
	private void loadCustomUserInfo() {
		UserInfoTask task;
		if (customUserInfoLoading) {
			EmojiTextRenderer.logError();
			return;
		}
		(task = new UserInfoTask()).failedListener = new BaseAction.FailedListener() {
			@Override
			public final void onActionFailed(String error) {
				EmojiTextRenderer.logError();
				MyselfManager.this.customUserInfoInited = true;
				NotificationCenter.getInstance().postEmpty("CustomUserInfoInitialized");
			}
		};
		task.doneEndListener = new BaseAction.DoneEndListener() {
			@Override
			public final void onActionDoneEnd() {
				MyselfManager.this.customUserInfoInited = true;
				NotificationCenter.getInstance().postEmpty("CustomUserInfoInitialized");
			}
		};
		task.userId = this.getName();
		task.start();
	}

	/**
	 * Failure and success are treated alike: groupInited becomes true and GroupInitialized is
	 * posted, without calling checkAllInited.
	 */
	private void loadGroups() {
		TeamIdListLoader loader;
		if (groupLoading) {
			EmojiTextRenderer.logError();
			return;
		}
		(loader = new TeamIdListLoader()).failedListener = new BaseAction.FailedListener() {
			@Override
			public final void onActionFailed(String error) {
				MyselfManager.this.groupInited = true;
				NotificationCenter.getInstance().postEmpty("GroupInitialized");
			}
		};
		loader.doneEndListener = new BaseAction.DoneEndListener() {
			@Override
			public final void onActionDoneEnd() {
				MyselfManager.this.groupInited = true;
				NotificationCenter.getInstance().postEmpty("GroupInitialized");
			}
		};
		loader.start();
	}

	/**
	 * Same pattern for relations, posting UsersRelationsInitialzed under that exact spelling,
	 * which listeners must match.
	 */
	private void loadRelations() {
		FriendSyncAction action;
		if (relationLoading) {
			EmojiTextRenderer.logError();
			return;
		}
		(action = new FriendSyncAction()).failedListener = new BaseAction.FailedListener() {
			@Override
			public final void onActionFailed(String error) {
				MyselfManager.this.relationInited = true;
				NotificationCenter.getInstance().postEmpty("UsersRelationsInitialzed");
			}
		};
		action.doneEndListener = new BaseAction.DoneEndListener() {
			@Override
			public final void onActionDoneEnd() {
				MyselfManager.this.relationInited = true;
				NotificationCenter.getInstance().postEmpty("UsersRelationsInitialzed");
			}
		};
		action.start();
	}

	/**
	 * Clearing all eight flags first guarantees that each of the four loads starts rather than
	 * hitting its busy check.
	 */
	public final void resetInit() {
		this.customUserInfoInited = false;
		this.groupInited = false;
		this.relationInited = false;
		this.extraInited = false;
		this.customUserInfoLoading = false;
		this.groupLoading = false;
		this.relationLoading = false;
		this.extraLoading = false;
		this.loadCustomUserInfo();
		this.loadGroups();
		this.loadRelations();
		this.loadExtraInfo();
	}

	/**
	 * Setting the loading flags too makes later initAll or loadMissing calls start nothing.
	 * checkAllInited then saves once if the object is not yet initialized.
	 */
	public final void markAllInited() {
		this.customUserInfoInited = true;
		this.groupInited = true;
		this.relationInited = true;
		this.extraInited = true;
		this.customUserInfoLoading = true;
		this.groupLoading = true;
		this.relationLoading = true;
		this.extraLoading = true;
		this.checkAllInited();
	}

	/**
	 * The inited flags are set before the loads start, so the final checkAllInited succeeds at
	 * once (if not yet initialized) and saves before any load returns.
	 */
	public final void initAll() {
		this.customUserInfoInited = true;
		this.groupInited = true;
		this.relationInited = true;
		this.extraInited = true;
		if (!this.customUserInfoLoading) {
			this.loadCustomUserInfo();
		}

		if (!this.groupLoading) {
			this.loadGroups();
		}

		if (!this.relationLoading) {
			this.loadRelations();
		}

		if (!this.extraLoading) {
			this.loadExtraInfo();
		}

		this.checkAllInited();
	}

	/**
	 * Starts each load whose loading flag is false, leaving the inited flags untouched.
	 */
	private void loadMissing() {
		if (!this.customUserInfoLoading) {
			this.loadCustomUserInfo();
		}

		if (!this.groupLoading) {
			this.loadGroups();
		}

		if (!this.relationLoading) {
			this.loadRelations();
		}

		if (!this.extraLoading) {
			this.loadExtraInfo();
		}
	}

	/**
	 * Uses the packet-level fail and receive listeners. Unlike the other three loads, both
	 * outcomes call checkAllInited, so this completion is the one among the loads that can finish
	 * initialization.
	 */
	private void loadExtraInfo() {
		UserGetAppInfo request;
		if (extraLoading) {
			EmojiTextRenderer.logError();
			return;
		}
		(request = new UserGetAppInfo()).failListener = new Packet.FailListener() {
			@Override
			public final void onCommonFailed(Packet.FailReason reason, long code,
					JSONObject response) {
				MyselfManager.this.extraInited = true;
				MyselfManager.this.checkAllInited();
			}
		};
		request.recvListener = new Packet.RecvListener() {
			@Override
			public final void onRecvEnd(JSONObject response) {
				MyselfManager.this.extraInited = true;
				MyselfManager.this.checkAllInited();
			}
		};
		request.send();
	}

	/**
	 * Example: with groupInited still false nothing happens. When the last flag turns true on a
	 * not yet initialized object, it saves and heartbeats exactly once.
	 */
	public final void checkAllInited() {
		if ((!this.initialized) && (this.customUserInfoInited) && (this.groupInited) && (this.relationInited) && (this.extraInited)) {
			this.initialized = true;
			this.save();
			this.heartbeat();
		}

	}

	/**
	 * Unlike isLogined, also requires the team id list to have been loaded (groupInited).
	 */
	public final boolean isLoggedIn() {
		if ((this.groupInited) && (this.loginStatus == IMMyself.LoginStatus.Logined)) {
			return true;
		}
		return false;
	}

	public final void onGroupInited(boolean value) {
		this.groupInited = true;
	}

	public final void clearGroupLoading(boolean value) {
		this.groupLoading = false;
	}

	/**
	 * Null counts as empty; an unchanged key returns before anything is written.
	 */
	private void updateCustomUserInfo(String key) {
		if (key == null) {
			key = "";
		}

		if (key.equals(this.getProfileKey())) {
			return;
		}

		// profileKey is set before the JSON write, so if put throws, profileKey holds the new key
		// while infoText keeps the old text.
		this.profileKey = key;
		try {
			this.infoJson.put("p", this.profileKey);
		} catch (JSONException e) {
			e.printStackTrace();
			EmojiTextRenderer.logError();
			return;
		}

		this.infoText = this.infoJson.toString();
	}

	public final void setLoginStatus(IMMyself.LoginStatus status) {
		if (this.loginStatus == status) {
			return;
		}

		IMMyself.LoginStatus previousStatus = this.loginStatus;
		this.loginStatus = status;
		// Posted only on a real change, carrying the previous status; the new one is read via
		// getLoginStatus.
		NotificationCenter.getInstance().post("IMLoginStatusUpdated", previousStatus);
	}

	public final IMMyself.LoginStatus getLoginStatus() {
		return this.loginStatus;
	}

	public final boolean isLogined() {
		if (this.loginStatus == IMMyself.LoginStatus.Logined) {
			return true;
		}
		return false;
	}

	// Sends a hello while logged in and schedules the next heartbeat
	private void heartbeat() {
		EmojiTextRenderer.logMessage("heartbeat");
		if (this.loginStatus == IMMyself.LoginStatus.Logined) {
			new UserHello().send();
		}

		// Each call removes the runnable from AppEnv's queue and posts it again with a delay of
		// 80. The constructor, the "heartbeat" observer and checkAllInited all come through here.
		AppEnv.removeTask(this.heartbeatRunnable);
		AppEnv.postDelayed(80L, this.heartbeatRunnable);
	}

	/**
	 * Example: an id in both lists is removed from both and returns true. An id only in groupIDs
	 * is removed there, logged, and returns false. An unknown id changes nothing.
	 */
	public final boolean removeTeamID(long id) {
		boolean removed;
		if (!this.userIDs.contains(Long.valueOf(id))) {
			if (this.groupIDs.contains(Long.valueOf(id))) {
				this.groupIDs.remove(Long.valueOf(id));
				EmojiTextRenderer.logError();
				removed = false;
			} else {
				removed = false;
			}
		} else {
			this.userIDs.remove(Long.valueOf(id));
			this.groupIDs.remove(Long.valueOf(id));
			removed = true;
		}

		return removed;
	}

	/**
	 * Returns the live list, not a copy, so callers' changes alter this object.
	 */
	public final ArrayList getTeamIDs() {
		return this.userIDs;
	}

	public final ArrayList getGroupIDs() {
		return this.groupIDs;
	}

	/**
	 * Duplicate ids are ignored. A new id is looked up in GroupManager and also added to groupIDs
	 * when its type is Group.
	 */
	public final void addTeamID(long id) {
		if (this.userIDs.contains(Long.valueOf(id))) {
			return;
		}

		this.userIDs.add(Long.valueOf(id));
		PrivateTeamInfo team = GroupManager.getInstance().getGroup(id);
		if (team.teamType == PrivateTeamInfo.TeamType.Group) {
			if (this.groupIDs.contains(Long.valueOf(id))) {
				return;
			}

			this.groupIDs.add(Long.valueOf(id));
		}

	}

	public static void init() {
	}

	/**
	 * The clone is a shallow copy, so later changes to the caller's list leave userIDs alone;
	 * groupIDs is then rebuilt from scratch by team type.
	 */
	public final void setTeamIDs(ArrayList ids) {
		this.userIDs = ((ArrayList) ids.clone());
		this.groupIDs.clear();
		for (Long boxedId : (ArrayList<Long>) this.userIDs) {
			long id = boxedId;
			PrivateTeamInfo team = GroupManager.getInstance().getGroup(id);
			if (team.teamType == PrivateTeamInfo.TeamType.Group) {
				if (this.groupIDs.contains(Long.valueOf(id))) {
					continue;
				}

				this.groupIDs.add(Long.valueOf(id));
			}
		}
	}

	private static volatile MyselfManager instance;

	/**
	 * Double-checked locking on the volatile field builds the instance only while the field is
	 * null; reinit and resetInstance replace it under the same lock.
	 */
	public static MyselfManager getInstance() {
		if (instance == null)
			synchronized (MyselfManager.class) {
				if (instance == null) {
					instance = new MyselfManager();
				}
			}
		if (instance == null) {
			EmojiTextRenderer.logError();
		}
		return instance;
	}

	private static void resetInstance() {
		synchronized (MyselfManager.class) {
			instance = new MyselfManager();
		}
	}

}
