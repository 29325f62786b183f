/*
 * Records voice clips with Android's MediaRecorder and sends them as audio messages to a chat user
 * or a group. The singleton keeps a list of Recording objects: a start call finishes any leftovers
 * without sending and starts one new recording, and stopRecording finishes the latest one with the
 * caller's send options. Each Recording runs a 200 ms volume loop on the AppEnv handler while
 * recording. After a stop that should send, it polls every 300 ms until the file loads, then saves
 * the message, updates history and recent lists, and starts an upload whose listeners report back
 * through the shared sending and finished flags.
 */
package app.chat;

import android.media.MediaRecorder;
import android.os.Build;

import am.codec.EncodingUtil;
import am.codec.NotificationCenter;

import app.animation.EmojiTextRenderer;
import app.audio.AudioCache;
import app.audio.AudioFile;
import app.env.AppEnv;
import app.im.recentgroups.RecentGroups;
import app.im.team.message.TeamMessage;
import app.im.team.message.TeamMessageCache;
import app.im.teammsg.TeamChatHistory;
import app.im.teammsg.TeamHistoryStore;
import app.im.user.message.UserMessage;
import app.im.user.message.UserMessageCache;
import app.im.usermsg.RecentContacts;
import app.im.usermsg.UserChatHistory;
import app.im.usermsg.UserHistoryStore;
import app.message.file.FileSendAction;
import app.message.file.UploadMessageTask;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// 语音录制、发送
// @singleton
public final class VoiceRecorder {
    /**
     * Record callbacks report the stop or the file wait; send callbacks come later from the upload
     * listeners, at most once per recording.
     */
    public interface RecordCallback {
        void onRecordSuccess();
        void onRecordFailure(String msg);

        void onSendSuccess();
        void onSendFailure(String msg);
    }

    private VoiceRecorder() {}

    /**
     * The volatile field with the double check in getInstance lets callers skip the lock once the
     * instance is published, while the lock ensures only one instance is built.
     */
    private static volatile VoiceRecorder instance = null;
    public static VoiceRecorder getInstance() {
        if (instance == null) {
            synchronized (VoiceRecorder.class) {
                if (instance == null) {
                    instance = new VoiceRecorder();
                }
            }
        }
        return instance;
    }

    public boolean startChatRecording(String customUserID) {
        // Any playback is stopped first so that it does not run during recording.
        AudioPlayer.getInstance().stop();
        // Leftovers are finished with shouldSend false and a null callback, so they stop without a
        // send or a callback before the list is cleared.
        if (recordings.size() > 0) {
            EmojiTextRenderer.logError();
            for (Recording recording : (ArrayList<Recording>) recordings) {
                // don't send these old recordings
                recording.finish(false, 0, null, 0);
            }
        }
        recordings.clear();
        final Recording recording = new Recording();
        boolean success = recording.startForChat(customUserID);
        // On failure the list stays empty, so a following stopRecording returns false.
        if (!success) {
            EmojiTextRenderer.logError();
            return false;
        }
        recordings.add(recording);
        return true;
    }

    /**
     * Same as startChatRecording, but validates and targets a group ID.
     */
    public boolean startGroupRecording(String groupID) {
        AudioPlayer.getInstance().stop();
        if (recordings.size() > 0) {
            EmojiTextRenderer.logError();
            for (Recording recording : (ArrayList<Recording>) recordings) {
                recording.finish(false, 0, null, 0);
            }
        }
        recordings.clear();
        final Recording recording = new Recording();
        boolean success = recording.startForGroup(groupID);
        if (!success) {
            EmojiTextRenderer.logError();
            return false;
        }
        recordings.add(recording);
        return true;
    }

