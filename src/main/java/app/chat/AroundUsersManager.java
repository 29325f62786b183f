/*
 * Keeps a paged, persisted list of nearby users' names for the current user as a lazily built
 * singleton. The constructor scopes the stored data to the current user's uid and loads it, and
 * reset replaces the instance.
 */
package app.chat;

import imsdk.data.around.IMMyselfAround;

import java.util.ArrayList;

public final class AroundUsersManager extends OrderedIdNameList
{
	public IMMyselfAround.State state;
	public double longitude;
	public double latitude;

	public AroundUsersManager()
	{
		state = IMMyselfAround.State.Normal;
		depth = 2;
		addPrimaryDir("IAUM");
		addSecondaryDir("IMAroundUsersMgr");
		addExcludedField("state");
		addExcludedField("scopeId");
		scopeId = MyselfManager.getInstance().getUid();
		if (scopeId != 0L)
			load();
	}

	// Returns the entries of the last page, 28 entries per page
	public final ArrayList getLastPage()
	{
		// With 60 names this gives (59)/28 = 2, so entries 56 to 59 are returned. With no names,
		// -1/28 truncates to 0 and the list is empty.
		int lastPage = (names.size() - 1) / 28;
		ArrayList page = new ArrayList();
		for (int j = lastPage * 28; j < names.size(); ++j)
			page.add(names.get(j));
		return page;
	}

	private static volatile AroundUsersManager instance;

	public static AroundUsersManager getInstance() {
		if (instance == null)
			synchronized (AroundUsersManager.class) {
				if (instance == null) {
					instance = new AroundUsersManager();
				}
			}
		return instance;
	}

	public static void reset() {
		synchronized (AroundUsersManager.class) {
			instance = new AroundUsersManager();
		}
	}
}
