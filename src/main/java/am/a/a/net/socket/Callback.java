/*
 * Declares a single callback, onEvent, that takes no arguments.
 */
package am.a.a.net.socket;

/** 回调接口. */
public interface Callback {
    void onEvent();
}
