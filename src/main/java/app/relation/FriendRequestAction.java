/*
 * Accepts a friend request with a single level that starts two operations at once. One is a
 * FileSendAction carrying an IMSDKAgreeToFriendRequest message to the user; the other is a
 * TeamAddMemberByList request that adds them to the friends list. Whichever of the two finishes
 * first only sets its own flag, agreeDone or buildDone. The second one sees that flag and calls
 * done(), so the action completes only after both succeed. A successful add also posts
 * "BuildFriendshipWithUser" with the message to NotificationCenter.
 */
package app.relation;

import app.action.BaseAction;
import app.message.file.FileSendAction;
import app.chat.InputValidator;
import app.im.user.message.UserMessage;
import app.user.UserManager;
import app.team.command.TeamAddMemberByList;

import am.codec.NotificationCenter;
import am.a.a.net.socket.Packet.FailListener;
import am.a.a.net.socket.Packet.FailReason;
import am.a.a.net.socket.Packet.RecvListener;

import imsdk.data.IMMyself;

import org.json.JSONObject;

public final class FriendRequestAction extends BaseAction {
    /**
     * 用戶的ID
     */
    public String userId;

    /**
     * 是否已加入好友列表
     */
    private boolean buildDone;

    /**
     * 是否已发送同意好友请求的消息
     */
    private boolean agreeDone;

    /**
     * 構造函數
     */
    public FriendRequestAction() {
        // Both flags start false, and each callback sets its own flag only when it arrives before
        // the other.
        this.buildDone = false;
        this.agreeDone = false;
        this.maxLevel = 1;
    }

    @Override
    public final void onRun() {
        // 检查用戶ID格式
        if (!InputValidator.isValidCustomUserID(userId)) {
            failIMSDKError();
            return;
        }

        // The uid is only checked here and not kept; the add request takes its target uid from
        // message.getToUid().
        long peerId = UserManager.getInstance().getUidByName(userId);
        if (peerId == 0) {
            failIMSDKError();
            return;
        }
    }

    @Override
    public final void onLevel(final int level) {
        switch (level) {
            case 1: {
                FileSendAction action = new FileSendAction();

                action.failedListener = new FailedListener() {
                    @Override
                    public void onActionFailed(String message) {
                        fail(message);
                    }
                };
                action.doneEndListener = new DoneEndListener() {
                    @Override
                    public void onActionDoneEnd() {
                        // If the friends-list reply came first, buildDone is already true and this
                        // send finishes the action; otherwise it records that the message has gone
                        // out.
                        if (buildDone) {
                            done();
                        } else {
                            agreeDone = true;
                        }
                    }
                };

                // The message is final so that the friends-list callback can post it.
                final UserMessage message = new UserMessage();
                message.type = UserMessage.UserMessageType.IMSDKAgreeToFriendRequest;
                message.peerAccount = userId;
                message.json = "";
                message.userKey = IMMyself.getCustomUserID();
                message.msgId = this.startTimeSeconds;
                action.message = message;
                action.timeout = timeout;
                // The send starts before the list request, but either one may answer first; the
                // two flags make the order of replies irrelevant.
                action.start();

                // 加入好友列表
                TeamAddMemberByList addMember = new TeamAddMemberByList();
                addMember.failListener = new FailListener() {
                    public void onCommonFailed(FailReason r, long errorCode, JSONObject body) {
                        onRequestError(r);
                    }
                };
                addMember.recvListener = new RecvListener() {
                    @Override
                    public void onRecvEnd(JSONObject body) {
                        // The notification is posted on every successful add, before the flag
                        // check, whether or not the message send has finished.
                        NotificationCenter.getInstance().post("BuildFriendshipWithUser", message);
                        if (agreeDone) {
                            done();
                        } else {
                            buildDone = true;
                        }
                    }
                };
                addMember.listType = TeamAddMemberByList.ListType.Friends;
                // The target uid comes from the message, not from the lookup in onRun.
                addMember.uid = message.getToUid();
                addMember.send();
                break;
            }
        }
    }
}
