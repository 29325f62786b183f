/*
 * Success listener for a group voice upload: it marks the team message sent in the team history
 * and saves it. Then, only if the shared recording is still sending and not finished, it flips
 * those flags and calls onSendSuccess.
 */
package app.chat;

import app.action.BaseAction;
import app.animation.EmojiTextRenderer;
import app.im.team.message.TeamMessage;
import app.im.teammsg.TeamChatHistory;

final class GroupSendDoneListener implements BaseAction.DoneEndListener {
    private VoiceRecorder.Recording recording;
    private final TeamChatHistory teamChatHistory;
    private final TeamMessage teamMessage;

    GroupSendDoneListener(
            VoiceRecorder.Recording recording,
            TeamChatHistory teamChatHistory,
            TeamMessage teamMessage
    ) {
        this.recording = recording;
        this.teamChatHistory = teamChatHistory;
        this.teamMessage = teamMessage;
    }

    @Override
    public final void onActionDoneEnd() {
        // The history is saved even when the checks below stop the callback.
        teamChatHistory.markAsSent(teamMessage);
        teamChatHistory.save();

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
            recording.callback.onSendSuccess();
        }
    }
}
