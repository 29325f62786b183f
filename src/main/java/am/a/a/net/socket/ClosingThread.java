package am.a.a.net.socket;

import am.core.jni.IMProtocol;

/**
 * 主动关闭的线程.
 *
 * <p>停止时连同关联的IO线程一起停止, 并关闭协议连接.
 */
public final class ClosingThread extends InterruptibleThread {
    /** IO线程. */
    private InterruptibleThread thread;

    /**
     * 主动关闭的线程.
     *
     * @param target 回调
     */
    public ClosingThread(Runnable target) {
        super(target);
    }

    /**
     * 设置IO线程.
     *
     * @param thread InterruptibleThread
     */
    public final void setThread(InterruptibleThread thread) {
        this.thread = thread;
    }

    /**
     * 获取IO线程.
     *
     * @return Thread
     */
    public final Thread getThread() {
        return thread;
    }


    /**
     * 停止本线程和IO线程, 然后关闭协议连接.
     */
    @Override
    public final void shutdown() {
        // Stops this thread and then the linked IO thread, which is released so a second shutdown
        // skips it; the protocol is closed on every call.
        super.shutdown();

        if (thread != null) {
            thread.shutdown();
            thread = null;
        }

        IMProtocol.Close();
    }
}
