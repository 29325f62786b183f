/*
 * Declares a single listener callback, onEvent, taking no arguments.
 */
package am.a.a.net.socket;

/** 监听接口. */
public interface Listener {
    void onEvent();
}