    public boolean stopRecording(
            boolean shouldSend,
            long timeoutSeconds,
            RecordCallback callback,
            long startTime
    ) {
        // Only the last recording is kept, and earlier ones are finished without sending. For
        // example, with three entries, indexes 0 and 1 are finished, then two removals from the
        // front leave the third. A non-Recording entry aborts with false.
        if (recordings.size() > 1) {
            EmojiTextRenderer.logError();
            for (int i = 0; i < recordings.size() - 1; ++ i) {
                Object recordingObj = recordings.get(i);
                if (! (recordingObj instanceof Recording)) {
                    EmojiTextRenderer.logError();
                    return false;
                }
                ((Recording) recordingObj).finish(false, 0, null, 0);
            }
            while (recordings.size() > 1) {
                recordings.remove(0);
            }
        }
        // Exactly one recording must remain; zero means nothing was started or its start failed.
        if (recordings.size() != 1) {
            EmojiTextRenderer.logError();
            return false;
        }
        Object recordingObj = recordings.get(0);
        if (! (recordingObj instanceof Recording)) {
            EmojiTextRenderer.logError();
            return false;
        }
        Recording recording = (Recording) recordingObj;
        boolean success = recording.finish(shouldSend, timeoutSeconds, callback, startTime);
        // The list is cleared whatever finish returns; a Recording that will send stays reachable
        // through the checker it posted on the handler.
        recordings.clear();
        return success;
    }

    /**
     * One recording session. customUserID holds the chat user ID and groupKey the group ID; the one
     * that is set picks where sendRecording delivers.
     */
    static final class Recording {
        private String customUserID;
        private String groupKey;
        /**
         * Default wait for the file and the upload; finish replaces it only with a positive value.
         */
        private long timeoutSeconds = 10;
        private boolean shouldSend;
        /**
         * Seconds value from the caller, used both as the message key and as the upload start
         * time.
         */
        private long startTime;
        /**
         * Package-private so that the send listeners can call back on the same recording.
         */
        RecordCallback callback;

        private MediaRecorder recorder;
        private AudioFile outputFile;
        /**
         * Grows by 200 per volume tick rather than being read from the recorder, so it is accurate
         * only to one tick.
         */
        private long durationMs;

        // 消息只能发一次
        boolean finished = false;
        /**
         * Set just before the upload action starts; the listeners need it to be true before they
         * report.
         */
        boolean sending = false;

        /**
         * Counts failed loads of the output file since the checker was first posted.
         */
        private int pollCount;

        // 发消息：录制完成后如果要发，要等文件路径好了才能发
        private Runnable timeoutChecker = new Runnable() {
            private Recording parent = Recording.this;

            @Override
            public void run() {
                // Each failed load adds one poll and reposts the checker; a successful load sends
                // at once.
                if (!parent.outputFile.load()) {
                    ++ parent.pollCount;
                    // Polls run every 300 ms, so timeoutSeconds * 10 / 3 polls keep the wait
                    // near that many seconds. The default 10 gives 33 polls, about 9.9 s. On
                    // timeout onRecordFailure("Timeout") is called and nothing is sent.
                    long maxPollCount = parent.timeoutSeconds > 0
                            ? (parent.timeoutSeconds * 10 / 3) : 3;
                    if (parent.pollCount > maxPollCount) {
                        EmojiTextRenderer.logError();
                        if (parent.callback != null) {
                            parent.callback.onRecordFailure("Timeout");
                        }
                        return;
                    } else {
                        // Reposting the same Runnable continues the wait, and pollCount is never
                        // reset, so the limit spans the whole wait.
                        AppEnv.getHandler().postDelayed(parent.timeoutChecker, 300);
                        return;
                    }
                }
                parent.sendRecording();
            }
        };

        /**
         * Runs only while recorder is non-null; besides the volume level, it is the source of
         * durationMs.
         */
        private Runnable volumeUpdater = new Runnable() {
            private Recording parent = Recording.this;

            @Override
            public void run() {
                if (parent.recorder == null) {
                    return;
                }
                // parent.recorder.getMaxAmplitude() 返回 0..32767 的整数
                // 常用 log base 10 来计量
                double rawVolume = parent.recorder.getMaxAmplitude();
                double logVolume = 0;
                // Values 0 and 1 stay at 0 dB, avoiding log10(0). The peak 32767 gives about 90.3,
                // truncated to 90, so the raw range never reaches the cap of 100.
                if (rawVolume > 1) {
                    logVolume = 20 * Math.log10(rawVolume);
                }
                // decibels 用于表示音量

                int dbs = (int) logVolume;
                if (dbs > 100) {
                    dbs = 100;
                }
                // Each tick posts the level, from 0 to 100, under the name volumeUpdated.
                NotificationCenter.getInstance().post("volumeUpdated", dbs);
                // The loop reposts itself every 200 ms until finish sets recorder to null.
                AppEnv.getHandler().postDelayed(parent.volumeUpdater, 200);
                parent.durationMs += 200;
            }
        };

