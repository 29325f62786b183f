/*
 * Plays one audio file at a time through a single MediaPlayer, with every method guarded by the
 * instance lock. play releases any current player, builds a new one with the stored completion
 * listener, then prepares and starts it synchronously. A missing file or an I/O error surfaces as
 * an exception carrying err_unknown.
 */
package app.voice;

import android.media.MediaPlayer;

import java.io.File;
import java.io.IOException;

import lombok.SneakyThrows;

public final class AudioPlayer {	
	private MediaPlayer player;
	private MediaPlayer.OnCompletionListener completionListener; 
		
	@SneakyThrows
	public synchronized void play(String path) {
		
		if (player != null) {
			reset();
		}
		
		try {
			player = new MediaPlayer();			
			// The listener reaches only players created after setOnCompletionListener, not the one
			// already playing.
			if (completionListener != null) {
				player.setOnCompletionListener(completionListener);
			}
			
			File file = new File(path);			
			if (!file.exists()) {
				throw new Exception("err_unknown");
			} 
			
			player.setDataSource(path);
			player.prepare();
			player.start();
			
		} catch (IOException e) {
			throw new Exception("err_unknown");
		}
	}
	
	public synchronized MediaPlayer getPlayer() {
		return player;
	}
	
	private synchronized void reset() {
		release();
	}
	
	public synchronized void setOnCompletionListener(MediaPlayer.OnCompletionListener listener){
		completionListener = listener;
	}
	
	public synchronized void release() {		
		if (player != null) {
			player.release();
			// Clearing the field makes a second release harmless and lets play see that no player
			// is active.
			player = null;	
		}		
	}		
}
