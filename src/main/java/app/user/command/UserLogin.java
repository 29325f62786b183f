/*
 * Builds the login request for a known uid. It sends the uid's bound cid, an MD5 hex of the
 * password and the app key, plus the setup id when logging in automatically.
 */
package app.user.command;

import app.chat.InputValidator;
import app.user.UserManager;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;
import am.codec.EncodingUtil;
import am.a.a.net.socket.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserLogin extends Packet {
	public long uid;
	public String password;
	public boolean autoLogin;
	public long setupId;
	public String appKey;
	
	public UserLogin() {
		command = ImCommand.IM_CMD_USER_LOGIN.getCode();
	}
	
	@Override
	public final void buildBody() throws JSONException {
		if (uid == 0L) {
			EmojiTextRenderer.logError();
			return;
		}
		if (!InputValidator.isValidPassword(password)) {
 			EmojiTextRenderer.logError();
 			return;
 		}
		
		String cid;
		// The uid must already be bound to a cid in UserManager, for example by UserGetUid;
		// otherwise no login fields are written.
		if ((cid = UserManager.getInstance().getNameByUid(uid)).length() == 0) {
			EmojiTextRenderer.logError();
			return;
		}
		
		json.put("platform", "a");
		json.put("uid", Long.valueOf(uid));
		json.put("cid", cid);
		json.put("password", EncodingUtil.md5HexString(password));
		json.put("appkey", appKey);
		
		if (autoLogin) {
			// An auto login needs a setup id. When it is zero, the base fields are already written
			// but auto and setupid are left out.
			if (setupId == 0L) {
				EmojiTextRenderer.logError();
				return;
			}
			json.put("auto", autoLogin ? 1 : 0);
			json.put("setupid", setupId);
		}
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
