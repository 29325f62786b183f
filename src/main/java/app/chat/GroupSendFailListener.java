/*
 * Group counterpart of the chat fail listener: on a failed upload it calls onSendFailure with the
 * message once, moving the recording from sending to finished. It skips the callback if that
 * already happened or if sending never began.
 */
package app.chat;

import app.action.BaseAction;
import app.animation.EmojiTextRenderer;

final class GroupSendFailListener implements BaseAction.FailedListener {
    GroupSendFailListener(VoiceRecorder.Recording rec) {
        this.recording = rec;
    }

    @Override
    public final void onActionFailed(String msg) {
        if (recording.finished) {
            EmojiTextRenderer.logError();
            return;
        }
        if (! recording.sending) {
            EmojiTextRenderer.logError();
            return;
        }

        recording.sending = false;
        recording.finished = true;
        if (recording.callback != null) {
            recording.callback.onSendFailure(msg);
        }
    }

    private VoiceRecorder.Recording recording;
}
