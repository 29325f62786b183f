package am.a.a.net.socket;

/**
 * 可停止的线程.
 */
public class InterruptibleThread extends Thread {
    /** 停止标志的锁. */
    private Object lock;

    /** 线程停止标志. */
    private boolean stopped;

    /**
     * 可中断的线程.
     *
     * @param target 回调
     */
    public InterruptibleThread(Runnable target) {
        super(target);
        lock = new Object();
        stopped = false;
    }

    /**
     * 检查是否停止.
     *
     * @return boolean
     */
    protected final boolean isStopped() {
        // Read under the same lock as shutdown writes it, so a polling thread sees the change.
        synchronized (lock) {
            return stopped;
        }
    }

    /**
     * 设置停止标志并中断线程.
     */
    public void shutdown() {
        // The flag is written under the lock, then interrupt wakes the thread from blocking calls
        // so it can see the flag.
        synchronized (lock) {
            stopped = true;
        }

        this.interrupt();
    }
}
