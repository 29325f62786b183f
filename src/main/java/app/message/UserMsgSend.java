/*
 * Request packet that sends a one-to-one message. buildBody writes the type, the target uid and
 * the content, and when apnsEnabled is set it adds push-notification text chosen by message type
 * and prefixed with the local user's name from MyselfManager.
 */
package app.message;

import am.a.a.net.socket.Packet;
import app.chat.MyselfManager;
import app.im.user.message.UserMessage.UserMessageType;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserMsgSend extends Packet {
    public String content;
    public UserMessageType msgType;
    public long toUid;
    public boolean apnsEnabled;

    public UserMsgSend() {
        this.msgType = UserMessageType.Normal;
        this.content = "";
        this.command = ImCommand.IM_CMD_IM_SEND_USER_MSG.getCode();
    }

    @Override
    public final void onResponse(JSONObject body) {
    }

    @Override
    public final void buildBody() throws JSONException {
        // A zero target uid logs an error and nothing is written to the body.
        if (this.toUid == 0) {
            EmojiTextRenderer.logError();
        } else {
            // Null content becomes an empty string before it is put.
            if (this.content == null) {
                this.content = "";
            }
            this.json.put("msgtype", this.msgType.getCode());
            this.json.put("touid", this.toUid);
            this.json.put("msgcontent", this.content);
            if (this.apnsEnabled) {
                // Only Normal and the three friend-request types (agree, reject, request) get a
                // notification text; any other type logs an error, but the message fields put
                // above are still sent.
                if (this.msgType == UserMessageType.Normal) {
                    this.json.put("apnstext", MyselfManager.getInstance().getName() + " 给您发送了一条消息");
                } else if (this.msgType == UserMessageType.IMSDKAgreeToFriendRequest) {
                    this.json.put("apnstext", MyselfManager.getInstance().getName() + " 同意加您为好友");
                } else if (this.msgType == UserMessageType.IMSDKRejectToFriendRequest) {
                    this.json.put("apnstext", MyselfManager.getInstance().getName() + " 拒绝加您为好友");
                } else if (this.msgType == UserMessageType.IMSDKFriendRequest) {
                    this.json.put("apnstext", MyselfManager.getInstance().getName() + " 请求加您为好友");
                } else {
                    EmojiTextRenderer.logError();
                }
            }
        }
    }
}
