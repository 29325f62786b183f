/*
 * Holds the application Context and a Handler bound to its main looper, both set by init, and
 * derives storage paths from the external storage mount state. Delayed tasks are posted to and
 * removed from that Handler, and those calls do nothing before init. storageRoot and cacheDir are
 * computed on first use and kept in static fields, so later mount changes or a later init do not
 * alter them. getFilePath consults storageRoot only when external storage is not mounted.
 */
package app.env;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * 应用程序环境.
 *
 * <p>保存全局Context与主线程Handler, 并提供存储路径.
 */
public final class AppEnv {
    /** {@code init()}构造的主线程Handler. */
    private static Handler mainHandler = null;

    /** 全局APP Context. */
    private static Context appContext = null;

    /** 文件名, 为{@code null}时使用{@code IMSDK.im}. */
    private static String fileName = "";

    /** 存储根目录. */
    private static String storageRoot = null;

    /** 缓存目录. */
    private static String cacheDir = null;

    /**
     * 提供Context给此类, 并以其主Looper构造Handler.
     *
     * @param context Context, 为{@code null}时忽略.
     */
    public static void init(Context context) {
        // A null context leaves any earlier context and handler unchanged.
        if (context == null) {
            return;
        }

        appContext = context;

        // 使用主Looper.
        mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * 获取全局Context.
     *
     * <p>未调用init时返回{@code null}.
     *
     * @return Context
     */
    public static Context getContext() {
        if (appContext == null) {
            return null;
        }

        return appContext;
    }

    /**
     * 获取全局Handler.
     *
     * @return Handler
     */
    public static Handler getHandler() {
        if (mainHandler == null) {
            return null;
        }

        return mainHandler;
    }

    /**
     * 设置文件名.
     *
     * @param file String
     */
    public static void setFileName(String file) {
        fileName = file;
    }

    /**
     * 拿文件名, 为{@code null}时返回{@code IMSDK.im}.
     *
     * @return String
     */
    private static String getFileName() {
        // Only null falls back to the fixed name; the initial field value is returned as it is.
        if (fileName == null) {
            return "IMSDK.im";
        }
        return fileName;
    }

    /**
     * 获取文件全路径.
     * 优先使用外部存储路径, 没有再使用应用内部路径.
     *
     * @return String
     */
    private static String getFilePath() {
        // 外部存储已挂载时, 直接使用外部存储根目录.
        boolean sdcard = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        // With external storage mounted, the file sits directly in its root, and storageRoot is
        // neither read nor set.
        if (sdcard) {
            return new File(Environment.getExternalStorageDirectory().
                    toString(), getFileName()).toString();
        }

        // storageRoot is filled only once. Unless the mount state changed since the check above,
        // the repeated check fails, and the root becomes the app files directory, or an empty root
        // if init has not run.
        if (storageRoot == null) {
            sdcard = Environment.getExternalStorageState().equals(
                    Environment.MEDIA_MOUNTED);
            if (sdcard) {
                storageRoot = new File(Environment.getExternalStorageDirectory()
                        .toString(), getPackageName()).toString();
            } else {
                if (getContext() != null) {
                    storageRoot = getContext().getFilesDir().toString();
                } else {
                    storageRoot = "";
                }
            }
        }

        return new File(storageRoot, getFileName()).toString();
    }

    /**
     * 获取包名.
     *
     * @return String
     */
    private static String getPackageName() {
        if (getContext() != null) {
            return getContext().getPackageName();
        } else {
            // Without a Context, a fixed package name is used, so paths built before init differ
            // from those built after.
            return "am.imsdk.demo";
        }
    }

    /**
     * 获取存储根目录.
     *
     * @return String
     */
    private static String getStorageRoot() {
        // Once computed, the root is reused even if storage is later mounted or unmounted.
        if (storageRoot != null) {
            return storageRoot;
        }

        // 外部存储已挂载时, 使用外部存储下以包名命名的目录.
        boolean sdcard = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        if (sdcard) {
            storageRoot = new File(Environment.getExternalStorageDirectory()
                    .toString(), getPackageName()).toString();
        } else {
            if (getContext() != null) {
                storageRoot = getContext().getFilesDir().toString();
            } else {
                // If this runs before init, the empty root is cached and kept after init as well.
                storageRoot = "";
            }
        }

        return storageRoot;
    }

    /**
     * 获取缓存目录, 即文件路径下以包名命名的目录.
     *
     * @return String
     */
    public static String getCacheDir() {
        // cacheDir is computed on the first call only, by the same branches as getFilePath.
        if (cacheDir != null) {
            return cacheDir;
        }

        // 外部存储已挂载时, 使用外部存储根目录.
        final boolean sdcard = Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
        String ret;
        if (sdcard) {
            ret = new File(Environment.getExternalStorageDirectory()
                    .toString(), getFileName()).toString();
        } else {
            if (storageRoot == null) {
                boolean checked = Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED);
                if (checked) {
                    storageRoot = new File(
                            Environment.getExternalStorageDirectory()
                                    .toString(),
                            getPackageName()).toString();
                } else {
                    if (getContext() != null) {
                        storageRoot = getContext().getFilesDir().toString();
                    } else {
                        storageRoot = "";
                    }
                }
            }

            ret = new File(storageRoot, getFileName()).toString();
        }

        // Nests a package-named directory inside the file path. For example, with storage mounted,
        // root R, file name x and package p, the result is R/x/p.
        cacheDir = new File(ret, getPackageName()).toString();
        return cacheDir;
    }

