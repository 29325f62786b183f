/*
 * Checks a one-to-one message in onRun, resolves the peer's account name to a uid over two levels,
 * then sends a UserMsgSend and copies the server's id and time back into message. Level 1 only
 * calls loadByName. Level 2 reads the uid from UserManager, so it depends on that lookup having
 * stored it. Every failed check ends the task through failIMSDKError, and socket failures go to
 * onRequestError.
 */
package app.message.file;

import am.a.a.net.socket.Packet.FailListener;
import am.a.a.net.socket.Packet.FailReason;
import am.a.a.net.socket.Packet.RecvListener;
import app.action.BaseAction;
import app.chat.InputValidator;
import app.chat.MyselfManager;
import app.user.UserManager;
import app.im.user.message.UserMessage;
import app.im.user.message.UserMessage.UserMessageType;
import app.message.UserMsgSend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a one-to-one message from the current user to peerAccount. Level 1 looks up the peer's
 * uid by name so that level 2 can turn the account name into a numeric uid.
 */
public final class SendUserMessageTask extends BaseAction {
    public UserMessage message;

    public SendUserMessageTask() {
        // Two levels: the name lookup first, then the send.
        this.maxLevel = 2;
    }

    @Override
    public final void onRun() {
        // The checks run in order and stop at the first failure: null message, invalid peer name,
        // invalid sender name, then a sender other than the logged-in user.
        if (this.message == null) {
            failIMSDKError();
        } else if (!InputValidator.isValidCustomUserID(this.message.peerAccount)) {
            failIMSDKError();
        } else if (!InputValidator.isValidCustomUserID(this.message.userKey)) {
            failIMSDKError();
        } else if (this.message.userKey.equals(MyselfManager.getInstance().getName())) {
            // A null body becomes empty text. Bodies over 400 characters, or a zero msgId, fail
            // the task.
            if (this.message.json == null) {
                this.message.json = "";
            }
            // The limit is on the character count, so a body of exactly 400 characters still
            // passes.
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
                // Starts the lookup of the peer by name; level 2 reads its result from UserManager
                // instead of getting it back from this call.
                loadByName(this.message.peerAccount);
                return;
            case 2:
                long peerUid = UserManager.getInstance().getUidByName(this.message.peerAccount);
                // A uid of 0 means the name was not resolved after the uid lookup, and nothing is
                // sent.
                if (peerUid == 0) {
                    failIMSDKError();
                    return;
                }
                // The packet carries the resolved uid, the body and the type, but not the peer's
                // account name.
                UserMsgSend send = new UserMsgSend();
                send.toUid = peerUid;
                send.content = this.message.json;
                send.msgType = this.message.type;
                // Blacklist notices go out without a push notification; every other type has it
                // enabled.
                if (this.message.type == UserMessageType.IMSDKBlacklist) {
                    send.apnsEnabled = false;
                } else {
                    send.apnsEnabled = true;
                }
                // Socket failures pass their reason to onRequestError instead of going through
                // failIMSDKError.
                send.failListener = new FailListener() {
                    @Override
                    public void onCommonFailed(FailReason reason, long sessionId, JSONObject recv) {
                        SendUserMessageTask.this.onRequestError(reason);
                    }
                };
                send.recvListener = new RecvListener() {
                    @Override
                    public void onRecvEnd(JSONObject recvJSON) throws JSONException {
                        // The server msgid and sendtime are copied into message before done(), so
                        // listeners read them.
                        long msgid = recvJSON.getLong("msgid");
                        long sendtime = recvJSON.getLong("sendtime");
                        SendUserMessageTask.this.message.serverId = msgid;
                        SendUserMessageTask.this.message.time = sendtime;
                        SendUserMessageTask.this.done();
                    }
                };
                send.send();
                return;
            default:
                return;
        }
    }
}
