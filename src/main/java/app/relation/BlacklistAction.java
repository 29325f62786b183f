/*
 * Moves a user onto the blacklist in four levels. Level 1 loads the user by name. Level 2 resolves
 * the uid and, if the user is a friend, removes them from the friends list. Level 3 sends them an
 * IMSDKBlacklist message through FileSendAction, and level 4 adds the uid to the blacklist. Each
 * successful reply calls nextLevel(), while request errors go to onRequestError and send failures
 * to fail().
 */
package app.relation;

import app.action.BaseAction;
import app.message.file.FileSendAction;
import app.chat.InputValidator;
import app.im.user.message.UserMessage;
import app.user.UserManager;
import app.team.command.TeamAddMemberByList;
import app.team.command.TeamDelMemberByList;

import am.a.a.net.socket.Packet.FailListener;
import am.a.a.net.socket.Packet.FailReason;
import am.a.a.net.socket.Packet.RecvListener;

import imsdk.data.IMMyself;
import imsdk.data.relations.IMMyselfUsersRelations;

import org.json.JSONObject;

public final class BlacklistAction extends BaseAction {
    /**
     * 要加入黑名单的用户
     */
    public String userId;

    /**
     * 要加入黑名单的用户uid
     */
    private long uid;

    /**
     * 构造函数
     */
    public BlacklistAction() {
        this.userId = "";
        // maxLevel 4 covers the four cases in onLevel; uid stays at its default 0 until level 2
        // sets it.
        this.maxLevel = 4;
    }

    @Override
    public final void onRun() {
        // 检查用户ID格式
        if (!InputValidator.isValidCustomUserID(userId)) {
            failIMSDKError();
            return;
        }

        // 已经是黑名单用户
        if (IMMyselfUsersRelations.isMyBlacklistUser(userId)) {
            failIMSDKError();
            return;
        }
    }

    @Override
    public final void onLevel(final int level) {
        switch (level) {
            case 1: {
                // 读取要加入黑名单用户的用户信息
                loadByName(userId);
                break;
            }
            case 2: {
                uid = UserManager.getInstance().getUidByName(userId);
                // If the uid is still 0 after loadByName, the name did not resolve to a user.
                if (uid == 0) {
                    failIMSDKError();
                    break;
                }
                // Non-friends skip the removal request and go straight to the blacklist message.
                if (!IMMyselfUsersRelations.isMyFriend(userId)) {
                    nextLevel();
                    break;
                }
                // 从好友列表删除
                TeamDelMemberByList delMemberReq = new TeamDelMemberByList();
                delMemberReq.listType = TeamAddMemberByList.ListType.Friends;
                delMemberReq.uid = uid;
                delMemberReq.failListener = new FailListener() {
                    @Override
                    public void onCommonFailed(FailReason r, long errorCode, JSONObject body) {
                        // Only the failure reason is passed on; errorCode and body are ignored.
                        onRequestError(r);
                    }
                };
                delMemberReq.recvListener = new RecvListener() {
                    @Override
                    public void onRecvEnd(JSONObject body) {
                        nextLevel();
                    }
                };
                delMemberReq.send();
                break;
            }
            case 3: {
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
                        nextLevel();
                    }
                };

                UserMessage message = new UserMessage();
                message.type = UserMessage.UserMessageType.IMSDKBlacklist;
                message.peerAccount = userId;
                message.json = "";
                message.userKey = IMMyself.getCustomUserID();
                // The action's start time in seconds serves as the message ID.
                message.msgId = this.startTimeSeconds;
                action.message = message;
                // The child send uses this action's timeout.
                action.timeout = timeout;
                action.start();
                break;
            }
            case 4: {
                TeamAddMemberByList addMemberReq = new TeamAddMemberByList();
                addMemberReq.failListener = new FailListener() {
                    @Override
                    public void onCommonFailed(FailReason r, long errorCode, JSONObject body) {
                        onRequestError(r);
                    }
                };
                addMemberReq.recvListener = new RecvListener() {
                    @Override
                    public void onRecvEnd(JSONObject body) {
                        // No case calls done(), so completion after level 4 depends on this
                        // nextLevel() call.
                        nextLevel();
                    }
                };
                addMemberReq.listType = TeamAddMemberByList.ListType.BlackList;
                addMemberReq.uid = uid;
                addMemberReq.send();
                break;
            }
        }
    }

    /**
     * These hooks are empty: this action keeps no local state to update when it begins, fails or
     * finishes.
     */
    @Override
    public final void onBegin() {
    }

    @Override
    public final void onFailed(String message) {
    }

    @Override
    public final void onDone() {
    }
}
