/*
 * Callback with no arguments or result, fired through onEvent.
 */
package am.ui;

public interface Callback {
    void onEvent();
}
