/*
 * Fetches the "exinfo" property of a user given by custom ID, as a two-level action. onRun checks
 * the ID, level 1 calls loadByName, and level 2 looks up the uid in UserManager and sends a
 * UserGetInfo request. A reply finishes the task with done(), and a failure goes to
 * onRequestError.
 */
package app.action;

import am.a.a.net.socket.Packet;
import app.chat.InputValidator;
import app.user.UserManager;
import app.user.command.UserGetInfo;

import org.json.JSONObject;

public final class UserInfoTask extends BaseAction {
	public String userId;
	private long uid;

	public UserInfoTask() {
		super();

		maxLevel = 2;
	}

	@Override
	public final void onRun() {
		if (!InputValidator.isValidCustomUserID(userId)) {
			failIMSDKError();
			return;
		}
	}

	@Override
	public final void onLevel(int level) {
		switch (level) {
			case 1:
				loadByName(userId);
				break;
			case 2:
				uid = UserManager.getInstance().getUidByName(userId);
				// A zero uid means no uid is bound to this name, so the task fails without sending
				// a request.
				if (uid == 0) {
					failIMSDKError();
				} else {
					UserGetInfo sendReq = new UserGetInfo();
					sendReq.addUid(uid);
					sendReq.addProperty("exinfo");
					sendReq.failListener = new Packet.FailListener() {
						@Override
						public void onCommonFailed(Packet.FailReason reason, long errorCode, JSONObject failResponse) {
							onRequestError(reason);
						}
					};
					sendReq.recvListener = new Packet.RecvListener() {
						@Override
						public void onRecvEnd(JSONObject response) {
							done();
						}
					};
					sendReq.send();
				}
				break;
			default:
				break;
		}
	}

}
