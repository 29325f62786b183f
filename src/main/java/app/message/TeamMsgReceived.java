/*
 * Acknowledgement packet for a team message, identified by both its message id and its team id.
 */
package app.message;

import am.a.a.net.socket.Packet;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamMsgReceived extends Packet {
    public long msgId;
    public long teamId;

    public TeamMsgReceived() {
        this.command = ImCommand.IM_CMD_IM_TEAM_MSG_RECEIVED.getCode();
    }

    @Override
    public final void onResponse(JSONObject body) {
    }

    @Override
    public final void buildBody() throws JSONException {
        // Both ids must be nonzero; if either is zero an error is logged and neither field is put,
        // so the body stays without them.
        if (this.msgId == 0) {
            EmojiTextRenderer.logError();
        } else if (this.teamId == 0) {
            EmojiTextRenderer.logError();
        } else {
            this.json.put("msgid", this.msgId);
            this.json.put("teamid", this.teamId);
        }
    }
}
