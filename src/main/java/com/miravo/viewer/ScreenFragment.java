/*
 * Hosts the remote screen session on the viewer side. It attaches a screen view and an input
 * cursor to its inflated layout and sends the logon packet. Each packet received from the gateway
 * is posted to a dedicated handler thread, where it is dispatched by header type to the RDP
 * session state model. Logon, caps and activate replies go back through the static gateway.
 * Activation copies the user id, the host flag and the toolbar caps into the fragment, and data
 * packets are passed on to the screen view, the cursor or the toolbar. doRdpHandshake must run
 * before receivedRdpPacket, because it creates the lock and the thread that receiving uses.
 */
package com.miravo.viewer;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.concurrent.locks.ReentrantLock;

public class ScreenFragment extends Fragment {
    /**
     * Session user id copied from the RDP session on activation and placed into each outgoing data
     * packet.
     */
    public int mUserId;
    /**
     * Counts configuration changes delivered to onConfigurationChanged.
     */
    public int mConfigChanges;

    /**
     * Built from MainActivity.getActivity() when the fragment itself is constructed, not in
     * onCreateView; onCreateView then attaches this view and the cursor to the inflated root.
     */
    private ScreenView mScreenView = new ScreenView(MainActivity.getActivity());
    private InputCursor mInputCursor = new InputCursor(MainActivity.getActivity());
    private Toolbar mToolbar = new Toolbar();
    /**
     * Set on activation from bit 0 of the host's system caps flags; the toolbar reads it through
     * macHost() when it decides whether to offer Ctrl-Alt-Del.
     */
    private boolean mMacHost;

    /**
     * The inflated root view; its current width and height are what the screen view is resized to.
     */
    private View mViewport;

    /**
     * Single state model shared by the handshake, receive and send paths; the receive path uses it
     * on the session thread, while the send methods use it on their caller's thread.
     */
    private RdpSession mRdpSession = new RdpSession();
    /**
     * Created anew in doRdpHandshake; taken both while a received packet is posted and while that
     * packet is handled on the session thread.
     */
    private ReentrantLock mRecvLock;


    public ScreenView screenView() {
        return mScreenView;
    }

    public InputCursor inputCursor() {
        return mInputCursor;
    }

    public Toolbar toolbar() {
        return mToolbar;
    }

    public boolean macHost() {
        return mMacHost;
    }

    //
    // standard
    //
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View rootView = inflater.inflate(R.layout.fragment_screen, container, false);

        // The root is cast to a ViewGroup so that both views are appended after the layout's own
        // children, and so they draw above them.
        ViewGroup pv = (ViewGroup)rootView;
        pv.addView(mScreenView);
        pv.addView(mInputCursor);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mViewport = view;
        view.setBackgroundColor(Color.BLACK);

        // Only a real change in width or height resizes the screen. A layout pass that moves the
        // view from left 0 to left 10 but keeps it 1080 wide and tall as before is ignored.
        mViewport.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                boolean widthChanged = ((right - left) != (oldRight - oldLeft));
                boolean heightChanged = ((bottom - top) != (oldBottom - oldTop));
                if (widthChanged || heightChanged) {
                    // The new size is read from the view, e.g. 1080 by 1920 after a rotation from
                    // 1920 by 1080.
                    Size vpSize = new Size(mViewport.getWidth(), mViewport.getHeight());
                    mScreenView.resizeScreen(vpSize);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newCfg) {
        super.onConfigurationChanged(newCfg);
        mConfigChanges++;
    }

    //
    // session handling
    //
    private class SessionThread extends HandlerThread {
        // received packets are handed to this thread for processing
        public Handler mHandler;

        /**
         * Named thread whose looper runs the posted packet handlers one at a time, in the order
         * they were posted.
         */
        public SessionThread() {
            super("ScreenSessionThread");
        }

        @Override
        public void start() {
            super.start();
            // getLooper blocks until the new thread has prepared its looper, so mHandler is bound
            // to that thread and is set by the time start returns.
            Looper looper = getLooper();
            mHandler = new Handler(looper);
        }
    }
    /**
     * Null until the first handshake; shutdown returns early while it is null, and
     * receivedRdpPacket needs it to be set.
     */
    private SessionThread mSessionThread;

    /**
     * Sets up the lock and the session thread before the logon packet goes out, so a reply that
     * arrives at once finds them ready. If the session cannot write a logon packet, nothing is
     * sent, but the thread stays running.
     */
    public void doRdpHandshake(final String userName, final String devGuid, final long serverId, final int invite, final short maxConnects, final long localIp) {
        mRecvLock = new ReentrantLock();
        mSessionThread = new SessionThread();
        mSessionThread.start();
        RdpPacket packet = mRdpSession.writeLogonPacket(userName, devGuid, serverId, invite, maxConnects, localIp);
        if (packet == null) {
            return;
        }
        MainActivity.sGateway.sendRdpPacket(packet);
    }

