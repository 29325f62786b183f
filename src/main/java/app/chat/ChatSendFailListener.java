/*
 * Reports a failed one-to-one voice upload to the recording's callback as onSendFailure with the
 * action's message, at most once. A recording that is already finished, or not marked as sending,
 * triggers EmojiTextRenderer.logError instead.
 */
package app.chat;

import app.action.BaseAction;
import app.animation.EmojiTextRenderer;

final class ChatSendFailListener implements BaseAction.FailedListener {
    ChatSendFailListener(VoiceRecorder.Recording rec) {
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
