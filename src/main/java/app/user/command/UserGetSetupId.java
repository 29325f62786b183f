/*
 * Asks the server for a setup id, using an empty body. When no id is stored yet, it keeps a
 * non-zero answer in ChatInfo's size field and reports it back through a UserSetSetupId packet.
 */
package app.user.command;

import app.chat.ChatInfo;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;
import am.a.a.net.socket.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserGetSetupId extends Packet {
	public UserGetSetupId() {
		command = ImCommand.IM_CMD_USER_GET_SETUP_ID.getCode();
	}

	@Override
	public final void buildBody() throws JSONException {
	}

	@Override
	public final void onResponse(JSONObject jsonRsp) throws JSONException {
		long setupId = jsonRsp.getLong("setupid");
		if (setupId == 0L) {
			EmojiTextRenderer.logError();
			return;
		}
		
		// keep a setup id that is already stored
		if (ChatInfo.getInstance().size != 0L) return;

		ChatInfo.getInstance().size = setupId;
		ChatInfo.getInstance().save();

		if (ChatInfo.getInstance().size == 0L) {
			EmojiTextRenderer.logError();
			return;
		}
		
		// This is sent only after the value is saved, so the id sent back is the one now stored in
		// ChatInfo.
		UserSetSetupId pkSetSetupId = new UserSetSetupId();
		pkSetSetupId.setupId = ChatInfo.getInstance().size;
		pkSetSetupId.send();
	}

}
