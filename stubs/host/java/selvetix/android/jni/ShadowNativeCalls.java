/*
 * Stand-in for the native libraries behind NativeCalls (ffmpeg, live555 and the vendor's RTSP
 * client, decoder and GL renderer), because they can't be had here: a Robolectric shadow, named in
 * src/test/resources/robolectric.properties. Connecting opens a TCP connection to the rtsp URL's
 * host and port and sends an RTSP DESCRIBE with a Basic login (OK, refused, or unauthorized for a
 * 401 answer); a connected channel decodes FRAME_WIDTH x FRAME_HEIGHT; audio is
 * silence (8 kHz 16-bit mono), handed out as fast as it would play; playback runs through a clip
 * of CLIP_SECONDS at the speed of its status and downloads at DOWNLOAD_SPEED times real time, by
 * the uptime clock (SystemClock, which a Robolectric test moves by letting the looper idle);
 * GetHashKey is the hex MD5 of "a:b:c". Every other native call does nothing.
 */
package selvetix.android.jni;

import android.os.SystemClock;

import com.selvetix.vsviewer.ConnectionResult;
import com.selvetix.vsviewer.view.playback.PlaybackStatus;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * All state is static, and each Robolectric application gets its own: the first call that runs
 * fresh() under a new application closes every socket, silences both audio streams and stops
 * playback. No timer moves the play position. Each action, status or progress call moves it by the
 * uptime since the previous such call, at the speed of the current status, and keeps it between 0
 * and the downloaded share. For example, 30 s at 2x moves it by 2 × 30 / 180 = 1/3 of the clip.
 */
@Implements(value = NativeCalls.class, isInAndroidSdk = false)
public class ShadowNativeCalls {
    public static final int FRAME_WIDTH = 640;
    public static final int FRAME_HEIGHT = 480;
    public static final int CLIP_SECONDS = 180;
    public static final int DOWNLOAD_SPEED = 4;

    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int AUDIO_BYTES_PER_MS = 16; // 8000 samples/s, 2 bytes each
    private static final int AUDIO_FRAME_BYTES = 320; // 20 ms
    private static final float STEP = 1f / (25 * CLIP_SECONDS); // one frame at 25 fps

    private static final Map<Integer, Socket> sLive = new HashMap<>();
    private static final Map<Integer, Socket> sPlayback = new HashMap<>();

    private static final Silence sLiveAudio = new Silence();
    private static final Silence sPlaybackAudio = new Silence();

    private static int sStatus = PlaybackStatus.PLAYBACK_STATUS_STOP;
    private static float sProgress;
    private static long sPlaybackStart = -1;
    private static long sLastTick;

    // the application of the state below: each test has its own, and its own state
    private static Object sApplication;

    /** Starts from a clean state when a new test (a new application) uses the libraries. */
    private static synchronized void fresh() {
        Object application = RuntimeEnvironment.getApplication();
        if (application == sApplication) {
            return;
        }
        sApplication = application;
        closeAll(sLive);
        closeAll(sPlayback);
        sLiveAudio.close();
        sPlaybackAudio.close();
        sStatus = PlaybackStatus.PLAYBACK_STATUS_STOP;
        sProgress = 0;
        sPlaybackStart = -1;
    }

    // ---------------------------------------------------------------- connections

