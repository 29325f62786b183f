/*
 * Declares a final View subclass whose only constructor is private, so no other class can create
 * an instance.
 */
package app.ui.overlay;

import android.content.Context;
import android.view.View;

public final class OverlayView extends View {

  private OverlayView(Context context) {
    super(context);

  }
}
