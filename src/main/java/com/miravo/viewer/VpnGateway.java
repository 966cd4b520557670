/*
 * Registers this viewer with a fixed host over HTTPS, then opens a lasting SSL session to the VPN
 * address and port the registration returned, and relays packets between that session and the
 * screen fragment. Outgoing work runs on one handler thread whose queue also carries the
 * keep-alive and reconnect timer, while a second thread blocks reading packets. Sends share one
 * SSL client under mSendLock, and both locks and the send thread are created in registerAsync, so
 * it must run before connectAsync, sendRdpPacket or the timer methods. Results and errors are
 * reported through static fragments on MainActivity.
 */
package com.miravo.viewer;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.util.Range;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Gateway code for app viewer.
 */

public class VpnGateway {
    /**
     * Handler thread that serializes network writes, connection setup and timer callbacks.
     */
    private class SendThread extends HandlerThread {
        public Handler mHandler;

        public SendThread () {
            super("GatewaySendThread");
        }
        @Override
        public void start () {
            super.start();
            Looper looper = getLooper();
            mHandler = new Handler(looper);
        }
    }
    /**
     * Each loop receives one packet, completes it from fragments when needed and hands it to the
     * screen fragment.
     */
    private class ReceiveThread extends Thread {
        public ReceiveThread () {
            super("GatewayReceiveThread");
        }

        // Screen codec data arrives as several fragments after the first packet.
        private boolean recvScreenCodecPacket (RdpPacket packet) {
            // Moves the read cursor past the packet and data headers to a 24-bit payload size; the
            // total buffer size adds back every header length.
            packet.setNextOffset(RdpPacket.HDR_LEN + RdpPacket.DATA_HDR_LEN);
            int subSize = packet.getNext24bits() + RdpPacket.HDR_LEN + RdpPacket.DATA_HDR_LEN
                          + RdpPacket.FRAGMENT_HDR_LEN;
            packet.resizeBuffer(subSize);

            // Fragments are appended after the bytes already received, so filling starts at the
            // first packet's length; a first packet of length L and fragment bodies of sizes a and
            // b end with ofs = L + a + b, stopping once ofs reaches subSize.
            int ofs = packet.getHdrLenUshort();
            while (ofs < subSize) {
                int size = recvRdpPacket(packet, ofs);
                // Zero means an SSL read failed, and the partial packet is abandoned.
                if (size == 0) {
                    return false;
                }
                ofs += size;
            }

            return true;
        }

        /**
         * Reads a header of HDR_LEN bytes into the buffer start, takes the packet length from it
         * and reads the rest; with bulkOffset 0 the body follows the header and the full length is
         * returned, otherwise it lands at bulkOffset and only the body size is returned so the
         * caller can advance. Zero means a receive failed.
         */
        private int recvRdpPacket (RdpPacket packet, int bulkOffset) {
            if (mSslClient.receive(packet.getBuffer(), 0, RdpPacket.HDR_LEN) == 0) {
                return 0;
            }
            int offset = bulkOffset > 0 ? bulkOffset : RdpPacket.HDR_LEN;
            int size = packet.getHdrLenUshort() - RdpPacket.HDR_LEN;
            if (mSslClient.receive(packet.getBuffer(), offset, size) == 0) {
                return 0;
            }

            return bulkOffset > 0 ? size : packet.getHdrLenUshort();
        }

        @Override
        public void run () {
            while (true) {
                RdpPacket packet = new RdpPacket();
                if (recvRdpPacket(packet, 0) == 0) {
                    break;
                }

                // A logon packet carries the user id in its destination field; it is kept for
                // later keep-alive headers.
                short hdrType = packet.getHdrTypeUbyte();
                if (hdrType == RdpPacket.HdrType.LOGON) {
                    mUserId = packet.getHdrDestUshort();
                }

                short dataFlags = packet.getDataFlagsUbyte();
                // Flag value 2 on a data packet marks a screen codec payload split into fragments,
                // read in full before the packet is passed on.
                if (hdrType == RdpPacket.HdrType.DATA &&
                    (dataFlags & 2) > 0) {
                    if (!recvScreenCodecPacket(packet)) {
                        break;
                    }
                }

                MainActivity.sScreenFragment.receivedRdpPacket(packet);
            }

            // Any receive failure ends the loop; the drop is reported only when shutdown() did not
            // cause it.
            disconnect();
            if (!mShutdown) {
                MainActivity.sScreenFragment.connectionDropped();
            }
        }
    }

    public boolean isOnline () { return mOnline; }

