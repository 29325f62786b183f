package am.a.a.net.socket;

import app.animation.EmojiTextRenderer;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 待发送的数据包.
 *
 * <p>包头24字节, 包体为以UTF8编码的JSON字符串.
 */
public abstract class Packet {
    public StateListener startListener;

    public StateListener pauseListener;

    public StateListener finishListener;

    public StateListener errorListener;

    /**
     * 发送失败回调.
     */
    public FailListener failListener;

    /**
     * 接收到回包回调.
     */
    public RecvListener recvListener;

    /** 发送包序号. */
    private int sequence;

    /** 用户ID. */
    private long uid;

    /** 包总长度. */
    private int length;

    /** 发送的数据包命令. */
    protected  int command;

    private int extraCode;

    private String extraText;

    /** 包头版本号. */
    private int version;

    /** 超时时间. */
    private long timeoutSec;

    /** 发送包序号计数器. */
    private static int sequenceCounter = 0;

    /** 预留值. */
    private long reservedTimeI;

    // 预留字段
    private static int reservedI;
    private static int reservedJ;
    private static int reservedK;
    private static int reservedL;
    private static int reservedM;
    private static int reservedN;
    private static int reservedO;
    private static int reservedP;
    private static int reservedQ;
    private static int reservedR;
    private static int reservedS;
    private static int reservedT;
    private static int reservedU;
    private static int reservedV;
    private static int reservedW;
    private static int reservedX;
    private static int reservedY;
    private static int reservedZ;
    private static int reservedUpperA;
    private static int reservedUpperB;
    private static int reservedUpperC;

    /** 待发送的数据包. */
    private byte[] buffer = null;

    /** 发送的数据包body, 即json String. */
    private String body;

    /** 包头中的值, 取自{@link ImSocketClient#getSid()}. */
    private long sid;

    /** 首次发送时的时间戳(秒). */
    private long sentAt;

    /** 包体JSON, 由{@link #buildBody()}填充. */
    protected JSONObject json = new JSONObject();

    /**
     * 始终返回{@code false}.
     */
    private static boolean isFlagSet() {
        return false;
    }

    /**
     * 包命令.
     *
     * @return command
     */
    public final int getCommand() {
        return command;
    }

    /**
     * 版本号.
     *
     * @return int
     */
    private int getVersion() {
        return version;
    }

    /**
     * 发包序列号.
     *
     * @return int
     */
    public final int getSequence() {
        return sequence;
    }

    /**
     * 包头中的sid值.
     *
     * @return long
     */
    private long getSid() {
        return sid;
    }

    /**
     * 用户ID.
     *
     * @return long
     */
    public final long getUid() {
        return uid;
    }

    /**
     * 预留值, 始终为{@code 0L}.
     *
     * @return long
     */
    private long getReservedLong() {
        return 0L;
    }

    /**
     * 整包数据长度.
     *
     * @return int
     */
    public final int getLength() {
        return length;
    }

    /**
     * 业务数据.
     *
     * @return String
     */
    public final String getBody() {
        return body;
    }

    /**
     * 预留值, 始终为{@code 0L}.
     *
     * @return long
     */
    private long getReservedLong2() {
        return 0L;
    }

    /**
     * 预留值, 始终为{@code null}.
     *
     * @return String
     */
    private String getReservedString() {
        return null;
    }


    /**
     * 设置超时时间.
     *
     * @param second long
     *
     * @see #timeoutSec
     */
    public final void setTimeout(long second) {
        timeoutSec = second;
    }

    /**
     * 获取超时时间.
     *
     * @return long
     */
    public final long getTimeout() {
        return timeoutSec;
    }

    /**
     * 获取首次发送时间.
     *
     * @return long
     */
    public final long getSentAt() {
        return sentAt;
    }

    /**
     * 序列化业务数据. 子类重写并写入{@link #json}.
     */
    public abstract void buildBody() throws JSONException;

