/*
 * Checks the current user's new custom info and, if it passes, sends it to the server as a
 * UserSetInfo command. The optional listener gets onFailure for a rejected input or a failed send,
 * and onSuccess once a reply arrives. The returned ID is taken from the clock and is never
 * attached to the request.
 */
package imsdk.data.customuserinfo;

import app.chat.InputValidator;
import app.user.command.UserSetInfo;
import am.a.a.net.socket.Packet;

import imsdk.data.IMMyself;

import org.json.JSONObject;

/**
 * 关于控制当前用户自定义用户信息（属性）的接口
 */
public final class IMMyselfCustomUserInfo {
    /**
     * 提交自定义的用户信息，如果输入不合法，则通过监听器返回错误信息
     *
     * @param aNewCustomUserInfo 自定义的用户信息
     * @param aOnCommitActionListener 提交的结果监听器
     * @return 动作的唯一识别码
     */
    public static long commit(String aNewCustomUserInfo, final IMMyself.OnActionListener aOnCommitActionListener) {
        // Whole seconds from the clock, truncated, so 5999 ms gives 5 and two calls in the same
        // second return the same ID; the command and its listeners never see this value.
        long actionID = System.currentTimeMillis() / 1000;
        // 输入合法性检查
        if (!InputValidator.isValidCustomUserInfo(aNewCustomUserInfo)) {
            if (aOnCommitActionListener != null) {
                // A rejected input is reported at once, before this method returns, and nothing is
                // sent.
                aOnCommitActionListener.onFailure(InputValidator.getLastError());
            }
            return actionID;
        }
        // 输入合法，提交自定义用户信息到服务器
        UserSetInfo command = new UserSetInfo();
        command.exInfo = aNewCustomUserInfo;
        // Both listeners are assigned before send() below, so the command carries them when it
        // goes out.
        command.failListener = new Packet.FailListener() {
            @Override
            public void onCommonFailed(Packet.FailReason aFailureReason, long aErrorCode, JSONObject aRawData) {
                if (aOnCommitActionListener != null) {
                    // Without a raw response, the failure text is "errorCode:" plus the error code.
                    aOnCommitActionListener.onFailure(aRawData == null ? "errorCode:" + aErrorCode : aRawData.toString());
                }
            }
        };
        command.recvListener = new Packet.RecvListener() {
            @Override
            public void onRecvEnd(JSONObject aRawData) {
                if (aOnCommitActionListener != null) {
                    // The reply's content is not inspected; any received reply counts as success.
                    aOnCommitActionListener.onSuccess();
                }
            }
        };
        command.send();
        return actionID;
    }
}