    private final String REGISTER_HOST = "vpn1.viewerco.example";
    /**
     * Delays are in seconds; setNextTimer multiplies by 1000.
     */
    private final int KEEP_ALIVE_DELAY = 30;
    private final int RECONNECT_DELAY = 30;
    private final int RECONNECT_MAX = 60;

    private ReceiveThread mRecvThread;
    private SendThread mSendThread;
    /**
     * mSendLock keeps writes to the shared SSL client from interleaving; mTimerLock guards
     * replacing the single pending timer. Both stay null until registerAsync.
     */
    private ReentrantLock mSendLock;
    private ReentrantLock mTimerLock;
    private Runnable mTimer;
    private String mVpnIp;

    private int mUserId;
    private int mVpnPort;
    private long mServerId;
    private long mViewerId;
    private long mAccountId;

    private boolean mOnline;
    /**
     * mShutdown keeps the receive thread from reporting a deliberate close as a drop; mSuspend
     * stops new timers being scheduled.
     */
    private boolean mShutdown;
    private boolean mSuspend;
    /**
     * Current reconnect attempt, from 1 up to RECONNECT_MAX, or 0 when none is pending.
     */
    private int mReconnect;
    private SslClient mSslClient;

    public VpnGateway () {
        mSslClient = new SslClient();
    }

    /**
     * Builds the register query from the given ids, app version, device name and system
     * description, then posts the registration to the send thread; on success it stores the VPN
     * address and ids connectAsync needs.
     */
    public void registerAsync (String remoteGuid, String base64,
                               String devGuid, String accountGuid) {
        mSendLock = new ReentrantLock();
        mTimerLock = new ReentrantLock();

        mShutdown = false;

        mSendThread = new SendThread();
        mSendThread.start();

        // Arguments are comma-separated, so deviceName() and systemVersion() turn commas into
        // semicolons. Each is percent-encoded, as spaces and base64's '+' can't stand in a query.
        String uri = String.format(
            "/rdp/viewer/register2?args=%s,%s,%s,0,%s,,,%s,,%s,%s",
            Uri.encode(remoteGuid), Uri.encode(base64), Uri.encode(MainActivity.sAppVersion),
            Uri.encode(devGuid), Uri.encode(deviceName()), Uri.encode(systemVersion()),
            Uri.encode(accountGuid));

        // The posted task takes the same lock on the send thread, so it waits until this method
        // releases it.
        mSendLock.lock();
        mSendThread.mHandler.post(
            new Runnable() {
                @Override
                public void run() {
                    registerSendThread(uri);
                }
            });
        mSendLock.unlock();
    }

    /**
     * The registration connection is always closed afterwards; the lasting session is opened later
     * by connectAsync.
     */
    private void registerSendThread (String uri) {
        mSendLock.lock();
        if (sslConnect(REGISTER_HOST, 443)) {
            httpsRegister(uri);
            disconnect();
        }
        mSendLock.unlock();
    }

    /**
     * Yields text such as "name (maker model) Android release", with commas replaced for the
     * comma-separated arguments.
     */
    private String systemVersion () {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String release = Build.VERSION.RELEASE;
        String version = String.format("%s (%s %s) Android %s",
                                       deviceName(), manufacturer, model, release);
        return version.replace(',', ';');
    }

    private String deviceName () {
        // Falls back to the bluetooth name when no device name is set.
        String deviceName;

        ContentResolver resolver = MainActivity.getActivity()
                .getContentResolver();
        deviceName = Settings.Global.getString(resolver, "device_name");
        if (deviceName == null) {
            deviceName = Settings.Secure.getString(resolver, "bluetooth_name");
        }
        if (deviceName == null) {
            deviceName = "";
        }

        return deviceName.replace(',', ';');
    }

