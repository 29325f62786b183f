/*
 * Updates the current user's base info and/or extra info on the server, sending each
 * base64-encoded. When the server answers, it copies the plain values into MyselfManager and
 * saves; a null field is left unchanged.
 */
package app.user.command;

import app.chat.MyselfManager;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;
import am.codec.EncodingUtil;
import am.a.a.net.socket.Packet;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserSetInfo extends Packet {
	public String baseInfo;
	public String exInfo;
	
	public UserSetInfo() {
		command = ImCommand.IM_CMD_USER_SET_INFO.getCode();
	}
	
	@Override
	public final void buildBody() throws JSONException {
		// At least one of the two fields must be set.
		if (exInfo == null && baseInfo == null) {
			EmojiTextRenderer.logError();
			return;
		}
		
		if (baseInfo != null)
			json.put("baseinfo", EncodingUtil.base64Encode(baseInfo));
		if (exInfo != null)
			json.put("exinfo", EncodingUtil.base64Encode(exInfo));
	}

	@Override
	public final void onResponse(JSONObject jsonRsp) {
		// Answers are ignored when getUid() differs from the current user's uid, which leaves
		// MyselfManager unchanged.
		if (MyselfManager.getInstance().getUid() != getUid()) {
			return;
		}
		
		if (baseInfo != null) {
			MyselfManager.getInstance().setInfoText(baseInfo);
		}
		if (exInfo != null) {
			MyselfManager.getInstance().customInfo = exInfo;
		}
		
		MyselfManager.getInstance().save();
	}

	@Override
	public final void onTimeout() {
		EmojiTextRenderer.logError();
	}

	@Override
	public final void onSent() {
	}
	
	@Override
	public final void onFinish() {
	}
}
