/*
 * Toggles playback of one audio message row and keeps its speaker animation in step. It shares
 * playingPosition and playingAnimation with the adapter, so only the last started row is tracked
 * as playing. Tapping that row stops playback and resets it; tapping another row resets the old
 * animation, takes over both fields and starts playback. Completion or a failed start clears both
 * fields again.
 */
package app.chat.adapter;

import app.chat.AudioPlayer;
import app.im.team.message.TeamMessage;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.view.View;
import android.view.View.OnClickListener;

final class AudioClickListener implements OnClickListener {
	private final AnimationDrawable animation;
	private final int position;
	private final TeamMessage message;
	private ChatAdapter adapter;

	AudioClickListener(ChatAdapter chatAdapter, int position, AnimationDrawable anim, TeamMessage msg) {
		adapter = chatAdapter;
		this.position = position;
		animation = anim;
		message = msg;
	}

	@Override
	public void onClick(View v) {
		// A tap on the row whose position the adapter recorded as playing stops it; -1 in that
		// field means no row is playing.
		if (position == adapter.playingPosition) {
			AudioPlayer.getInstance().stop();
			if (null != animation) {
				if (animation.isRunning()) {
					animation.stop();
					animation.selectDrawable(0);
					adapter.playingAnimation = null;
				}
			}
			adapter.playingPosition = -1;

		} else {
			adapter.playingPosition = position;
			animation.start();

			// The previous row's animation is stopped and put back on frame 0 before it is
			// replaced, so its icon does not keep animating.
			if (null != adapter.playingAnimation) {
				if (adapter.playingAnimation.isRunning()) {
					adapter.playingAnimation.stop();
					adapter.playingAnimation.selectDrawable(0);
				}
			}
			adapter.playingAnimation = null;
			adapter.playingAnimation = animation;

			boolean playing = AudioPlayer.getInstance().play(message, new OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							animation.stop();
							animation.selectDrawable(0);
							adapter.playingAnimation = null;
							adapter.playingPosition = -1;
						}
					});
			// A message that cannot be played (its file is gone) leaves no row marked as playing.
			if (!playing) {
				animation.stop();
				animation.selectDrawable(0);
				adapter.playingAnimation = null;
				adapter.playingPosition = -1;
			}
		}
	}
}
