/*
 * Request packet that sends a team message. buildBody writes the type, the target team and the
 * content, and when apnsEnabled is set it adds a push-notification text naming the sender's custom
 * user id and the team's name.
 */
package app.message;

import am.a.a.net.socket.Packet;
import app.group.GroupManager;
import app.group.PrivateTeamInfo;
import app.im.team.message.TeamMessage.TeamMessageType;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;

import imsdk.data.IMMyself;

import org.json.JSONException;
import org.json.JSONObject;

public final class TeamMsgSend extends Packet {
    public String content;
    public TeamMessageType msgType;
    public long toTeamId;
    public boolean apnsEnabled;

    public TeamMsgSend() {
        this.msgType = TeamMessageType.Normal;
        this.content = "";
        this.command = ImCommand.IM_CMD_IM_SEND_TEAM_MSG.getCode();
    }

    @Override
    public final void onResponse(JSONObject body) {
    }

    @Override
    public final void buildBody() throws JSONException {
        // A zero team id logs an error and leaves the body without any fields.
        if (this.toTeamId == 0) {
            EmojiTextRenderer.logError();
        } else {
            // Null content is replaced with an empty string so msgcontent is still put.
            if (this.content == null) {
                this.content = "";
            }
            this.json.put("msgtype", this.msgType.getCode());
            this.json.put("toteamid", this.toTeamId);
            this.json.put("msgcontent", this.content);
            if (this.apnsEnabled) {
                // The team name for the notification text comes from GroupManager's entry for
                // toTeamId.
                PrivateTeamInfo peekTeam = GroupManager.getInstance().getGroup(this.toTeamId);
                this.json.put("apnstext", IMMyself.getCustomUserID() + " 在 " + peekTeam.teamName + " 群里发了一条消息");
            }
        }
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