        public Recording() {}

        private boolean startForChat(String customUserID) {
            if (! InputValidator.isValidCustomUserID(customUserID)) {
                EmojiTextRenderer.logError();
                return false;
            }
            // The volume loop is posted before the recorder starts; if startRecorder fails,
            // recorder stays null and the first tick ends the loop.
            AppEnv.getHandler().postDelayed(volumeUpdater, 200);
            // The chat user ID is kept in customUserID; sendRecording uses it to choose the chat
            // path.
            this.customUserID = customUserID;
            return startRecorder();
        }

        private boolean startForGroup(String groupID) {
            if (! InputValidator.isValidGroupID(groupID)) {
                EmojiTextRenderer.logError();
                return false;
            }
            AppEnv.getHandler().postDelayed(volumeUpdater, 200);
            // Only groupKey is set on this path; customUserID keeps its default.
            groupKey = groupID;
            return startRecorder();
        }

        private boolean startRecorder() {
            // At least one target ID must be valid, and a Recording may hold only one recorder, so
            // a second start on the same object fails.
            if (! InputValidator.isValidCustomUserID(customUserID) &&
                    ! InputValidator.isValidGroupID(groupKey)) {
                EmojiTextRenderer.logError();
                return false;
            }
            if (recorder != null) {
                EmojiTextRenderer.logError();
                return false;
            }
            // MediaRecorder needs this order: source, format, encoder, output file, prepare, then
            // start; calling them out of order throws IllegalStateException.
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            // Both branches set AMR_NB; on older SDKs the only difference is an added logError
            // call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            } else {
                EmojiTextRenderer.logError();
                recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            }
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            // .amr file format
            outputFile = AudioCache.getInstance().cacheAudio(null);
            recorder.setOutputFile(outputFile.getFilePath());
            recorder.setOnErrorListener(null);
            try {
                recorder.prepare();
            } catch (IllegalStateException e) {
                e.printStackTrace();
                EmojiTextRenderer.logError();
                EmojiTextRenderer.logToDownloadFile(e.toString());
                // A failed prepare releases the native recorder and clears the field, so
                // startRecorder can run again on this Recording.
                recorder.release();
                recorder = null;
                return false;
            } catch (IOException e) {
                e.printStackTrace();
                EmojiTextRenderer.logError();
                EmojiTextRenderer.logToDownloadFile(e.toString());
                recorder.release();
                recorder = null;
                return false;
            }
            // Recording begins here, and the file fills until finish stops it.
            recorder.start();
            return true;
        }

        /**
         * startTime is stored; it keys the message and is sent as the upload start
         * time. The output file is committed before the recorder stops; a failed commit, or a stop
         * that throws, releases the recorder and returns false with no callback.
         */
        public boolean finish(
                boolean shouldSend,
                long timeoutSeconds,
                RecordCallback callback,
                long startTime
        ) {
            // These are stored before any check, so the send path and the callbacks see the
            // caller's values.
            this.startTime = startTime;
            this.callback = callback;
            if (timeoutSeconds > 0) {
                this.timeoutSeconds = timeoutSeconds;
            }

            // Nothing is sent when the output file is absent. Here stop may throw and is ignored,
            // since release follows regardless.
            boolean success = outputFile.fileExists();
            if (! success) {
                EmojiTextRenderer.logError();
                // The recorder is let go all the same, which also ends the volume loop.
                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                }
                recorder.release();
                recorder = null;
                return false;
            }

            this.shouldSend = shouldSend;
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
                // When not sending, finished is set at once so that sendRecording can never run
                // for this recording, and onRecordSuccess fires before returning.
                if (! this.shouldSend) {
                    finished = true;
                    if (this.callback != null) {
                        this.callback.onRecordSuccess();
                    }
                    return true;
                }

