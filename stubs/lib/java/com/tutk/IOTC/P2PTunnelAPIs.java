/*
 * Stand-in for the P2P SDK's P2PTunnelAPIs (TCP tunnels to a device found by its UID), because the
 * vendor's P2P library can't be had here. Only the members the app's TUTK_p2p wrapper calls.
 *
 * A session is opened through IOTCAPIs.IOTC_Connect_ByUID (see there for when a UID is online and
 * the settings p2p.device.host / p2p.device.port). A port mapping listens on 127.0.0.1:localPort
 * and forwards every accepted connection, both ways, to p2p.device.host:remotePort, each by its
 * own threads.
 */
package com.tutk.IOTC;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class P2PTunnelAPIs {
    public static final int TUNNEL_ER_NoERROR = 0;
    public static final int TUNNEL_ER_NOT_INITIALIZED = -30000;
    public static final int TUNNEL_ER_EXCEED_MAX_SESSION = -30002;
    public static final int TUNNEL_ER_INVALID_SID = -30003;
    public static final int TUNNEL_ER_BIND_LOCAL_SERVICE = -30010;

    private int mMaxSessions = -1;
    private final Set<Integer> mSessions = new HashSet<Integer>();
    private final Map<Integer, Mapping> mMappings = new HashMap<Integer, Mapping>();
    private int mNextMapIndex = 0;

    /** Readies the tunnel agent for at most maxSessions sessions. */
    public synchronized int P2PTunnelAgentInitialize(int maxSessions) {
        mMaxSessions = maxSessions;
        return TUNNEL_ER_NoERROR;
    }

    /** Opens a tunnel session to the device of this UID: a session id >= 0, or an error code. */
    public int P2PTunnelAgent_Connect(String uid) {
        synchronized (this) {
            if (mMaxSessions < 0) {
                return TUNNEL_ER_NOT_INITIALIZED;
            }
            if (mSessions.size() >= mMaxSessions) {
                return TUNNEL_ER_EXCEED_MAX_SESSION;
            }
        }
        int sid = IOTCAPIs.IOTC_Connect_ByUID(uid);
        if (sid >= 0) {
            synchronized (this) {
                mSessions.add(sid);
            }
        }
        return sid;
    }

    /**
     * Forwards 127.0.0.1:localPort to the session's device at remotePort. Returns a mapping index
     * >= 0, TUNNEL_ER_INVALID_SID, or TUNNEL_ER_BIND_LOCAL_SERVICE when localPort can't be bound.
     */
    public synchronized int P2PTunnelAgent_PortMapping(int sid, int localPort, int remotePort) {
        if (!mSessions.contains(sid) || IOTCAPIs.sessionUid(sid) == null) {
            return TUNNEL_ER_INVALID_SID;
        }
        ServerSocket server;
        try {
            server = new ServerSocket();
            server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), localPort));
        } catch (IOException e) {
            return TUNNEL_ER_BIND_LOCAL_SERVICE;
        }
        int index = mNextMapIndex++;
        Mapping mapping = new Mapping(sid, server, remotePort);
        mMappings.put(index, mapping);
        Thread thread = new Thread(mapping, "P2PTunnel-" + localPort + "-" + remotePort);
        thread.setDaemon(true);
        thread.start();
        return index;
    }

    /** Ends a session with all its mappings. */
    public synchronized int P2PTunnelAgent_Disconnect(int sid) {
        if (!mSessions.remove(sid)) {
            return TUNNEL_ER_INVALID_SID;
        }
        // its mappings stop: their local ports are freed and their connections closed
        List<Integer> indexes = new ArrayList<Integer>(mMappings.keySet());
        for (Integer index : indexes) {
            if (mMappings.get(index).mSid == sid) {
                mMappings.remove(index).close();
            }
        }
        IOTCAPIs.IOTC_Session_Close(sid);
        return TUNNEL_ER_NoERROR;
    }

    private static class Mapping implements Runnable {
        final int mSid;
        private final ServerSocket mServer;
        private final int mRemotePort;
        private final Set<Socket> mSockets = new HashSet<Socket>();

        Mapping(int sid, ServerSocket server, int remotePort) {
            mSid = sid;
            mServer = server;
            mRemotePort = remotePort;
        }

        @Override
        public void run() {
            while (!mServer.isClosed()) {
                final Socket local;
                try {
                    local = mServer.accept();
                } catch (IOException e) {
                    break;
                }
                final Socket remote = new Socket();
                try {
                    remote.connect(new InetSocketAddress(IOTCAPIs.deviceHost(), mRemotePort), 3000);
                } catch (IOException e) {
                    closeQuietly(local);
                    closeQuietly(remote);
                    continue;
                }
                synchronized (mSockets) {
                    mSockets.add(local);
                    mSockets.add(remote);
                }
                AtomicInteger ended = new AtomicInteger();
                pump(local, remote, ended);
                pump(remote, local, ended);
            }
        }

        /**
         * Copies from one socket to the other. At the end of the stream the other side's output
         * is shut; once both directions ended, or on an error, both sockets are closed.
         */
        private void pump(final Socket from, final Socket to, final AtomicInteger ended) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    byte[] buffer = new byte[8192];
                    boolean closeBoth = true;
                    try {
                        InputStream in = from.getInputStream();
                        OutputStream out = to.getOutputStream();
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            out.flush();
                        }
                        to.shutdownOutput();
                        closeBoth = ended.incrementAndGet() == 2;
                    } catch (IOException ignored) {
                    } finally {
                        if (closeBoth) {
                            closeQuietly(from);
                            closeQuietly(to);
                            synchronized (mSockets) {
                                mSockets.remove(from);
                                mSockets.remove(to);
                            }
                        }
                    }
                }
            });
            thread.setDaemon(true);
            thread.start();
        }

        void close() {
            try {
                mServer.close();
            } catch (IOException ignored) {
            }
            synchronized (mSockets) {
                for (Socket socket : mSockets) {
                    closeQuietly(socket);
                }
                mSockets.clear();
            }
        }

        private static void closeQuietly(Socket socket) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
