/*
 * Keeps one TCP session to an IM server through the native IMProtocol calls; the main thread
 * drives it, and each session has two worker threads. connect starts DNS resolution and a UDP
 * probe that fill ConnectionConfig with candidate addresses. reconnect picks an address and starts
 * the send thread, which opens the socket, sets Connected, starts the receive thread and then
 * sends queued packets. A sent packet waits in sentRequests until parseRecvBuffer matches its
 * reply by command and sequence, or until checkTimeouts or failPendingRequests fails it. The
 * workers recheck loopThread under lock after every blocking call, so clearing or replacing it
 * stops a stale session, and packet callbacks are posted to the main handler.
 */
package am.a.a.net.socket;

import am.core.jni.IMProtocol;

import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import am.codec.NotificationCenter;
import am.sdk.im.config.ConnectionConfig;
import app.animation.EmojiTextRenderer;
import app.env.AppEnv;

public abstract class ImSocketClient {

    protected static volatile ImSocketClient instance = null;

    /**
     * The session moves from None to Connecting in reconnect, to Connected in sendLoop once
     * InitIMSDK succeeds, and back to None through closeSocket or DisconnectTask; observers hear
     * each change as SOCKET_UPDATED.
     */
    public enum ConnectState {
        None(0),
        Connecting(1),
        Connected(2)
        ;

        private final int code;

        ConnectState(int _code)
        {
            this.code = _code;
        }

        private int getCode()
        {
            return this.code;
        }
    }

    private static boolean started = false;

    private boolean enabled = false;

    /**
     * Package-private so that DomainResolveTask can read both domains from its own thread.
     */
    String domain = "";
    /**
     * The host:port set by the app; connect probes it over UDP only when ConnectionConfig holds no
     * saved sis address.
     */
    private String sisAddress = "";
    String imDomain = "";
    /**
     * Last resort in selectAddress and, when set, always the final entry of the candidate list
     * that reconnectWithNextAddress walks.
     */
    private String backupAddress = "";

    private String cachedAddress = "";
    /**
     * The host:port the send thread will dial. It is null once the candidate list is exhausted,
     * and it is saved as ConnectionConfig.cachedAddress when the state reaches Connected.
     */
    private String currentAddress = "";

    private long sid = 0L;
    /**
     * Each timeout, reply and send-failure callback first compares the packet's uid with this one,
     * so packets made under an earlier uid are dropped there.
     */
    long uid = 0L;
    /**
     * Epoch seconds of the last selectAddress call; reconnectWithNextAddress keeps full restarts
     * at least 10 seconds after it.
     */
    private long lastConnectTime = 0L;

    /**
     * Guards state and loopThread; both the worker threads and the main thread take it.
     */
    Object lock = new Object();

    /**
     * Holds the current session's threads. Non-null means a session is registered, so
     * startSendThread will not start another. sendLoop attaches the receive thread with setThread,
     * and each worker returns once this field no longer matches itself.
     */
    ClosingThread loopThread = null;

    private ConnectState state = ConnectState.None;


    /**
     * Receive accumulator: RecvIMSDK appends at recvLength and parseRecvBuffer removes whole
     * frames from the front, so recvLength stays within 0..2048. failPendingRequests resets it
     * between sessions.
     */
    byte[] recvBuffer = new byte[2048];
    int recvLength = 0;

    /**
     * sendPacket queues packets here and sendLoop takes them from the front; the list is also the
     * monitor on which the send thread waits for new work.
     */
    private ArrayList<Packet> pendingRequests = new ArrayList<Packet>();
    /**
     * Packets already written and awaiting a reply. A packet leaves on a matched reply, a timeout
     * sweep, a failed send or failPendingRequests.
     */
    private ArrayList<Packet> sentRequests = new ArrayList<Packet>();

    /**
     * Logs an error when no instance is set yet, but still returns null in that case.
     */
    public static ImSocketClient getInstance() {

        if(instance == null) {
            EmojiTextRenderer.logError();
        }

        return instance;
    }

    /**
     * Returns the handler for a server push (sequence 0) with this command; null makes
     * parseRecvBuffer drop the push.
     */
    public abstract PacketStub getHandler(int cmd);



    /**
     * Locked because the send thread and the main thread both change the state.
     */
    public final ConnectState getState()
    {
        synchronized (lock) {
            return state;
        }
    }

    /**
     * Does nothing when the state is unchanged, so SOCKET_UPDATED fires once per real transition.
     * On Connected, the address in use is saved as the cached address and the pending
     * reconnectCheck is cancelled, which ends the failover timer for this attempt. sendLoop calls
     * this on its worker thread, so these side effects are not confined to the main thread.
     */
    void setState(ConnectState _state) {

        if (getState() == _state)
            return;
        synchronized (lock) {
            state = _state;
        }

        if (_state == ConnectState.Connected) {

            ConnectionConfig.getInstance().cachedAddress = currentAddress;
            ConnectionConfig.getInstance().save();

            AppEnv.removeTask(reconnectCheck);
        }

        NotificationCenter.getInstance().postSync("SOCKET_UPDATED");
    }


