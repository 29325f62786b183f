/*
 * Builds a UserMessage from a JSON object in two levels. onRun checks that json is set, that
 * message is still unset and that json carries a non-zero "fromuid". Level 1 passes that id to
 * loadCid, and level 2 obtains the message from UserMessageCache. The task completes only when a
 * message is produced and its userKey passes isValidCustomUserID.
 */
package app.message.file;

import app.action.BaseAction;
import app.chat.InputValidator;
import app.im.user.message.UserMessage;
import app.im.user.message.UserMessageCache;

import org.json.JSONException;
import org.json.JSONObject;

public final class FetchChatMessageTask extends BaseAction {
    public JSONObject json;
    public UserMessage message;
    private long fromUid;

    public FetchChatMessageTask() {
        this.maxLevel = 2;
    }

    @Override
    public final void onRun() {
        if (this.json == null) {
            failIMSDKError();
        } else if (this.message != null) {
            failIMSDKError();
        } else {
            try {
                // getLong throws JSONException when the key is missing or not numeric, and that
                // fails the task.
                this.fromUid = this.json.getLong("fromuid");
            } catch (JSONException e) {
                e.printStackTrace();
                failIMSDKError();
                return;
            }
            if (this.fromUid == 0) {
                failIMSDKError();
            }
        }
    }

    @Override
    public final void onLevel(int level) {
        switch (level) {
            case 1:
                loadCid(this.fromUid);
                return;
            case 2:
                this.message = UserMessageCache.getInstance().obtainFromJson(this.json);
                if (this.message == null) {
                    failIMSDKError();
                    return;
                } else if (InputValidator.isValidCustomUserID(this.message.userKey)) {
                    done();
                    return;
                } else {
                    failIMSDKError();
                    return;
                }
            default:
                return;
        }
    }
}
