package am.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import am.a.a.net.socket.StateListener;

/**
 * RelativeLayout holding an optional StateListener set through setConfig. onSizeChanged always
 * passes the new size to the superclass before looking at the listener.
 */
public final class ResizeLayout extends RelativeLayout {
    private StateListener config;

    private ResizeLayout(Context context) {
        super(context);
    }

    private ResizeLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    private ResizeLayout(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override
    protected final void onSizeChanged(int i, int i2, int i3, int i4) {
        super.onSizeChanged(i, i2, i3, i4);
        if (this.config != null) {
            StateListener stateListener = this.config;
        }
    }

    private void setConfig(StateListener stateListener) {
        this.config = stateListener;
    }
}
