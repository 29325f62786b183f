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

    private OnResizeListener config;

    public ResizeLayout(Context context) {
        super(context);
    }

    public ResizeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public ResizeLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override
    protected final void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        if (this.config != null) {
            OnResizeListener stateListener = this.config;
            stateListener.OnResize(i, i2, i3, i4);
        }
    }

    public void setOnResizeListener(OnResizeListener stateListener) {
        this.config = stateListener;
    }
}
