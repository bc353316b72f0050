package com.tutk.IOTC;

import com.selvetix.vsviewer.util.LogUtils;

/**
 * The app's wrapper over the P2P SDK. A device added by UID (Device.isTUTK) is reached through one
 * tunnel at a time: StartTunnel maps two free local ports on 127.0.0.1 to the device's HTTP and
 * RTSP ports, and while in P2P mode the callers build their URLs from 127.0.0.1 and
 * GetMappedHttpPort / GetMappedRtspPort instead of the device's address and ports.
 */
public class TUTK_p2p {
    private static final String TAG = TUTK_p2p.class.getSimpleName();

    /** StartTunnel's answer while another StartTunnel is still running: try again later. */
    public static final int ERROR_BUSY = -30001;

    private static final int LOCAL_PORT_FIRST = 10000;
    private static final int LOCAL_PORT_LAST = 10999;

    private static TUTK_p2p sInstance;

    public IOTCAPIs mIOTCAPIs = new IOTCAPIs();
    public P2PTunnelAPIs mP2PTunnelAPIs = new P2PTunnelAPIs();

    private volatile boolean mIsInP2pMode = false;
    private boolean mIsStarting = false;

    // the open tunnel: its session, the device it leads to and its port mappings
    private int mSid = -1;
    private String mUid;
    private int mHttpPort;
    private int mRtspPort;
    private volatile int mMappedHttpPort = 0;
    private volatile int mMappedRtspPort = 0;

    private TUTK_p2p() {
    }

    public static synchronized TUTK_p2p getInstance() {
        if (sInstance == null) {
            sInstance = new TUTK_p2p();
        }
        return sInstance;
    }

    public boolean isInP2pMode() {
        return mIsInP2pMode;
    }

    public void setIsInP2pMode(boolean isInP2pMode) {
        mIsInP2pMode = isInP2pMode;
    }

    /**
     * Opens the tunnel to the device of this UID, mapping local ports to its httpPort and
     * rtspPort. Returns 0 when the tunnel is up (an open tunnel to the same device and ports is
     * kept), ERROR_BUSY while another call is opening a tunnel, or the SDK's negative error.
     */
    public int StartTunnel(String uid, int httpPort, int rtspPort) {
        synchronized (this) {
            if (mIsStarting) {
                return ERROR_BUSY;
            }
            mIsStarting = true;
        }
        try {
            if (mSid >= 0 && uid.equals(mUid) && httpPort == mHttpPort && rtspPort == mRtspPort) {
                return 0;
            }
            stopTunnel();

            int sid = mP2PTunnelAPIs.P2PTunnelAgent_Connect(uid);
            if (sid < 0) {
                LogUtils.w(TAG, "Tunnel connect failed: ", sid);
                return sid;
            }
            mSid = sid;
            mUid = uid;
            mHttpPort = httpPort;
            mRtspPort = rtspPort;

            int httpLocalPort = mapPort(httpPort);
            if (httpLocalPort < 0) {
                stopTunnel();
                return httpLocalPort;
            }
            mMappedHttpPort = httpLocalPort;

            int rtspLocalPort = mapPort(rtspPort);
            if (rtspLocalPort < 0) {
                stopTunnel();
                return rtspLocalPort;
            }
            mMappedRtspPort = rtspLocalPort;

            LogUtils.d(TAG, "Tunnel up: http ", mMappedHttpPort, " -> ", httpPort,
                    ", rtsp ", mMappedRtspPort, " -> ", rtspPort);
            return 0;
        } finally {
            synchronized (this) {
                mIsStarting = false;
            }
        }
    }

    /**
     * Maps the first free local port to remotePort on the open session. Returns the local port
     * or the SDK's negative error.
     */
    private int mapPort(int remotePort) {
        int result = P2PTunnelAPIs.TUNNEL_ER_BIND_LOCAL_SERVICE;
        for (int localPort = LOCAL_PORT_FIRST; localPort <= LOCAL_PORT_LAST; localPort++) {
            result = mP2PTunnelAPIs.P2PTunnelAgent_PortMapping(mSid, localPort, remotePort);
            if (result >= 0) {
                return localPort;
            }
            if (result != P2PTunnelAPIs.TUNNEL_ER_BIND_LOCAL_SERVICE) {
                break;
            }
        }
        LogUtils.w(TAG, "Port mapping to ", remotePort, " failed: ", result);
        return result;
    }

    private void stopTunnel() {
        if (mSid >= 0) {
            // Disconnect also stops the session's port mappings
            mP2PTunnelAPIs.P2PTunnelAgent_Disconnect(mSid);
        }
        mSid = -1;
        mUid = null;
        mMappedHttpPort = 0;
        mMappedRtspPort = 0;
    }

    public int GetMappedHttpPort() {
        return mMappedHttpPort;
    }

    public int GetMappedRtspPort() {
        return mMappedRtspPort;
    }

    /**
     * Asks whether the device of this UID can be reached: a session id >= 0 when online (the
     * session is closed again at once), else the SDK's negative error.
     */
    public int checkUID_IsOnline(String uid) {
        int sid = IOTCAPIs.IOTC_Connect_ByUID(uid);
        if (sid >= 0) {
            IOTCAPIs.IOTC_Session_Close(sid);
        }
        return sid;
    }
}
