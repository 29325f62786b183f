/*
 * Sends the app key, when InputValidator accepts it, to fetch app-level settings. It then persists
 * the customer-service uid from the answer's "kefu" field in the shared ChatInfo record.
 */
package app.user.command;

import app.chat.ChatInfo;
import app.chat.InputValidator;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;
import am.a.a.net.socket.Packet;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserGetAppInfo extends Packet {
	
	public UserGetAppInfo() {
		command = ImCommand.IM_CMD_USER_GET_APP_INFO.getCode();
	}
	
	@Override
	public final void buildBody() throws JSONException {
		if (!InputValidator.isValidAppKey(IMMyself.getAppKey())) {
			EmojiTextRenderer.logError();
			return;
		}
		json.put("appkey", IMMyself.getAppKey());
	}

	@Override
	public final void onResponse(JSONObject jsonRsp) throws JSONException {
		long customerServiceUid = jsonRsp.getLong("kefu");
		// A zero uid is treated as absent: it is logged and not stored, so any value saved earlier
		// stays.
		if (customerServiceUid == 0L) {
			EmojiTextRenderer.logError();
			return;
		}
		
		ChatInfo.getInstance().createTime = customerServiceUid;
		ChatInfo.getInstance().save();
	}
}