                // wait until file path ready then send it
                AppEnv.getHandler().postDelayed(timeoutChecker, 300);
            } catch (Exception e) {
                // stop throws when no audio has arrived yet, as on a stop right after the start:
                // the recorder is released and the stop reported as failed.
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                    return false;
                }
            }
            // True here means the recorder stopped and, when sending, the file wait was scheduled;
            // the send outcome arrives later through the callback.
            return true;
        }

        private void sendRecording() {
            // An upload that already started, or a closed recording, refuses a second send;
            // shouldSend false means the stop asked not to send.
            if (sending || finished) {
                EmojiTextRenderer.logError();
                return;
            }
            if (!shouldSend) {
                EmojiTextRenderer.logError();
                return;
            }

            // The chat path is taken when customUserID is a valid user ID. Otherwise the group path
            // is taken when groupKey is a valid group ID.
            if (InputValidator.isValidCustomUserID(this.customUserID)) {
                // is chat
                JSONObject json = new JSONObject();
                // A JSON error is reported, and the message still goes out with whatever fields
                // were put.
                try {
                    // fileID carries outputFile.path, and durationInMilliSeconds carries the
                    // tick-counted duration from the volume loop.
                    json.put("fileID", outputFile.path);
                    json.put("durationInMilliSeconds", durationMs);
                    json.put("format", "AMR_NB");
                } catch (JSONException e) {
                    e.printStackTrace();
                    EmojiTextRenderer.logError();
                }

                // The message is looked up by peer and startTime. It is saved, added to history and
                // announced before the upload starts.
                UserMessage message = UserMessageCache.getInstance()
                        .obtainByMsgId(customUserID, startTime);
                message.peerAccount = customUserID;

                message.json = json.toString();
                message.type = UserMessage.UserMessageType.Audio;
                message.save();

                UserChatHistory chatHistory = UserHistoryStore.getInstance()
                        .getChatHistory(customUserID);
                chatHistory.addPlainKey(message.msgId);
                chatHistory.save();

                NotificationCenter.getInstance().postEmpty(chatHistory.getChangeAction());

                // Removing before prepending moves the contact to the front without listing it
                // twice.
                RecentContacts.getInstance().removeByName(customUserID);
                RecentContacts.getInstance().prependByName(customUserID);
                RecentContacts.getInstance().save();
                NotificationCenter.getInstance()
                        .postEmpty(RecentContacts.getInstance().getChangeAction());

                FileSendAction pAction = new FileSendAction();
                // Both listeners share this Recording, so whichever fires first closes it and the
                // other stops at its checks.
                pAction.doneEndListener = new ChatSendDoneListener(this, chatHistory, message);
                pAction.failedListener = new ChatSendFailListener(this);
                // sending must be true before start; otherwise the listeners' not-sending check
                // would skip the callback.
                this.sending = true;

                pAction.message = message;
                pAction.timeout = timeoutSeconds;
                pAction.startTimeSeconds = startTime;
                pAction.start();
            } else if (InputValidator.isValidGroupID(groupKey)) {
                JSONObject json = new JSONObject();
                try {
                    json.put("fileID", outputFile.path);
                    json.put("durationInMilliSeconds", durationMs);
                    json.put("format", "AMR_NB");
                } catch (JSONException e) {
                    e.printStackTrace();
                    EmojiTextRenderer.logError();
                }

                // The group ID is parsed as hexadecimal into the team ID; 0 is treated as a parse
                // failure, and nothing is saved or uploaded.
                long teamID = EncodingUtil.parseHexLong(groupKey);
                if (teamID == 0) {
                    EmojiTextRenderer.logError();
                } else {
                    TeamMessage message = TeamMessageCache.getInstance()
                            .obtainByMsgId(teamID, startTime);
                    message.teamId = teamID;
                    message.json = json.toString();
                    message.type = TeamMessage.TeamMessageType.Audio;
                    message.save();

                    TeamChatHistory chatHistory = TeamHistoryStore.getInstance()
                            .getChatHistory(teamID);
                    chatHistory.addPlainKey(message.msgId);
                    chatHistory.save();
                    NotificationCenter.getInstance().postEmpty(chatHistory.getChangeAction());

                    // Recent groups are keyed by the string group ID, while the message and the
                    // history use the parsed team ID.
                    RecentGroups.getInstance().prependTeamId(groupKey);
                    RecentGroups.getInstance().save();
                    NotificationCenter.getInstance()
                            .postEmpty("IMMyRecentGroupsDataChanged");

                    // Group audio goes through UploadMessageTask instead of FileSendAction, with
                    // the group listeners.
                    UploadMessageTask pAction = new UploadMessageTask();
                    pAction.doneEndListener = new GroupSendDoneListener(this, chatHistory, message);
                    pAction.failedListener = new GroupSendFailListener(this);
                    this.sending = true;

                    pAction.message = message;
                    pAction.timeout = timeoutSeconds;
                    pAction.startTimeSeconds = startTime;
                    pAction.start();
                }
            } else {
                // When neither ID is valid, nothing is sent and onRecordSuccess is not called.
                EmojiTextRenderer.logError();
                return;
            }
            // Reached after either send branch; the upload's own result is reported later through
            // onSendSuccess or onSendFailure.
            if (callback != null) {
                callback.onRecordSuccess();
            }
        }

        /**
         * Builds and uploads the chat message like the chat branch of sendRecording, but checks
         * neither sending, finished nor shouldSend, prepends the contact without first removing
         * it, and calls no onRecordSuccess.
         */
        private void sendToChat() {
            JSONObject json = new JSONObject();
            try {
                json.put("fileID", outputFile.path);
                json.put("durationInMilliSeconds", durationMs);
                json.put("format", "AMR_NB");
            } catch (JSONException e) {
                e.printStackTrace();
                EmojiTextRenderer.logError();
            }

            UserMessage message = UserMessageCache.getInstance()
                    .obtainByMsgId(customUserID, startTime);
            message.peerAccount = customUserID;

            message.json = json.toString();
            message.type = UserMessage.UserMessageType.Audio;
            message.save();

            UserChatHistory chatHistory = UserHistoryStore.getInstance()
                    .getChatHistory(customUserID);
            chatHistory.addPlainKey(message.msgId);
            chatHistory.save();

            NotificationCenter.getInstance().postEmpty(chatHistory.getChangeAction());

            RecentContacts.getInstance().prependByName(customUserID);
            RecentContacts.getInstance().save();
            NotificationCenter.getInstance()
                    .postEmpty(RecentContacts.getInstance().getChangeAction());

            FileSendAction pAction = new FileSendAction();
            pAction.doneEndListener = new ChatSendDoneListener(this, chatHistory, message);
            pAction.failedListener = new ChatSendFailListener(this);
            this.sending = true;

            pAction.message = message;
            pAction.timeout = timeoutSeconds;
            pAction.startTimeSeconds = startTime;
            pAction.start();
        }

        /**
         * Group counterpart of sendToChat: it takes the same steps as the group branch of
         * sendRecording and returns early when the hex group ID parses to 0, without the checks or
         * onRecordSuccess.
         */
        private void sendToGroup() {
            JSONObject json = new JSONObject();
            try {
                json.put("fileID", outputFile.path);
                json.put("durationInMilliSeconds", durationMs);
                json.put("format", "AMR_NB");
            } catch (JSONException e) {
                e.printStackTrace();
                EmojiTextRenderer.logError();
            }

            long teamID = EncodingUtil.parseHexLong(groupKey);
            if (teamID == 0) {
                EmojiTextRenderer.logError();
                return;
            }
            TeamMessage message = TeamMessageCache.getInstance()
                    .obtainByMsgId(teamID, startTime);
            message.teamId = teamID;
            message.json = json.toString();
            message.type = TeamMessage.TeamMessageType.Audio;
            message.save();

            TeamChatHistory chatHistory = TeamHistoryStore.getInstance()
                    .getChatHistory(teamID);
            chatHistory.addPlainKey(message.msgId);
            chatHistory.save();
            NotificationCenter.getInstance().postEmpty(chatHistory.getChangeAction());

            RecentGroups.getInstance().prependTeamId(groupKey);
            RecentGroups.getInstance().save();
            NotificationCenter.getInstance()
                    .postEmpty("IMMyRecentGroupsDataChanged");

            UploadMessageTask pAction = new UploadMessageTask();
            pAction.doneEndListener = new GroupSendDoneListener(this, chatHistory, message);
            pAction.failedListener = new GroupSendFailListener(this);
            this.sending = true;

            pAction.message = message;
            pAction.timeout = timeoutSeconds;
            pAction.startTimeSeconds = startTime;
            pAction.start();
        }
    }

    /**
     * Raw list of active recordings. The start methods leave it with at most one, and because it
     * is untyped, stopRecording checks each element's type.
     */
    private ArrayList recordings = new ArrayList();
}