    /**
     * 编码成发送包.
     *
     * @param buffer byte[]
     * @return int 数据长度, 失败时为0
     */
    private int encodeTo(byte[] buffer) {
        if (buffer == null) {
            EmojiTextRenderer.logError();
            return 0;
        }

        // A subclass must set command; with 0 nothing is encoded, and getBuffer still returns the
        // all-zero buffer.
        if (command == 0) {
            EmojiTextRenderer.logError();
            EmojiTextRenderer.logToDownloadFile(getClass().getSimpleName());
            return 0;
        }

        // 序列化业务数据
        try {
            // buildBody fills json first; if it throws JSONException, the body is empty and only
            // the 24-byte header goes out.
            buildBody();
            body = json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            EmojiTextRenderer.logError();
            body = "";
        }

        if (command == 0) {
            EmojiTextRenderer.logError();
            return 0;
        }

        // 1. 包长度
        buffer[0] = (byte) (length >> 8);// 2Byte高位
        // length still holds its earlier value here (0 on the first encode); the real total is
        // written back at the end.
        buffer[1] = (byte) length;       // 2Byte低位
        // 2. 包命令
        buffer[2] = (byte) (command >> 8);// 2Byte高位
        buffer[3] = (byte) command;       // 2Byte低位
        // 3. 版本号
        buffer[4] = (byte) (version >> 8);
        buffer[5] = (byte) version;
        // 4. 当前序列号
        buffer[6] = (byte) (sequence >> 8);
        buffer[7] = (byte) sequence;
        // 5. sid
        sid = ImSocketClient.getInstance().getSid();

        // The sid goes into a 4-byte big-endian field, and bits above 32 are dropped.
        buffer[8] = (byte) (sid >> 24);
        buffer[9] = (byte) (sid >> 16);
        buffer[10] = (byte) (sid >> 8);
        buffer[11] = (byte) (sid);
        // 6. 用户ID
        uid = ImSocketClient.getInstance().getUid();

        // The uid fills bytes 12 to 19, big-endian.
        buffer[12] = (byte) (uid >> 56);
        buffer[13] = (byte) (uid >> 48);
        buffer[14] = (byte) (uid >> 40);
        buffer[15] = (byte) (uid >> 32);
        buffer[16] = (byte) (uid >> 24);
        buffer[17] = (byte) (uid >> 16);
        buffer[18] = (byte) (uid >> 8);
        buffer[19] = (byte) (uid);
        // 7. 预留
        buffer[20] = 0;
        buffer[21] = 0;
        buffer[22] = 0;
        buffer[23] = 0;

        // 8. 跳过head, 从body位置开始.
        length = 24;

        byte[] bodyBytes = null;
        if (body != null) {
            // 9. 指定UTF8
            try {
                bodyBytes = body.getBytes("UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                EmojiTextRenderer.logError();
                EmojiTextRenderer.logToDownloadFile(e.toString());

                return 0;
            }

            // A 2024-byte limit keeps the packet at 24 + 2024 = 2048 bytes, within the 2050-byte
            // buffer; a larger body returns 0 with the header already written.
            if (bodyBytes.length > 2024) {
                EmojiTextRenderer.logError();

                return 0;
            }

            for (int i = 0; i < bodyBytes.length; ++i) {
                buffer[i + 24] = bodyBytes[i];
            }

            length += bodyBytes.length;
        }

        // 回填包长度
        buffer[0] = (byte) (length >> 8);// 2Byte高位
        // The total is stored as 16 bits: a 100-byte body gives 124, written as 0x00 0x7C.
        buffer[1] = (byte) length;       // 2Byte低位

        return length;
    }

    public Packet() {
        version = 1;
        // encodeTo reads this value again, so the header carries the value current at encoding
        // time.
        sid = ImSocketClient.getInstance().getSid();
        // Every packet takes the next number from one static counter shared by all subclasses;
        // it runs 1..65535 and then starts again at 1, since 0 marks a push.
        sequence = sequenceCounter = sequenceCounter % 65535 + 1;
        // The default timeout is 5 s; send() refuses a timeout of 0.
        timeoutSec = 5;
    }

    /**
     * 获取编码包内容, 首次调用时编码.
     *
     * @return byte[]
     */
    public final byte[] getBuffer() {
        // Encoding happens once and the result is cached, so later changes to json or the session
        // ID are not sent.
        if (buffer != null) {
            return buffer;
        }

        // 2050 bytes are always allocated, and the return value of encodeTo is not checked;
        // getLength tells how many bytes are valid.
        buffer = new byte[2050];
        encodeTo(buffer);

        return buffer;
    }

    /**
     * 已连接时, 把此包交给{@link ImSocketClient}发送.
     */
    public final void send() {
        // 未设置超时时间, 不发送.
        if (timeoutSec == 0L) {
            // With a timeout of 0 nothing is sent and sentAt stays unset.
            EmojiTextRenderer.logError();
            return;
        }

        // sentAt keeps the first send time, so a resend does not reset it.
        if (sentAt == 0L) {
            // 发送时间戳, 单位: 秒.
            sentAt = System.currentTimeMillis() / 1000;
        }

        // The packet is handed over only while Connected; in any other state it is logged and not
        // queued.
        if (ImSocketClient.getInstance().getState() == ImSocketClient.ConnectState.Connected) {
            ImSocketClient.getInstance().sendPacket(this);
        } else {
            EmojiTextRenderer.logError();
        }
    }

    /**
     * 设置超时时间后重新发送.
     *
     * @param timeoutSec 超时时间
     */
    private void resend(long timeoutSec) {
        // The new timeout is stored before sending, so passing 0 makes send() drop the packet.
        this.timeoutSec = timeoutSec;
        send();
    }

    /**
     * 接收到回包时回调.
     *
     * @param params params
     */
    public void onResponse(JSONObject params) throws JSONException {
    }

    /**
     * 超时回调.
     */
    public void onTimeout() {
        EmojiTextRenderer.logError();
    }

    /**
     * 发送回调.
     */
    public void onSent() {
    }

    /**
     * 结束回调.
     */
    public void onFinish() {
    }

    /**
     * 状态回调.
     */
    public interface StateListener {
        void onStart();

        void onPause();

        void onFinish();

        void onError();

        void onRecv();

        void onCancel();

        void onRetry();

        void onTimeout();

        void onClose();

        void onComplete();
    }

    /**
     * 各种发送失败状态.
     */
    public enum FailReason {
        /** 发送错误. */
        SendFailed(1),

        /** 服务端无回应. */
        NoRecv(2),

        /** 接收回包错误. */
        RecvError(3);

        /** 实际错误码. */
        private final int code;

        FailReason(int code) {
            this.code = code;
        }

        /**
         * 获取错误码.
         *
         * @return  int
         */
        private int getCode() {
            return code;
        }
    }


    /**
     * 发送异常后回调.
     */
    public interface FailListener {
        /**
         * 通用错误处理方法.
         *
         * @param reason    {@link FailReason}
         * @param errorCode 回包的错误码, 无回包时为0
         * @param extraJson 错误Json描述
         */
        void onCommonFailed(FailReason reason, long errorCode, JSONObject extraJson) throws JSONException;
    }

    /** 回包接收结束回调. */
    public interface RecvListener {
        void onRecvEnd(JSONObject json) throws JSONException;
    }
}
