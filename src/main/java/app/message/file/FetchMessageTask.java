/*
 * Builds a TeamMessage from a JSON object in two levels. onRun checks that json is set, that
 * message is still unset and that json carries a non-zero "fromuid". Level 1 calls loadCid with
 * that id, and level 2 obtains the message from TeamMessageCache. A userKey that fails
 * isValidCustomUserID fails the task.
 */
package app.message.file;

import app.action.BaseAction;
import app.chat.InputValidator;
import app.im.team.message.TeamMessage;
import app.im.team.message.TeamMessageCache;

import org.json.JSONException;
import org.json.JSONObject;

public final class FetchMessageTask extends BaseAction {
    public JSONObject json;
    public TeamMessage message;
    private long fromUid;

    public FetchMessageTask() {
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
                this.message = TeamMessageCache.getInstance().obtainFromJson(this.json);
                // A null result from obtainFromJson still completes the task with done, leaving
                // message null for the caller.
                if (this.message == null) {
                    done();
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

    /**
     * Overridden with an empty body and no call to super, so completion runs no base onDone work.
     */
    @Override
    public final void onDone() {
    }
}
