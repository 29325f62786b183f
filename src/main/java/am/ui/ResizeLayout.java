/*
 * Lets one caller react whenever this RelativeLayout is resized, passing on the new and old width
 * and height.
 */
package am.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * RelativeLayout holding an optional OnResizeListener set through setOnResizeListener. onSizeChanged
 * always passes the new size to the superclass before the listener.
 */
public final class ResizeLayout extends RelativeLayout {
    /**
     * 尺寸变化监听
     */
    public interface OnResizeListener {
        void OnResize(int w, int h, int oldw, int oldh);
    }

    /**
     * Only one listener is held. Each set replaces the one before it.
     */
    private OnResizeListener listener;

    public ResizeLayout(Context context) {
        super(context);
    }

    public ResizeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ResizeLayout(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // With no listener set, the resize still reaches the superclass and nothing else happens.
        if (this.listener != null) {
            this.listener.OnResize(w, h, oldw, oldh);
        }
    }

    /**
     * Passing null stops notifications.
     */
    public void setOnResizeListener(OnResizeListener listener) {
        this.listener = listener;
    }
}
