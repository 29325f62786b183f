/*
 * Handles the server's push that the login conflicts, posting LoginConflict to observers only
 * while the current user counts as logged in; otherwise the push is ignored.
 */
package app.user.command;

import app.chat.MyselfManager;
import am.im.ImCommand;
import am.codec.NotificationCenter;
import am.a.a.net.socket.PacketStub;

import org.json.JSONObject;

public final class UserLoginConflictPush extends PacketStub {

	public UserLoginConflictPush() {
		command = ImCommand.IM_PUSH_CMD_USER_LOGIN_CONFLICT.getCode();
	}

	@Override
	public final void onResponse(JSONObject jsonRsp) {	
		if (!MyselfManager.getInstance().isLogined()) {
			return;
		}
		
		NotificationCenter.getInstance().postEmpty("LoginConflict");
	}
}
