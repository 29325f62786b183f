/*
 * Sends a team message in two levels and uploads a payload first when the message needs one. onRun
 * rejects unusable messages and turns a null json into an empty string. Level 1 picks the payload
 * by type: long Normal or Custom text becomes a stored file and a new file-text outgoingMessage,
 * Audio and Photo take their cached bytes, and every other type skips straight to level 2. The
 * upload callback re-keys the local copy to the upload's fileId and points outgoingMessage at it.
 * Level 2 sends outgoingMessage if it is set and message otherwise, and onDone or onFailed records
 * resultCode and posts the message's change action.
 */
package app.message.file;

import am.codec.EncodingUtil;
import am.codec.NotificationCenter;
import app.action.BaseAction;
import app.filedownload.FileUploadTask;
import app.chat.InputValidator;
import app.chat.MyselfManager;
import app.im.team.message.TeamMessage;
import app.im.team.message.TeamMessage.TeamMessageType;
import app.im.team.message.TeamMessageCache;
import app.audio.AudioCache;
import app.audio.AudioFile;
import app.image.ImageCache;
import app.image.ImageFile;

import java.io.UnsupportedEncodingException;

/**
 * Prepares and sends a team message. Level 1 uploads any attached payload, and level 2 sends the
 * result through SendTeamMessageTask. resultCode is set to 1 when started, 0 on success and -1 on
 * failure, and is saved each time.
 */
public final class UploadMessageTask extends BaseAction {
    /**
     * Text longer than this is sent as an uploaded file. The value matches SendTeamMessageTask's
     * 400-character body limit.
     */
    private static int maxTextLength = 400;
    // Maps message types to the case numbers used in the switches below
    private static int[] typeIndexMap;
    /**
     * Payload given to FileUploadTask.data at level 1. It holds the UTF-8 bytes of the encoded
     * text for long text, or the cached audio or image bytes.
     */
    private byte[] fileBytes;
    public TeamMessage message;
    /**
     * Message that level 2 sends in place of message. It is a new file-text message for long text,
     * or message itself after an audio or photo upload. It stays null for every type that skips
     * the upload.
     */
    private TeamMessage outgoingMessage;

    public UploadMessageTask() {
        this.maxLevel = 2;
    }

    /**
     * Fails without starting when message is null. Otherwise it starts the base action, then marks
     * message as in progress with resultCode 1 and saves it.
     */
    @Override
    public final void start() {
        if (this.message == null) {
            failIMSDKError();
            return;
        }
        super.start();
        this.message.resultCode = 1;
        this.message.save();
    }

    @Override
    public final void onDone() {
        // Same length test as level 1. A long message was sent as outgoingMessage, so outgoingMessage
        // is marked sent and its server id and time are copied back into message.
        if (this.message.json.length() > maxTextLength) {
            this.outgoingMessage.resultCode = 0;
            this.outgoingMessage.save();
            this.message.serverId = this.outgoingMessage.serverId;
            this.message.time = this.outgoingMessage.time;
        }
        // The change action is posted last, after storeAfterSend and after resultCode 0 has been
        // saved, so the saved state already shows success when it goes out.
        TeamMessageCache.getInstance().storeAfterSend(this.message);
        this.message.resultCode = 0;
        this.message.save();
        NotificationCenter.getInstance().postEmpty(this.message.getChangeAction());
    }

    /**
     * Records failure as resultCode -1, saves it and posts the same change action as onDone, then
     * calls MyselfManager.init after obtaining its instance. msg is not used.
     */
    @Override
    public final void onFailed(String msg) {
        this.message.resultCode = -1;
        this.message.save();
        NotificationCenter.getInstance().postEmpty(this.message.getChangeAction());
        MyselfManager.getInstance();
        MyselfManager.init();
    }

    /**
     * Rejects, in order, a null message, a null type, a Unit type, a flagged message and an
     * invalid team id. A msgId of 0 also fails, but only after json has been defaulted.
     */
    @Override
    public final void onRun() {
        if (this.message == null) {
            failIMSDKError();
            return;
        }
        if (this.message.type == null) {
            failIMSDKError();
            return;
        } else if (this.message.type == TeamMessageType.Unit) {
            failIMSDKError();
            return;
        } else if (this.message.flagged) {
            failIMSDKError();
            return;
        } else if (!InputValidator.isValidTeamID(this.message.teamId)) {
            failIMSDKError();
            return;
        } else {
            // No length limit applies here, unlike SendTeamMessageTask; over-long text is handled at
            // level 1.
            if (this.message.json == null) {
                // The empty string keeps the length checks in level 1 and onDone from reading a
                // null json. With length 0 the message never takes the long-text path.
                this.message.json = "";
            }
            if (this.message.msgId == 0) {
                failIMSDKError();
            }
        }
    }

