/*
 * Plays the audio attachment of a user or team chat message through one MediaPlayer held by a
 * lazily created singleton. play checks that the message is an audio message, looks up its cached
 * file by id and replaces any player already held. It then prepares the new player asynchronously,
 * and playback starts in the prepared callback. stop tears the current player down. The completion
 * and prepared callbacks compare the player they receive with the current field, so callbacks from
 * a replaced player are ignored. getDurationSeconds reads a millisecond duration from the
 * message's JSON body and turns it into whole seconds.
 */
package app.chat;

import app.chat.model.base.MessageBase;
import app.im.team.message.TeamMessage;
import app.im.user.message.UserMessage;
import app.audio.AudioCache;
import app.audio.AudioFile;
import app.animation.EmojiTextRenderer;

import android.media.MediaPlayer;

import java.io.IOException;

import org.json.JSONException;

public final class AudioPlayer {

    /**
     * Returns true once asynchronous preparation has been started, not once sound is heard, so a
     * later preparation failure is not reported here; every false return is logged first.
     */
    public boolean play(MessageBase inputMessage,
            MediaPlayer.OnCompletionListener onCompletionListener) {
        // Only UserMessage or TeamMessage instances whose type is Audio get past this chain; any
        // other class, and null, for which instanceof is false, falls to the final else.
        if (inputMessage instanceof UserMessage) {
            UserMessage umsg = (UserMessage) inputMessage;
            if (umsg.type != UserMessage.UserMessageType.Audio) {
                EmojiTextRenderer.logError();
                return false;
            }
        } else if (inputMessage instanceof TeamMessage) {
            TeamMessage tmsg = (TeamMessage) inputMessage;
            if (tmsg.type != TeamMessage.TeamMessageType.Audio) {
                EmojiTextRenderer.logError();
                return false;
            }
        } else {
            EmojiTextRenderer.logError();
            return false;
        }

        final String fileID = inputMessage.getFileId();
        if (!InputValidator.isValidFileID(fileID)) {
            EmojiTextRenderer.logError();
            return false;
        }
        // The cache entry is kept in a field so its file path can still be read when the data
        // source is set further down.
        this.currentAudio = AudioCache.getInstance().getAudio(fileID);
        if (null == this.currentAudio) {
            EmojiTextRenderer.logError();
            return false;
        }
        // The null check on data has to come before the length check below, or an entry without
        // data would throw instead of being rejected.
        if (null == this.currentAudio.data) {
            EmojiTextRenderer.logError();
            return false;
        }
        if (!this.currentAudio.fileExists()) {
            EmojiTextRenderer.logError();
            return false;
        }
        if (this.currentAudio.data.length == 0) {
            EmojiTextRenderer.logError();
            return false;
        }

        // A player left from an earlier call is released before a new one is made, so at most one
        // player is held; stop can throw IllegalStateException in some player states, and that is
        // swallowed because release follows either way.
        if (null != mediaPlayer) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        mediaPlayer = new MediaPlayer();
        // The caller's listener goes into a field rather than being captured, so stop() and the
        // end of playback can drop it.
        this.completionListener = onCompletionListener;

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // A completion from a player that has since been replaced or released is ignored.
                if (mediaPlayer != mp) {
                    return;
                }
                // The caller's listener runs before release, so the player it receives is still
                // usable. If it played another message or stopped, this player is already
                // released and the new state is kept.
                if (null != completionListener) {
                    completionListener.onCompletion(mediaPlayer);
                }
                // Checked again because the caller's listener may have called play or stop, which
                // replace or clear the field.
                if (mediaPlayer != mp) {
                    return;
                }
                mediaPlayer.release();
                mediaPlayer = null;
                completionListener = null;
            }
        });
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mp) {
                // A prepared callback from a player that is no longer current is logged and not
                // started.
                if (mediaPlayer != mp) {
                    EmojiTextRenderer.logError();
                    return;
                }
                mediaPlayer.start();
            }
        });

        try {
            // Preparation is asynchronous, so true is returned right away and start runs later on
            // the prepared callback.
            mediaPlayer.setDataSource(currentAudio.getFilePath());
            mediaPlayer.prepareAsync();
            return true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            EmojiTextRenderer.logError();
            mediaPlayer.release();
            return false;
        } catch (SecurityException e) {
            e.printStackTrace();
            EmojiTextRenderer.logError();
            mediaPlayer.release();
            return false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            EmojiTextRenderer.logError();
            mediaPlayer.release();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            EmojiTextRenderer.logError();
            mediaPlayer.release();
            return false;
        }
    }

    /**
     * Does nothing when no player is held; otherwise the player is stopped, released and forgotten
     * along with the caller's completion listener.
     */
    public void stop() {
        if (null != mediaPlayer) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
            }
            mediaPlayer.release();
            mediaPlayer = null;
            completionListener = null;
        }
    }

    /**
     * The one live player, or null when nothing is playing; replaced by play and cleared by stop
     * or by the end of playback.
     */
    private MediaPlayer mediaPlayer;
    private MediaPlayer.OnCompletionListener completionListener;
    private AudioFile currentAudio;

    /**
     * Returns 0 for anything that is not an audio message or has no JSON, and at least 1
     * otherwise: 2500 ms gives 2, 400 ms gives 0 and is raised to 1, and a missing key leaves
     * milliseconds at 0, so it also gives 1.
     */
    private static long getDurationSeconds(MessageBase inputMessage) {
        if (inputMessage instanceof UserMessage) {
            UserMessage umsg = (UserMessage) inputMessage;
            if (umsg.type != UserMessage.UserMessageType.Audio) {
                EmojiTextRenderer.logError();
                return 0;
            }
        } else if (inputMessage instanceof TeamMessage) {
            TeamMessage tmsg = (TeamMessage) inputMessage;
            if (tmsg.type != TeamMessage.TeamMessageType.Audio) {
                EmojiTextRenderer.logError();
                return 0;
            }
        } else {
            EmojiTextRenderer.logError();
            return 0;
        }

        if (null == inputMessage.json || inputMessage.json.length() == 0) {
            EmojiTextRenderer.logError();
            return 0;
        }

        long milliseconds = 0;
        try {
            milliseconds = inputMessage.getJsonBody().getLong(
                    "durationInMilliseconds");
        } catch (JSONException e) {
            e.printStackTrace();
            EmojiTextRenderer.logError();
        }

        // Integer division rounds down, so 1999 ms becomes 1 second.
        long seconds = milliseconds / 1000;
        if (0 == seconds) {
            return 1;
        }

        return seconds;
    }

    private AudioPlayer() {
    }

    /**
     * Double-checked locking; the volatile field makes a thread that skips the synchronized block
     * see a fully constructed instance.
     */
    public static AudioPlayer getInstance() {
        if (null == instance) {
            synchronized (AudioPlayer.class) {
                if (null == instance) {
                    instance = new AudioPlayer();
                }
            }
        }
        return instance;
    }

    private static volatile AudioPlayer instance;

}