    /** Opens a TCP connection to the rtsp URL's host and port: a ConnectionResult code. */
    private static int connect(Map<Integer, Socket> channels, int channel, String rtspURL, String username, String password) {
        fresh();
        String host;
        int port;
        try {
            URI uri = new URI(rtspURL);
            host = uri.getHost();
            port = uri.getPort() == -1 ? 554 : uri.getPort();
        } catch (Exception e) {
            return ConnectionResult.RESULT_CODE_ERROR_BAD_PORT;
        }
        if (host == null) {
            return ConnectionResult.RESULT_CODE_ERROR_BAD_PORT;
        }
        Socket socket = new Socket();
        try {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(CONNECT_TIMEOUT_MS);
            String login = Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
            socket.getOutputStream().write(("DESCRIBE " + rtspURL + " RTSP/1.0\r\nCSeq: 1\r\nAuthorization: Basic " + login + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            String status = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (status != null && status.contains(" 401 ")) {
                close(socket);
                return ConnectionResult.RESULT_CODE_ERROR_UNAUTHORIZED;
            }
            socket.setSoTimeout(0);
        } catch (IOException | IllegalArgumentException e) {
            close(socket);
            return ConnectionResult.RESULT_CODE_ERROR_CONNECT_REFUSED;
        }
        synchronized (ShadowNativeCalls.class) {
            close(channels.put(channel, socket));
        }
        return ConnectionResult.RESULT_CODE_OK;
    }

    @Implementation
    public static int connection(int channel, String rtspURL, String username, String password, int frameFormat) {
        return connect(sLive, channel, rtspURL, username, password);
    }

    @Implementation
    public static int connectionPlayback(int channel, String rtspURL, String username, String password, int frameFormat) {
        return connect(sPlayback, channel, rtspURL, username, password);
    }

    @Implementation
    public static int ReconnectPlayback(int channel, String rtspURL, String username, String password) {
        fresh();
        synchronized (ShadowNativeCalls.class) {
            close(sPlayback.remove(channel));
            sProgress = 0;
            sPlaybackStart = now();
            sLastTick = sPlaybackStart;
        }
        return connect(sPlayback, channel, rtspURL, username, password);
    }

    @Implementation
    public static boolean testConnection(String rtspURL, String username, String password) {
        Map<Integer, Socket> probe = new HashMap<>();
        boolean ok = connect(probe, 0, rtspURL, username, password) == ConnectionResult.RESULT_CODE_OK;
        closeAll(probe);
        return ok;
    }

    @Implementation
    public static synchronized void deAlloc(int channel) {
        fresh();
        close(sLive.remove(channel));
    }

    @Implementation
    public static synchronized void dePlaybackAlloc(int channel) {
        fresh();
        close(sPlayback.remove(channel));
    }

    @Implementation
    public static synchronized int getDecodeWidth(int channel) {
        fresh();
        return sLive.containsKey(channel) ? FRAME_WIDTH : 0;
    }

    @Implementation
    public static synchronized int getDecodeHeight(int channel) {
        fresh();
        return sLive.containsKey(channel) ? FRAME_HEIGHT : 0;
    }

    @Implementation
    public static synchronized int getPbDecodeWidth(int channel) {
        fresh();
        return sPlayback.containsKey(channel) ? FRAME_WIDTH : 0;
    }

    @Implementation
    public static synchronized int getPbDecodeHeight(int channel) {
        fresh();
        return sPlayback.containsKey(channel) ? FRAME_HEIGHT : 0;
    }

    @Implementation
    public static String GetHashKey(String a, String b, String c) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5")
                    .digest((a + ":" + b + ":" + c).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte x : hash) {
                hex.append(String.format("%02x", x & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- audio

    /** One audio stream: silence from open to close, a frame at a time as fast as it would play. */
    private static final class Silence {
        private long start = -1;
        private long given;

        void open() {
            start = now();
            given = 0;
        }

        void close() {
            start = -1;
        }

        byte[] next() {
            if (start < 0 || (now() - start) * AUDIO_BYTES_PER_MS - given < AUDIO_FRAME_BYTES) {
                return null;
            }
            given += AUDIO_FRAME_BYTES;
            return new byte[AUDIO_FRAME_BYTES];
        }
    }

    @Implementation
    public static synchronized void openAudio(int channel, int startTime) {
        fresh();
        sLiveAudio.open();
    }

    @Implementation
    public static synchronized void closeAudio() {
        fresh();
        sLiveAudio.close();
    }

    @Implementation
    public static synchronized byte[] playSound() {
        fresh();
        return sLiveAudio.next();
    }

    @Implementation
    public static synchronized void openPlaybackAudio(int channel, int startTime) {
        fresh();
        sPlaybackAudio.open();
    }

    @Implementation
    public static synchronized void closePlaybackAudio() {
        fresh();
        sPlaybackAudio.close();
    }

    @Implementation
    public static synchronized byte[] playPlaybackSound() {
        fresh();
        return sPlaybackAudio.next();
    }

    // ---------------------------------------------------------------- playback clock

    @Implementation
    public static synchronized int playbackStart(int channel, int position) {
        fresh();
        sStatus = PlaybackStatus.PLAYBACK_STATUS_PLAY;
        sProgress = 0;
        sPlaybackStart = now();
        sLastTick = sPlaybackStart;
        return 0;
    }

    @Implementation
    public static synchronized int playbackStop() {
        fresh();
        sStatus = PlaybackStatus.PLAYBACK_STATUS_STOP;
        sProgress = 0;
        sPlaybackStart = -1;
        return 0;
    }

    @Implementation
    public static synchronized void playbackAction(int action) {
        fresh();
        tick();
        if (action == PlaybackStatus.PLAYBACK_STATUS_STEP_FORWARD) {
            sProgress = Math.min(sProgress + STEP, downloaded());
        } else if (action == PlaybackStatus.PLAYBACK_STATUS_STEP_REWIND) {
            sProgress = Math.max(sProgress - STEP, 0f);
        }
        sStatus = action;
    }

    @Implementation
    public static synchronized int getPlaybackStaus() {
        fresh();
        tick();
        return sStatus;
    }

    @Implementation
    public static synchronized float getPlaybackPlayProgress() {
        fresh();
        tick();
        return sProgress;
    }

    @Implementation
    public static synchronized void setPlaybackPlayProgress(float f) {
        fresh();
        tick();
        sProgress = Math.max(0f, Math.min(f, downloaded()));
    }

    @Implementation
    public static synchronized float getPlaybackDownloadProgress(int frameFormat) {
        fresh();
        return downloaded();
    }

    @Implementation
    public static synchronized float getPlaybackDownloadProgressByCH(int ch, int frameFormat) {
        fresh();
        return downloaded();
    }

    /** Share of the clip downloaded since playback started. */
    private static float downloaded() {
        if (sPlaybackStart < 0) {
            return 0f;
        }
        return Math.min(1f, (now() - sPlaybackStart) * DOWNLOAD_SPEED / (1000f * CLIP_SECONDS));
    }

    /** Moves the play position on by the time gone since the last look, at the status's speed. */
    private static void tick() {
        long now = now();
        float seconds = (now - sLastTick) / 1000f;
        sLastTick = now;
        if (sPlaybackStart < 0) {
            return;
        }
        float position = sProgress + speed(sStatus) * seconds / CLIP_SECONDS;
        sProgress = Math.max(0f, Math.min(position, downloaded()));
    }

    private static int speed(int status) {
        switch (status) {
            case PlaybackStatus.PLAYBACK_STATUS_PLAY: return 1;
            case PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD2X: return 2;
            case PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD4X: return 4;
            case PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD8X: return 8;
            case PlaybackStatus.PLAYBACK_STATUS_FAST_FORWARD16X: return 16;
            case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND1X: return -1;
            case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND2X: return -2;
            case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND4X: return -4;
            case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND8X: return -8;
            case PlaybackStatus.PLAYBACK_STATUS_FAST_REWIND16X: return -16;
            default: return 0;
        }
    }

    // ---------------------------------------------------------------- helpers

    /** The device's uptime clock, which Robolectric moves as a test lets time pass. */
    private static long now() {
        return SystemClock.uptimeMillis();
    }

    private static void close(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static void closeAll(Map<Integer, Socket> channels) {
        for (Socket socket : channels.values()) {
            close(socket);
        }
        channels.clear();
    }
}
