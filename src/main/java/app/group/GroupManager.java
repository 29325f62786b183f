/*
 * Process-wide cache of per-group objects, keyed by group id: PrivateTeamInfo entries loaded from
 * disk and IMGroupInfo entries built on demand. currentGroupId passes the id into IMGroupInfo
 * construction, since the constructor call here takes no arguments.
 */
package app.group;

import app.animation.EmojiTextRenderer;

import imsdk.data.group.IMGroupInfo;

import java.util.HashMap;

public final class GroupManager {
	private static volatile GroupManager instance;

	private long currentGroupId;

	private HashMap groups = new HashMap();
	private HashMap groupInfos = new HashMap();

	private GroupManager() {
	}

	/**
	 * Unlike getGroupInfo, this does not reject id 0, and the new entry is cached whatever load
	 * returns.
	 */
	public PrivateTeamInfo getGroup(long groupId) {
		PrivateTeamInfo info = (PrivateTeamInfo) groups.get(groupId);
		if (info != null) {
			return info;
		}

		info = new PrivateTeamInfo();
		info.groupId = groupId;
		info.load();
		groups.put(groupId, info);

		return info;
	}

	public IMGroupInfo getGroupInfo(long groupId) {
		if (groupId == 0) {
			EmojiTextRenderer.logError();
			return null;
		}

		IMGroupInfo groupInfo = (IMGroupInfo) groupInfos.get(groupId);
		if (groupInfo != null) {
			return groupInfo;
		}

		// groupId is visible through getCurrentGroupId only while the IMGroupInfo constructor runs.
		// It is reset to 0 before caching.
		currentGroupId = groupId;
		groupInfo = new IMGroupInfo();
		currentGroupId = 0;
		groupInfos.put(groupId, groupInfo);

		return groupInfo;
	}

	/**
	 * Nonzero only while getGroupInfo is constructing an IMGroupInfo.
	 */
	public long getCurrentGroupId() {
		return currentGroupId;
	}

	public static GroupManager getInstance() {
		if (instance == null) {
			synchronized (GroupManager.class) {
				if (instance == null) {
					instance = new GroupManager();
				}
			}
		}
		return instance;
	}
}
