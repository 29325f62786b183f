/*
 * Drives a multi-step SDK operation on the main thread as a chain of numbered levels, ending in
 * one success or failure report. start records the logged-in uid, registers with
 * LoginStateNotifier, posts onRun, enters level 1 and arms a timeout task. Subclasses do each step
 * in onLevel and call nextLevel, often through loadCid, loadByName or requestBaseInfo, which
 * answer from the UserManager cache or advance when a reply arrives. Passing maxLevel ends in
 * done; request failures or the timer end in fail. The shared over flag makes later endings, level
 * entries and progress reports do nothing until start runs again.
 */
package app.action;

import am.a.a.net.socket.Packet;
import app.env.AppEnv;
import app.chat.InputValidator;
import app.chat.MyselfManager;
import app.user.UserManager;
import app.user.command.UserGetInfo;
import app.user.command.UserGetUid;
import app.animation.EmojiTextRenderer;

import org.json.JSONObject;

/**
 * Macro Action for IMSDK
 *
 * BaseAction is the abstract base class of all the Action classes.
 *
 * 将一些有业务依赖关系的SDK操作进一步封装，处理其中的加载逻辑和关键数据，子类只需要设置参数并实现业务处理回调
 *
 * 【关键概念：Level】
 * 连续的逻辑安排在同一level执行，中间穿插较长的异步事件时，以异步事件为界进入下一个level
 */

public abstract class BaseAction {

    /**
     * Receives progress from reportProgress, plus the value 100 from done just before success is
     * reported; reportProgress drops values above 100 but lets negative ones through.
     */
    public static interface ProgressListener {
        public void onActionPartiallyDone(double progress);
    }

    /**
     * Uid of the logged-in user captured by start, so the action can tell whether the login has
     * changed since it began.
     */
    private long startUid;
    // 启动时间（秒）
    public long startTimeSeconds;
    /**
     * Delay handed to AppEnv.postDelayed for the timeout task; start replaces zero or negative
     * values with 60 before arming it.
     */
    public long timeout = 10;
    /**
     * Set by the first done or fail and cleared only by start; every ending, level entry and
     * progress report checks it.
     */
    private boolean over;

    /**
     * Built once on the first start and reused, so a later start can cancel the previous arming
     * with removeTask before posting again.
     */
    private Runnable timeoutTask;
    /**
     * Highest level onLevel is called for; entering maxLevel + 1 finishes the action. With the
     * default 2, a subclass gets onLevel(1) and onLevel(2), and the next nextLevel calls done.
     */
    protected int maxLevel = 2;
    /**
     * Current level, starting at 1; nextLevel increments it before entering, even after the action
     * is over.
     */
    private int level = 1;

    /**
     * Success callback; when set it replaces onDone rather than running alongside it.
     */
    public static interface DoneListener {
        public void onActionDone();
    }

    /**
     * Runs after the success callback, whether that was the listener or onDone, and only on
     * success.
     */
    public static interface DoneEndListener {
        public void onActionDoneEnd();
    }

    /**
     * Failure callback; when set it replaces onFailed.
     */
    public static interface FailedListener {
        public void onActionFailed(String reason);
    }

    /**
     * Runs on every fail after the failure callback, in addition to FailedListener or onFailed.
     */
    public static interface ErrorListener {
        public void onError(String reason);
    }

    public DoneListener doneListener;
    public ProgressListener progressListener;
    public DoneEndListener doneEndListener;
    public FailedListener failedListener;
    public ErrorListener errorListener;

    public BaseAction() {
    }

    public final boolean isOver() {
        return over;
    }

    public final long getStartUid() {
        return startUid;
    }

    protected final int getLevel() {
        return level;
    }

    public void start() {
        EmojiTextRenderer.logMessage("begin " + getClass().getSimpleName());
        // From any thread other than the main one, start only logs an error and starts nothing.
        if (!AppEnv.isMainThread()) {
            EmojiTextRenderer.logError();
            return;
        }

        // Resetting over lets the same instance be started again after it ended.
        over = false;

        // 记录当前登录标识，用于判断登录状态是否变化
        startUid = MyselfManager.getInstance().getUid();
        // Both done and fail remove this registration, so an ended action is not left with the
        // notifier.
        LoginStateNotifier.getInstance().addListener(this);

        // A caller-set start time is kept; only zero is replaced with the current epoch second.
        if (startTimeSeconds == 0) {
            startTimeSeconds = System.currentTimeMillis() / 1000;
        }

        // 异步执行，不阻塞
        AppEnv.getHandler().post(new Runnable() {
            @Override
            public void run() {
                onRun();
            }
        });

        enterLevel(1);

        // 定时器
        if (timeout <= 0) {
            timeout = 60;
        }
        if (timeoutTask == null) {
            timeoutTask = new Runnable() {
                @Override
                public void run() {
                    if (!AppEnv.isMainThread()) {
                        EmojiTextRenderer.logError();
                        return;
                    }

                    // Reached only if neither done nor fail cancelled the task first.
                    fail("Timeout");
                }
            };
        }

        // Removing before posting means a restart cancels the earlier timer instead of leaving two
        // armed.
        AppEnv.removeTask(timeoutTask);
        AppEnv.postDelayed(timeout, timeoutTask);
    }

