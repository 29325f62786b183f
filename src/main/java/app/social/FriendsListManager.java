/*
 * Process-wide friends list of the current user, scoped to the uid MyselfManager reports at
 * construction; with uid 0 nothing is loaded and isEnabled reports false.
 */
package app.social;

import app.chat.MyselfManager;
import app.chat.OrderedIdNameList;

public class FriendsListManager extends OrderedIdNameList {
	private static volatile FriendsListManager instance;

	public FriendsListManager() {
		scopeId = MyselfManager.getInstance().getUid();

		addPrimaryDir("IFL");
		addSecondaryDir("IMFriendsList");

		if (this.scopeId != 0) {
			load();
		}
	}

	@Override
	public final boolean isEnabled() {
		if (this.scopeId == 0) {
			return false;
		}
		this.name = Long.toHexString(this.scopeId);
		this.fallbackName = new StringBuilder().append(this.scopeId).toString();

		return true;
	}

	public static FriendsListManager getInstance() {
		if (instance == null) {
			synchronized (FriendsListManager.class) {
				if (instance == null) {
					instance = new FriendsListManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Builds a fresh instance, so the list follows the uid MyselfManager reports at this moment.
	 */
	public static void resetInstance() {
		synchronized (FriendsListManager.class) {
			instance = new FriendsListManager();
		}
	}
}
