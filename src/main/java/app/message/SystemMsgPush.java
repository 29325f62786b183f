/*
 * Handles a server push carrying a system message. When the local user is logged in and the
 * message is addressed to them, it is posted through NotificationCenter as "IMReceiveSystemText"
 * and its id is acknowledged back with a SystemMsgReceived packet.
 */
package app.message;

import am.codec.NotificationCenter;
import am.a.a.net.socket.PacketStub;
import app.chat.MyselfManager;
import app.im.usermsg.SystemMessageRecord;
import am.im.ImCommand;
import app.animation.EmojiTextRenderer;

import imsdk.data.IMMyself;

import org.json.JSONObject;

public final class SystemMsgPush extends PacketStub {
    public SystemMsgPush() {
        this.command = ImCommand.IM_PUSH_CMD_IM_SYSTEM_MSG.getCode();
    }

    @Override
    public final void onResponse(JSONObject body) {
        if (MyselfManager.getInstance().getLoginStatus() == IMMyself.LoginStatus.Logined) {
            SystemMessageRecord record = new SystemMessageRecord(body);
            // A record addressed to another uid is logged and dropped without posting or
            // acknowledgement.
            if (record.toUid != MyselfManager.getInstance().getUid()) {
                EmojiTextRenderer.logError();
                return;
            }
            NotificationCenter.getInstance().post("IMReceiveSystemText", record.message);
            // acknowledge receipt of the system message to the server
            SystemMsgReceived packet = new SystemMsgReceived();
            packet.systemMsgId = record.systemMsgId;
            packet.send();
        }
    }
}
