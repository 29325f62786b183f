/*
 * Reads a user's cached custom info by custom user ID, and starts a task that asks the server for
 * a user's info. The read maps the custom ID to a numeric user ID through UserManager and then
 * reads that user's record. The request validates the same kind of ID, hands the string to a
 * UserInfoTask and relays its outcome to an optional listener. Both methods use the ID validation
 * in InputValidator.
 */
package imsdk.data.customuserinfo;

import app.action.BaseAction;
import app.action.UserInfoTask;
import app.chat.InputValidator;
import app.user.PrivateUserInfo;
import app.user.UserManager;

import imsdk.data.IMMyself;

/**
 * 关于控制自定义用户信息（属性）的接口
 */
public final class IMSDKCustomUserInfo {
    /**
     * 通过自定义用户ID获取对应用户的自定义用户信息
     *
     * @param aCustomUserID 自定义用户ID
     *
     * @return 返回自定义用户ID对应的自定义用户信息
     * <br>如果自定义用户ID不合法，或者找不到对应的用户，则返回空串""
     */
    public static String getCustomUserInfo(String aCustomUserID) {
        // 参数合法性检查
        if (!InputValidator.isValidCustomUserID(aCustomUserID)) {
            // An invalid ID and an unknown user both give "", so callers cannot tell the two apart
            // from the result.
            return "";
        }
        // 获取自定义用户ID对应的用户ID
        long userID = UserManager.getInstance().getUidByName(aCustomUserID);
        // A numeric ID of 0 means UserManager holds no mapping for this custom ID.
        if (userID == 0) {
            return "";
        }
        // 通过用户ID获取对应的用户信息
        PrivateUserInfo userInfo = UserManager.getInstance().getUser(userID);
        // The stored field is returned as is; the "" fallback applies only to the two checks
        // above.
        return userInfo.customInfo;
    }

    /**
     * 更新任意用户的自定义用户信息
     *
     * @param aCustomUserID 自定义用户ID
     * @param aOnRequestActionListener 更新的结果监听器
     * @return 动作的唯一识别码
     */
    public static long requestCustomUserInfo(String aCustomUserID, final IMMyself.OnActionListener aOnRequestActionListener) {
        long actionID = System.currentTimeMillis() / 1000;
        // 参数合法性检查
        if (!InputValidator.isValidCustomUserID(aCustomUserID)) {
            // An invalid ID returns here without calling the listener, so the caller gets no
            // callback at all, unlike the commit path, which reports onFailure.
            return actionID;
        }
        // 发起获取用户信息的请求
        UserInfoTask task = new UserInfoTask();
        // The task receives the custom ID string, not the numeric user ID that getCustomUserInfo
        // looks up.
        task.userId = aCustomUserID;
        task.failedListener = new BaseAction.FailedListener() {
            @Override
            public void onActionFailed(String errorMessage) {
                if (aOnRequestActionListener != null) {
                    // The task's message is passed through unchanged.
                    aOnRequestActionListener.onFailure(errorMessage);
                }
            }
        };
        task.doneEndListener = new BaseAction.DoneEndListener() {
            @Override
            public void onActionDoneEnd() {
                if (aOnRequestActionListener != null) {
                    aOnRequestActionListener.onSuccess();
                }
            }
        };
        // Listeners are set before start() so the task carries them from the beginning.
        task.start();
        return actionID;
    }
}
