/*
 * An AnimationDrawable that steps through its frames by posting itself to a TextView.
 * selectDrawable records the index of the frame being shown, and scheduleSelf uses that index to
 * invalidate the view and post the next step after that frame's duration.
 */
package app.animation;

import android.graphics.drawable.AnimationDrawable;
import android.widget.TextView;

public final class TextAnimationDrawable extends AnimationDrawable {
	
	
    public TextAnimationDrawable(TextView textView) {
            this.textView = textView;
        }

    private TextView textView = null;

    private void setTextView(TextView textView) {
        this.textView = textView;
    }

    private int frameIndex = -1;

    @Override
    public final boolean selectDrawable(int index) {
        // Stored before the superclass call so scheduleSelf can look up this frame's duration.
        this.frameIndex = index;
        return super.selectDrawable(index);
    }

    private int getFrameIndex() {
        return frameIndex;
    }

    // Drives the frames through the host TextView instead of the drawable callback
    public final void scheduleSelf(Runnable what, long when) {
        if(stopped || textView == null)	{
        	return;
        }
        textView.postInvalidate();
        textView.postDelayed(this, getDuration(frameIndex));
    }
    
    @Override
    public final void stop() {
        super.stop();
        // Nothing in the class sets this back to false, so after stop, scheduleSelf posts nothing
        // again.
        stopped = true;
    }
    private boolean stopped = false;
}