    @Override
    public final void onLevel(int level) {
        switch (level) {
            case 1:
                // The index map turns the enum ordinal into fixed case numbers. Normal 1, Custom
                // 13, Audio 3 and Photo 4 can reach an upload. Every other type goes to default,
                // and so does a constant absent at runtime whose slot stays 0.
                switch (buildTypeIndexMap()[this.message.type.ordinal()]) {
                    case 1:
                    case 13:
                        // Long text is stored in a file and uploaded, then sent as a file-text message
                        if (this.message.json.length() > maxTextLength) {
                            // Example: a 401-character Normal text is stored as a record here. A
                            // 400-character one fails the test and goes to nextLevel with
                            // outgoingMessage still null, so level 2 sends message unchanged.
                            CachedFileRecord record = FileRegistry.getInstance().createNew(this.message.json);
                            record.save();
                            try {
                                // The upload payload is the encoded text, which createNew keeps in
                                // record.filePath.
                                this.fileBytes = EncodingUtil.base64Encode(record.filePath).getBytes("UTF8");
                                this.outgoingMessage = new TeamMessage();
                                this.outgoingMessage.userKey = MyselfManager.getInstance().getName();
                                this.outgoingMessage.teamId = this.message.teamId;
                                this.outgoingMessage.msgId = this.message.msgId;
                                // Only Normal and Custom reach this point, so any other type here
                                // is Custom and becomes CustomFileText.
                                if (this.message.type == TeamMessageType.Normal) {
                                    this.outgoingMessage.type = TeamMessageType.NormalFileText;
                                } else {
                                    this.outgoingMessage.type = TeamMessageType.CustomFileText;
                                }
                                // The outgoing message carries the record key as its body instead
                                // of the text.
                                this.outgoingMessage.json = record.fileKey;
                                // break leaves the inner switch and falls through to the upload
                                // code below rather than returning.
                                break;
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                failIMSDKError();
                                return;
                            }
                        }
                        nextLevel();
                        return;
                    case 3:
                        AudioFile audioFile = AudioCache.getInstance().getAudio(this.message.getFileId());
                        // Empty in-memory data is read from the file; the task fails when neither
                        // holds any bytes.
                        if ((audioFile.data == null || audioFile.data.length == 0) && !audioFile.load()) {
                            failIMSDKError();
                            return;
                        }
                        if (!audioFile.fileExists()) {
                            audioFile.save();
                        }
                        this.fileBytes = audioFile.data;
                        break;
                    case 4:
                        ImageFile imageFile = ImageCache.getInstance().getImage(this.message.getFileId());
                        // The image fails only when its bytes are empty and its file is also
                        // absent. A missing file is written before the bytes are taken.
                        if ((imageFile.data == null || imageFile.data.length == 0) && !imageFile.fileExists()) {
                            failIMSDKError();
                            return;
                        }
                        if (!imageFile.fileExists()) {
                            imageFile.save();
                        }
                        this.fileBytes = imageFile.data;
                        break;
                    default:
                        nextLevel();
                        return;
                }
                // The upload reports failure through errorListener, which passes the upload's
                // message on to fail, and reports success through doneEndListener.
                final FileUploadTask task = new FileUploadTask();
                task.errorListener = new ErrorListener() {
                    @Override
                    public void onError(String errMsg) {
                        UploadMessageTask.this.fail(errMsg);
                    }
                };
                final UploadMessageTask uploadTask = this;
                // After upload, the local copy is renamed to the server's result path and saved
                // under that key. outgoingMessage then takes the result and level 2 sends it.
                task.doneEndListener = new DoneEndListener() {
                    @Override
                    public void onActionDoneEnd() {
                        CachedFileRecord obtainFromFile;
                        // This call resolves to the listener's own buildTypeIndexMap, which builds
                        // and caches a separate copy of the same mapping.
                        switch (buildTypeIndexMap()[uploadTask.message.type.ordinal()]) {
                            case 1:
                            case 13:
                                // Only long text creates an outgoingMessage at level 1; reaching this
                                // point without one fails the task.
                                if (uploadTask.outgoingMessage == null) {
                                    uploadTask.failIMSDKError();
                                    return;
                                }
                                // The record for the outgoing message's file id must exist and
                                // have its file present. Otherwise the task fails. When both hold,
                                // the record is deleted, re-keyed in the registry from its old key
                                // to task.fileId, and saved under the new key.
                                obtainFromFile = FileRegistry.getInstance().getOrCreate(uploadTask.outgoingMessage.getFileId());
                                if (obtainFromFile == null) {
                                    uploadTask.failIMSDKError();
                                    return;
                                } else if (obtainFromFile.fileExists()) {
                                    obtainFromFile.delete();
                                    FileRegistry.getInstance().rename(obtainFromFile.fileKey, task.fileId);
                                    obtainFromFile.fileKey = task.fileId;
                                    obtainFromFile.save();
                                    break;
                                } else {
                                    uploadTask.failIMSDKError();
                                    return;
                                }
                            case 3:
                                // For audio and photo the message itself is what level 2 sends, so
                                // outgoingMessage points at it.
                                uploadTask.outgoingMessage = uploadTask.message;
                                AudioFile audioFile = AudioCache.getInstance().getAudio(uploadTask.message.getFileId());
                                audioFile.delete();
                                // Audio deletes before renaming in the cache, while the photo case
                                // below renames before deleting. Both then save under task.fileId.
                                AudioCache.getInstance().renameAudio(audioFile.path, task.fileId);
                                audioFile.path = task.fileId;
                                audioFile.save();
                                break;
                            case 4:
                                uploadTask.outgoingMessage = uploadTask.message;
                                ImageFile imageFile = ImageCache.getInstance().getImage(uploadTask.message.getFileId());
                                ImageCache.getInstance().renameImage(imageFile.key, task.fileId);
                                imageFile.delete();
                                imageFile.key = task.fileId;
                                imageFile.save();
                                break;
                            // Any type that did not upload fails here.
                            default:
                                uploadTask.failIMSDKError();
                                return;
                        }
                        // Given a non-null message, each break above leaves outgoingMessage
                        // non-null, so this check only guards an unexpected null.
                        if (uploadTask.outgoingMessage == null) {
                            uploadTask.failIMSDKError();
                            return;
                        }
                        // outgoingMessage takes the upload result path before level 2 sends it.
                        uploadTask.outgoingMessage.setFileId(task.fileId);
                        uploadTask.nextLevel();
                    }

                    // Per-listener cache for the method below. Each new listener builds its map
                    // once, on first use.
                    private int[] cachedTypeIndexMap = null;

                    // Builds the same ordinal-to-case mapping as the class's static
                    // buildTypeIndexMap, so this callback's switch agrees with level 1.
                    private int[] buildTypeIndexMap() {
                        if (this.cachedTypeIndexMap != null) {
                            return this.cachedTypeIndexMap;
                        }
                        int[] ret = new int[TeamMessageType.values().length];
                        try {
                            ret[TeamMessageType.Audio.ordinal()] = 3;
                        } catch (NoSuchFieldError e) {
                        }
                        try {
                            ret[TeamMessageType.Custom.ordinal()] = 13;
                        } catch (NoSuchFieldError e2) {
                        }
                        try {
                            ret[TeamMessageType.CustomFileText.ordinal()] = 14;
                        } catch (NoSuchFieldError e3) {
                        }
                        try {
                            ret[TeamMessageType.IMSDKGroupDeleted.ordinal()] = 11;
                        } catch (NoSuchFieldError e4) {
                        }
                        try {
                            ret[TeamMessageType.IMSDKGroupInfoUpdate.ordinal()] = 8;
                        } catch (NoSuchFieldError e5) {
                        }
                        try {
                            ret[TeamMessageType.IMSDKGroupNewUser.ordinal()] = 9;
                        } catch (NoSuchFieldError e6) {
                        }
                        try {
                            ret[TeamMessageType.IMSDKGroupQuit.ordinal()] = 12;
                        } catch (NoSuchFieldError e7) {
                        }
                        try {
                            ret[TeamMessageType.IMSDKGroupUserRemoved.ordinal()] = 10;
                        } catch (NoSuchFieldError e8) {
                        }
                        try {
                            ret[TeamMessageType.Normal.ordinal()] = 1;
                        } catch (NoSuchFieldError e9) {
                        }
                        try {
                            ret[TeamMessageType.NormalFileText.ordinal()] = 5;
                        } catch (NoSuchFieldError e10) {
                        }
                        try {
                            ret[TeamMessageType.Photo.ordinal()] = 4;
                        } catch (NoSuchFieldError e11) {
                        }
                        try {
                            ret[TeamMessageType.System.ordinal()] = 6;
                        } catch (NoSuchFieldError e12) {
                        }
                        try {
                            ret[TeamMessageType.Unit.ordinal()] = 2;
                        } catch (NoSuchFieldError e13) {
                        }
                        try {
                            ret[TeamMessageType.Video.ordinal()] = 7;
                        } catch (NoSuchFieldError e14) {
                        }
                        this.cachedTypeIndexMap = ret;
                        return ret;
                    }
                };
                // Reached only by long text, audio and photo, because every other path returns
                // through nextLevel or a failure.
                task.data = this.fileBytes;
                task.start();
                return;
            case 2:
                SendTeamMessageTask sendTask = new SendTeamMessageTask();
                // Long text and uploaded media send outgoingMessage. All other types send message as
                // it is.
                if (this.outgoingMessage != null) {
                    sendTask.message = this.outgoingMessage;
                } else {
                    sendTask.message = this.message;
                }
                // A successful send finishes this task with done. A send error fails it with
                // failIMSDKError, and the send's error message is dropped.
                sendTask.doneEndListener = new DoneEndListener() {
                    @Override
                    public void onActionDoneEnd() {
                        UploadMessageTask.this.done();
                    }
                };
                sendTask.errorListener = new ErrorListener() {
                    @Override
                    public void onError(String errMsg) {
                        UploadMessageTask.this.failIMSDKError();
                    }
                };
                sendTask.start();
                return;
            default:
                return;
        }
    }