    // level只允许连续推进，超过maxLevel即结束
    protected final void enterLevel(int level) {
        if (!AppEnv.isMainThread()) {
            EmojiTextRenderer.logError();
            return;
        }

        // Once over, a late step cannot re-enter a level or post onLevel.
        if (over) return;

        if (this.level != level) {
            this.level = level;
        }

        // With maxLevel 2, entering 3 calls done instead of onLevel, so finishing the last step
        // just means calling nextLevel.
        if(level > maxLevel) {
            done();
            return;
        }

        // onLevel is posted, not called, so it runs after the current callback returns rather than
        // nested inside it.
        AppEnv.getHandler().post(new Runnable() {
            @Override
            public void run() {
                onLevel(level);
            }
        });
    }

    public void logic() {

    }

    public final void nextLevel() {
        // Pre-increments the field, so from level 1 it enters 2; each call advances exactly one
        // level.
        enterLevel(++level);
    }

    public abstract void onRun();
    /**
     * Called for each level from 1 to maxLevel; an implementation that never calls nextLevel or
     * fail leaves the action waiting for the timeout.
     */
    public abstract void onLevel(int level);

    public void onBegin() {
    }

    /**
     * 调用此函数，代表Action结束收尾工作
     */
    public final void done() {
        EmojiTextRenderer.logMessage("done " + getClass().getSimpleName());
        // The timer is cancelled before the thread check, so even a call rejected for its thread
        // stops the timeout.
        AppEnv.removeTask(timeoutTask);

        if (!AppEnv.isMainThread()) {
            EmojiTextRenderer.logError();
            return;
        }

        // A second done, or a done after fail, only logs.
        if(over) {
            EmojiTextRenderer.logMessage("already isOver " + getClass().getSimpleName());
            return;
        }

        // 向上层反馈进度
        if (progressListener != null) {
            progressListener.onActionPartiallyDone(100);
        }

        // over is set before any callback, so a done or fail called from inside them returns at
        // once.
        over = true;

        if (doneListener != null) {
            EmojiTextRenderer.logMessage("Listener onActionDone " + getClass().getSimpleName());
            doneListener.onActionDone();
        } else {
            EmojiTextRenderer.logMessage("onActionDone " + getClass().getSimpleName());
            onDone();
        }

        if (doneEndListener != null) {
            doneEndListener.onActionDoneEnd();
        }

        LoginStateNotifier.getInstance().removeListener(this);
    }

    public void onDone(){
    }

    public void onFailed(String reason) {}

    public final void fail(String reason) {
        // Same order as done: timer cancelled first, then the thread and over checks, so only the
        // first ending runs its callbacks.
        AppEnv.removeTask(timeoutTask);

        if (!AppEnv.isMainThread()) {
            EmojiTextRenderer.logError();
            return;
        }

        if(over) {
            return;
        }

        over = true;
        EmojiTextRenderer.logMessage("done " + reason);
        EmojiTextRenderer.logMessage("done " + getClass().getSimpleName());
        EmojiTextRenderer.logToDownloadFile("done " + reason);

        // Exactly one of failedListener and onFailed handles the reason; errorListener then hears
        // it as well.
        if (failedListener != null) {
            failedListener.onActionFailed(reason);
        } else {
            onFailed(reason);
        }

        if (errorListener != null) {
            errorListener.onError(reason);
        }

        LoginStateNotifier.getInstance().removeListener(this);
    }

    public final void failIMSDKError() {
        // Logs an error entry before failing with the fixed reason; failNetworkError below skips
        // that log.
        EmojiTextRenderer.logError();
        fail("IMSDK Error");
    }

    public final void failServerError() {
        EmojiTextRenderer.logError();
        fail("IMSDK Server Error");
    }

    public final void failNetworkError() {
        fail("Network Error");
    }

