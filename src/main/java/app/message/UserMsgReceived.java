/*
 * Acknowledgement packet for a one-to-one message, carrying the message id and a uid; on timeout
 * it also logs the message id for tracing.
 */
package app.message;

import am.a.a.net.socket.Packet;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserMsgReceived extends Packet {
    public long uid;
    public long msgId;

    public UserMsgReceived() {
        this.command = ImCommand.IM_CMD_IM_USER_MSG_RECEIVED.getCode();
    }

    @Override
    public final void onResponse(JSONObject body) {
    }

    @Override
    public final void buildBody() throws JSONException {
        // msgId is checked before uid; a zero in either logs an error and neither field is
        // written.
        if (this.msgId == 0) {
            EmojiTextRenderer.logError();
        } else if (this.uid == 0) {
            EmojiTextRenderer.logError();
        } else {
            this.json.put("msgid", this.msgId);
            this.json.put("uid", this.uid);
        }
    }

    @Override
    public final void onTimeout() {
        EmojiTextRenderer.logError();
        // Logging the id lets a failed acknowledgement be matched to its message.
        EmojiTextRenderer.logMessage("onRecvError - mMsgID:" + this.msgId);
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onSent() {
    }
}