    /**
     * Fills the static typeIndexMap lazily on the first call and returns the same array
     * afterwards. Each assignment sits in its own try: a constant missing from TeamMessageType at
     * runtime throws NoSuchFieldError, which is skipped and leaves its slot at 0. Any ordinal left
     * at 0 hits default in the switches.
     */
    private static int[] buildTypeIndexMap() {
        if (typeIndexMap != null) {
            return typeIndexMap;
        }
        int[] ret = new int[TeamMessageType.values().length];
        try {
            ret[TeamMessageType.Audio.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        try {
            ret[TeamMessageType.Custom.ordinal()] = 13;
        } catch (NoSuchFieldError e2) {
        }
        try {
            ret[TeamMessageType.CustomFileText.ordinal()] = 14;
        } catch (NoSuchFieldError e3) {
        }
        try {
            ret[TeamMessageType.IMSDKGroupDeleted.ordinal()] = 11;
        } catch (NoSuchFieldError e4) {
        }
        try {
            ret[TeamMessageType.IMSDKGroupInfoUpdate.ordinal()] = 8;
        } catch (NoSuchFieldError e5) {
        }
        try {
            ret[TeamMessageType.IMSDKGroupNewUser.ordinal()] = 9;
        } catch (NoSuchFieldError e6) {
        }
        try {
            ret[TeamMessageType.IMSDKGroupQuit.ordinal()] = 12;
        } catch (NoSuchFieldError e7) {
        }
        try {
            ret[TeamMessageType.IMSDKGroupUserRemoved.ordinal()] = 10;
        } catch (NoSuchFieldError e8) {
        }
        try {
            ret[TeamMessageType.Normal.ordinal()] = 1;
        } catch (NoSuchFieldError e9) {
        }
        try {
            ret[TeamMessageType.NormalFileText.ordinal()] = 5;
        } catch (NoSuchFieldError e10) {
        }
        try {
            ret[TeamMessageType.Photo.ordinal()] = 4;
        } catch (NoSuchFieldError e11) {
        }
        try {
            ret[TeamMessageType.System.ordinal()] = 6;
        } catch (NoSuchFieldError e12) {
        }
        try {
            ret[TeamMessageType.Unit.ordinal()] = 2;
        } catch (NoSuchFieldError e13) {
        }
        try {
            ret[TeamMessageType.Video.ordinal()] = 7;
        } catch (NoSuchFieldError e14) {
        }
        typeIndexMap = ret;
        return ret;
    }
}
