/*
 * Toggles voice playback for one audio row of the chat list. A click on the row the adapter
 * records as playing stops the shared audio player and rewinds that row's animation. A click on
 * any other row marks it as playing, takes over the adapter's running animation and asks the
 * player to start. The adapter's playingPosition and playingAnimation fields are the shared state,
 * and completion or a refused play resets them to -1 and null.
 */
package app.chat.adapter;

import app.chat.AudioPlayer;
import app.im.user.message.UserMessage;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.View;

final class AudioPlayClickListener implements View.OnClickListener {

	private final UserMessage message;
	private final int position;
	private final AnimationDrawable background;
	private MessageAdapter adapter;

	AudioPlayClickListener(MessageAdapter adapter, int position, AnimationDrawable voiceAnimation,
			UserMessage message) {
		this.adapter = adapter;
		this.position = position;
		this.background = voiceAnimation;
		this.message = message;
	}

	@Override
	public void onClick(View v) {
		// a click on the playing row stops it, any other row starts playing
		if (position == adapter.playingPosition) {
			AudioPlayer.getInstance().stop();
			if (background != null && background.isRunning()) {
				background.stop();
				background.selectDrawable(0);
				adapter.playingAnimation = null;
			}
			adapter.playingPosition = -1;
			
		} else {
			adapter.playingPosition = position;
		
			background.start();
			
			// The animation of the row that played before is stopped and rewound to its first
			// frame before this row replaces it.
			if (adapter.playingAnimation != null && adapter.playingAnimation.isRunning()) {
				adapter.playingAnimation.stop();
				adapter.playingAnimation.selectDrawable(0);
			}
			adapter.playingAnimation = null;
			adapter.playingAnimation = background;
			
			boolean playing = AudioPlayer.getInstance().play(message, new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					background.stop();
					background.selectDrawable(0);
					adapter.playingAnimation = null;
					adapter.playingPosition = -1;
				}
			});
			// A message that cannot be played (its file is gone) leaves no row marked as playing.
			if (!playing) {
				background.stop();
				background.selectDrawable(0);
				adapter.playingAnimation = null;
				adapter.playingPosition = -1;
			}
		}
	}
}