    private synchronized boolean isClosed() {

        return false;
    }

    public final void setSisAddress(String _sisAddress)
    {
        this.sisAddress = _sisAddress;
    }
    private String getSisAddress()
    {
        return this.sisAddress;
    }


    public final void setDomain(String _domain) { this.domain = _domain; }
    private String getDomain() {
        return this.domain;
    }

    public final void setImDomain(String _imDomain) { this.imDomain = _imDomain; }
    private String getImDomain() {
        return this.imDomain;
    }


    public final void setBackupAddress(String _backupAddress)
    {
        this.backupAddress = _backupAddress;
    }
    private String getBackupAddress()
    {
        return this.backupAddress;
    }


    private void setCachedAddress(String _cachedAddress)
    {
        this.cachedAddress = _cachedAddress;
    }
    private String getCachedAddress()
    {
        return this.cachedAddress;
    }

    private String getCurrentAddress()
    {
        return this.currentAddress;
    }


    /**
     * Only starts the two discovery jobs and returns; the TCP session is opened by reconnect. Both
     * domain and the sis address must be set, or nothing happens beyond a log entry.
     */
    public final void connect()
    {
        if (domain.length() == 0) {
            EmojiTextRenderer.logError();
            return;
        }
        if (sisAddress.length() == 0) {
            EmojiTextRenderer.logError();
            return;
        }


        // getByName blocks, so the lookups run on a separate thread.
        Thread t = new Thread(new DomainResolveTask(this));
        t.start();

        String sisAddress = "";

        // A sis address saved in ConnectionConfig wins over the one passed to setSisAddress.
        if (ConnectionConfig.getInstance().sisAddress.length() > 0) {
            sisAddress = ConnectionConfig.getInstance().sisAddress;
        }
        else if (this.sisAddress.length() > 0) {
            sisAddress = this.sisAddress;
        }else{
            EmojiTextRenderer.logError();
            return;
        }

        if (sisAddress.length() == 0) {
            EmojiTextRenderer.logError();
            return;
        }

        String[] parts = sisAddress.split(":");
        if (parts.length != 2) {
            EmojiTextRenderer.logError();
            return;
        }

        String ip = parts[0];
        int port = Integer.parseInt(parts[1]);

        if (ip.length() == 0) {

            EmojiTextRenderer.logError();
            return;
        }
        if (port == 0) {
            EmojiTextRenderer.logError();
            return;
        }


        // The probe's ips array becomes ConnectionConfig.addressList, which selectAddress prefers
        // over every other source.
        t = new Thread(new UdpIpProbeTask(this, ip, port));
        t.start();
    }


    public final void setSid(long _sid) { this.sid = _sid; }

    public final long getSid() {
        return this.sid;
    }

    public final void setUid(long _uid)
    {
        this.uid = _uid;
    }
    public final long getUid() { return this.uid; }


