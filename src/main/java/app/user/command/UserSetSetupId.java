/*
 * Reports a setup id to the server; UserGetSetupId sends this right after storing a newly received
 * id.
 */
package app.user.command;

import am.im.ImCommand;
import am.a.a.net.socket.Packet;

import org.json.JSONException;

public final class UserSetSetupId extends Packet {
	public long setupId;
	
	public UserSetSetupId() {
		command = ImCommand.IM_CMD_USER_SET_SETUP_ID.getCode();
	}

	@Override
	public final void buildBody() throws JSONException {
		json.put("setupid", setupId);
	}
}
