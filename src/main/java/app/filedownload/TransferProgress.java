/*
 * Base for transfer actions that report progress: subclasses add to bytesDone and overheadBytes,
 * supply getTotalSize as the progress denominator, and take their request host from getFileServer.
 */
package app.filedownload;

import am.sdk.im.config.ConnectionConfig;
import app.action.BaseAction;

/*
 * 积蓄动作具有进度反馈能力
 */

abstract public class TransferProgress extends BaseAction
{
    static private String fileHost = "downloads.example";
    static private String serverIp = "203.0.113.10";
    protected long overheadBytes;
    protected long bytesDone;

    abstract public long getTotalSize();

    /**
     * 文件服务器地址"host:port"; 设置了系统属性imsdk.server时为该服务器
     */
    static protected String getFileServer()
    {
        // The fallback handed to ConnectionConfig is serverIp with port 8889.
        return ConnectionConfig.fileServer(serverIp + ":8889");
    }
}