    /**
     * 是否就绪.
     *
     * @return 当前始终为{@code false}.
     */
    public static boolean isReady() {
        if (appContext == null) {
            return false;
        }

        return false;
    }

    /**
     * 取消尚未执行的延时任务.
     *
     * @param runnable Runnable
     *
     * @see Handler#removeCallbacks(Runnable)
     */
    public static void removeTask(Runnable runnable) {
        // A null runnable, or no handler before init, leaves nothing to remove.
        if (runnable == null) {
            return;
        }

        if (mainHandler == null) {
            return;
        }

        mainHandler.removeCallbacks(runnable);
    }

    /**
     * 清除Handler中所有未执行的任务和消息.
     */
    private static void clearTasks() {
        if (mainHandler == null) {
            return;
        }

        // A null token removes every pending callback and message on the main handler.
        mainHandler.removeCallbacksAndMessages(null);
    }

    /**
     * 在主线程Handler上添加一个延时任务.
     *
     * @param delaySec long 延迟时间(秒)
     * @param runnable Runnable
     *
     * @see Handler#postDelayed(Runnable, long)
     */
    public static void postDelayed(long delaySec, Runnable runnable) {
        if (mainHandler == null) {
            return;
        }

        // The delay is given in seconds and converted to the milliseconds Handler expects; for
        // example, 5 becomes 5000. Before init, the task is dropped without running.
        mainHandler.postDelayed(runnable, delaySec * 1000L);
    }

    /**
     * 输出是否在主线程运行.
     *
     * @return boolean
     */
    public static boolean isMainThread() {
        // Compares the calling thread's looper with the main one; a thread with no looper gets
        // null and so false. getContext is used without a null check, so init must have run.
        return Looper.myLooper() == getContext().getMainLooper();
    }

    /**
     * 是否有可用网络.
     *
     * @return boolean
     */
    public static boolean isNetworkAvailable() {
        if (appContext == null) {
            return false;
        }

        final ConnectivityManager connectivity
                = (ConnectivityManager) appContext.getSystemService(
                Context.CONNECTIVITY_SERVICE
        );
        // No connectivity service, or no active network below, is reported as unavailable.
        if (connectivity == null) {
            return false;
        }

        final NetworkInfo info = connectivity.getActiveNetworkInfo();
        if (info == null) {
            return false;
        }

        return info.isAvailable();
    }
}
