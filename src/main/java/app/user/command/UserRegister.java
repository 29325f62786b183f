/*
 * Builds a registration request with platform "a", the app key, an optional custom user id and the
 * password as an MD5 hex string.
 */
package app.user.command;

import app.chat.InputValidator;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;
import am.codec.EncodingUtil;
import am.a.a.net.socket.Packet;

import org.json.JSONException;

public final class UserRegister extends Packet {
	public String cid;
	public String password;
	public String appKey;

	public UserRegister() {
		command = ImCommand.IM_CMD_USER_REGISTER.getCode();
	}

	@Override
	public final void buildBody() throws JSONException {
		// an empty cid is allowed; a given one must be valid
		if (!InputValidator.isValidCustomUserID(cid) && cid != null && cid.length() != 0) {
			EmojiTextRenderer.logError();
			return;
		}
		if (!InputValidator.isValidPassword(password)) {
			EmojiTextRenderer.logError();
			return;
		}
		
		json.put("platform", "a");
		// The cid key is written only when a cid is given, so an empty cid leaves it out of the
		// request.
		if (cid != null && cid.length() != 0) {
			json.put("cid", cid);
		}
		if (password != null && password.length() != 0) {
			json.put("password", EncodingUtil.md5HexString(password));
		}
		json.put("appkey", appKey);
	}
}
