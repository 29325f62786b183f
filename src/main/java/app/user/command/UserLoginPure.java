/*
 * Builds a request keyed by custom user id (cid) and password, without needing a uid. Both must
 * pass InputValidator or nothing is written. The password goes out as an MD5 hex string, loginFlag
 * is sent as login 1 or 0, and this class ignores the answer and timeouts.
 */
package app.user.command;

import app.chat.InputValidator;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;
import am.codec.EncodingUtil;
import am.a.a.net.socket.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserLoginPure extends Packet {
	public String cid;
	public String password;
	public String appKey;
	public boolean loginFlag;
	
	public UserLoginPure() {
		command = ImCommand.IM_CMD_USER_PURE.getCode();
	}

	@Override
	public final void buildBody() throws JSONException {
 		if (!InputValidator.isValidCustomUserID(cid)) {
 			EmojiTextRenderer.logError();
 			return;
 		}
		if (!InputValidator.isValidPassword(password)) {
 			EmojiTextRenderer.logError();
 			return;
 		}
		
 		json.put("login", loginFlag ? 1 : 0);
		json.put("platform", "a");
		json.put("cid", cid);
		json.put("password", EncodingUtil.md5HexString(password));
		json.put("appkey", appKey);
	}
	
	@Override
	public final void onResponse(JSONObject jsonRsp) {
	}

	@Override
	public final void onTimeout() {
	}

	@Override
	public final void onSent() {
	}

	@Override
	public final void onFinish() {
	}
}
