/*
 * Checks a team message in onRun against the logged-in user, then in its single level builds a
 * TeamMsgSend from the message and sends it. Every failed check calls failIMSDKError, while a
 * socket failure goes to onRequestError. The reply writes the server id and time into message
 * before done(). The caller must set message before the task runs, and its msgId must already be
 * nonzero.
 */
package app.message.file;

import am.a.a.net.socket.Packet.FailListener;
import am.a.a.net.socket.Packet.FailReason;
import am.a.a.net.socket.Packet.RecvListener;
import app.action.BaseAction;
import app.chat.InputValidator;
import app.chat.MyselfManager;
import app.im.team.message.TeamMessage;
import app.im.team.message.TeamMessage.TeamMessageType;
import app.message.TeamMsgSend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one team message. Only messages whose userKey equals the current user's name pass onRun. On
 * success, the server's msgid and sendtime are written into message.
 */
public final class SendTeamMessageTask extends BaseAction {
    /**
     * Set by the caller before the task runs; onRun's first check fails the task while it is still
     * null.
     */
    public TeamMessage message;

    public SendTeamMessageTask() {
        // There is one level only, so onLevel works for level 1 and every other level returns at
        // once.
        this.maxLevel = 1;
    }

    @Override
    public final void onRun() {
        // The checks run in order and stop at the first failure: null message, missing type,
        // invalid team id, invalid user key, then a sender other than the logged-in user.
        if (this.message == null) {
            failIMSDKError();
        } else if (this.message.type == null) {
            failIMSDKError();
        } else if (!InputValidator.isValidTeamID(this.message.teamId)) {
            failIMSDKError();
        } else if (!InputValidator.isValidCustomUserID(this.message.userKey)) {
            failIMSDKError();
        } else if (this.message.userKey.equals(MyselfManager.getInstance().getName())) {
            // A null body is stored back as empty text, so the length check and the sent content
            // never see null.
            if (this.message.json == null) {
                this.message.json = "";
            }
            // Bodies over 400 characters are rejected. UploadMessageTask sends longer text as a
            // file-text message with a short body instead of passing the text here.
            if (this.message.json.length() > 400) {
                failIMSDKError();
            } else if (this.message.msgId == 0) {
                failIMSDKError();
            }
        } else {
            failIMSDKError();
        }
    }

    @Override
    public final void onLevel(int level) {
        switch (level) {
            case 1:
                // The team id is checked again here, and a zero id fails before any packet is
                // built.
                if (this.message.teamId == 0) {
                    failIMSDKError();
                    return;
                }
                // The packet carries the team id, body and type from message, plus the push flag
                // set below; userKey and msgId are not copied into it.
                TeamMsgSend send = new TeamMsgSend();
                send.toTeamId = this.message.teamId;
                send.content = this.message.json;
                send.msgType = this.message.type;
                // Group system notices and custom messages go out without a push notification
                if (this.message.type == TeamMessageType.IMSDKGroupInfoUpdate || this.message.type == TeamMessageType.IMSDKGroupNewUser || this.message.type == TeamMessageType.IMSDKGroupUserRemoved || this.message.type == TeamMessageType.IMSDKGroupDeleted || this.message.type == TeamMessageType.IMSDKGroupQuit || this.message.type == TeamMessageType.IMSDKGroupDeleted || this.message.type == TeamMessageType.Custom) {
                    send.apnsEnabled = false;
                } else {
                    send.apnsEnabled = true;
                }
                // Any socket failure goes to onRequestError with its reason.
                send.failListener = new FailListener() {
                    @Override
                    public void onCommonFailed(FailReason reason, long sessionId, JSONObject recv) {
                        SendTeamMessageTask.this.onRequestError(reason);
                    }
                };
                send.recvListener = new RecvListener() {
                    @Override
                    public void onRecvEnd(JSONObject recvJSON) throws JSONException {
                        // The server id and send time overwrite the message's fields before
                        // done(), so done listeners see the server values.
                        long msgid = recvJSON.getLong("msgid");
                        long sendtime = recvJSON.getLong("sendtime");
                        SendTeamMessageTask.this.message.serverId = msgid;
                        SendTeamMessageTask.this.message.time = sendtime;
                        SendTeamMessageTask.this.done();
                    }
                };
                send.send();
                return;
            default:
                return;
        }
    }
}
