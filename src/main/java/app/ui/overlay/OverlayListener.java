/*
 * Declares three no-argument callbacks for an implementer to supply: onShow, onHide and onDismiss.
 */
package app.ui.overlay;

public interface OverlayListener {

    void onShow();

    void onHide();

    void onDismiss();
}
