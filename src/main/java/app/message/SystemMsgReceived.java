/*
 * Acknowledgement packet telling the server that the system message with systemMsgId was received;
 * SystemMsgPush fills in the id and sends it.
 */
package app.message;

import am.a.a.net.socket.Packet;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;

import org.json.JSONException;
import org.json.JSONObject;

public final class SystemMsgReceived extends Packet {
    public long systemMsgId;

    public SystemMsgReceived() {
        this.command = ImCommand.IM_CMD_IM_SYSTEM_MSG_RECEIVED.getCode();
    }

    @Override
    public final void onResponse(JSONObject body) {
    }

    @Override
    public final void buildBody() throws JSONException {
        // The id is put without any check, so a zero id is sent as is.
        this.json.put("systemmsgid", this.systemMsgId);
    }

    @Override
    public final void onTimeout() {
        EmojiTextRenderer.logError();
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onSent() {
    }
}
