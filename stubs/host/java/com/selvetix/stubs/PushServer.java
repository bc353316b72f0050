/*
 * Stand-in for the push app server behind GcmUtils.APP_SERVER_BASE_URL
 * (https://api.pushserver.example/PushMessage/v1/mobile/<token>), which can't be had here.
 * A small working replacement on 127.0.0.1 that keeps the registrations: POST registers the
 * token for the form's deviceID, DELETE unregisters it; 200 on success. Own code, written from
 * GcmUtils.
 *
 * The app is pointed at it without editing the URL: set the JVM's https.proxyHost=127.0.0.1 and
 * https.proxyPort=<port> (see useAsHttpProxy). OkHttp then asks this port to CONNECT to the outside
 * host and speaks TLS through the tunnel to an HTTPS server here; loopback (the device stand-in)
 * stays direct. Its key and certificate (for api.pushserver.example, made by the JDK's keytool when
 * the project builds) are in the PKCS12 file that the JVM trusts, javax.net.ssl.trustStore, with
 * javax.net.ssl.trustStorePassword; the tests' JVM gets both settings from pom.xml.
 *
 * Run by hand:  java -Djavax.net.ssl.trustStore=target/push-stub.p12 -Djavax.net.ssl.trustStorePassword=push-stub
 *                -cp <test classes> com.selvetix.stubs.PushServer <port>
 */
package com.selvetix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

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
    private HttpsServer server;
    private ServerSocket proxy;
    private ExecutorService executor;

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static PushServer start(int port) throws IOException {
        PushServer push = new PushServer();
        push.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "push-stub");
            t.setDaemon(true);
            return t;
        });
        push.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        push.server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        push.server.createContext("/", push::handle);
        push.server.setExecutor(push.executor);
        push.server.start();
        push.proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        push.executor.execute(push::acceptTunnels);
        return push;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        PushServer push = start(port);
        System.out.println("Push server stand-in on 127.0.0.1:" + push.getPort()
                + " (run the app's JVM with -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + push.getPort()
                + " and the same trust store settings)");
        new CountDownLatch(1).await();
    }

    public int getPort() {
        return proxy.getLocalPort();
    }

    public void stop() {
        try {
            proxy.close();
        } catch (IOException ignored) {
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /** Points this JVM's HTTPS requests to outside hosts at this server (loopback stays direct). */
    public void useAsHttpProxy() {
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(getPort()));
    }

    public static void clearHttpProxy() {
        System.clearProperty("https.proxyHost");
        System.clearProperty("https.proxyPort");
    }

    /** A TLS context with the key and certificate in the JVM's trust store. */
    private static SSLContext sslContext() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** The proxy side: each CONNECT gets a tunnel to the HTTPS server, whatever host it names. */
    private void acceptTunnels() {
        while (!proxy.isClosed()) {
            try {
                Socket client = proxy.accept();
                executor.execute(() -> tunnel(client));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void tunnel(Socket client) {
        try (Socket c = client) {
            if (!readHead(c.getInputStream()).startsWith("CONNECT ")) {
                c.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            try (Socket upstream = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
                c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                executor.execute(() -> pump(upstream, c));
                pump(c, upstream);
            }
        } catch (IOException ignored) {
            // client or server went away
        }
    }

    /** The request line and headers up to the blank line, read byte by byte so nothing after it is taken. */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        int c;
        while ((c = in.read()) >= 0) {
            head.append((char) c);
            if (head.length() >= 4 && head.lastIndexOf("\r\n\r\n") == head.length() - 4) {
                break;
            }
        }
        return head.toString();
    }

    /** Copies from one socket to the other until the first ends, then ends the other's output. */
    private static void pump(Socket from, Socket to) {
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (IOException ignored) {
            // the other direction closed both
        }
    }

    public synchronized boolean isRegistered(String token, String deviceId) {
        return find(token, deviceId) != null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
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