    public final void reportProgress(final double progress) {
        // Values above 100 are dropped with an error log; there is no lower bound.
        if (progress > 100) {
            EmojiTextRenderer.logError();
            return;
        }

        // On the main thread the listener is called directly; otherwise the call is posted and
        // over is checked when it runs, so a report queued before the ending is dropped.
        if (AppEnv.isMainThread()) {
            if(over) return;

            // 向上层反馈进度
            if (progressListener != null) {
                progressListener.onActionPartiallyDone(progress);
            }
        } else {
            AppEnv.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if(over) return;

                    // 向上层反馈进度
                    if (progressListener != null) {
                        progressListener.onActionPartiallyDone(progress);
                    }
                }
            });
        }
    }

    // ------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------------------
    // ------------------------------------------------------------------------------------------------------

    /**
     * 加载cid信息
     */
    protected final void loadCid(final long uid) {
        // 如果已经存在且有效，则直接接下来更新
        String name = UserManager.getInstance().getNameByUid(uid);
        // A known non-empty name skips the request, so the cache lookup happens before the check
        // for a zero uid.
        if(name.length() != 0) {
            // 保持level的持续性，调用nextLevel
            nextLevel();
            return;
        }

        // A zero uid with no cached name fails as an SDK error without sending a request.
        if(uid == 0) {
            failIMSDKError();
            return;
        }

        // 向服务器请求
        UserGetInfo ugi = new UserGetInfo();
        ugi.addUid(uid);
        // Asks for the cid property of one uid; the reply body is not read here, only its arrival
        // advances the level.
        ugi.addProperty("cid");
        ugi.failListener = new Packet.FailListener() {
            @Override
            public void onCommonFailed(Packet.FailReason reason, long errorCode, JSONObject failResponse) {
                // Every request failure is turned into an ending reason by onRequestError.
                onRequestError(reason);
            }
        };
        ugi.recvListener = new Packet.RecvListener() {
            @Override
            public void onRecvEnd(JSONObject response) {

                // Checked first because nextLevel increments level before enterLevel tests over,
                // so a reply after a timeout would otherwise still move the counter.
                if(isOver()) return;

                // 更新回来，进入下一level
                nextLevel();
            }
        };
        ugi.send();
    }

    protected final void loadByName(String name) {
        // An invalid name fails at once as an SDK error, before the cache or any request.
        if(!InputValidator.isValidCustomUserID(name)) {
            failIMSDKError();
            return;
        }

        // 如果已经存在且有效，则直接接下来更新
        long uid = UserManager.getInstance().getUidByName(name);
        // A nonzero cached uid means the name is already resolved, so no request is sent.
        if(uid != 0) {
            // 保持level的持续性，调用nextLevel
            nextLevel();
            return;
        }

        // 向服务器请求
        UserGetUid ugi = new UserGetUid();
        // Looks up the uid for this name; as in loadCid, only the reply's arrival matters here.
        ugi.addCid(name);
        ugi.failListener = new Packet.FailListener() {
            @Override
            public void onCommonFailed(Packet.FailReason reason, long errorCode, JSONObject failResponse) {
                onRequestError(reason);
            }
        };
        ugi.recvListener = new Packet.RecvListener() {
            @Override
            public void onRecvEnd(JSONObject response) {

                // 更新回来，进入下一level
                nextLevel();
            }
        };
        ugi.send();
    }

    protected final void onRequestError(Packet.FailReason reason) {
        // Ignored once the action has ended, so a late failure cannot trigger a second ending.
        if(over) return;

        // RecvError ends as "IMSDK Error"; every other reason ends as "Network Error".
        if(reason == Packet.FailReason.RecvError) {
            failIMSDKError();
        } else {
            fail("Network Error");
        }
    }

    private void resumeLevel(int level) {

        if(over) {
            EmojiTextRenderer.logError();
            return;
        }

        if(level > maxLevel) {
            EmojiTextRenderer.logError();
            return;
        }

        // 登录状态已变化，不再继续
        if(startUid != MyselfManager.getInstance().getUid()) {
            LoginStateNotifier.getInstance().removeListener(this);
            return;
        }

        // 赋值
        this.level = level;

        // 重新执行
        onLevel(level);
    }

    /**
     * Unlike loadCid there is no cache or zero-uid check: it sends a request for the baseinfo
     * property, advances one level when the reply arrives, and ends through onRequestError on
     * failure.
     */
    protected final void requestBaseInfo(long uid) {

        // 向服务器请求
        UserGetInfo ugi = new UserGetInfo();
        ugi.addUid(uid);
        ugi.addProperty("baseinfo");
        ugi.failListener = new Packet.FailListener() {
            @Override
            public void onCommonFailed(Packet.FailReason reason, long errorCode, JSONObject failResponse) {
                onRequestError(reason);
            }
        };
        ugi.recvListener = new Packet.RecvListener() {
            @Override
            public void onRecvEnd(JSONObject response) {

                if(isOver()) return;

                // 更新回来，进入下一level
                nextLevel();
            }
        };
        ugi.send();
    }
}
