package app.filedownload;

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
}