    /**
     * Main thread only, and only while Connected; otherwise p is dropped with a log entry and no
     * callback. The method queues p, expires stale sent packets, wakes the send thread, then
     * schedules one more sweep after p's timeout. A timeout of 10 schedules the sweep 10000 ms
     * later, and since checkTimeouts needs strictly more than 10 elapsed seconds, p may outlive
     * that sweep and wait for a later one.
     */
    public final void sendPacket(final Packet p) {


        if (Looper.myLooper() != Looper.getMainLooper()) {
            EmojiTextRenderer.logError();
            return;
        }

        if ( getState() != ConnectState.Connected ) {
            EmojiTextRenderer.logError();
            return;
        }

        if (p != null) {
            synchronized (pendingRequests)
            {
                pendingRequests.add(p);
            }
        }

        checkTimeouts();


        EmojiTextRenderer.logIf(false, "notifyAll");
        // notifyAll must hold the list's monitor; it wakes sendLoop if that thread is waiting.
        synchronized (pendingRequests)
        {
            pendingRequests.notifyAll();
        }

        AppEnv.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                checkTimeouts();
            }
        }, p.getTimeout() * 1000L);
    }

    /**
     * Fails sent packets older than their timeout. The list is walked backwards so remove(i) never
     * shifts an entry not yet visited. Times are whole seconds and the comparison is strict: with
     * timeout 10 and sentAt 100, the packet fails at 111, not at 110. Callbacks are posted to the
     * main handler and skipped if uid changed meanwhile; without a failListener, onFinish is
     * called.
     */
    private void checkTimeouts() {

        // Without a context the sweep is skipped, and expired packets stay listed until the next
        // sweep.
        if (AppEnv.getContext() == null) {
            EmojiTextRenderer.logError();
            return;
        }

        synchronized (sentRequests)
        {
            for (int i = sentRequests.size() - 1; i >= 0; i--) {

                final Packet p = sentRequests.get(i);
                long delta = System.currentTimeMillis() / 1000 - p.getSentAt();

                if (delta > p.getTimeout()) {

                    AppEnv.getHandler().post(new Runnable() {
                        @Override
                        public void run() {

                            EmojiTextRenderer.logIf(false, "DTSocket NoRecv1:" + p.getClass().getSimpleName());
                            if (p.getUid() != uid) {
                                EmojiTextRenderer.logError();
                                return;
                            }

                            if (p.failListener != null) {
                                try {
                                    p.failListener.onCommonFailed(Packet.FailReason.NoRecv, 0, new JSONObject());
                                }
                                catch (JSONException e) {

                                    e.printStackTrace();
                                    EmojiTextRenderer.logError();
                                }
                            } else {
                                p.onFinish();
                            }

                        }
                    });

                    sentRequests.remove(i);
                }
            }

        }
    }




    /**
     * Failover timer armed by each connection attempt. If the state is still Connecting when it
     * fires, the attempt counts as failed and the next candidate is tried. setState(Connected) and
     * the reconnect paths cancel it.
     */
    Runnable reconnectCheck = new Runnable() {

        @Override
        public void run() {

            if (!AppEnv.isMainThread()) {
                EmojiTextRenderer.logError();
            }

            if (getState() == ConnectState.Connecting)
                reconnectWithNextAddress();
        }
    };


    /**
     * Delayed full restart. It is posted when the candidates run out within 10 seconds, and with
     * no delay after a malformed frame; each post removes any earlier copy first.
     */
    private Runnable reconnectTask = new Runnable() {
        @Override
        public void run() {
            reconnect();
        }
    };

    private void retryConnect() {

        if (getState() != ConnectState.Connecting)
            return;

        EmojiTextRenderer.logIf(false, "reconnectWithNextIMAddress");

        if (!AppEnv.isMainThread()) {
            EmojiTextRenderer.logError();
            return;
        }
        AppEnv.removeTask(reconnectTask);
        AppEnv.removeTask(reconnectCheck);

        closeSubThreads();
        failPendingRequests();


    ArrayList<String> addresses = new ArrayList<String>();
    if (ConnectionConfig.getInstance().addressList.size() > 0) {

        for (String addr: ConnectionConfig.getInstance().addressList) {

            addresses.add(addr);
        }
    }

    if (ConnectionConfig.getInstance().cachedAddress.length() > 0) {
        addresses.remove(ConnectionConfig.getInstance().cachedAddress);
        addresses.add(ConnectionConfig.getInstance().cachedAddress);
    }
    if (ConnectionConfig.getInstance().imAddress.length() > 0) {
        addresses.remove(ConnectionConfig.getInstance().imAddress);
        addresses.add(ConnectionConfig.getInstance().imAddress);
    }

    if (backupAddress.length() > 0) {
        addresses.remove(backupAddress);
        addresses.add(backupAddress);
    }

    if (addresses.size() <= 0) {
        EmojiTextRenderer.logError();
    } else {

        int index = addresses.indexOf(currentAddress);
        if (index == -1) {
            currentAddress = addresses.get(0);
        } else {

            index++;

            if (index == addresses.size()) {

                currentAddress = null;
            }
            else if (index >= addresses.size()) {
                EmojiTextRenderer.logError();
            }
            else {
                currentAddress = addresses.get(index);
                if (currentAddress.length() <= 0) {
                    EmojiTextRenderer.logError();
                }
                else if (!currentAddress.contains(":")) {
                    EmojiTextRenderer.logError();
                }
            }
        }
    }


        if (currentAddress != null) {
            startSendThread();
            return;
        }

        if (lastConnectTime == 0) {
            EmojiTextRenderer.logError();
            return;
        }

        long now = System.currentTimeMillis() / 1000;
        long delta = now - lastConnectTime;

        if (delta > 10) {

            selectAddress();
            if (currentAddress == null) {
                EmojiTextRenderer.logError();
            } else {
                startSendThread();
            }
        } else {
            AppEnv.postDelayed(10 - delta, reconnectTask);
        }
    }

    private void advanceAddress() {


        ArrayList<String> addresses = new ArrayList<String>();
        if (ConnectionConfig.getInstance().addressList.size() > 0) {

            for (String addr : ConnectionConfig.getInstance().addressList) {

                addresses.add(addr);
            }
        }

        if (ConnectionConfig.getInstance().cachedAddress.length() > 0) {
            addresses.remove(ConnectionConfig.getInstance().cachedAddress);
            addresses.add(ConnectionConfig.getInstance().cachedAddress);
        }
        if (ConnectionConfig.getInstance().imAddress.length() > 0) {
            addresses.remove(ConnectionConfig.getInstance().imAddress);
            addresses.add(ConnectionConfig.getInstance().imAddress);
        }

        if (backupAddress.length() > 0) {
            addresses.remove(backupAddress);
            addresses.add(backupAddress);
        }

        if (addresses.size() <= 0) {
            EmojiTextRenderer.logError();
        } else {

            int index = addresses.indexOf(currentAddress);
            if (index == -1) {
                currentAddress = addresses.get(0);
            } else {

                index++;

                if (index == addresses.size()) {

                    currentAddress = null;
                }
                else if (index >= addresses.size()) {
                    EmojiTextRenderer.logError();
                }
                else {
                    currentAddress = addresses.get(index);
                    if (currentAddress.length() <= 0) {
                        EmojiTextRenderer.logError();
                    }
                    else if (!currentAddress.contains(":")) {
                        EmojiTextRenderer.logError();
                    }
                }
            }
        }
    }

    /**
     * Main thread only. Cancels scheduled reconnects and closes the loop threads, failing every
     * queued and sent request, before moving to the next candidate address.
     */
    private void reconnectWithNextAddress() {

        EmojiTextRenderer.logIf(false, "reconnectWithNextIMAddress");

        if (!AppEnv.isMainThread()) {
            EmojiTextRenderer.logError();
            return;
        }
        // Cancelling both tasks first keeps an older check or restart from firing while the
        // session is switched.
        AppEnv.removeTask(reconnectTask);
        AppEnv.removeTask(reconnectCheck);

        // Only the loop threads are closed: the state stays Connecting, so the next attempt's
        // reconnectCheck still acts and no None is posted for observers to restart from the
        // first address.
        closeSubThreads();
        failPendingRequests();


        // Candidates are the UDP list, then the cached, resolved and backup addresses. Each of
        // those three is removed and re-appended, so it appears once and after the list: for list
        // [A, B], cached B, imAddress C and no backup, the result is [A, B, C].
        ArrayList<String> addresses = new ArrayList<String>();
        if (ConnectionConfig.getInstance().addressList.size() > 0) {

            for (String addr: ConnectionConfig.getInstance().addressList) {

                addresses.add(addr);
            }
        }

        if (ConnectionConfig.getInstance().cachedAddress.length() > 0) {
            addresses.remove(ConnectionConfig.getInstance().cachedAddress);
            addresses.add(ConnectionConfig.getInstance().cachedAddress);
        }
        if (ConnectionConfig.getInstance().imAddress.length() > 0) {
            addresses.remove(ConnectionConfig.getInstance().imAddress);
            addresses.add(ConnectionConfig.getInstance().imAddress);
        }

        if (backupAddress.length() > 0) {
            addresses.remove(backupAddress);
            addresses.add(backupAddress);
        }

        if (addresses.size() <= 0) {
            EmojiTextRenderer.logError();
        } else {

            // Steps past the address just tried. An address not in the list restarts at the first
            // entry, and stepping off the end gives null: with [A, B, C], current B moves to C and
            // current C moves to null.
            int index = addresses.indexOf(currentAddress);
            if (index == -1) {
                currentAddress = addresses.get(0);
            } else {

                index++;

                if (index == addresses.size()) {

                    currentAddress = null;
                }
                else if (index >= addresses.size()) {
                    EmojiTextRenderer.logError();
                }
                else {
                    currentAddress = addresses.get(index);
                    if (currentAddress.length() <= 0) {
                        EmojiTextRenderer.logError();
                    }
                    else if (!currentAddress.contains(":")) {
                        EmojiTextRenderer.logError();
                    }
                }
            }
        }


        // A next candidate is dialled at once; null means every candidate has been tried.
        if (currentAddress != null) {
            startSendThread();
            return;
        }

        // lastConnectTime stays 0 until selectAddress first runs, and in that case nothing is
        // retried.
        if (lastConnectTime == 0) {
            EmojiTextRenderer.logError();
            return;
        }

        // Full restarts come at least 10 seconds after the last selectAddress. With that call at
        // 100 and now 104, reconnectTask is posted with delay 6; at 111 the restart happens at
        // once.
        long now = System.currentTimeMillis() / 1000;
        long delta = now - lastConnectTime;

        if (delta > 10) {

            selectAddress();
            if (currentAddress == null) {
                EmojiTextRenderer.logError();
            } else {
                startSendThread();
            }
        } else {
            AppEnv.postDelayed(10 - delta, reconnectTask);
        }
    }

    /**
     * Empties both queues and drops any partial frame of the old stream. Queued packets get
     * SendFailed or onSent, and sent ones get NoRecv or onFinish, each posted to the main handler.
     * There is no uid check here, so every removed packet gets a callback.
     */
    private void failPendingRequests() {

        recvLength = 0;
        synchronized (pendingRequests) {

            for (final Packet p : pendingRequests) {

                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {

                        if (p.failListener != null) {
                            try {
                                p.failListener.onCommonFailed(Packet.FailReason.SendFailed, 0, new JSONObject());
                            } catch (JSONException e) {

                                e.printStackTrace();
                                EmojiTextRenderer.logError();
                            }
                        }
                        else {
                            p.onSent();
                        }
                    }
                });
            }
            pendingRequests.clear();
        }

        synchronized (sentRequests)
        {
            for (final Packet p : sentRequests) {

                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {

                        if (p.failListener != null) {
                            try {
                                p.failListener.onCommonFailed(Packet.FailReason.NoRecv, 0, new JSONObject());
                            } catch (JSONException e) {

                                e.printStackTrace();
                                EmojiTextRenderer.logError();
                            }
                        }
                        else {
                            p.onFinish();
                        }
                    }
                });
            }

            sentRequests.clear();
        }

    }

    /**
     * Main thread only. Closes any current connection, sets Connecting, then starts over from
     * selectAddress's first choice. Connecting is set before the loop thread starts, so a fast
     * connect's Connected is not overwritten.
     */
    public final void reconnect() {

        EmojiTextRenderer.logIf(false, "reconnect");

        if (!AppEnv.isMainThread()) {
            EmojiTextRenderer.logError();
            return;
        }
        AppEnv.removeTask(reconnectTask);
        AppEnv.removeTask(reconnectCheck);


        // Closing sets None first, so the following setState(Connecting) is a real change and
        // posts SOCKET_UPDATED.
        if (getState() != ConnectState.None) {
            closeSocket();
        }


        setState(ConnectState.Connecting);

        if (!AppEnv.isMainThread()) {
            EmojiTextRenderer.logError();
        } else {
            // selectAddress stamps lastConnectTime, the point from which reconnectWithNextAddress
            // measures its 10-second spacing.
            selectAddress();
            startSendThread();
        }
    }

    private void connectNow() {
        if (!AppEnv.isMainThread()) {
            EmojiTextRenderer.logError();
            return;
        }

        selectAddress();
        startSendThread();
    }

    /**
     * Body of the receive thread. Each pass reads into the free tail of the buffer and parses
     * whole frames out of it. Before and after every step it checks that loopThread still names
     * this thread, so a closed or replaced session ends it without touching the new one.
     */
    void recvLoop()
    {
        EmojiTextRenderer.logIf(false, "recvThread");

        while (true) {

            EmojiTextRenderer.logIf(false, "begin RecvIMSDK");

            synchronized (lock)
            {
                if ((loopThread == null) || (loopThread.getThread() != Thread.currentThread()) || (loopThread.isStopped())) {
                    return;
                }
            }

            // Blocks in native code; the offset and free length keep the bytes of a partial frame
            // in place. Frames over 2048 bytes are rejected, so a full buffer holds a whole frame
            // that parsing removes.
            int recvSize = IMProtocol.RecvIMSDK(recvBuffer, recvLength,2048 - recvLength);

            EmojiTextRenderer.logIf(false, "end RecvIMSDK");
            EmojiTextRenderer.logIf(false, "TCP recvSize:" + recvSize);

            synchronized (lock)
            {
                if ((loopThread == null) || (loopThread.getThread() != Thread.currentThread()) || (loopThread.isStopped())) {
                    return;
                }
            }

            // A read of zero or less ends the session: DisconnectTask closes the threads and sets
            // None on the main thread, and no reconnect is started from here.
            if (recvSize <= 0) {

                synchronized (lock)
                    {
                    if ((loopThread == null) || (loopThread.getThread() != Thread.currentThread())) {
                        return;
                    }
                }



                AppEnv.getHandler().post(new DisconnectTask(this));
                return;
            }

            synchronized (lock)
            {
                if ((loopThread == null) || (loopThread.getThread() != Thread.currentThread()) || (loopThread.isStopped())) {
                    return;
                }
            }


            // parseRecvBuffer may leave a partial frame at the front for the next read to extend.
            recvLength += recvSize;

            parseRecvBuffer();

            synchronized (lock)
            {
                if ((loopThread == null) || (loopThread.getThread() != Thread.currentThread()) || (loopThread.isStopped())) {
                    return;
                }
            }
        }
    }


    /**
     * Body of the send thread for one session. It dials currentAddress with InitIMSDK, sets
     * Connected and starts the receive thread, then sends queued packets in order until the
     * session ends or a write fails.
     */
    private void sendLoop() {
        // Read once, as the main thread may move currentAddress on while this thread runs.
        String address = currentAddress;
        if (address == null) {
            EmojiTextRenderer.logError();
            return;
        }

        if (!address.contains(":")) {
            EmojiTextRenderer.logError();
            return;
        }

        String[] parts = address.split(":");
        if (parts.length != 2) {
            EmojiTextRenderer.logError();
            return;
        }

        int port = Integer.parseInt(parts[1]);
        if (0 >= port) {
            EmojiTextRenderer.logError();
            return;
        }

        // Rechecked around each blocking step, so a session closed meanwhile stops before
        // dialling, before Connected and before the receive thread starts.
        synchronized (lock)
        {
            if ((loopThread == null) || (loopThread.isStopped()) || (ClosingThread.currentThread() != loopThread)) {
                return;
            }
        }

        int ret = IMProtocol.InitIMSDK(parts[0], port);
        synchronized (lock)
        {
            if ((loopThread == null) || (loopThread.isStopped()) || (ClosingThread.currentThread() != loopThread)) {
                return;
            }
        }
        // A failed connect does not switch address here. ReconnectTask re-arms reconnectCheck,
        // which tries the next candidate after its delay if the state is still Connecting.
        if (ret < 0) {
            AppEnv.getHandler().post(new ReconnectTask(this));
            return;
        }

        synchronized (lock)
        {
            if ((loopThread == null) || (loopThread.isStopped()) || (ClosingThread.currentThread() != loopThread)) {
                return;
            }
        }

        EmojiTextRenderer.logIf(false, "connected");

        // Runs on this worker thread, so the cached-address save and the SOCKET_UPDATED post
        // happen off the main thread.
        setState(ConnectState.Connected);

        // The receive thread is attached to loopThread under lock before it starts, so its first
        // identity check already finds itself.
        InterruptibleThread t = new InterruptibleThread(new RecvLoopRunner(this));
        synchronized (lock)
        {
            if ((loopThread == null) || (loopThread.isStopped()) || (ClosingThread.currentThread() != loopThread)) {
                return;
            }
            loopThread.setThread(t);
        }
        t.start();


        while (true) {

            Packet p = null;

            synchronized (pendingRequests)
            {
                // The oldest packet is taken under the list's lock, which is released before
                // sending so that sendPacket does not wait on a slow write.
                if (pendingRequests.size() > 0) {
                    p = pendingRequests.get(0);
                    pendingRequests.remove(0);
                } else {
                    p = null;
                }
            }

            if (p == null) {
                synchronized (lock)
                {
                    if ((loopThread == null) || (loopThread.isStopped()) || (loopThread != ClosingThread.currentThread())) {
                        return;
                    }
                }

                synchronized (pendingRequests)
                {
                    try {
                        // Woken by sendPacket's notifyAll; an interrupt simply falls through to
                        // recheck. A packet queued since the check above is not waited for, as
                        // its notifyAll has already passed.
                        if (pendingRequests.size() == 0) {
                            pendingRequests.wait();
                        }
                    } catch (InterruptedException e) {

                    }
                }
                continue;
            }


            byte[] buffer = p.getBuffer();
            if (buffer == null) {
                EmojiTextRenderer.logError();
                return;
            }

            if (buffer.length == 0) {
                EmojiTextRenderer.logError();
                return;
            }


            if (p.getCommand() == 0) {
                EmojiTextRenderer.logError();
                return;
            }

            EmojiTextRenderer.logIf(false, "TCP Send CmdType:" + p.getClass().getSimpleName() + " " + p.getCommand());
            EmojiTextRenderer.logIf(false, "TCP Send Json:" + p.getBody());

            int dataLength = p.getLength();
            synchronized (lock)
            {
                if ((loopThread == null) || (loopThread.isStopped()) || (loopThread != ClosingThread.currentThread())) {
                    return;
                }
            }


            // Listed as sent before the bytes leave, so a fast reply always finds its request.
            synchronized (sentRequests)
            {
                sentRequests.add(p);
            }

            EmojiTextRenderer.logIf(false, "TCP length:" + dataLength);
            int sendResult = IMProtocol.SendIMSDK(buffer, 0, dataLength);
            EmojiTextRenderer.logIf(false, "TCP length:" + dataLength);
            EmojiTextRenderer.logIf(false, "TCP Send Result:" + sendResult);

            synchronized (lock)
            {
                if ((loopThread == null) || (loopThread.isStopped()) || (loopThread != Thread.currentThread())) {
                    return;
                }
            }
            // SendIMSDK returns 0 on success. On failure the packet is taken back out of
            // sentRequests so that no timeout or close fails it a second time, SendFailTask
            // reports it, and this thread ends.
            if (sendResult != 0) {
                synchronized (sentRequests)
                {
                    sentRequests.remove(p);
                }
                AppEnv.getHandler().post(new SendFailTask(this, p));
                return;
            }
        }
    }


    /**
     * With loopThread already set the call is ignored, so no second session starts while one is
     * registered; closeSubThreads clears the field.
     */
    private void startSendThread() {

        EmojiTextRenderer.logIf(false, "startSendThread");

        synchronized (lock)
        {
            if (loopThread != null) {
                return;
            }
        }

        synchronized (lock)
        {
            loopThread = new ClosingThread(new Runnable() {
                @Override
                public void run() {
                    sendLoop();
                }
            });
            loopThread.start();
        }

        EmojiTextRenderer.logIf(false, "Try connect " + currentAddress);


        // Each attempt re-arms reconnectCheck with delay 3, replacing any earlier one.
        AppEnv.removeTask(reconnectCheck);
        AppEnv.postDelayed(3, reconnectCheck);

    }

    private void postRecv(RecvResult result) {
        if (result == null) {
            EmojiTextRenderer.logError();
            return;
        }

        // Replies are handed to the main thread, so listeners never run on the receive thread.
        AppEnv.getHandler().post(new RecvDispatchTask(this, result));
    }

    /**
     * Carries a matched reply to RecvDispatchTask. json stays null when the frame has no body, and
     * errorCode is the header's unsigned 32-bit code.
     */
    final class RecvResult {

        public long errorCode;
        public Packet request;
        public String json;
    }
    /**
     * Called on the receive thread after each read. It takes complete frames off the front of
     * recvBuffer until fewer than 24 bytes remain or the next frame is still incomplete.
     */
    final void parseRecvBuffer() {

        int i;
        while (recvLength >= 24) {

            int offset = 0;

            // 24-byte header: length, command, version, sequence, then a 4-byte error code
            int len = 0;
            // Fields are big-endian and masked with 0xff, so a negative byte adds 0..255. Bytes
            // 0x01 0x2C give len 300, the frame size including this header.
            for (i = 0; i < 2; ++i) len = (len << 8) + (recvBuffer[i] & 0x00ff);

            int cmd = 0;
            for (i = 0; i < 2; ++i) cmd = (cmd << 8) + (recvBuffer[i + 2] & 0x00ff);
            int version = 0;
            for (i = 0; i < 2; ++i) version = (version << 8) + (recvBuffer[i + 4] & 0x00ff);
            int sn = 0;
            for (i = 0; i < 2; ++i) sn = (sn << 8) + (recvBuffer[i + 6] & 0x00ff);
            long errorCode = 0;
            for (i = 0; i < 4; ++i) errorCode = (errorCode << 8) + (recvBuffer[i + 8] & 0x00ff);

            offset += 24;

            // Any of these header errors means the stream can no longer be framed: a frame over
            // 2048 bytes, a version above 10, a length below the header size, or command 0. A full
            // reconnect is posted, and the bytes stay until closing resets recvLength.
            if (len > 2048) {
                EmojiTextRenderer.logError();
                AppEnv.removeTask(reconnectTask);
                AppEnv.postDelayed(0, reconnectTask);
                return;
            }

            if (version > 10) {
                EmojiTextRenderer.logError();
                AppEnv.removeTask(reconnectTask);
                AppEnv.postDelayed(0, reconnectTask);
                return;
            }

            if (len < 24) {
                EmojiTextRenderer.logError();
                AppEnv.removeTask(reconnectTask);
                AppEnv.postDelayed(0, reconnectTask);
                return;
            }
            if (cmd == 0) {
                EmojiTextRenderer.logError();
                AppEnv.removeTask(reconnectTask);
                AppEnv.postDelayed(0, reconnectTask);
                return;
            }

            // Incomplete frame: keep the bytes and wait for more.
            if (len > recvLength) {
                return;
            }

            String json;
            try {

                // The body is the len - 24 bytes after the header, so a 24-byte frame has an empty
                // body.
                json = new String(recvBuffer, offset, len - 24, "UTF8");
            } catch (UnsupportedEncodingException e) {

                e.printStackTrace();
                EmojiTextRenderer.logError();
                EmojiTextRenderer.logToDownloadFile(e.toString());
                return;
            }

            EmojiTextRenderer.logIf(false, "DTSocket recv Json:\n" + json);

            // A positive sequence marks a reply. It is matched to the first sent packet with the
            // same command and sequence, and that packet is removed, so a late duplicate finds
            // nothing. Unmatched replies, for example after a timeout has already failed the
            // packet, are dropped. Sequence 0 is a server push.
            if (sn > 0) {

                Packet p = null;
                synchronized (sentRequests)
                {
                    for (Packet o : sentRequests) {

                        p = o;
                        if ((p.getCommand() == cmd) && (p.getSequence() == sn)) {
                            sentRequests.remove(p);
                            break;
                        }
                        p = null;
                    }
                }

                if (p != null) {
                    RecvResult result = new RecvResult();
                    // An empty body leaves json null, so the reply handler receives a null object.
                    if (len > 24) {
                        result.json = json;
                    }
                    result.errorCode = errorCode;
                    result.request = p;

                    postRecv(result);
                }
            } else push: {

                // A push with no handler or an unreadable body is dropped: break leaves this block
                // so its bytes are still consumed below.
                PacketStub stub = getHandler(cmd);
                if (stub == null) {

                    EmojiTextRenderer.logError();
                    break push;
                }

                JSONObject o;

                try {
                    if (json.length() > 0) {

                        o = new JSONObject(json);
                    } else {
                        o = new JSONObject();
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                    EmojiTextRenderer.logError();
                    break push;
                }

                // Pushes with an empty body get an empty JSONObject, unlike replies, which get
                // null.
                AppEnv.getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        EmojiTextRenderer.logIf(false, "OnRecv Push:" + stub.getClass().getSimpleName());
                        EmojiTextRenderer.logIf(false, "OnRecv Push:" + json);

                        try	{
                            stub.onResponse(o);
                        } catch (JSONException e) {

                            e.printStackTrace();
                            EmojiTextRenderer.logError();
                        }

                    }
                });
            }

            if (recvLength < len) {

                EmojiTextRenderer.logError();
                return;
            }

            // Leftover bytes move to the front. With recvLength 130 and a 100-byte frame, 30 bytes
            // shift to index 0 and recvLength becomes 30.
            int left = recvLength - len;
            if (left > 0) {
                for (i = 0; i < left; ++i) {

                    recvBuffer[i] = recvBuffer[len + i];
                }
                recvLength = left;

            } else {
                recvLength = 0;
            }
        }
    }


    /**
     * Picks the first address of a fresh round and stamps lastConnectTime. The order is the first
     * UDP-listed address, then the cached address, then the resolved one, and finally the backup,
     * which is taken even when empty; malformed values are only logged.
     */
    private void selectAddress() {

        lastConnectTime = System.currentTimeMillis() / 1000;



        if (ConnectionConfig.getInstance().addressList.size() > 0) {
            currentAddress = ConnectionConfig.getInstance().addressList.get(0);
            if (currentAddress.length() == 0) {
                EmojiTextRenderer.logError();
            }
            else if (!currentAddress.contains(":")) {
                EmojiTextRenderer.logError();
            }
        }
        else if (ConnectionConfig.getInstance().cachedAddress.length() > 0) {
            currentAddress = ConnectionConfig.getInstance().cachedAddress;
            if (currentAddress.length() == 0) {
                EmojiTextRenderer.logError();
            }
            else if (!currentAddress.contains(":")) {
                EmojiTextRenderer.logError();
            }
        }
        else if (ConnectionConfig.getInstance().imAddress.length() > 0) {
            currentAddress = ConnectionConfig.getInstance().imAddress;
            if (currentAddress.length() == 0) {
                EmojiTextRenderer.logError();
            }
            else if (!currentAddress.contains(":")) {
                EmojiTextRenderer.logError();
            }
        }
        else {
            currentAddress = backupAddress;
            if (currentAddress.length() == 0) {
                EmojiTextRenderer.logError();
            }
            else if (!currentAddress.contains(":")) {
                EmojiTextRenderer.logError();
            }
        }
    }


    /**
     * Main thread only, and a no-op when already None. It stops the workers, fails all requests,
     * then posts None.
     */
    public final void closeSocket() {

        EmojiTextRenderer.logIf(false, "checkCloseSocket");

        if (!AppEnv.isMainThread()) {
            EmojiTextRenderer.logError();
            return;
        }

        if (getState() == ConnectState.None)
            return;

        closeSubThreads();
        setState(ConnectState.None);
    }

    /**
     * Logs and returns when the state is already None, so callers close the threads before setting
     * None. Clearing loopThread under lock makes each worker's next identity check fail. Requests
     * are failed at once, even if a worker is still inside a native call; with no loopThread
     * nothing is failed.
     */
    final void closeSubThreads() {

        EmojiTextRenderer.logIf(false, "checkCloseSubThreads");

        if (getState() == ConnectState.None) {
            EmojiTextRenderer.logError();
            return;
        }

        synchronized (lock)
        {
            if (loopThread == null) {
                return;
            }

            loopThread.shutdown();

            loopThread = null;
        }

        failPendingRequests();

    }

}
