/*
 * Declares a single receive callback, onEvent, taking no arguments.
 */
package am.a.a.net.socket;

/** 接收回调接口. */
public interface Receiver {
    void onEvent();
}