    /**
     * Asks the looper to quit, then polls up to 30 times at 100 ms, which waits at most about 3
     * seconds. It returns whether or not the thread has ended, and an interrupt ends the wait
     * early.
     */
    public void shutdown() {
        if (mSessionThread == null) {
            return;
        }
        mSessionThread.quit();
        int polls = 30;

        try {
            while (polls > 0 && mSessionThread.isAlive()) {
                Thread.sleep(100);
                polls--;
            }
        } catch (Exception ex) {}
    }

    /**
     * Needs a prior doRdpHandshake, because both the lock and the session thread's handler are
     * created there.
     */
    public void receivedRdpPacket(final RdpPacket packet) {
        // rather than handle the packet on the calling thread directly, hand off processing of the packet
        // to the session thread, where it is synchronized with the state model
        mRecvLock.lock();

        mSessionThread.mHandler.post(new Runnable() {
            @Override
            public void run() {
                recvRdpPacketSessionThread(packet);
            }
        });

        mRecvLock.unlock();
    }

    /**
     * Runs on the session thread and holds mRecvLock for the whole dispatch, so it cannot overlap
     * a post made by receivedRdpPacket.
     */
    private void recvRdpPacketSessionThread(final RdpPacket packet) {
        mRecvLock.lock();
        try {
        if (mRdpSession == null) {
            // no session to hand the packet to - just bail
            return;
        }

        // A packet whose header type matches none of the five handled types is dropped without any
        // reply.
        short packetType = packet.getHdrTypeUbyte();
        if (packetType == RdpPacket.HdrType.LOGON) {
            recvLogonPacket(packet);
        } else if (packetType == RdpPacket.HdrType.CAPS) {
            recvCapsPacket(packet);
        } else if (packetType == RdpPacket.HdrType.ACTIVATE) {
            recvActivatePacket(packet);
        } else if (packetType == RdpPacket.HdrType.DATA) {
            recvDataPacket(packet);
        } else if (packetType == RdpPacket.HdrType.DEACTIVATE) {
            recvDeactivatePacket(packet);
        }
        }
        finally {
            mRecvLock.unlock();
        }
    }

    private void recvLogonPacket(RdpPacket packet) {
        // A failed logon read turns the session's access-denied code into a message. For example,
        // 3 gives "Maximum connections reached" and 7 gives "An unknown error was returned: 7". A
        // successful read sends nothing from here.
        if (mRdpSession.readLogonPacket(packet) == false) {
            String errText;
            switch (mRdpSession.mAccessDenied) {
                case 1:
                    errText = "The password is incorrect";
                    break;

                case 2:
                    errText = "The screen is locked and can't be viewed in attended mode";
                    break;

                case 3:
                    errText = "Maximum connections reached";
                    break;

                case 4:
                    errText = "The screen is switched to another user and can't be viewed in attended mode";
                    break;

                case 5:
                    errText = "Connected to the wrong computer";
                    break;

                default:
                    errText = String.format("An unknown error was returned: %d", mRdpSession.mAccessDenied);
                    break;
            }
            MainActivity.sLogonFragment.showConnectError(errText);
            return;
        }
    }

    private void recvCapsPacket(RdpPacket packet) {
        // Only a host caps packet that was parsed successfully is answered with our own caps
        // packet.
        if (mRdpSession.readCapsPacket(packet) == false) {
            return;
        }

        RdpPacket outPacket = mRdpSession.writeCapsPacket();
        if (outPacket == null) {
            return;
        }
        MainActivity.sGateway.sendRdpPacket(outPacket);
    }

    private void recvActivatePacket(RdpPacket packet) {

       // Activation replies first, then records the session values and sets up input and the
       // toolbar.
       if (mRdpSession.readActivatePacket(packet) == false) {
           return;
       }

       RdpPacket outPacket = mRdpSession.writeActivatePacket();
       if (outPacket == null) {
           return;
       }
        MainActivity.sGateway.sendRdpPacket(outPacket);

       MainActivity.sLogonFragment.setConnectMsg("Please wait while screens are synchronized...");
       this.mUserId = mRdpSession.mUserId;
       // Bit 0 of the system caps flags marks a Mac host, e.g. flags 0x5 gives true and 0x4 gives
       // false.
       this.mMacHost = ((mRdpSession.mSystemCaps.mFlags & 1L) > 0);

       // setControl receives true exactly when the logon fragment's invite value is 0.
       mInputCursor.setControl(MainActivity.sLogonFragment.invite() == 0);

       // Toolbar caps are applied at activation only for version 5 hosts; for other hosts, only a
       // TOOLS data packet enables them.
       if (mRdpSession.mVer5Host) {
           mToolbar.enableButtons(mRdpSession.mProtocolCaps);
       }
    }

