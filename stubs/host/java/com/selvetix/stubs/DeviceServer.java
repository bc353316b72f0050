/*
 * Stand-in for the DVR/NVR device the app connects to. The real recorder (hardware and firmware)
 * can't be had here, so this plain server plays its part on 127.0.0.1: an HTTP port answering the
 * requests the app's code makes (device_info.xml and the .cgi calls), in the formats the app's
 * parsers read, from a small state held below, and an RTSP port that answers the first request
 * (200, or 401 for a wrong Basic login) and then holds the TCP
 * connections. Own code, written from the app's callers.
 *
 * Run by hand:  java -cp <test classes> com.selvetix.stubs.DeviceServer <httpPort> <rtspPort>
 * From tests:   DeviceServer device = DeviceServer.start(0, 0); ... device.stop();
 */
package com.selvetix.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class DeviceServer {

    /** User levels as authorize.cgi reports them; the app refuses playback/events to level 0. */
    public static final int LEVEL_GUEST = 0;
    public static final int LEVEL_ADMIN = 2;

    public static class User {
        public String name;
        public String password;
        public int level;

        public User(String name, String password, int level) {
            this.name = name;
            this.password = password;
            this.level = level;
        }
    }

    public static class Channel {
        public int id;
        public String type = "ANALOG";
        public boolean ptz;
        public boolean enabled = true;
        public String title;
        /** Live status reported by param.cgi group Info. */
        public boolean videoLoss;
        public boolean motion;

        public Channel(int id) {
            this.id = id;
            this.title = "CH" + id;
        }
    }

    public static class Disk {
        public int sizeGb;
        public int usedGb;
        public int temperature;
        /** e.g. "Normal"; "N/A", "Unlocked", "Detached", "Disk Invalid" mean a failed disk to the app. */
        public String status;

        public Disk(int sizeGb, int usedGb, int temperature, String status) {
            this.sizeGb = sizeGb;
            this.usedGb = usedGb;
            this.temperature = temperature;
            this.status = status;
        }
    }

    /** One entry of the device's log: F type R (recording), A (alarm), M (motion), V (video loss). */
    public static class Event {
        public int channel;
        public String type;
        /** Local time, yyyyMMddHHmmss. */
        public String time;

        public Event(int channel, String type, String time) {
            this.channel = channel;
            this.type = type;
            this.time = time;
        }
    }

    public static class PtzCommand {
        public final int channel;
        public final String cmd;
        public final String action;
        public final Integer presetId;
        public final int speed;

        PtzCommand(int channel, String cmd, String action, Integer presetId, int speed) {
            this.channel = channel;
            this.cmd = cmd;
            this.action = action;
            this.presetId = presetId;
            this.speed = speed;
        }

        @Override
        public String toString() {
            return "ch=" + channel + " cmd=" + cmd + (presetId != null ? " preset_id=" + presetId : "")
                    + " action=" + action + " speed=" + speed;
        }
    }

    // ---- state (tests shape it directly) ----
    public volatile String modelName = "EX-1604";
    public volatile String firmware = "2.1.0";
    public volatile String productCode = "DVR";
    public volatile String modelCode = "1604";
    public volatile String serialNumber = "EX16040001";
    public volatile String mac = "00:1A:2B:3C:4D:5E";
    public final List<User> users = new CopyOnWriteArrayList<User>();
    public final List<Channel> channels = new CopyOnWriteArrayList<Channel>();
    public final List<Disk> disks = new CopyOnWriteArrayList<Disk>();
    public final List<Event> events = new CopyOnWriteArrayList<Event>();
    /** Alarm inputs, index i reported as Info.Image.I<i>. */
    public volatile boolean[] alarmIn = new boolean[4];
    /** Alarm outputs, 1-based output id = index + 1. */
    public volatile boolean[] alarmOut = new boolean[2];
    /** An output in auto mode is driven by the device; alarmout.cgi?ch= answers "Auto" for it. */
    public volatile boolean[] alarmOutAuto = new boolean[2];

    // ---- what the device was told (read by tests) ----
    private volatile PtzCommand lastPtz;
    /** Channel id -> PTZ command started and not yet stopped. */
    public final Map<Integer, String> ptzActive = new ConcurrentHashMap<Integer, String>();
    /** Channel id -> preset ids stored with cmd=set. */
    public final Map<Integer, Set<Integer>> ptzPresets = new ConcurrentHashMap<Integer, Set<Integer>>();
    private final AtomicLong audioInBytes = new AtomicLong();
    private final AtomicInteger audioInSessions = new AtomicInteger();
    private final AtomicInteger rtspConnections = new AtomicInteger();
    /** "METHOD /path?query" of every HTTP request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<String>();

    private ServerSocket httpSocket;
    private ServerSocket rtspSocket;
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "device-stub");
        t.setDaemon(true);
        return t;
    });
    private final Set<Socket> openSockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());

    public DeviceServer() {
        setChannelCount(4);
        channels.get(0).ptz = true;
        users.add(new User("admin", "admin", LEVEL_ADMIN));
        users.add(new User("guest", "guest", LEVEL_GUEST));
        disks.add(new Disk(500, 125, 38, "Normal"));
    }

    /** Starts a device on 127.0.0.1; port 0 picks a free port. */
    public static DeviceServer start(int httpPort, int rtspPort) throws IOException {
        DeviceServer server = new DeviceServer();
        server.open(httpPort, rtspPort);
        return server;
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        int rtspPort = args.length > 1 ? Integer.parseInt(args[1]) : 8554;
        DeviceServer server = start(httpPort, rtspPort);
        // Something to browse: recordings for each hour of today so far.
        Calendar now = Calendar.getInstance();
        for (int hour = 0; hour <= now.get(Calendar.HOUR_OF_DAY); hour++) {
            server.addRecording(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1,
                    now.get(Calendar.DAY_OF_MONTH), hour);
        }
        System.out.println("Device stand-in " + server.modelName + " on 127.0.0.1: HTTP "
                + server.getHttpPort() + ", RTSP " + server.getRtspPort()
                + "; users admin/admin (admin), guest/guest (guest)");
        new CountDownLatch(1).await();
    }

    private void open(int httpPort, int rtspPort) throws IOException {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        httpSocket = new ServerSocket();
        httpSocket.setReuseAddress(true);
        httpSocket.bind(new InetSocketAddress(loopback, httpPort));
        rtspSocket = new ServerSocket();
        rtspSocket.setReuseAddress(true);
        rtspSocket.bind(new InetSocketAddress(loopback, rtspPort));
        acceptLoop(httpSocket, true);
        acceptLoop(rtspSocket, false);
    }

    private void acceptLoop(final ServerSocket serverSocket, final boolean http) {
        Thread t = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    final Socket socket = serverSocket.accept();
                    openSockets.add(socket);
                    workers.execute(() -> {
                        try {
                            if (http) {
                                serveHttp(socket);
                            } else {
                                holdRtsp(socket);
                            }
                        } catch (IOException ignored) {
                            // client went away
                        } finally {
                            openSockets.remove(socket);
                            try {
                                socket.close();
                            } catch (IOException ignored) {
                            }
                        }
                    });
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, http ? "device-stub-http" : "device-stub-rtsp");
        t.setDaemon(true);
        t.start();
    }

    public int getHttpPort() {
        return httpSocket.getLocalPort();
    }

    public int getRtspPort() {
        return rtspSocket.getLocalPort();
    }

    public void stop() {
        try {
            httpSocket.close();
        } catch (IOException ignored) {
        }
        try {
            rtspSocket.close();
        } catch (IOException ignored) {
        }
        for (Socket socket : openSockets) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        workers.shutdownNow();
    }

    // ---- state helpers ----

    /** Replaces the channels by count default ones (ids 1..count, no PTZ, enabled, titled CHn). */
    public void setChannelCount(int count) {
        List<Channel> list = new ArrayList<Channel>();
        for (int i = 1; i <= count; i++) {
            list.add(new Channel(i));
        }
        channels.clear();
        channels.addAll(list);
    }

    public void setAlarmOutputCount(int count) {
        alarmOutAuto = new boolean[count];
        alarmOut = new boolean[count];
    }

    public void addEvent(int channel, String type, String time) {
        events.add(new Event(channel, type, time));
    }

    /** A recording on channel 1 at the start of the given local hour (month 1-12). */
    public void addRecording(int year, int month, int day, int hour) {
        addEvent(1, "R", String.format(Locale.US, "%04d%02d%02d%02d0000", year, month, day, hour));
    }

    public PtzCommand getLastPtz() {
        return lastPtz;
    }

    /** @param outputId 1-based, as the app numbers alarm outputs */
    public boolean isAlarmOutOn(int outputId) {
        return alarmOut[outputId - 1];
    }

    public long getAudioInBytes() {
        return audioInBytes.get();
    }

    public int getAudioInSessions() {
        return audioInSessions.get();
    }

    public int getRtspConnectionCount() {
        return rtspConnections.get();
    }

    // ---- RTSP: answer the client's first request (Basic login checked), then hold until it closes ----

    private void holdRtsp(Socket socket) throws IOException {
        rtspConnections.incrementAndGet();
        InputStream in = new BufferedInputStream(socket.getInputStream());
        if (readLine(in) != null) {
            HttpRequest request = new HttpRequest();
            readHeaders(in, request.headers);
            String status = basicUser(request) != null ? "200 OK" : "401 Unauthorized";
            // The reply always says CSeq 1, whatever the request carried. An RTSP server echoes
            // the request's CSeq and answers each further request, while this one reads and drops
            // everything after the first.
            socket.getOutputStream().write(("RTSP/1.0 " + status + "\r\nCSeq: 1\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        }
        byte[] buffer = new byte[4096];
        while (in.read(buffer) >= 0) {
            // held open; whatever the client sends is read and dropped
        }
    }

    // ---- HTTP ----

    private static class HttpRequest {
        String method;
        String path;
        Map<String, String> query = new HashMap<String, String>();
        Map<String, String> headers = new HashMap<String, String>();
    }

    private static class HttpResponse {
        final int code;
        final String contentType;
        final byte[] body;

        HttpResponse(int code, String contentType, String body) {
            this.code = code;
            this.contentType = contentType;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    private static HttpResponse text(int code, String body) {
        return new HttpResponse(code, "text/plain; charset=UTF-8", body);
    }

    private static final HttpResponse UNAUTHORIZED = text(401, "401 Unauthorized");
    private static final HttpResponse BAD_REQUEST = text(400, "400 Bad Request");
    private static final HttpResponse NOT_FOUND = text(404, "404 Not Found");

    private void serveHttp(Socket socket) throws IOException {
        socket.setSoTimeout(30000);
        InputStream in = new BufferedInputStream(socket.getInputStream());
        OutputStream out = socket.getOutputStream();
        String requestLine = readLine(in);
        if (requestLine == null || requestLine.isEmpty()) {
            return;
        }
        HttpRequest request = new HttpRequest();
        readHeaders(in, request.headers);
        String[] parts = requestLine.split(" ");
        if (parts.length < 2) {
            write(out, BAD_REQUEST);
            return;
        }
        request.method = parts[0];
        parseTarget(parts[1], request);
        if ("POST".equals(request.method) && "/audioin.cgi".equals(request.path)) {
            // The app writes this one by hand on a raw socket and then streams audio frames
            // without a length, so it is not an ordinary request (see MicrophonePlayer).
            requests.add("POST /audioin.cgi");
            if (parts.length != 3 || !parts[2].equals("HTTP/1.1")) {
                write(out, BAD_REQUEST);
                return;
            }
            serveAudioIn(socket, in, out, request);
            return;
        }
        String length = request.headers.get("content-length");
        if (length != null) {
            long remaining = Long.parseLong(length.trim());
            while (remaining > 0 && in.read() >= 0) {
                remaining--;
            }
        }
        requests.add(request.method + " " + parts[1]);
        write(out, route(request));
    }

    private HttpResponse route(HttpRequest request) {
        switch (request.path) {
            case "/device_info.xml":
                return new HttpResponse(200, "text/xml; charset=UTF-8", deviceInfoXml());
            case "/authorize.cgi":
                return authorize(request);
            case "/param.cgi":
                return param(request);
            case "/txt_rec_map.cgi":
                return recordMap(request);
            case "/txt_search.cgi":
                return search(request);
            case "/alarmout.cgi":
                return alarmOut(request);
            case "/ptz.cgi":
                return ptz(request);
            default:
                return NOT_FOUND;
        }
    }

    private String deviceInfoXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<DEVICE_INFO>\n");
        sb.append("<AS_DEVICE_IDENTIFICATION>\n");
        element(sb, "MODEL_NAME", modelName);
        element(sb, "FW_VERSION", firmware);
        element(sb, "PRODUCT_CODE", productCode);
        element(sb, "MODEL_CODE", modelCode);
        element(sb, "SN", serialNumber);
        element(sb, "TOTAL_CHANNEL", String.valueOf(channels.size()));
        element(sb, "ALMOUT_NUM", String.valueOf(alarmOut.length));
        sb.append("</AS_DEVICE_IDENTIFICATION>\n");
        for (Channel channel : channels) {
            sb.append("<CH_INFO>\n");
            element(sb, "ID", String.valueOf(channel.id));
            element(sb, "TYPE", channel.type);
            // Paths on the RTSP port; the app puts rtsp://<host>:<rtspPort>/ before them, and
            // playback replaces "live" by the time range.
            element(sb, "URI", String.format(Locale.US, "ch%02d/1/live.3gp", channel.id - 1));
            element(sb, "URI", String.format(Locale.US, "ch%02d/2/live.3gp", channel.id - 1));
            element(sb, "PTZ", channel.ptz ? "YES" : "NO");
            sb.append("</CH_INFO>\n");
        }
        sb.append("</DEVICE_INFO>\n");
        return sb.toString();
    }

    private HttpResponse authorize(HttpRequest request) {
        User user = userByKey(request.query.get("key"), "authorize.cgi");
        if (user == null) {
            return UNAUTHORIZED;
        }
        return text(200, String.valueOf(user.level));
    }

    private HttpResponse param(HttpRequest request) {
        if (!"list".equals(request.query.get("action"))) {
            return BAD_REQUEST;
        }
        String group = request.query.get("group");
        if (group == null) {
            return BAD_REQUEST;
        }
        // Status groups may be read without credentials; settings need a user.
        boolean statusGroup = group.equals("Info") || group.equals("Storage");
        if (statusGroup ? !credentialsValidIfSent(request) : basicUser(request) == null) {
            return UNAUTHORIZED;
        }
        StringBuilder sb = new StringBuilder();
        switch (group) {
            case "Image":
                for (int i = 0; i < channels.size(); i++) {
                    Channel channel = channels.get(i);
                    line(sb, "Image.I" + i + ".Enable", channel.enabled ? "1" : "0");
                    line(sb, "Image.I" + i + ".Title", channel.title);
                }
                break;
            case "Network":
                line(sb, "Network.Interface.I0.MACAddress", mac);
                line(sb, "Network.Interface.I0.IPAddress", "127.0.0.1");
                line(sb, "Network.Interface.I0.SubnetMask", "255.0.0.0");
                break;
            case "Storage":
                for (int i = 0; i < disks.size(); i++) {
                    Disk disk = disks.get(i);
                    line(sb, "Storage.S" + i + ".Size", disk.sizeGb + "GB");
                    line(sb, "Storage.S" + i + ".UseSize", disk.usedGb + "GB");
                    line(sb, "Storage.S" + i + ".Temperature", disk.temperature + "C");
                    line(sb, "Storage.S" + i + ".Status", disk.status);
                }
                break;
            case "Info":
                boolean[] inputs = alarmIn;
                int count = Math.max(channels.size(), inputs.length);
                for (int i = 0; i < count; i++) {
                    List<String> flags = new ArrayList<String>();
                    Channel channel = i < channels.size() ? channels.get(i) : null;
                    if (channel != null && channel.videoLoss) {
                        flags.add("VLOSS");
                    }
                    if (channel != null && channel.motion) {
                        flags.add("MOTION");
                    }
                    if (i < inputs.length && inputs[i]) {
                        flags.add("ALARM");
                    }
                    line(sb, "Info.Image.I" + i + ".Status", flags.isEmpty() ? "NORMAL" : join(flags));
                }
                break;
            default:
                return BAD_REQUEST;
        }
        return text(200, sb.toString());
    }

    /** Per local day (month query) or per hour (day query): {"event":[{"F":"R","U":start seconds}]}. */
    private HttpResponse recordMap(HttpRequest request) {
        if (basicUser(request) == null) {
            return UNAUTHORIZED;
        }
        int year;
        int month;
        Integer day = null;
        try {
            year = Integer.parseInt(request.query.get("year"));
            month = Integer.parseInt(request.query.get("month"));
            if (request.query.containsKey("day")) {
                day = Integer.parseInt(request.query.get("day"));
            }
        } catch (NumberFormatException | NullPointerException e) {
            return BAD_REQUEST;
        }
        Set<String> seen = new LinkedHashSet<String>();
        StringBuilder sb = new StringBuilder("{\"event\":[");
        for (Event event : sortedEvents()) {
            Calendar calendar = parseTime(event.time);
            if (calendar == null || calendar.get(Calendar.YEAR) != year
                    || calendar.get(Calendar.MONTH) + 1 != month
                    || (day != null && calendar.get(Calendar.DAY_OF_MONTH) != day)) {
                continue;
            }
            if (day == null) {
                calendar.set(Calendar.HOUR_OF_DAY, 0);
            }
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            long seconds = calendar.getTimeInMillis() / 1000L;
            if (seen.add(event.type + seconds)) {
                if (seen.size() > 1) {
                    sb.append(',');
                }
                sb.append("{\"F\":\"").append(jsonEscape(event.type)).append("\",\"U\":").append(seconds).append('}');
            }
        }
        sb.append("]}");
        return new HttpResponse(200, "application/json", sb.toString());
    }

    /** Events between start_time and end_time: {"event":[{"I":"1","F":"M","T":"yyyyMMddHHmmss"}]}. */
    private HttpResponse search(HttpRequest request) {
        User byKey = userByKey(request.query.get("key"), "txt_search.cgi");
        if (byKey == null || basicUser(request) == null) {
            return UNAUTHORIZED;
        }
        String start = request.query.get("start_time");
        String end = request.query.get("end_time");
        if (start == null || end == null) {
            return BAD_REQUEST;
        }
        StringBuilder sb = new StringBuilder("{\"event\":[");
        boolean first = true;
        for (Event event : sortedEvents()) {
            if (event.time.compareTo(start) < 0 || event.time.compareTo(end) > 0) {
                continue;
            }
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append("{\"I\":\"").append(event.channel)
                    .append("\",\"F\":\"").append(jsonEscape(event.type))
                    .append("\",\"T\":\"").append(jsonEscape(event.time)).append("\"}");
        }
        sb.append("]}");
        return new HttpResponse(200, "application/json", sb.toString());
    }

    /** Without ch: one character per output, 1 on / 0 off. With ch=N: toggles output N (from 0, as the app sends it). */
    private HttpResponse alarmOut(HttpRequest request) {
        if (basicUser(request) == null) {
            return UNAUTHORIZED;
        }
        synchronized (this) {
            String ch = request.query.get("ch");
            if (ch != null) {
                int index;
                try {
                    index = Integer.parseInt(ch);
                } catch (NumberFormatException e) {
                    return BAD_REQUEST;
                }
                if (index < 0 || index >= alarmOut.length) {
                    return BAD_REQUEST;
                }
                if (index < alarmOutAuto.length && alarmOutAuto[index]) {
                    return text(200, "Auto");
                }
                alarmOut[index] = !alarmOut[index];
            }
            StringBuilder sb = new StringBuilder();
            for (boolean on : alarmOut) {
                sb.append(on ? '1' : '0');
            }
            return text(200, sb.toString());
        }
    }

    /** ptz.cgi?key=&ch=<channel id - 1>&cmd=&action=start|stop&speed=[&preset_id=] */
    private HttpResponse ptz(HttpRequest request) {
        if (userByKey(request.query.get("key"), "ptz.cgi") == null) {
            return UNAUTHORIZED;
        }
        String cmd = request.query.get("cmd");
        String action = request.query.get("action");
        int channelId;
        Integer presetId = null;
        int speed = 0;
        try {
            channelId = Integer.parseInt(request.query.get("ch")) + 1;
            if (request.query.containsKey("preset_id")) {
                presetId = Integer.parseInt(request.query.get("preset_id"));
            }
            if (request.query.containsKey("speed")) {
                speed = Integer.parseInt(request.query.get("speed"));
            }
        } catch (NumberFormatException | NullPointerException e) {
            return BAD_REQUEST;
        }
        Channel channel = null;
        for (Channel c : channels) {
            if (c.id == channelId) {
                channel = c;
            }
        }
        if (cmd == null || action == null || channel == null || !channel.ptz) {
            return BAD_REQUEST;
        }
        lastPtz = new PtzCommand(channelId, cmd, action, presetId, speed);
        if ("set".equals(cmd) && presetId != null) {
            Set<Integer> presets = ptzPresets.get(channelId);
            if (presets == null) {
                presets = Collections.synchronizedSet(new TreeSet<Integer>());
                ptzPresets.put(channelId, presets);
            }
            presets.add(presetId);
        } else if (presetId == null && "start".equals(action)) {
            ptzActive.put(channelId, cmd);
        } else if (presetId == null && "stop".equals(action)) {
            ptzActive.remove(channelId);
        }
        return text(200, "OK");
    }

    private void serveAudioIn(Socket socket, InputStream in, OutputStream out, HttpRequest request)
            throws IOException {
        // Both the Basic authorization and the key (hex MD5 of "user:password:audioin.cgi") must
        // name the same user.
        User user = basicUser(request);
        if (user == null || user != userByKey(request.query.get("key"), "audioin.cgi")) {
            write(out, UNAUTHORIZED);
            return;
        }
        audioInSessions.incrementAndGet();
        out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/basic\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        out.flush();
        socket.setSoTimeout(0);
        byte[] buffer = new byte[4096];
        int n;
        try {
            while ((n = in.read(buffer)) >= 0) {
                audioInBytes.addAndGet(n);
            }
        } catch (SocketException e) {
            // connection dropped by the app or by stop()
        }
    }

    // ---- authentication ----

    /** The user whose key, hex MD5 of "user:password:cgi", equals the given one. */
    private User userByKey(String key, String cgi) {
        if (key == null) {
            return null;
        }
        for (User user : users) {
            if (key.equalsIgnoreCase(md5Hex(user.name + ":" + user.password + ":" + cgi))) {
                return user;
            }
        }
        return null;
    }

    /** The user named by the request's Basic authorization, or null if missing or wrong. */
    private User basicUser(HttpRequest request) {
        String header = request.headers.get("authorization");
        if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
            return null;
        }
        String decoded;
        try {
            decoded = new String(Base64.getMimeDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        int colon = decoded.indexOf(':');
        if (colon < 0) {
            return null;
        }
        String name = decoded.substring(0, colon);
        String password = decoded.substring(colon + 1);
        for (User user : users) {
            if (user.name.equals(name) && user.password.equals(password)) {
                return user;
            }
        }
        return null;
    }

    private boolean credentialsValidIfSent(HttpRequest request) {
        return !request.headers.containsKey("authorization") || basicUser(request) != null;
    }

    static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- helpers ----

    private List<Event> sortedEvents() {
        List<Event> list = new ArrayList<Event>(events);
        Collections.sort(list, (a, b) -> a.time.compareTo(b.time));
        return list;
    }

    private static Calendar parseTime(String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setLenient(false);
        try {
            Date date = format.parse(time);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar;
        } catch (ParseException e) {
            return null;
        }
    }

    private static void parseTarget(String target, HttpRequest request) throws IOException {
        if (target.startsWith("http://")) {
            int slash = target.indexOf('/', 7);
            target = slash < 0 ? "/" : target.substring(slash);
        }
        int mark = target.indexOf('?');
        request.path = mark < 0 ? target : target.substring(0, mark);
        if (mark >= 0) {
            for (String pair : target.substring(mark + 1).split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                request.query.put(name, value);
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) >= 0 && c != '\n') {
            line.write(c);
        }
        if (c < 0 && line.size() == 0) {
            return null;
        }
        String text = new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private static void readHeaders(InputStream in, Map<String, String> headers) throws IOException {
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                headers.put(line.substring(0, colon).trim().toLowerCase(Locale.US), line.substring(colon + 1).trim());
            }
        }
    }

    private static void write(OutputStream out, HttpResponse response) throws IOException {
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.code).append(' ').append(reason(response.code)).append("\r\n");
        head.append("Content-Type: ").append(response.contentType).append("\r\n");
        head.append("Content-Length: ").append(response.body.length).append("\r\n");
        if (response.code == 401) {
            head.append("WWW-Authenticate: Basic realm=\"DVR\"\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.US_ASCII));
        out.write(response.body);
        out.flush();
    }

    private static String reason(int code) {
        switch (code) {
            case 200:
                return "OK";
            case 400:
                return "Bad Request";
            case 401:
                return "Unauthorized";
            default:
                return "Not Found";
        }
    }

    private static void element(StringBuilder sb, String tag, String value) {
        sb.append('<').append(tag).append('>').append(xmlEscape(value)).append("</").append(tag).append(">\n");
    }

    private static void line(StringBuilder sb, String key, String value) {
        sb.append(key).append('=').append(value == null ? "" : value).append('\n');
    }

    private static String join(List<String> parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(part);
        }
        return sb.toString();
    }

    private static String xmlEscape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String jsonEscape(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
