/*
 * Process-wide registry of users. It keeps one PrivateUserInfo per uid in memory and maps names to
 * uids both ways, with the name maps stored under the fixed name "IUM" beside the per-user files.
 * getUser returns MyselfManager for the user's own uid; otherwise it creates and loads entries
 * through the static constructingUid handshake that PrivateUserInfo reads.
 */
package app.user;

import am.codec.JsonConfig;
import app.animation.EmojiTextRenderer;
import app.chat.ChatInfo;
import app.chat.MyselfManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public final class UserManager extends JsonConfig {
	private static volatile UserManager instance;
	private static long constructingUid;

	private HashMap<String, String> usersByName = new HashMap<String, String>();
	private HashMap<String, Long> uidsByName = new HashMap<String, Long>();

	private long selfUid;
	private ArrayList users = new ArrayList();

	private UserManager() {
		addPrimaryDir("IPUI");
		addSecondaryDir("IMPrivateUserInfo");

		this.name = "IUM";
		addExcludedField("users");
		load();

		EmojiTextRenderer.logMessage(uidsByName.toString());
	}

	public final PrivateUserInfo getUser(long uid) {
		if (uid == 0) {
			EmojiTextRenderer.logError();
			return null;
		}

		if (MyselfManager.getInstance().getUid() == uid) {
			return MyselfManager.getInstance();
		}

		PrivateUserInfo info;

		// Linear search of the users list; a miss constructs, loads and appends a new entry
		// whatever load returns.
		Iterator iterator = users.iterator();
		do {
			if (!iterator.hasNext()) {
				// constructingUid is nonzero only during this constructor call, which reads it as
				// its uid.
				constructingUid = uid;
				info = new PrivateUserInfo();
				constructingUid = 0;
				info.load();
				users.add(info);
				return info;
			}

			info = (PrivateUserInfo) iterator.next();

			if (info.getUid() == uid) {
				return info;
			}

		} while (true);
	}

	public final PrivateUserInfo getUserByName(String name) {
		long uid = getUidByName(name);
		if (uid == 0) {
			EmojiTextRenderer.logError();
			return null;
		}

		return getUser(uid);
	}

	public final long getUidByName(String name) {
		// The name "#CustomerService" maps to ChatInfo's createTime rather than to an entry in the
		// maps, and getNameByUid maps that value back.
		if (name.equals("#CustomerService")) {
			return ChatInfo.getInstance().createTime;
		}

		// A map loaded from the file may hold small values as Integer.
		Object uid = uidsByName.get(name);
		if (uid == null) {
			return 0;
		}

		return ((Number) uid).longValue();
	}

	public final String getNameByUid(long uid) {
		if (uid == 0) {
			EmojiTextRenderer.logError();
			return "";
		}

		if (uid == ChatInfo.getInstance().createTime) {
			return "#CustomerService";
		}

		String userName = usersByName.get(new StringBuilder().append(uid).toString());
		if (userName == null) {
			return "";
		}

		return userName;
	}

	public final void bindName(String name, long uid) {
		if (name == null) {
			EmojiTextRenderer.logError();
			return;
		}

		if (name.length() == 0) {
			EmojiTextRenderer.logError();
			return;
		}

		if (uid == 0) {
			EmojiTextRenderer.logError();
			return;
		}

		String existingName = usersByName.get(new StringBuilder().append(uid).toString());
		// A uid already bound to another name is refused, but names are not checked: binding "amy"
		// to 42 and then "amy" to 7 points "amy" at 7, while uid 42 keeps "amy".
		if ((existingName != null) && !existingName.equals(name)) {
			EmojiTextRenderer.logError();
			return;
		}

		usersByName.put(new StringBuilder().append(uid).toString(), name);
		this.uidsByName.put(name, uid);
	}

	public static UserManager getInstance() {
		if (instance == null) {
			synchronized (UserManager.class) {
				if (instance == null) {
					instance = new UserManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Builds and loads a fresh instance; user entries cached by the old one are dropped.
	 */
	public static void resetInstance() {
		synchronized (UserManager.class) {
			instance = new UserManager();
		}
	}

	public static long getConstructingUid() {
		return constructingUid;
	}
}
