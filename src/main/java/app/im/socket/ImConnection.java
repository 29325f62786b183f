/*
 * Keeps one long-lived IM connection and moves its requests and replies. connect() resolves the
 * two domains on a background thread, then sends a UDP query whose JSON reply fills
 * ImConfig.ipList with "host:port" addresses; ImConfig is updated through posts to the main-thread
 * handler. reconnect() picks an address and starts a SocketThread running sendLoop, which opens
 * the native link through IMProtocol, marks the state Connected, starts a RecvThread running
 * recvLoop, then drains sendQueue into pendingQueue. recvLoop appends bytes to recvBuffer, and
 * parsePackets splits them into frames with a 24-byte header, matching replies to pending requests
 * or handing push frames to the subclass through createHandler. socketThread, guarded by lock,
 * marks which worker threads still own the link, and every callback is posted to the main-thread
 * handler.
 */
package app.im.socket;

import am.app.im.base.env.AppEnv;
import am.app.im.config.ImConfig;
import am.app.im.net.event.EventCenter;
import am.core.jni.IMProtocol;
import am.lib.util.log.Logger;

import android.os.Looper;
import android.telephony.TelephonyManager;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclasses must supply createHandler for push frames. getInstance returns whatever is stored in
 * instance, logging an error when it is null.
 */
public abstract class ImConnection {
    /**
     * Volatile, so a value written on one thread is visible to worker threads that call
     * getInstance.
     */
    protected static volatile ImConnection instance;
    private boolean active = false;
    /**
     * connect() returns at once while this is empty; it is resolved to an IP and stored as
     * ImConfig.sisAddress with port 18000.
     */
    String sisDomain = "";
    /**
     * UDP query target used by connect() only when ImConfig.sisAddress is still empty; it must
     * split into exactly one host and one port.
     */
    private String serverAddress = "";
    //IM域名
    String imDomain = "";
    /**
     * Always placed last in the candidate list built by the address-rotation methods, and used by
     * selectAddress only when no other address is configured.
     */
    private String backupAddress = "";
    private String cachedAddress = "";

    /**
     * Address the next socket thread connects to. Selection methods write it on the main thread
     * and sendLoop reads it on the socket thread; null means the rotation ran past the last
     * candidate.
     */
    private String currentAddress = "";
    private long interval = 0;
    /**
     * Requests carry a session id, and timeout, failure and reply callbacks for a request whose id
     * differs from this value are dropped.
     */
    long sessionId = 0;
    /**
     * Seconds since the epoch when selectAddress last restarted from the head of the list; zero
     * means it has never run. The rotation methods use it to restart from the head at most once
     * every 10 seconds.
     */
    private long lastAddressTime = 0;

    /**
     * Guards state and socketThread; worker threads take it before each ownership check.
     */
    Object lock = new Object();
    /**
     * Current owner of the connection, or null when closed. Worker threads compare themselves to
     * it and exit once it is replaced, closed or cleared.
     */
    SocketThread socketThread = null;

    private ConnState state = ConnState.None;
    /**
     * 存放接收的数据缓冲区
     */
    byte[] recvBuffer = new byte[2048];
    /**
     * Number of valid bytes at the start of recvBuffer. It holds at most one incomplete frame
     * between reads, and clearPendingRequests resets it so bytes from an old link never join a new
     * one.
     */
    int recvLength = 0;

    /**
     * 发送到发送队列
     */
    private ArrayList<ImRequest> sendQueue = new ArrayList<>();
    /**
     * 发送后的等待应答队列
     */
    private ArrayList<ImRequest> pendingQueue = new ArrayList<>();

    /**
     * Address-hop timer. startSendThread schedules it 3 seconds after each attempt and sendLoop
     * reschedules it when InitIMSDK fails; setState(Connected) cancels it. If it fires while still
     * Connecting, the next candidate address is tried.
     */
    Runnable nextAddressRunnable = new Runnable() {
        @Override
        public void run() {
            if (!AppEnv.isMainThread())
                Logger.error();
            reconnectNextAddress();
        }
    };
    /**
     * Full restart from the head of the list. parsePackets schedules it with no delay on a bad
     * header, and the rotation methods schedule it for the rest of the 10-second back-off.
     */
    private Runnable reconnectRunnable = new Runnable() {
        @Override
        public void run() {
            reconnect();
        }
    };

    /**
     * Logs but still returns null when no instance has been stored.
     */
    public static ImConnection getInstance() {
        if (instance == null) Logger.error();
        return instance;
    }

    /**
     * 获取Socket连接状态
     */
    public final ConnState getState() {
        // Taken under lock so worker threads that poll the state see the value written on the main
        // thread.
        synchronized (lock) {
            return state;
        }
    }

    /**
     * Does nothing when the state is unchanged, so SOCKET_UPDATED is posted only on a real
     * transition. sendLoop calls it from the socket thread, so the Connected branch, including the
     * ImConfig save, runs there rather than on the main thread.
     */
    private void setState(ConnState newState) {
        if (getState() == newState) {
            return;
        }

        synchronized (lock) {
            state = newState;
        }

        // Saving the working address as lastAddress lets later rotations and selectAddress fall
        // back to it. Cancelling the hop timer keeps a successful connection from being torn down
        // 3 seconds later.
        if (newState == ConnState.Connected) {
            ImConfig.getInstance().lastAddress = currentAddress;
            ImConfig.getInstance().save();
            AppEnv.cancel(nextAddressRunnable);
        }

        EventCenter.getInstance().post("SOCKET_UPDATED");
    }

    private synchronized boolean isReady() {
        return false;
    }

    /**
     * 服务器地址，格式为 host:port
     */
    public final void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    private String getServerAddress() {
        return serverAddress;
    }

    /**
     * 接口域名
     */
    public final void setSisDomain(String sisDomain) {
        this.sisDomain = sisDomain;
    }

    private String getSisDomain() {
        return sisDomain;
    }

    /**
     * IM域名
     */
    public final void setImDomain(String imDomain) {
        this.imDomain = imDomain;
    }

