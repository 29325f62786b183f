/*
 * Sends one user message as a two-level action: level 1 uploads any payload, level 2 sends the
 * message, and onDone or onFailed persist the outcome and post a change notification. Text longer
 * than textLimit is written to a numbered cached file, uploaded as Base64 bytes, and replaced by a
 * file-text message whose json is that file key. Audio and image messages upload their cached
 * bytes, and other types go straight to level 2. After upload the cached item is re-keyed to the
 * server's fileId, which the message sent at level 2 carries.
 */
package app.message.file;

import am.codec.EncodingUtil;
import am.codec.JsonConfig;
import am.codec.NotificationCenter;
import app.chat.InputValidator;
import app.chat.MyselfManager;
import app.im.user.message.UserMessage;
import app.im.user.message.UserMessage.UserMessageType;
import app.im.user.message.UserMessageCache;
import app.audio.AudioCache;
import app.audio.AudioFile;
import app.image.ImageCache;
import app.image.ImageFile;
import app.action.BaseAction;
import app.filedownload.FileUploadTask;
import app.animation.EmojiTextRenderer;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public final class
FileSendAction extends BaseAction
{
    /**
     * Message actually sent at level 2 when set: a new file-text message for long text, or message
     * itself for audio and photo.
     */
    private UserMessage outgoingMessage;

    /**
     * Set by the caller before start; start and onRun fail the action when it is null.
     */
    public UserMessage message;
    /**
     * Bytes handed to the upload task, filled by whichever level-1 branch applies.
     */
    private byte[] content;
    /**
     * Length limit in characters; json longer than this goes through the file upload path.
     */
    private static int textLimit = 400;

	public
    FileSendAction()
    {
        // Two levels: upload at 1, send at 2.
        maxLevel = 2;
    }

	@Override
	public final void
    start()
    {
        if(message == null)
        {
            failIMSDKError();
            return ;
        }
        super.start();

        // Marks the message as in progress (1) and persists it; onDone sets 0 and onFailed -1.
        message.resultCode = 1;
        if(!message.save())
        {
            failIMSDKError();
            return ;
        }
    }

	@Override
	public final void
    onRun()
    {
        if(message == null)
        {
            failIMSDKError();
            return ;
        }

        if(message.type == null)
        {
            failIMSDKError();
            return ;
        }
        // Unit maps to code 2 and has no upload or send branch, so it is rejected up front.
        if(message.type == UserMessage.UserMessageType.Unit)
        {
            failIMSDKError();
            return ;
        }
        if(message.flagged)
        {
            failIMSDKError();
            return ;
        }
        if(!InputValidator.isValidCustomUserID(message.peerAccount))
        {
            failIMSDKError();
            return ;
        }

        // A null json becomes empty so the length checks in onLevel and onDone cannot dereference
        // null.
        if(message.json == null)
        {
            message.json = "";
        }

        // An invalid sender defaults to the current user; any other valid sender is rejected
        // below, so only own messages are sent.
        if(!InputValidator.isValidCustomUserID(message.userKey))
        {
            message.userKey = MyselfManager.getInstance().getName();
        }
        if(!message.userKey.equals(MyselfManager.getInstance().getName()))
        {
            failIMSDKError();
            return ;
        }

        if(message.msgId == 0)
        {
            failIMSDKError();
            return ;
        }
    }

	@Override
	public final void
    onLevel(int level)
    {
		switch (level)
        {
            case   1 :
            {
				// Codes come from getTypeMap: 1 (Normal) and 15 (Custom) are text, 3 is audio, 4
				// is photo; any other code, including 0 for an unmapped type, skips the upload.
				switch (getTypeMap()[message.type.ordinal()])
                {
                    case 1  :
				    case 15 :
                    {
						// With a limit of 400, a 401-character json takes the file path while a
						// 400-character one goes to level 2 unchanged.
						if (message.json.length() > textLimit)
                        {

                            //put to file

                            CachedFile file = CachedFileRegistry.getInstance().createNew(message.json);
                            // Writing the record now is what the done listener later relies on
                            // when it requires fileExists.
                            file.save();
                            try
                            {
                                // The upload payload is the Base64 form of the text held in
                                // filePath, as UTF-8 bytes.
                                content = EncodingUtil.base64Encode(file.filePath).getBytes("UTF8");
                            }
                            catch (
                        UnsupportedEncodingException e)
                            {
                                e.printStackTrace();
                                failIMSDKError();
                                return ;
                            }

                            // The replacement message copies sender, peer and msgId; only codes 1
                            // and 15 reach here, so a non-Normal type is Custom and becomes
                            // CustomFileText.
                            outgoingMessage = new UserMessage();
                            outgoingMessage.userKey = MyselfManager.getInstance().getName();
                            outgoingMessage.peerAccount = message.peerAccount;
                            outgoingMessage.msgId = message.msgId;
                            if(message.type == UserMessage.UserMessageType.Normal)
                            {
						        outgoingMessage.type = UserMessage.UserMessageType.NormalFileText;
                            }
                            else
                            {
						        outgoingMessage.type = UserMessage.UserMessageType.CustomFileText;
                            }
						    // The file key, not the text, becomes the body; the done listener
						    // reads it back to find the record.
						    outgoingMessage.json = file.fileKey;

						}
                        else
                        {
							nextLevel();
                            return ;
						}
                        break ;
					}
                    case 3 :
                    {
                        // Audio must already hold its bytes in memory; no reload is tried, unlike
                        // images below.
                        AudioFile audio = AudioCache.getInstance().getAudio(message.getFileId());

                        if(audio.data == null || audio.data.length == 0)
                        {
                            failIMSDKError();
                            return ;
                        }
                        // The local copy is written first if missing so the done listener can
                        // delete and re-save it under the new key.
                        if(!audio.fileExists())
                        {
                            audio.save();
                        }
                        content = audio.data;
                        break ;
                    }
                    case 4 :
                    {
                        ImageFile image = ImageCache.getInstance().getImage(message.getFileId());

                        // Empty image bytes are reloaded from disk, and the action fails only if
                        // that load fails.
                        if(image.data == null || image.data.length == 0)
                        {
                            if(!image.load())
                            {
                                failIMSDKError();
                                return ;
                            }
                        }
                        if(!image.fileExists())
                        {
                            image.save();
                        }
                        content = image.data;
                        break ;
                    }
					default :
					{
                        nextLevel();
                        return ;
                    }
				}

                //upload

				FileUploadTask task = new FileUploadTask();
                // An upload failure fails the whole action with the task's error string.
                task.failedListener = new FailedListener()
                {
				    @Override
				    public final void
                    onActionFailed(String err)
                    {
					    fail(err);
				    }
                };
                // Runs after a successful upload: moves the cached item from its local key to the
                // server's fileId, then advances to level 2.
                task.doneListener = new DoneListener()
                {
				    @Override
				    public final void
                    onActionDone()
                    {
                        switch (getTypeMap()[message.type.ordinal()])
                        {
                            case 1  :
				            case 15 :
                            {
                                // Only long text sets outgoingMessage at level 1, so reaching here
                                // without it fails.
                                if(outgoingMessage == null)
                                {
                                    failIMSDKError();
                                    return ;
                                }
                                // Looks up the record by the key stored in the message body;
                                // createNew registered it in the map, so it is normally returned
                                // without a reload.
                                CachedFile file = CachedFileRegistry.getInstance().getOrCreate(outgoingMessage.json);

                                if(file == null)
                                {
                                    failIMSDKError();
                                    return ;
                                }
                                if(!file.fileExists())
                                {
                                    failIMSDKError();
                                    return ;
                                }
                                // delete runs before fileKey changes, so it acts on the name
                                // isEnabled derives from the old key; save afterwards writes under
                                // the MD5 of the server fileId.
                                file.delete();
                                CachedFileRegistry.getInstance().rename(file.fileKey, task.fileId);
                                file.fileKey = task.fileId;
                                file.save();
                                break ;
                            }
                            case 3 :
                            {
				                // For audio the original message is the one sent at level 2.
				                outgoingMessage = message;

                                AudioFile audio = AudioCache.getInstance().getAudio(message.getFileId());

                                audio.delete();
				                // The cache entry is renamed from the old path to the fileId
				                // before the path field itself changes.
				                AudioCache.getInstance().renameAudio(audio.path, task.fileId);
				                audio.path = task.fileId;
                                audio.save();
                                break ;
                            }
                            case 4 :
                            {
				                // For photos too the original message is sent.
				                outgoingMessage = message;

                                ImageFile image = ImageCache.getInstance().getImage(message.getFileId());

				                // Here the cache entry is renamed before delete, whereas audio
				                // deletes first; both delete before the key field changes.
				                ImageCache.getInstance().renameImage(image.key, task.fileId);
                                image.delete();
				                image.key = task.fileId;
                                image.save();
                                break ;
                            }
					        // The type was already routed to an upload at level 1, so a code
					        // without a branch here is treated as an error.
					        default :
					        {
							    failIMSDKError();
                                return ;
                            }
                        }
                        if(outgoingMessage == null)
                        {
                            failIMSDKError();
                            return ;
                        }

						// This applies to outgoingMessage because that is the message level 2
						// sends.
						outgoingMessage.setFileId(task.fileId);

						nextLevel();
                    }
                };

                // Upload progress is passed straight through as this action's progress.
                task.progressListener = new ProgressListener()
                {
				    @Override
				    public final void
                    onActionPartiallyDone(double progress)
                    {
					    reportProgress(progress);
				    }
                };

			    // content was set by the text, audio or image branch; the default branch returned
			    // before reaching here.
			    task.data = content;

				task.start();
                break ;
            }
            case  2 :
            {
                SendUserMessageTask task = new SendUserMessageTask();

                // Short text and types without an upload leave outgoingMessage null, so the
                // original message is sent.
                if(outgoingMessage != null)
                {
				    task.message = outgoingMessage;
                }
                else
                {
				    task.message = message;
                }
			    // Completion of the send completes this whole action through done.
			    task.doneEndListener = new DoneEndListener()
                {
				    @Override
				    public final void
                    onActionDoneEnd()
                    {
					    done();
				    }
                };
                task.failedListener = new BaseAction.FailedListener()
                {
				    @Override
				    public final void
                    onActionFailed(String err)
                    {
					    fail(err);
				    }
                };

			    task.start();
                break ;
            }
            // Only levels 1 and 2 do work; any other level is ignored.
            default :
            {
                break ;
            }
        }
    }

	@Override
	public final void
    onDone()
    {
        // The same length test as level 1 picks out the long-text case, where outgoingMessage was
        // sent; its state is saved and the server id and time are copied to the original so the
        // local record matches what was sent.
        if(message.json.length() > textLimit)
        {
            outgoingMessage.resultCode = 0;
            outgoingMessage.save();

            message.serverId = outgoingMessage.serverId;
            message.time = outgoingMessage.time;
        }
        // Only the original message is stored in the cache and notified about, even when a
        // replacement was sent.
        UserMessageCache.getInstance().storeAfterSend(message);

        message.resultCode = 0;
        message.save();

        NotificationCenter.getInstance().postEmpty(message.getChangeAction());
    }

	@Override
	public final void
    onFailed(String err)
    {
        // Failure is persisted as -1 and observers are told so they can show the failed state.
        message.resultCode = -1;
        message.save();

        NotificationCenter.getInstance().postEmpty(message.getChangeAction());
    }

    /**
     * Cached mapping from UserMessageType ordinal to an integer code; types not listed keep 0.
     */
    private static int[] typeMap;

	private static int[]
    getTypeMap()
    {
        // The field is read without locking, so two threads may each build the map; both produce
        // the same contents.
        int[] map = typeMap;
        if (typeMap != null)
        {
            return map;
        }
        // Sized by the current enum, so every ordinal has a slot and unlisted types read 0.
        map = new int[UserMessage.UserMessageType.values().length];
        try
        {
            // Each assignment sits in its own try so a constant missing from the enum at run time
            // (NoSuchFieldError) leaves just that slot at 0 instead of aborting the whole map.
            map[UserMessageType.Audio.ordinal()] = 3;
        }
        catch (
        NoSuchFieldError noSuchFieldError)
        {

        }
        try
        {
            map[UserMessageType.Custom.ordinal()] = 15;
        }
        catch (
        NoSuchFieldError noSuchFieldError)
        {

        }
        try
        {
            map[UserMessageType.CustomFileText.ordinal()] = 16;
        }
        catch (
        NoSuchFieldError noSuchFieldError)
        {

        }
        try
        {
            map[UserMessageType.File.ordinal()] = 7;
        }
        catch (
        NoSuchFieldError noSuchFieldError)
        {

        }
        try
        {
            map[UserMessageType.IMSDKAgreeToFriendRequest.ordinal()] = 10;
        }
        catch (
        NoSuchFieldError noSuchFieldError)
        {

        }
        try
        {
            map[UserMessageType.IMSDKBlacklist.ordinal()] = 12;
        }
        catch (
        NoSuchFieldError noSuchFieldError)
        {

        }
        try
        {
            map[UserMessageType.IMSDKFriendRequest.ordinal()] = 9;
        }
        catch (
        NoSuchFieldError noSuchFieldError)
        {

        }
        try
        {
            map[UserMessageType.IMSDKGroupNoticeBeAdded.ordinal()] = 13;
        }
        catch (
        NoSuchFieldError noSuchFieldError)
        {

        }
        try
        {
            map[UserMessageType.IMSDKGroupNoticeBeRemoved.ordinal()] = 14;
        }
        catch (
        NoSuchFieldError noSuchFieldError)
        {

        }
        try
        {
            map[UserMessageType.IMSDKRejectToFriendRequest.ordinal()] = 11;
        }
        catch (
        NoSuchFieldError noSuchFieldError)
        {

        }
        try
        {
            map[UserMessageType.Normal.ordinal()] = 1;
        }
        catch (
        NoSuchFieldError noSuchFieldError)
        {

        }
        try
        {
            map[UserMessageType.NormalFileText.ordinal()] = 5;
        }
        catch (
        NoSuchFieldError noSuchFieldError)
        {

        }
        try
        {
            map[UserMessageType.Photo.ordinal()] = 4;
        }
        catch (
        NoSuchFieldError noSuchFieldError)
        {

        }
        try
        {
            map[UserMessageType.System.ordinal()] = 8;
        }
        catch (
        NoSuchFieldError noSuchFieldError)
        {

        }
        try
        {
            map[UserMessageType.Unit.ordinal()] = 2;
        }
        catch (
        NoSuchFieldError noSuchFieldError)
        {

        }
        try
        {
            map[UserMessageType.Video.ordinal()] = 6;
        }
        catch (
        NoSuchFieldError noSuchFieldError)
        {

        }
        typeMap = map;
        return map;
    }

    /**
     * Process-wide map from file key to CachedFile with the same lookup, numeric-key creation and
     * rename behaviour as FileRegistry.
     */
    static class
    CachedFileRegistry
    {
        private HashMap entries;
        private volatile static CachedFileRegistry instance;

        /**
         * Returns the mapped record, or loads one for the key and maps it; a non-CachedFile value
         * logs an error and yields null.
         */
        public CachedFile
        getOrCreate(String fileKey)
        {
            Object data = entries.get(fileKey);
            if (data != null)
            {
                if(((data instanceof CachedFile))) {
                    return ((CachedFile) data);
                }else {
                    EmojiTextRenderer.logError();
                    return null;
                }
            }

            CachedFile file = new CachedFile();

            file.fileKey = fileKey;
            file.load();
            entries.put(fileKey, file);

            return file;
        }

        public CachedFile
        createNew(String filePath)
        {
            CachedFile file = new CachedFile();

            int i;
            // Takes the first of "0", "1", "2"… with no file on disk; with "0" taken, the key is
            // "1".
            for (i = 0; i < 100000000; i++)
            {
                file.fileKey = (new StringBuilder()).append(i).toString();

                if(!file.fileExists())
                {
                    break ;
                }
            }
            // True only if every key up to 99,999,999 already exists.
            if(file.fileExists())
            {
                EmojiTextRenderer.logError();
                return null;
            }

            file.filePath = filePath;
            entries.put(file.fileKey, file);

            return file;
        }

        public void
        rename(String originalFileKey, String newFileKey)
        {
            Object data = entries.get(originalFileKey);
            if (data == null)
            {
                return ;
            }
            // Leaves the old key mapped to null, so getOrCreate on it later loads a fresh record.
            entries.put(originalFileKey, null);
            entries.put(newFileKey, data);
        }
        private CachedFileRegistry()
        {
            entries = new HashMap();
        }
        public static CachedFileRegistry
        getInstance()
        {
            // Double-checked locking over the volatile instance field.
            if(instance == null)
            {
                synchronized(CachedFileRegistry.class)
                {
                    if(instance == null)
                    {
                        instance = new CachedFileRegistry();
                    }
                    else
                    {
                        return instance;
                    }
                }
            }
            return instance;
        }
    }

    /**
     * Cached text record under the IFT and IMFileText directories, stored under the MD5 hex of
     * fileKey with the raw key as fallback name; filePath carries the text to upload.
     */
    static final class
    CachedFile extends JsonConfig
    {
        public String fileKey;
        public String filePath;

		public
        CachedFile()
        {
		    pushPrimaryDir("IFT", 0);
            pushSecondaryDir("IMFileText", 0);
        }
		@Override
		public final boolean
        isEnabled()
        {
            // An empty key disables the record; otherwise the names are recomputed from the
            // current key, which is why re-keying changes where it is saved.
            if (fileKey.length() == 0)
            {
                return false;
            }
		    name = EncodingUtil.md5HexString(fileKey);
            fallbackName = fileKey;

            return true;
        }
    }
}
