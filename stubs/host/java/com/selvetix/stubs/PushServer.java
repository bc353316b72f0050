/*
 * Stand-in for the push app server behind GcmUtils.APP_SERVER_BASE_URL
 * (http://api.pushserver.example/PushMessage/v1/mobile/<token>), which can't be had here.
 * A small working replacement on 127.0.0.1 that keeps the registrations: POST registers the
 * token for the form's deviceID, DELETE unregisters it; 200 on success. Own code, written from
 * GcmUtils.
 *
 * The app is pointed at it without editing the URL: set the JVM's http.proxyHost=127.0.0.1 and
 * http.proxyPort=<port> (see useAsHttpProxy). OkHttp then sends the request for the outside host
 * here with the whole URL as the request target; loopback (the device stand-in) stays direct.
 *
 * Run by hand:  java -cp <test classes> com.selvetix.stubs.PushServer <port>
 */
package com.selvetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushServer {

    /** Path under which GcmUtils puts the token. */
    public static final String PATH = "/PushMessage/v1/mobile/";

    public static class Registration {
        public final String token;
        public final String deviceId;
        public final String type;
        public final String appCode;

        Registration(String token, String deviceId, String type, String appCode) {
            this.token = token;
            this.deviceId = deviceId;
            this.type = type;
            this.appCode = appCode;
        }

        @Override
        public String toString() {
            return "token=" + token + " deviceID=" + deviceId + " type=" + type + " appcode=" + appCode;
        }
    }

    private final List<Registration> registrations = new ArrayList<Registration>();
    private HttpServer server;
    private ExecutorService executor;

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static PushServer start(int port) throws IOException {
        PushServer push = new PushServer();
        push.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        push.server.createContext("/", push::handle);
        push.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "push-stub");
            t.setDaemon(true);
            return t;
        });
        push.server.setExecutor(push.executor);
        push.server.start();
        return push;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        PushServer push = start(port);
        System.out.println("Push server stand-in on 127.0.0.1:" + push.getPort()
                + " (run the app's JVM with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + push.getPort() + ")");
        new CountDownLatch(1).await();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Points this JVM's plain-HTTP requests to outside hosts at this server (loopback stays direct). */
    public void useAsHttpProxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(getPort()));
    }

    public static void clearHttpProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public synchronized boolean isRegistered(String token, String deviceId) {
        return find(token, deviceId) != null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // The request target is absolute (http://host/path) when it came through as a proxy;
            // getPath() is the path either way.
            String path = exchange.getRequestURI().getPath();
            Map<String, String> form = parseForm(readAll(exchange.getRequestBody()));
            if (path == null || !path.startsWith(PATH) || path.length() == PATH.length()
                    || path.indexOf('/', PATH.length()) >= 0) {
                reply(exchange, 404, "Not Found");
                return;
            }
            String token = path.substring(PATH.length());
            String deviceId = form.get("deviceID");
            if (deviceId == null || deviceId.isEmpty()) {
                reply(exchange, 400, "deviceID missing");
                return;
            }
            String method = exchange.getRequestMethod();
            synchronized (this) {
                Registration existing = find(token, deviceId);
                if ("POST".equals(method)) {
                    if (existing != null) {
                        registrations.remove(existing);
                    }
                    registrations.add(new Registration(token, deviceId, form.get("type"), form.get("appcode")));
                } else if ("DELETE".equals(method)) {
                    if (existing == null) {
                        reply(exchange, 404, "not registered");
                        return;
                    }
                    registrations.remove(existing);
                } else {
                    reply(exchange, 405, "Method Not Allowed");
                    return;
                }
            }
            reply(exchange, 200, "OK");
        } finally {
            exchange.close();
        }
    }

    private Registration find(String token, String deviceId) {
        for (Registration registration : registrations) {
            if (registration.token.equals(token) && registration.deviceId.equals(deviceId)) {
                return registration;
            }
        }
        return null;
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            form.put(name, value);
        }
        return form;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        exchange.sendResponseHeaders(code, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