    private void recvDataPacket(RdpPacket packet) {
        short packetType;
        // Data flag bit 1 (value 2) selects the screen codec reader, e.g. flags 0x3 use
        // readScreenCodecPacket and 0x1 use readDataPacket. Both return the data type that is
        // dispatched on below.
        if ((packet.getDataFlagsUbyte() & 2) > 0) {
            packetType = mRdpSession.readScreenCodecPacket(packet);
        } else {
            packetType = mRdpSession.readDataPacket(packet);
        }

        if (packetType == 0) {
            // nothing further to handle
            return;
        }

        // The session holds the parsed payload, so the screen view and the cursor read from the
        // session rather than from the packet.
        if (packetType == RdpPacket.DataType.SCREEN) {
            mScreenView.recvScreenPacket(mRdpSession);

        } else if (packetType == RdpPacket.DataType.CURSOR) {
            mInputCursor.recvCursorPacket(mRdpSession);

        } else if (packetType == RdpPacket.DataType.TOOLS) {
            // A TOOLS payload carries a uint at offset 1, and its bit 0 becomes the input flags,
            // e.g. 0x3 stores 1. The toolbar then re-reads the caps.
            mRdpSession.setNextReadDataOffset(1);
            long toolCaps = mRdpSession.getNextDataUint();
            mRdpSession.mProtocolCaps.mInputFlags = toolCaps & 1L;
            mToolbar.enableButtons(mRdpSession.mProtocolCaps);
        }
    }

    /**
     * Returns false before the DATA state is reached, after a deactivate, or when the packet
     * cannot be written. True means the packet was handed to the gateway.
     */
    public boolean sendRdpPacket(byte[] data, int length, int type, boolean compress, int channel) {
        if (mRdpSession.mState != RdpSession.State.DATA) {
            return false;
        }

        RdpPacket packet = mRdpSession.writeDataPacket(data, length, (short) type, compress, mUserId, channel);
        if (packet == null) {
            return false;
        }
        MainActivity.sGateway.sendRdpPacket(packet);
        return true;
    }


    private void recvDeactivatePacket(RdpPacket packet) {
        if (mRdpSession.readDeactivatePacket(packet) == false) {
            return;
        }

        // readDeactivatePacket() sets state 5 only for a deactivate that the remote starts (our own
        // sets it before sending), so that one ends the screen and gateway here.
        if (mRdpSession.mState == RdpSession.State.DEACTIVATE) {
            mScreenView.setState(ScreenView.State.DEACTIVATE);
            MainActivity.sGateway.shutdown();
        }
    }

    /**
     * Returns false outside the DATA state, so a second end-session request sends nothing.
     */
    public boolean sendDeactivatePacket() {
        if (mRdpSession.mState != RdpSession.State.DATA) {
            return false;
        }

        RdpPacket packet = RdpSession.writeDeactivatePacket(mRdpSession.mUserId);
        if (packet == null) {
            return false;
        }
        // Switching to state 5 before sending blocks further data sends, and the host's
        // deactivate reply is then dropped by readDeactivatePacket()'s state check.
        mRdpSession.mState = RdpSession.State.DEACTIVATE;
        MainActivity.sGateway.sendRdpPacket(packet);
        return true;
    }

    /**
     * While the logon fragment is added, the drop is reported there with a message chosen by
     * session state. Otherwise the session is marked DEACTIVATE, which makes both send methods
     * return false, and the gateway is asked to reconnect.
     */
    public void connectionDropped() {
        if (MainActivity.sLogonFragment.isAdded()) {
            String errMsg;
            if (mRdpSession.mState == RdpSession.State.LOGON) {
                errMsg = "An unknown error was returned";
            } else if (mRdpSession.mState == RdpSession.State.DATA) {
                errMsg = "The connection dropped while synchronizing screens";
            } else {
                errMsg = "The connection dropped while authenticating";
            }
            MainActivity.sLogonFragment.showConnectError(errMsg);
        } else {
            mRdpSession.mState = RdpSession.State.DEACTIVATE;
            MainActivity.sGateway.reconnectAsync();
        }
    }

    //
    // toolbar handling
    //
    public void onCtlAltDel() {
        // Channel 1 is also the channel the toolbar's monitor switch sends on.
        int channel = 1;
        byte[] data = new byte[RdpPacket.DATA_TOOLCMD_LEN];
        // 11 zero bytes sent as type 10.
        sendRdpPacket(data, data.length, RdpPacket.DataType.CTLALTDEL, false, channel);
    }

    /**
     * Sends the deactivate, pauses 500 ms on the calling thread, then shuts down the gateway and
     * the session thread before hiding the toolbar, keyboard and message view and switching to the
     * web fragment.
     */
    public void onEndSession() {
        sendDeactivatePacket();
        try {
            Thread.sleep(500);
        } catch (Exception ex) {}
        MainActivity.sGateway.shutdown();
        shutdown();

        mToolbar.hide();
        mInputCursor.hideKeyboard();
        mScreenView.showMessageView(null);
        MainActivity.getActivity().showWebFragment();
    }
}
