/*
 * Stand-in for the P2P SDK's IOTCAPIs (sessions with a device found by its UID), because the
 * vendor's P2P library (Java classes plus native code and its relay servers) can't be had here.
 * Only the members the app and its TUTK_p2p wrapper call.
 *
 * Where a UID's device is: every device is on one host and answers there on one HTTP port,
 * set by the system properties
 *   p2p.device.host  (default 127.0.0.1: the device stand-in runs on loopback)
 *   p2p.device.port  (default 80: the device's HTTP port)
 * A UID is online when it is a well-formed UID (20 or more letters and digits) and a TCP
 * connection to p2p.device.host:p2p.device.port succeeds. Then IOTC_Connect_ByUID gives a
 * session id (>= 0); otherwise a negative error code below.
 */
package com.tutk.IOTC;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

public class IOTCAPIs {
    public static final int IOTC_ER_NoERROR = 0;
    public static final int IOTC_ER_NOT_INITIALIZED = -12;
    public static final int IOTC_ER_UNKNOWN_DEVICE = -15;
    public static final int IOTC_ER_DEVICE_OFFLINE = -90;

    private static final int CONNECT_TIMEOUT_MS = 3000;

    private static boolean sInitialized = false;
    private static int sNextSid = 0;
    private static final Map<Integer, String> sSessions = new HashMap<Integer, String>();

    /** Starts the module; udpPort 0 lets it choose. Returns IOTC_ER_NoERROR. */
    public static synchronized int IOTC_Initialize2(int udpPort) {
        sInitialized = true;
        return IOTC_ER_NoERROR;
    }

    /** Opens a session with the device of this UID: a session id >= 0, or an error code. */
    public static int IOTC_Connect_ByUID(String uid) {
        synchronized (IOTCAPIs.class) {
            if (!sInitialized) {
                return IOTC_ER_NOT_INITIALIZED;
            }
        }
        if (uid == null || uid.length() < 20 || !uid.matches("[A-Za-z0-9]+")) {
            return IOTC_ER_UNKNOWN_DEVICE;
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(deviceHost(), devicePort()), CONNECT_TIMEOUT_MS);
        } catch (IOException e) {
            return IOTC_ER_DEVICE_OFFLINE;
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        synchronized (IOTCAPIs.class) {
            int sid = sNextSid++;
            sSessions.put(sid, uid);
            return sid;
        }
    }

    /** Closes a session opened by IOTC_Connect_ByUID. */
    public static synchronized void IOTC_Session_Close(int sid) {
        sSessions.remove(sid);
    }

    /** The UID of an open session, or null (for P2PTunnelAPIs). */
    static synchronized String sessionUid(int sid) {
        return sSessions.get(sid);
    }

    static String deviceHost() {
        return System.getProperty("p2p.device.host", "127.0.0.1");
    }

    static int devicePort() {
        return Integer.parseInt(System.getProperty("p2p.device.port", "80"));
    }
}