    private String getImDomain() {
        return imDomain;
    }

    /**
     * 最后的备用IP地址
     */
    public final void setBackupAddress(String backupAddress) {
        this.backupAddress = backupAddress;
    }

    private String getBackupAddress() {
        return backupAddress;
    }

    private void setCachedAddress(String cachedAddress) {
        this.cachedAddress = cachedAddress;
    }

    private String getCachedAddress() {
        return cachedAddress;
    }

    /**
     * 正在使用的IP地址
     */
    private String getCurrentAddress() {
        return currentAddress;
    }

    /**
     * 解析域名，并通过UDP获取IP列表
     */
    public final void connect() {
        // Both values must be set before any thread starts. An empty imDomain is detected only
        // later, on the resolver thread, after the directory domain has already been resolved.
        if (sisDomain.length() == 0) {
            Logger.error();
            return;
        }

        if (serverAddress.length() == 0) {
            Logger.error();
            return;
        }

        // DNS lookups block, so they run on their own thread. Each result is posted to the
        // main-thread handler before it is written into ImConfig and saved, with a fixed port
        // appended.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                InetAddress tmpip_sis = null;
                try {
                    tmpip_sis = InetAddress.getByName(sisDomain);
                } catch (UnknownHostException e) {
                    if (AppEnv.isDebug()) {
                        Logger.error();
                        Logger.info(e.toString());
                    }
                }
                final String sisIp = (tmpip_sis != null) ? tmpip_sis.getHostAddress() : "";
                if (sisIp.length() > 0) {
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            ImConfig.getInstance().sisAddress = sisIp + ":18000";
                            ImConfig.getInstance().save();
                            Logger.info("sis domain name " + sisDomain + " to ip:" + ImConfig.getInstance().sisAddress);
                        }
                    });
                } else {
                    Logger.error();
                    Logger.info("Failed transfer sis domain name " + sisDomain + " to IP Address");
                }

                if (imDomain.length() == 0) {
                    Logger.error();
                    return;
                }

                InetAddress tmpip = null;
                try {
                    tmpip = InetAddress.getByName(imDomain);
                } catch (UnknownHostException e) {
                    if (AppEnv.isDebug()) {
                        Logger.error();
                        Logger.info(e.toString());
                    }
                }
                final String imAddress = tmpip != null ? tmpip.getHostAddress() : "";
                Logger.debug("imAddress: " + imAddress);
                if (imAddress.length() > 0) {
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            // The resolved IM address gets port 9100 and joins the candidate list
                            // after ipList and lastAddress.
                            ImConfig.getInstance().imAddress = imAddress + ":9100";
                            ImConfig.getInstance().save();
                            Logger.info("domain name " + imDomain + " to ip:" + ImConfig.getInstance().imAddress);
                        }
                    });
                } else {
                    Logger.error();
                    Logger.info("Failed transfer sis domain name " + imDomain + " to IP Address");
                    return;
                }
            }
        });
        // connect() does not wait for the resolver. The sisAddress read below is whatever an
        // earlier resolution stored, and serverAddress is used while it is still empty.
        thread.start();

        String address = "";
        if (ImConfig.getInstance().sisAddress.length() > 0) {
            address = ImConfig.getInstance().sisAddress;
        } else if (serverAddress.length() != 0) {
            address = serverAddress;
        } else {
            Logger.error();
            return;
        }

        if (address.length() == 0) {
            Logger.error();
            return;
        }
        // Exactly one colon is required, so a value without a port, or one with extra colons, is
        // rejected. A non-numeric port makes parseInt throw NumberFormatException out of
        // connect().
        String[] split = address.split(":");
        if (split.length != 2) {
            Logger.error();
            return;
        }
        String serverHost = split[0];
        int serverPort = Integer.parseInt(split[1]);
        if (serverHost.length() == 0) {
            Logger.error();
            return;
        }
        if (serverPort == 0) {
            Logger.error();
            return;
        }
        // Builds a 128-byte query. Bytes 0–1 are fixed values, 2–3 hold two ASCII characters, 4–33
        // hold up to 30 bytes of a name, 34–37 hold the network operator as a big-endian int,
        // 42–91 hold up to 50 bytes of an identifier and 92–101 hold up to 10 bytes of a version.
        // All other bytes stay zero.
        Thread udpThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Logger.debug("udpThread");
                try {
                    DatagramSocket udpSocket = new DatagramSocket();
                    byte[] msg = new byte[128];
                    msg[0] = 0;
                    msg[1] = -128;
                    try {
                        byte[] bs = "UE".getBytes("UTF8");
                        msg[2] = bs[0];
                        msg[3] = bs[1];
                        byte[] vsb = "NH-test".getBytes("UTF8");
                        // The bound of 30 keeps a long value from spilling into the operator field
                        // that starts at byte 34.
                        for (int i = 0; i < 30 && i < vsb.length; i++) {
                            msg[4 + i] = vsb[i];
                        }

                        // A missing TelephonyManager or a null operator string aborts the whole
                        // query. An empty operator string, as on a device with no network
                        // registration, leaves bytes 34–37 zero.
                        TelephonyManager manager = (TelephonyManager) AppEnv.getContext().getSystemService(android.content.Context.TELEPHONY_SERVICE);
                        if (manager == null) {
                            Logger.error();
                            return;
                        }
                        String netWorkOpr = manager.getNetworkOperator();
                        if (netWorkOpr == null) {
                            Logger.error();
                            return;
                        }
                        if (netWorkOpr.length() != 0) {
                            if (netWorkOpr.length() < 4) {
                                Logger.error();
                                return;
                            }
                            // The first three digits (the mobile country code) are multiplied by
                            // 100 and the remaining digits are added. "46001" gives 460*100+1 =
                            // 46001, and "310260" gives 31000+260 = 31260, so a three-digit
                            // network code does not just append its digits. The result is written
                            // big-endian into bytes 34–37.
                            int netWork = Integer.parseInt(netWorkOpr.substring(0, 3)) * 100 + Integer.parseInt(netWorkOpr.substring(3));
                            msg[34] = (byte) (netWork >> 24);
                            msg[35] = (byte) (netWork >> 16);
                            msg[36] = (byte) (netWork >> 8);
                            msg[37] = (byte) (netWork);
                        }
                        // Copied as UTF-8, and truncated to the 50-byte field ending before byte
                        // 92.
                        String imei = "qswddddddsddddsdwwssdsd";
                        byte[] imeib = imei.getBytes("UTF8");
                        for (int i = 0; i < 50 && i < imeib.length; i++) {
                            msg[42 + i] = imeib[i];
                        }

                        String dbVer = "0.1.0";
                        byte[] dbVerB = dbVer.getBytes("UTF8");
                        for (int i = 0; i < 10 && i < dbVerB.length; i++) {
                            msg[92 + i] = dbVerB[i];
                        }

                        InetAddress ip;
                        try {
                            ip = InetAddress.getByName(serverHost);
                        } catch (UnknownHostException e) {
                            e.printStackTrace();
                            Logger.error();
                            Logger.info(e.toString());
                            return;
                        }

                        // The full 128-byte buffer is sent, zero padding included.
                        DatagramPacket sendPacket = new DatagramPacket(msg, msg.length, ip, serverPort);//ip为服务器的ip
                        try {
                            udpSocket.send(sendPacket);
                        } catch (IOException e) {
                            if (AppEnv.isDebug()) {
                                e.printStackTrace();
                                Logger.error();
                                Logger.info(e.toString());
                            }
                            return;
                        }
                        Logger.debug("udpSocket sent");

                        // Accumulates datagrams in msgRecvAll until their concatenation parses as
                        // JSON. No receive timeout is set, so each receive blocks until a datagram
                        // arrives or the socket fails.
                        byte[] msgRecv = new byte[1024];
                        byte[] msgRecvAll = new byte[1024];
                        int msgRecvLength = 0;
                        int noDataCnt = 0;
                        int jsonFailCnt = 0;
                        int ipCnt = 0;
                        JSONObject recvJson = null;
                        while (true) {
                            DatagramPacket recvPacket = new DatagramPacket(msgRecv, msgRecv.length);
                            try {
                                udpSocket.receive(recvPacket);
                            } catch (IOException e) {
                                e.printStackTrace();
                                Logger.error();
                                Logger.info(e.toString());
                                return;
                            }
                            Logger.debug("udpSocket recv Length:" + recvPacket.getLength());
                            // Zero-length datagrams are skipped, and the fourth one in a row ends
                            // the loop.
                            if (recvPacket.getLength() == 0) {
                                noDataCnt++;
                                if (noDataCnt > 3) {
                                    break;
                                }
                                continue;
                            }
                            noDataCnt = 0;
                            // Stops once the total would exceed 1024 bytes; recvJson is then still
                            // null, so "UDP Failed" is logged.
                            if (recvPacket.getLength() > msgRecvAll.length - msgRecvLength) {
                                Logger.error();
                                break;
                            }
                            for (int i = 0; i < recvPacket.getLength(); i++) {
                                msgRecvAll[msgRecvLength + i] = msgRecv[i];
                            }
                            msgRecvLength += recvPacket.getLength();
                            // Decoded with the platform default charset, unlike the UTF-8 used
                            // when building the query.
                            String recvString = new String(msgRecvAll, 0, msgRecvLength);
                            Logger.debug("udpSocket recv String:" + recvString);
                            if (recvString.length() == 0) {
                                jsonFailCnt++;
                                if (jsonFailCnt > 3) {
                                    break;
                                }
                                continue;
                            }
                            jsonFailCnt = 0;
                            try {
                                recvJson = new JSONObject(recvString);
                            } catch (JSONException e) {
                                // not a complete JSON yet, keep receiving
                            }
                            // ipCnt is never reset. Four datagrams that still do not form complete
                            // JSON end the loop, so a reply split across five datagrams is never
                            // completed.
                            if (recvJson == null) {
                                ipCnt++;
                                if (ipCnt > 3) {
                                    break;
                                }
                                continue;
                            }
                            Logger.debug("UDP Result:" + recvString);
                            udpSocket.close();
                            break;
                        }
                        if (recvJson == null) {
                            Logger.info("UDP Failed");
                            return;
                        }
                        Logger.info("UDP Succeeded");
                        //recvJson={"ips":[...]}
                        try {
                            // getJSONArray throws JSONException when "ips" is missing or not an
                            // array; the catch below handles that case.
                            final JSONArray jsonArray = recvJson.getJSONArray("ips");
                            if (jsonArray == null) {
                                Logger.error();
                                return;
                            }
                            if (!(jsonArray instanceof JSONArray)) {
                                Logger.error();
                                return;
                            }
                            // ipList is cleared and refilled on the main thread. If an entry
                            // throws, the early return skips save(), leaving a partly rebuilt list
                            // in memory only.
                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    ImConfig.getInstance().ipList.clear();
                                    for (int n = 0; n < jsonArray.length(); n++) {
                                        try {
                                            ImConfig.getInstance().ipList.add(jsonArray.getString(n));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            Logger.error();
                                            Logger.info(e.toString());
                                            return;
                                        }
                                    }
                                    ImConfig.getInstance().save();
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Logger.error();
                            Logger.info(e.toString());
                            return;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        Logger.error();
                        Logger.info(e.toString());
                        return;
                    }
                } catch (SocketException e) {
                    e.printStackTrace();
                    Logger.error();
                    Logger.info(e.toString());
                    return;
                }
            }
        });
        udpThread.start();
    }

    public final void setInterval(long interval) {
        this.interval = interval;
    }

    public final long getInterval() {
        return interval;
    }

    public final void setSessionId(long sessionId) {
        this.sessionId = sessionId;
    }

    public final long getSessionId() {
        return sessionId;
    }

    /**
     * Only on the main thread and only while Connected; otherwise the request is dropped with no
     * callback. A null request is allowed and just runs the timeout sweep and wakes the sender.
     */
    public final void send(ImRequest request) {
        if (Looper.myLooper() != Looper.getMainLooper()) //主线程
        {
            Logger.error();
            return;
        }

        if (getState() != ConnState.Connected) {
            Logger.error();
            return;
        }

        if (request != null) {
            synchronized (sendQueue) {
                sendQueue.add(request);
            }
        }
        // Expires overdue pending requests before the sender is woken.
        checkTimeouts();

        Logger.debug("notifyAll");
        synchronized (sendQueue) {
            // Wakes sendLoop if it is waiting on an empty sendQueue.
            sendQueue.notifyAll();
        }

        if (request != null) {
            // Timeouts are in seconds. This delayed sweep lets the request expire even if no later
            // send triggers a check.
            AppEnv.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkTimeouts();
                }
            }, request.getTimeout() * 1000L);
        }
    }

    /**
     * Walks pendingQueue backwards so that remove(i) does not shift entries that have not been
     * checked yet. Expiry callbacks are posted rather than called, so listeners run on the main
     * thread after the queue lock is released.
     */
    private void checkTimeouts() {
        if (AppEnv.getContext() == null) {
            Logger.error();
            return;
        }

        synchronized (pendingQueue) {
            for (int i = pendingQueue.size() - 1; i >= 0; i--) {
                final ImRequest request = (ImRequest) pendingQueue.get(i);
                long now = System.currentTimeMillis() / 1000;
                // The test is strict and in whole seconds: with a timeout of 10 and a send time of
                // 100, a sweep at second 111 expires the request, and one at second 110 does not.
                if (now - request.getSendTime() > request.getTimeout()) {
                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            Logger.debug("DTSocket NoRecv1:" + request.getClass().getSimpleName());
                            // A request from an earlier session expires silently. failedListener,
                            // when set, takes precedence over onNoRecv.
                            if (request.getSessionId() != sessionId) {
                                Logger.error();
                                return;
                            }

                            if (request.failedListener != null) {
                                try {
                                    request.failedListener.onCommonFailed(ImRequest.FailReason.NoRecv, 0L, new JSONObject());
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Logger.error();
                                    return;
                                }
                            } else {
                                request.onNoRecv();
                            }
                        }
                    });
                    pendingQueue.remove(i);
                }
            }
        }
    }

    /**
     * Run by nextAddressRunnable. It acts only while Connecting, so a timer that fires after the
     * link reached Connected or was closed does nothing.
     */
    private void reconnectNextAddress() {
        if (getState() != ConnState.Connecting) return;
        Logger.debug("reconnectWithNextIMAddress");
        if (!AppEnv.isMainThread()) {
            Logger.error();
            return;
        }

        AppEnv.cancel(reconnectRunnable);
        AppEnv.cancel(nextAddressRunnable);
        // Only the socket threads are closed: the state stays Connecting, so the hop after the
        // next attempt still acts.
        closeSubThreads();
        // closeSubThreads fails the queued requests only when a socket thread exists; this call
        // fails them in either case.
        clearPendingRequests();

        // Candidate list: ipList in order, then lastAddress, imAddress and backupAddress, each
        // removed and appended so it appears once at the tail. For example, ipList [A,B],
        // lastAddress A, imAddress C and backup D give [B,A,C,D].
        ArrayList ipAddresses = new ArrayList();
        if (ImConfig.getInstance().ipList.size() > 0) {
            for (String ip : (ArrayList<String>) ImConfig.getInstance().ipList) {
                ipAddresses.add(ip);
            }
        }

        if (ImConfig.getInstance().lastAddress.length() > 0) {
            ipAddresses.remove(ImConfig.getInstance().lastAddress);
            ipAddresses.add(ImConfig.getInstance().lastAddress);
        }

        if (ImConfig.getInstance().imAddress.length() > 0) {
            ipAddresses.remove(ImConfig.getInstance().imAddress);
            ipAddresses.add(ImConfig.getInstance().imAddress);
        }

        if (backupAddress.length() > 0) {
            ipAddresses.remove(backupAddress);
            ipAddresses.add(backupAddress);
        }

        if (ipAddresses.size() <= 0) {
            Logger.error();
        } else {
            // The next candidate after currentAddress is taken. An address not in the list,
            // including null after running past the end, restarts at the first entry; stepping
            // past the last entry sets null.
            int iPosition = ipAddresses.indexOf(currentAddress);
            if (iPosition == -1) {
                currentAddress = (String) ipAddresses.get(0);
            } else {
                iPosition++;
                if (iPosition == ipAddresses.size()) {
                    currentAddress = null;
                } else if (iPosition < ipAddresses.size()) {
                    currentAddress = (String) ipAddresses.get(iPosition);
                    if (currentAddress.length() <= 0) {
                        Logger.error();
                    } else if (!currentAddress.contains(":")) {
                        Logger.error();
                    }
                } else {
                    Logger.error();
                }
            }
        }

        // When the list is exhausted, a restart from the head is allowed only if more than 10
        // seconds have passed since selectAddress last ran. For example, a selection at second 100
        // and exhaustion at second 104 schedule reconnect 6 seconds later.
        if (currentAddress != null) {
            startSendThread();
        } else {
            if (lastAddressTime == 0) {
                Logger.error();
                return;
            }
            long now = System.currentTimeMillis() / 1000;
            if (now - lastAddressTime > 10) {
                selectAddress();
                if (currentAddress == null) {
                    Logger.error();
                    return;
                }
                startSendThread();
            } else {
                AppEnv.schedule(10 - (now - lastAddressTime), reconnectRunnable);
            }
        }
    }

    /**
     * Applies the same candidate order and next-address step as the rotation methods but changes
     * only currentAddress, without closing threads, clearing queues or starting a connection.
     */
    private void pickNextAddress() {
        ArrayList ipAddresses = new ArrayList();
        if (ImConfig.getInstance().ipList.size() > 0) {
            for (String ip : (ArrayList<String>) ImConfig.getInstance().ipList) {
                ipAddresses.add(ip);
            }
        }

        if (ImConfig.getInstance().lastAddress.length() > 0) {
            ipAddresses.remove(ImConfig.getInstance().lastAddress);
            ipAddresses.add(ImConfig.getInstance().lastAddress);
        }

        if (ImConfig.getInstance().imAddress.length() > 0) {
            ipAddresses.remove(ImConfig.getInstance().imAddress);
            ipAddresses.add(ImConfig.getInstance().imAddress);
        }

        if (backupAddress.length() > 0) {
            ipAddresses.remove(backupAddress);
            ipAddresses.add(backupAddress);
        }

        if (ipAddresses.size() <= 0) {
            Logger.error();
            return;
        }

        int iPosition = ipAddresses.indexOf(currentAddress);

        if (iPosition == -1) {
            currentAddress = (String) ipAddresses.get(0);
            return;
        }

        iPosition++;
        if (iPosition == ipAddresses.size()) {
            currentAddress = null;
            return;
        }

        if (iPosition >= ipAddresses.size()) {
            Logger.error();
            return;
        }

        currentAddress = (String) ipAddresses.get(iPosition);
        if (currentAddress.length() <= 0) {
            Logger.error();
            return;
        }

        if (!currentAddress.contains(":")) {
            Logger.error();
            return;
        }
    }

    /**
     * Same rotation as reconnectNextAddress, but it has no Connecting check and uses closeSocket,
     * which sets the state to None. The hop timer armed by the new attempt therefore finds the
     * state not Connecting and does nothing.
     */
    private void reconnectWithNextAddress() {
        Logger.debug("reconnectWithNextIMAddress");
        if (!AppEnv.isMainThread()) {
            Logger.error();
            return;
        }

        AppEnv.cancel(reconnectRunnable);
        AppEnv.cancel(nextAddressRunnable);
        closeSocket();
        clearPendingRequests();

        ArrayList ipAddresses = new ArrayList();
        if (ImConfig.getInstance().ipList.size() > 0) {
            for (String ip : (ArrayList<String>) ImConfig.getInstance().ipList) {
                ipAddresses.add(ip);
            }
        }

        if (ImConfig.getInstance().lastAddress.length() > 0) {
            ipAddresses.remove(ImConfig.getInstance().lastAddress);
            ipAddresses.add(ImConfig.getInstance().lastAddress);
        }

        if (ImConfig.getInstance().imAddress.length() > 0) {
            ipAddresses.remove(ImConfig.getInstance().imAddress);
            ipAddresses.add(ImConfig.getInstance().imAddress);
        }

        if (backupAddress.length() > 0) {
            ipAddresses.remove(backupAddress);
            ipAddresses.add(backupAddress);
        }

        if (ipAddresses.size() <= 0) {
            Logger.error();
        } else {
            int iPosition = ipAddresses.indexOf(currentAddress);
            if (iPosition == -1) {
                currentAddress = (String) ipAddresses.get(0);
            } else {
                iPosition++;
                if (iPosition == ipAddresses.size()) {
                    currentAddress = null;
                } else if (iPosition < ipAddresses.size()) {
                    currentAddress = (String) ipAddresses.get(iPosition);
                    if (currentAddress.length() <= 0) {
                        Logger.error();
                    } else if (!currentAddress.contains(":")) {
                        Logger.error();
                    }
                } else {
                    Logger.error();
                }
            }
        }

        if (currentAddress != null) {
            startSendThread();
        } else {
            if (lastAddressTime == 0) {
                Logger.error();
                return;
            }
            long now = System.currentTimeMillis() / 1000;
            if (now - lastAddressTime > 10) {
                selectAddress();
                if (currentAddress == null) {
                    Logger.error();
                    return;
                }
                startSendThread();
            } else {
                AppEnv.schedule(10 - (now - lastAddressTime), reconnectRunnable);
            }
        }
    }

    /**
     * Fails every queued request with SendFailed and every request awaiting a reply with NoRecv.
     * Callbacks are posted to the main thread, and each queue is cleared while its lock is held.
     * Unlike checkTimeouts, the callbacks do not check the session id.
     */
    private void clearPendingRequests() {
        recvLength = 0;
        synchronized (sendQueue) {
            for (final ImRequest request : sendQueue) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (request.failedListener != null) {
                            try {
                                request.failedListener.onCommonFailed(ImRequest.FailReason.SendFailed, 0L, new JSONObject());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Logger.error();
                            }
                        } else {
                            request.onSendFailed();
                        }
                    }
                });
            }
            sendQueue.clear();
        }

        synchronized (pendingQueue) {
            for (final ImRequest request : pendingQueue) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (request.failedListener != null) {
                            try {
                                request.failedListener.onCommonFailed(ImRequest.FailReason.NoRecv, 0L, new JSONObject());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Logger.error();
                            }
                        } else {
                            request.onNoRecv();
                        }
                    }
                });
            }
            pendingQueue.clear();
        }
    }

    /**
     * Main thread only. It cancels both timers, tears down any existing link, restarts address
     * selection from the head, starts a socket thread and marks the state Connecting.
     */
    public final void reconnect() {
        Logger.debug("reconnect");

        if (!AppEnv.isMainThread()) {
            Logger.error();
            return;
        }

        AppEnv.cancel(reconnectRunnable);
        AppEnv.cancel(nextAddressRunnable);

        // closeSocket also sets the state to None, so the setState(Connecting) below is a real
        // change. A Connected link therefore produces two SOCKET_UPDATED events.
        if (getState() != ConnState.None) {
            closeSocket();
        }

        if (!AppEnv.isMainThread()) {
            Logger.error();
        } else {
            selectAddress();
            startSendThread();
        }
        setState(ConnState.Connecting);
    }

    /**
     * Has an effect only when no socket thread exists, because startSendThread returns early
     * otherwise; it changes neither the state nor the queues.
     */
    private void retryConnect() {
        if (!AppEnv.isMainThread()) {
            Logger.error();
            return;
        }

        selectAddress();
        startSendThread();
    }

    /**
     * Runs on the RecvThread. Ownership is checked under lock around the blocking read, so the
     * loop exits once socketThread is replaced, closed, cleared, or no longer names this thread as
     * its receiver.
     */
    private void recvLoop() {
        Logger.debug("recvThread");
        while (true) {
            Logger.debug("begin RecvIMSDK");
            synchronized (lock) {
                if (socketThread == null || socketThread.getRecvThread() != Thread.currentThread()) {
                    return;
                }
                if (socketThread.isClosed()) {
                    return;
                }
            }

            // Reads into the free tail of recvBuffer. After parsePackets, fewer bytes remain than
            // one frame's length, which is at most 2048, so the requested size stays positive.
            int recvSize = IMProtocol.RecvIMSDK(recvBuffer, recvLength, 2048 - recvLength);
            Logger.debug("end RecvIMSDK");
            Logger.debug("TCP recvSize:" + recvSize);

            synchronized (lock) {
                if (socketThread == null || socketThread.getRecvThread() != Thread.currentThread()) {
                    return;
                }
                if (socketThread.isClosed()) {
                    return;
                }
            }

            // A result of zero or less means the link closed or failed. If this thread still owns
            // it, teardown to None is posted to the main thread.
            if (recvSize <= 0) {
                synchronized (lock) {
                    if (socketThread != null && socketThread.getRecvThread() == Thread.currentThread()) {
                        AppEnv.getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (getState() != ConnState.None) {
                                    closeSubThreads();
                                    setState(ConnState.None);
                                }
                            }
                        });
                    }
                }
                return;
            }

            synchronized (lock) {
                if (socketThread == null || socketThread.getRecvThread() != Thread.currentThread()) {
                    return;
                }
                if (socketThread.isClosed()) {
                    return;
                }
            }

            // parsePackets runs on this receive thread, not the main thread; it locks pendingQueue
            // and posts its callbacks.
            recvLength += recvSize;
            parsePackets();

            synchronized (lock) {
                if (socketThread == null || socketThread.getRecvThread() != Thread.currentThread() || socketThread.isClosed()) {
                    return;
                }
            }
        }
    }

    /**
     * Runs on the SocketThread. currentAddress must be host:port with a positive port, and a
     * non-numeric port makes parseInt throw here.
     */
    private void sendLoop() {
        if (currentAddress == null) {
            Logger.error();
            return;
        }

        if (!currentAddress.contains(":")) {
            Logger.error();
            return;
        }

        String[] split = currentAddress.split(":");
        if (split.length != 2) {
            Logger.error();
            return;
        }

        int serverPort = Integer.parseInt(split[1]);
        if (serverPort <= 0) {
            Logger.error();
            return;
        }

        synchronized (lock) {
            if (socketThread == null || socketThread.isClosed() || SocketThread.currentThread() != socketThread) {
                return;
            }
        }

        // Blocking connect. The ownership checks on both sides let a thread that was replaced
        // meanwhile exit without touching state.
        int connRet = IMProtocol.InitIMSDK(split[0], serverPort);

        synchronized (lock) {
            if (socketThread == null || socketThread.isClosed() || SocketThread.currentThread() != socketThread) {
                return;
            }
        }

        // A failed connect restarts the 3-second hop timer from now, so the next candidate is
        // tried when it fires.
        if (connRet < 0) {
            AppEnv.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    AppEnv.cancel(nextAddressRunnable);
                    AppEnv.schedule(3L, nextAddressRunnable);
                }
            });
            return;
        }

        synchronized (lock) {
            if (socketThread == null || socketThread.isClosed() || SocketThread.currentThread() != socketThread) {
                return;
            }
        }

        Logger.debug("connected");

        // Cancels the hop timer and saves this address as lastAddress, running on the socket
        // thread.
        setState(ConnState.Connected);

        RecvThread recvThread = new RecvThread(new Runnable() {
            @Override
            public void run() {
                recvLoop();
            }
        });
        synchronized (lock) {
            if (socketThread == null || socketThread.isClosed() || SocketThread.currentThread() != socketThread) {
                return;
            }
            // Registered under lock before start, so recvLoop's first ownership check sees itself
            // as the receiver.
            socketThread.setRecvThread(recvThread);
        }

        recvThread.start();

        // Takes the head of sendQueue; when the queue is empty, it re-checks ownership and waits
        // for send() to notify.
        while (true) {
            ImRequest request = null;
            synchronized (sendQueue) {
                if (sendQueue.size() > 0) {
                    request = (ImRequest) sendQueue.get(0);
                    sendQueue.remove(0);
                }
            }

            if (request == null) {
                synchronized (lock) {
                    if (socketThread == null || socketThread.isClosed() || socketThread != SocketThread.currentThread()) {
                        return;
                    }
                }

                synchronized (sendQueue) {
                    try {
                        // Checked again under the lock: a request added since the check above has
                        // already had its notifyAll.
                        if (sendQueue.size() == 0) {
                            sendQueue.wait();
                        }
                    } catch (InterruptedException e) {
                    }
                }
                continue;
            }

            byte[] bytes = request.getBytes();
            if (bytes == null) {
                Logger.error();
                return;
            }

            if (bytes.length == 0) {
                Logger.error();
                return;
            }

            if (request.getCmdType() == 0) {
                Logger.error();
                return;
            }

            Logger.debug("TCP Send CmdType:" + request.getClass().getSimpleName() + " " + request.getCmdType());
            Logger.debug("TCP Send Json:" + request.getJson());

            final ImRequest finalrequest = request;

            int length = finalrequest.getLength();

            synchronized (lock) {
                if (socketThread == null || socketThread.isClosed() || socketThread != SocketThread.currentThread()) {
                    return;
                }
            }

            Logger.debug("TCP length:" + length);

            // Only a return of 0 counts as success; any other value triggers the failure path
            // below.
            int sentCnt = IMProtocol.SendIMSDK(bytes, 0, length);

            Logger.debug("TCP length:" + length);

            Logger.debug("TCP Send Result:" + sentCnt);

            final ImRequest sent = finalrequest;
            // The failure is handled on the main thread, which checks that this thread still owns
            // the connection.
            final Thread sender = Thread.currentThread();

            synchronized (lock) {
                if (socketThread == null || socketThread.isClosed() || socketThread != Thread.currentThread()) {
                    return;
                }
            }

            // On failure the request's callback is posted to the main thread, and if this thread
            // still owns the link, a reconnect is posted as a separate task. The return ends this
            // sender, and reconnect's closeSocket closes its threads.
            if (sentCnt != 0) {
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (sent.getSessionId() != sessionId) {
                            return;
                        }

                        if (sent.failedListener != null) {
                            try {
                                sent.failedListener.onCommonFailed(ImRequest.FailReason.SendFailed, 0L, new JSONObject());
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Logger.error();
                                return;
                            }
                        } else {
                            sent.onSendFailed();
                        }

                        synchronized (lock) {
                            if (socketThread == null || socketThread.isClosed() || socketThread != sender) {
                                return;
                            }
                            if (socketThread != sender) {
                                return;
                            }
                            if (socketThread.isClosed()) {
                                return;
                            }

                            AppEnv.getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    reconnect();
                                }
                            });
                        }
                    }
                });
                return;
            }

            // Sent requests wait here until parsePackets matches a reply or checkTimeouts expires
            // them.
            synchronized (pendingQueue) {
                pendingQueue.add(sent);
            }
        }
    }

    /**
     * At most one socket thread exists at a time; an existing one makes this a no-op. Each new
     * attempt arms the 3-second hop timer, which setState(Connected) cancels.
     */
    private void startSendThread() {
        Logger.debug("startSendThread");
        synchronized (lock) {
            if (socketThread != null) {
                return;
            }
        }

        synchronized (lock) {
            socketThread = new SocketThread(new Runnable() {
                @Override
                public void run() {
                    sendLoop();
                }
            });
            socketThread.start();
        }

        Logger.debug("Try connect " + currentAddress);
        AppEnv.cancel(nextAddressRunnable);
        AppEnv.schedule(3L, nextAddressRunnable);
    }

    /**
     * Runs the callback on the main thread. A result from another session is dropped, and a body
     * that fails to parse is dropped with no callback. An empty body reaches the listeners as
     * null.
     */
    private void dispatchResult(final RecvResult dispatch) {
        if (dispatch == null) {
            Logger.error();
            return;
        }

        AppEnv.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (dispatch.request == null) {
                    Logger.error();
                    return;
                }

                Logger.debug("OnRecv: " + dispatch.request.getClass().getSimpleName());

                if (dispatch.request.getSessionId() != sessionId) {
                    Logger.error();
                    return;
                }

                JSONObject json = null;
                if (dispatch.json != null && dispatch.json.length() > 0) {
                    try {
                        json = new JSONObject(dispatch.json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Logger.error();
                        return;
                    }
                }

                try {
                    // A positive error code from the header routes to failedListener or
                    // onRecvError. Otherwise onRecv runs first and recvEndListener, when set, runs
                    // after it.
                    if (dispatch.errorCode > 0) {
                        Logger.debug("DTSocket RecvError:" + dispatch.errorCode + " " + dispatch.request.getClass().getSimpleName());
                        if (dispatch.request.failedListener != null) {
                            dispatch.request.failedListener.onCommonFailed(ImRequest.FailReason.RecvError, dispatch.errorCode, json);
                        } else {
                            dispatch.request.onRecvError();
                        }
                    } else {
                        dispatch.request.onRecv(json);
                        if (dispatch.request.recvEndListener == null) return;
                        dispatch.request.recvEndListener.onRecvEnd(json);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error();
                }
            }
        });
    }

    /**
     * 24字节包头：长度(2) 命令类型(2) 版本(2) 请求ID(2) 错误码(4)，其余字节未使用
     */
    final void parsePackets() {
        // Handles each complete frame in the buffer. Header fields are big-endian: bytes 00 40 00
        // 05 00 01 00 07 00 00 00 00 give length 64, type 5, version 1, request id 7 and error
        // code 0, with a 40-byte body at offsets 24–63.
        while (recvLength >= 24) {
            int length = 0;
            int version = 0;
            int type = 0;
            int requestId = 0;
            long errorCode = 0;
            for (int i = 0; i < 2; i++) {
                length <<= 8;
                length += (recvBuffer[i] & 0xff);
            }
            for (int i = 0; i < 2; i++) {
                type <<= 8;
                type += (recvBuffer[i + 2] & 0xff);
            }
            for (int i = 0; i < 2; i++) {
                version <<= 8;
                version += (recvBuffer[i + 4] & 0xff);
            }
            for (int i = 0; i < 2; i++) {
                requestId <<= 8;
                requestId += (recvBuffer[i + 6] & 0xff);
            }
            for (int i = 0; i < 4; i++) {
                errorCode <<= 8;
                errorCode += (recvBuffer[i + 8] & 0xff);
            }
            for (int i = 0; i < 8; i++) {
            }
            for (int i = 0; i < 4; i++) {
            }

            // A bad header schedules an immediate reconnect and leaves the buffer as is; the
            // teardown in reconnect resets recvLength through clearPendingRequests.
            if (length > 2048) {
                Logger.error();
                AppEnv.cancel(reconnectRunnable);
                AppEnv.schedule(0L, reconnectRunnable);
                return;
            }
            if (version > 10) {
                Logger.error();
                AppEnv.cancel(reconnectRunnable);
                AppEnv.schedule(0L, reconnectRunnable);
                return;
            }
            if (length < 24) {
                Logger.error();
                AppEnv.cancel(reconnectRunnable);
                AppEnv.schedule(0L, reconnectRunnable);
                return;
            }
            if (type == 0) {
                Logger.error();
                AppEnv.cancel(reconnectRunnable);
                AppEnv.schedule(0L, reconnectRunnable);
                return;
            }
            // The frame is not complete yet; the bytes stay in place and the header is read again
            // after the next receive.
            if (length > recvLength) {
                return;
            }

            String json = "";
            try {
                json = new String(recvBuffer, 24, length - 24, "UTF8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                Logger.error();
                Logger.info(e.toString());
                return;
            }
            Logger.debug("DTSocket recv Json:\n" + json);
            // A positive request id marks a reply, matched on both command type and id. Removing
            // it under the queue lock keeps checkTimeouts from also expiring it, and a reply whose
            // request already expired is dropped.
            if (requestId > 0) {
                ImRequest tmp = null;
                synchronized (pendingQueue) {
                    for (Object o : pendingQueue) {
                        final ImRequest tmpSend = (ImRequest) o;
                        if (tmpSend.getCmdType() == type && tmpSend.getRequestId() == requestId) {
                            tmp = tmpSend;
                            pendingQueue.remove(tmpSend);
                            break;
                        }
                    }
                }

                if (tmp != null) {
                    RecvResult dispatch = new RecvResult();
                    // A frame of exactly 24 bytes leaves json null, so dispatchResult hands null
                    // to the callbacks.
                    if (length > 24) {
                        dispatch.json = json;
                    }
                    dispatch.errorCode = errorCode;
                    dispatch.request = tmp;

                    dispatchResult(dispatch);
                }
            } else push: {
                // Push packets go to the subclass handler for their command type. An empty body is
                // passed as an empty JSONObject. One with no handler or an unreadable body is
                // dropped: break leaves this block so its bytes are still consumed below.
                final PushHandler handler = this.createHandler(type);
                // createHandler is called on the receive thread, once per push frame.
                if (handler == null) {
                    Logger.error();
                    break push;
                }

                final String text = json;
                final JSONObject obj;
                try {
                    if (json.length() > 0) {
                        obj = new JSONObject(json);
                    } else {
                        obj = new JSONObject();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Logger.error();
                    break push;
                }

                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug("OnRecv Push:" + handler.getClass().getSimpleName());
                        Logger.debug("OnRecv Push:" + text);
                        try {
                            handler.onPush(obj);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Logger.error();
                        }
                    }
                });
            }

            if (recvLength < length) {
                Logger.error();
                return;
            }
            // Consumes the frame by shifting the remainder to index 0: with 100 buffered bytes and
            // a 64-byte frame, bytes 64–99 move to 0–35 and recvLength becomes 36.
            recvLength -= length;
            if (recvLength > 0) {
                for (int i = 0; i < recvLength; i++) {
                    recvBuffer[i] = recvBuffer[length + i];
                }
            }
        }
    }

    /**
     * Restarts from the head, trying the first ipList entry, then lastAddress, then imAddress,
     * then backupAddress. A malformed value is only logged and stays selected; sendLoop then
     * rejects it. An empty backupAddress leaves currentAddress as "" rather than null.
     */
    private void selectAddress() {
        currentAddress = null;
        // This timestamp drives the 10-second back-off in the rotation methods.
        lastAddressTime = System.currentTimeMillis() / 1000;

        if (ImConfig.getInstance().ipList.size() > 0) {
            currentAddress = (String) ImConfig.getInstance().ipList.get(0);
            if (currentAddress.length() == 0) {
                Logger.error();
                return;
            }

            if (!currentAddress.contains(":")) {
                Logger.error();
                return;
            }
            return;
        }

        if (ImConfig.getInstance().lastAddress.length() > 0) {
            currentAddress = ImConfig.getInstance().lastAddress;
            if (currentAddress.length() == 0) {
                Logger.error();
                return;
            }

            if (!currentAddress.contains(":")) {
                Logger.error();
                return;
            }
            return;
        }

        if (ImConfig.getInstance().imAddress.length() > 0) {
            currentAddress = ImConfig.getInstance().imAddress;
            if (currentAddress.length() == 0) {
                Logger.error();
                return;
            }

            if (!currentAddress.contains(":")) {
                Logger.error();
                return;
            }
            return;
        }

        currentAddress = backupAddress;
        if (currentAddress.length() == 0) {
            Logger.error();
            return;
        }

        if (!currentAddress.contains(":")) {
            Logger.error();
            return;
        }
    }

    /**
     * Main thread only, and a no-op when the state is already None.
     */
    public final void closeSocket() {
        Logger.debug("checkCloseSocket");
        if (!AppEnv.isMainThread()) {
            Logger.error();
            return;
        }

        if (getState() == ConnState.None) {
            return;
        }

        // Must run before setState(None), because closeSubThreads returns early once the state is
        // None.
        closeSubThreads();
        setState(ConnState.None);
    }

    /**
     * Closes and clears socketThread under lock so that both workers fail their next ownership
     * check, then fails all queued requests. Without a socket thread it returns without clearing
     * anything.
     */
    final void closeSubThreads() {
        Logger.debug("checkCloseSubThreads");
        if (getState() == ConnState.None) {
            Logger.error();
            return;
        }

        synchronized (lock) {
            if (socketThread == null) {
                return;
            }

            socketThread.close();
            socketThread = null;
        }

        clearPendingRequests();
    }

    /**
     * Returning null drops that push frame; its bytes are still consumed.
     */
    public abstract PushHandler createHandler(int cmdType);

    /**
     * Carries a matched reply from the receive thread to the main thread; errorCode comes straight
     * from the frame header.
     */
    final class RecvResult {
        public ImRequest request;
        public String json;
        public long errorCode;
    }

    /**
     * None means no socket thread, Connecting means attempts are in progress and the hop timer may
     * rotate addresses, and Connected is set by sendLoop once InitIMSDK succeeds.
     */
    public enum ConnState {
        None(0),
        Connecting(1),
        Connected(2);

        private final int code;

        ConnState(int code) {
            this.code = code;
        }

        private int getCode() {
            return code;
        }
    }
}
