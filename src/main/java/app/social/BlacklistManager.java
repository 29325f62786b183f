/*
 * Process-wide blacklist of the current user: an OrderedIdNameList scoped to the uid that
 * MyselfManager reports when the instance is built, stored in a file named by that uid in hex.
 */
package app.social;

import app.chat.MyselfManager;
import app.chat.OrderedIdNameList;

public final class BlacklistManager extends OrderedIdNameList {
	private static volatile BlacklistManager instance;

	public BlacklistManager() {
		scopeId = MyselfManager.getInstance().getUid();

		addPrimaryDir("IB");
		addSecondaryDir("IMBlacklist");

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

	public static BlacklistManager getInstance() {
		if (instance == null) {
			synchronized (BlacklistManager.class) {
				if (instance == null) {
					instance = new BlacklistManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Replaces the instance, so the list is reread for the uid MyselfManager reports now.
	 */
	public static void resetInstance() {
		synchronized (BlacklistManager.class) {
			instance = new BlacklistManager();
		}
	}
}