    /**
     * Android forbids network calls on the main thread, so a call from there is reposted to the
     * send thread and returns at once; elsewhere it runs inline. Success starts the receive
     * thread, marks the gateway online, tells the logon fragment and starts keep-alives; on
     * failure sslConnect or httpsConnect has already shown an error.
     */
    public void connectAsync () {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            mSendThread.mHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        connectAsync();
                    }
                });
            return;
        }

        mSendLock.lock();
        try {
            if (!sslConnect(mVpnIp, mVpnPort)) {
                return;
            }
            // A failed VPN handshake leaves the SSL socket open, so it is closed here.
            if (!httpsConnect()) {
                disconnect();
                return;
            }

            mRecvThread = new ReceiveThread();
            mRecvThread.start();

            mOnline = true;
            MainActivity.sLogonFragment.connectedToVpn();

            setNextTimer(KEEP_ALIVE_DELAY);
        }
        finally {
            mSendLock.unlock();
        }
    }

    /**
     * The timer fires after one second and, with the gateway offline and mReconnect above zero,
     * calls reconnect().
     */
    public void reconnectAsync () {
        mReconnect = 1;
        setNextTimer(1);
    }

    /**
     * Runs from the timer on the send thread, so connectAsync runs inline and mOnline shows its
     * outcome. Success hides the progress range; failure retries after RECONNECT_DELAY seconds.
     * After attempt 60 fails, mReconnect becomes 61, above the maximum, so a 0 to 0 range is shown
     * and the count resets: at most 60 attempts about 30 seconds apart.
     */
    private void reconnect () {
        Range<Integer> range = new Range<>(mReconnect, RECONNECT_MAX);
        MainActivity.sScreenFragment.screenView().showReconnect(range);

        connectAsync();
        if (mOnline) {
            MainActivity.sScreenFragment.screenView().showReconnect(null);
            mReconnect = 0;
            return;
        }

        mReconnect++;
        if (mReconnect <= RECONNECT_MAX) {
            setNextTimer(RECONNECT_DELAY);
        }
        else {
            range = new Range<>(0, 0);
            MainActivity.sScreenFragment.screenView().showReconnect(range);
            mReconnect = 0;
        }
    }

    /**
     * Only the first call acts. After closing the session and stopping the send looper it polls
     * every 100 ms, up to 30 times, until both threads end; an interrupted sleep ends the wait.
     */
    public void shutdown () {
        if (mShutdown) {
            return;
        }
        mShutdown = true;

        disconnect();
        if (mSendThread != null) {
            mSendThread.quit();
        }

        for (int i = 0; i < 30; i ++) {
            if ((mSendThread == null || !mSendThread.isAlive()) &&
                (mRecvThread == null || !mRecvThread.isAlive())) {
                break;
            }
            try {
                Thread.sleep(100);
            } catch (Exception e) {
                break;
            }
        }
    }

    /**
     * Cancels any pending timer before scheduling, so at most one runnable from here is queued.
     * Online, it sends a keep-alive and reschedules itself; offline with a reconnect pending it
     * calls reconnect(); otherwise the chain stops.
     */
    private void setNextTimer (int seconds) {
        if (mSuspend) {
            return;
        }

        mTimerLock.lock();
        if (mTimer != null) {
            mSendThread.mHandler.removeCallbacks(mTimer);
        }
        mTimer = new Runnable() {
            @Override
            public void run() {
                if (mOnline) {
                    sendKeepAlivePacket();
                    setNextTimer(KEEP_ALIVE_DELAY);
                }
                else if (mReconnect > 0) {
                    reconnect();
                }
            }
        };
        mSendThread.mHandler.postDelayed(mTimer, seconds * 1000);
        mTimerLock.unlock();
    }

    /**
     * Resuming schedules a timer in one second to restart keep-alives or a pending reconnect.
     * Calls before registerAsync or after shutdown are ignored.
     */
    public void suspend (boolean suspend) {
        if (mTimerLock == null || mShutdown) {
            return;
        }
        if (suspend) {
            mSuspend = true;
        }
        else if (mSuspend) {
            mSuspend = false;
            setNextTimer(1);
        }
    }

    /**
     * Needs an HTTP 200 response, no "error" value, and each of serverid, vpnip, vpnport, viewerid
     * and accountid; the first missing one shows its own message and returns false.
     */
    private boolean httpsRegister (String uri) {
        String response = sendHttpRequest(uri, REGISTER_HOST);
        if (!response.startsWith("HTTP/1.1 200 OK")) {
            String error = String.format("Register http error (%s)", response);
            MainActivity.sLogonFragment.showConnectError(error);
            return false;
        }

        ParamString params = new ParamString(response);
        String error = params.findNameValue("error");
        if (error != null) {
            MainActivity.sLogonFragment.showConnectError(error);
            return false;
        }

        String serverId = params.findNameValue("serverid");
        if (serverId == null) {
            MainActivity.sLogonFragment.showConnectError("Register id missing");
            return false;
        }
        mServerId = Long.parseLong(serverId);

        mVpnIp = params.findNameValue("vpnip");
        if (mVpnIp == null) {
            MainActivity.sLogonFragment.showConnectError("Register ip missing");
            return false;
        }
        String vpnPort = params.findNameValue("vpnport");
        if (vpnPort == null) {
            MainActivity.sLogonFragment.showConnectError(
                                                    "Register port missing");
            return false;
        }
        mVpnPort = Integer.parseInt(vpnPort);

        String viewerId = params.findNameValue("viewerid");
        if (viewerId == null) {
            MainActivity.sLogonFragment.showConnectError(
                                                    "Register viewer missing");
            return false;
        }
        mViewerId = Long.parseLong(viewerId);

        String accountId = params.findNameValue("accountid");
        if (accountId == null) {
            MainActivity.sLogonFragment.showConnectError(
                                                    "Register account missing");
            return false;
        }
        mAccountId = Long.parseLong(accountId);

        MainActivity.sLogonFragment.viewerRegistered(params);

        return true;
    }

    /**
     * A failure message includes the SSL client's error id and text.
     */
    private boolean sslConnect (String host, int port) {
        boolean connected = mSslClient.connect(host, port, "www.viewerco.example");
        if (!connected) {
            String error = String.format(
                "Unable to connect, please check your WiFi or cellular connection. (%d %s)",
                        mSslClient.errorId(), mSslClient.errorMsg());
            MainActivity.sLogonFragment.showConnectError(error);
        }
        return connected;
    }

    /**
     * On the main thread the close runs on a joined helper thread, so the caller still returns
     * after the socket closes; either way mOnline becomes false.
     */
    public void disconnect () {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            Thread thread = new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        disconnect();
                    }
                });
            thread.start();
            try {
                thread.join();
            } catch (Exception ignored) {
            }

            return;
        }

        mSslClient.disconnect();
        mOnline = false;
    }

    /**
     * A send or receive failure returns "errorId errorMsg", which never starts with the 200 status
     * line, so callers treat it as an error.
     */
    private String sendHttpRequest (String uri, String host) {
        String req = String.format(
            "GET %s HTTP/1.1\r\n" +
            "User-Agent: dmandroidviewer/%s\r\n" +
            "Host: %s\r\n" +
            "Accept: text/plain\r\n\r\n", uri, MainActivity.sAppVersion, host);

        byte[] reqBytes = req.getBytes(StandardCharsets.UTF_8);
        int size = reqBytes.length;
        size = mSslClient.send(reqBytes, size);
        if (size <= 0) {
            return String.format("%d %s", mSslClient.errorId(),
                                 mSslClient.errorMsg());
        }
        String response = mSslClient.receiveHttpResponse();
        if (response == null) {
            return String.format("%d %s", mSslClient.errorId(),
                                 mSslClient.errorMsg());
        }

        // Non-200 responses are cut to the status line, or 50 characters without a CRLF: "HTTP/1.1
        // 404 Not Found\r\n..." becomes "HTTP/1.1 404 Not Found". A 200 response stays whole for
        // parsing.
        if (!response.startsWith("HTTP/1.1 200 OK")) {
            int idx = response.indexOf("\r\n");
            response = response.substring(0, idx != -1 ? idx : Math.min(response.length(), 50));
        }

        return response;
    }

    /**
     * Presents the registered server, viewer and account ids to the VPN host.
     */
    private boolean httpsConnect () {
        String uri = String.format("/rdp/viewer/connect?h=%d&m=0&v=%d&w=%d",
                                   mServerId, mViewerId, mAccountId);
        String response = sendHttpRequest(uri, mVpnIp);
        if (!response.startsWith("HTTP/1.1 200 OK")) {
            String error = String.format("Vpn http error (%s)", response);
            MainActivity.sLogonFragment.showConnectError(error);
            return false;
        }

        ParamString params = new ParamString(response);
        String error = params.findNameValue("error");
        if (error != null) {
            MainActivity.sLogonFragment.showConnectError(error);
            return false;
        }

        return true;
    }

    /**
     * Header-only packet carrying the logon user id, sent from the timer under the send lock.
     */
    private void sendKeepAlivePacket () {
        final int packetSize = RdpPacket.HDR_LEN;
        RdpPacket packet = new RdpPacket();
        RdpSession.writeHeader(packet, RdpPacket.HdrType.KEEP_ALIVE, packetSize,
                               mUserId, 0);
        mSendLock.lock();
        mSslClient.send(packet.getBuffer(), packetSize);
        mSendLock.unlock();
    }

    /**
     * Packets are dropped while offline. The packet is captured by reference, so its buffer is
     * read when the task runs. Each send pushes the next keep-alive back to KEEP_ALIVE_DELAY
     * seconds, so keep-alives go out only on an idle link.
     */
    public void sendRdpPacket (RdpPacket packet) {
        if (!mOnline) {
            return;
        }

        mSendLock.lock();
        mSendThread.mHandler.post(
            new Runnable() {
                @Override
                public void run() {
                    mSendLock.lock();
                    mSslClient.send(packet.getBuffer(), packet.getHdrLenUshort());
                    setNextTimer(KEEP_ALIVE_DELAY);
                    mSendLock.unlock();
                }
            });
        mSendLock.unlock();
    }
}
