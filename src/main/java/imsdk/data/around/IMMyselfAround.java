/*
 * Reaches the AroundUsersManager singleton, whose state field every method here reads or writes.
 * update runs a LocationNearbyTask. nextPage runs a NearbyUsersTask unless paging has reached the
 * end. Each resets the shared state to Normal before starting. Each installs a failure listener
 * that turns Updating or Paging back to Normal and forwards the message. Each installs a done
 * listener that passes getLastPage() to the caller. getAllUsers and getAllUserLocations read the
 * collected names without starting any task.
 */
package imsdk.data.around;

public final class IMMyselfAround {

	/**
	 * 获取当前状态
	 * @return 当前状态
	 */
	public static State getState() {
		return app.chat.AroundUsersManager.getInstance().state;
	}

	/**
	 * 更新附近的人
	 * @param onIMSDKAroundActionListener    onIMSDKAroundActionListener
	 */
	public static void update(final OnIMSDKAroundActionListener onIMSDKAroundActionListener) {
		// This assignment is unconditional, so update is the only method here that can move the
		// state off ReachEnd.
		app.chat.AroundUsersManager.getInstance().state = State.Normal;
		app.nearby.LocationNearbyTask task = new app.nearby.LocationNearbyTask();
		task.failedListener = new app.action.BaseAction.FailedListener() {
			@Override
			public void onActionFailed(String errorMessage) {
				// this listener takes the place of the task's onFailed: a failed update is no
				// longer Updating
				if (app.chat.AroundUsersManager.getInstance().state == State.Updating) {
					app.chat.AroundUsersManager.getInstance().state = State.Normal;
				}
				// A null listener is allowed, and the task still runs with its outcome unreported.
				if (onIMSDKAroundActionListener != null) {
					onIMSDKAroundActionListener.onFailure(errorMessage);
				}
			}
		};
		task.doneEndListener = new app.action.BaseAction.DoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				if (onIMSDKAroundActionListener != null) {
					// onSuccess receives getLastPage(), read when the task finishes. getAllUsers()
					// returns getNames() instead.
					onIMSDKAroundActionListener.onSuccess(app.chat.AroundUsersManager.getInstance().getLastPage());
				}
			}
		};
		// update fixes the task timeout at 200. nextPage leaves NearbyUsersTask's own timeout
		// untouched.
		task.timeout = 200;
		task.start();
	}

	/**
	 * 下一页
	 * @param onIMSDKAroundActionListener    onIMSDKAroundActionListener
	 */
	public static void nextPage(final OnIMSDKAroundActionListener onIMSDKAroundActionListener) {
		// At ReachEnd the call fails at once with a fixed message and starts no task. The state
		// stays ReachEnd until update runs.
		if (app.chat.AroundUsersManager.getInstance().state == State.ReachEnd) {
			if (onIMSDKAroundActionListener != null) {
				onIMSDKAroundActionListener.onFailure("Already Reach The End.");
			}
			return;
		}
		// Reached only when the state is not ReachEnd.
		app.chat.AroundUsersManager.getInstance().state = State.Normal;
		app.nearby.NearbyUsersTask task = new app.nearby.NearbyUsersTask();
		task.failedListener = new app.action.BaseAction.FailedListener() {
			@Override
			public void onActionFailed(String errorMessage) {
				// as NearbyUsersTask.onFailed, which this listener replaces
				if (app.chat.AroundUsersManager.getInstance().state == State.Paging) {
					app.chat.AroundUsersManager.getInstance().state = State.Normal;
				}
				if (onIMSDKAroundActionListener != null) {
					onIMSDKAroundActionListener.onFailure(errorMessage);
				}
			}
		};
		task.doneEndListener = new app.action.BaseAction.DoneEndListener() {
			@Override
			public void onActionDoneEnd() {
				// A successful page also reports getLastPage(), the same read that update uses.
				if (onIMSDKAroundActionListener != null) {
					onIMSDKAroundActionListener.onSuccess(app.chat.AroundUsersManager.getInstance().getLastPage());
				}
			}
		};
		task.start();
	}

	/**
	 * 返回全部用户
	 * @return 全部用户
	 */
	public static java.util.ArrayList getAllUsers() {
		return app.chat.AroundUsersManager.getInstance().getNames();
	}

	/**
	 * 返回全部用户位置
	 * @return 全部用户位置
	 */
	public static java.util.ArrayList getAllUserLocations() {
		// The result can be shorter than the name list and its positions need not match. For names
		// [a, b, c] where b has no UserManager record, b is logged and skipped, and only the
		// locations of a and c come back.
		java.util.ArrayList userIDs = app.chat.AroundUsersManager.getInstance().getNames();
		java.util.ArrayList result = new java.util.ArrayList();
		// Unchecked cast: getNames() must hold only Strings, or this loop throws
		// ClassCastException.
		for (String userID : (java.util.ArrayList<String>) userIDs) {
			app.user.PrivateUserInfo userInfo = app.user.UserManager.getInstance().getUserByName(userID);
			if (userInfo == null) {
				app.animation.EmojiTextRenderer.logError();
				continue;
			}
			result.add(userInfo.getUserLocation());
		}
		return result;
	}

	/**
	 * 枚举
	 */
	public enum State {
		/**
		 * getValue exposes these fixed numbers, so reordering the constants does not change them.
		 */
		Normal(0), Updating(1), Paging(2), ReachEnd(3);

		private final int value;

		private State(int value) {
			this.value = value;
		}

		public final int getValue() {
			return value;
		}
	}

	/**
	 * 监听
	 */
	public interface OnIMSDKAroundActionListener {

		/**
		 * 请求成功
		 * @param userIDs    userIDs
		 */
		public void onSuccess(java.util.ArrayList userIDs);

		/**
		 * 请求失败
		 * @param errorMessage    错误信息
		 */
		public void onFailure(String errorMessage);
	}

}
