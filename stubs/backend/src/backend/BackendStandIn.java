/*
 * STAND-IN for the app's vendor backend (an HTTPS service that can't be had here). One small server for
 * every endpoint the app calls: device registration, tokens, live consent, menu pages, EPG, statistics,
 * notification token and subscriptions, coupons, receipts, podcast menus, media files, the live stream, images, info page
 * and radio track lists. It serves the files of its data folder and checks the credentials it issued.
 * Coupons, receipts and live consent are purchase checks, worked out from the request: a coupon is redeemed
 * once, by a registered device, and only if a test's own call registered its code (addCoupon); a receipt is
 * accepted only for a purchase token that a test's own call registered (addPurchase). Either gives the
 * device the live right, so consent is granted to its next tokens; setEntitlement gives it to every device.
 *
 * The app's fixed host names reach it through settings only: the JVM hosts file stubs/backend/hosts maps
 * them to 127.0.0.1 (-Djdk.net.hosts.file), and the certificate made at start for those names is trusted
 * through -Djavax.net.ssl.trustStore. Run alone (as root, port 443):
 *   java stubs/backend/src/backend/BackendStandIn.java
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class BackendStandIn {

    public static final String STORE_PASSWORD = "changeit";

    private static HttpsServer server;
    private static Path dataDir;
    private static final Map<String, String> secrets = new HashMap<>();          // identity_key -> secret
    private static final Map<String, String> endpoints = new HashMap<>();        // endpoint_key -> identity_key
    private static final Map<String, Long> tokens = new HashMap<>();             // access token -> expiry millis
    private static final Map<String, String> owners = new HashMap<>();           // access token -> identity_key
    private static final Set<String> rights = new HashSet<>();                   // identity keys with the live right
    private static final Map<String, Boolean> coupons = new HashMap<>();         // code -> redeemed
    private static final Set<String> purchases = new HashSet<>();                // purchase tokens
    private static final Map<String, List<Map<String, String>>> records = new HashMap<>();
    private static int tokenLifetime = 3600;
    private static boolean entitled;
    private static final List<String[]> nextAnswers = new ArrayList<>();   // {path regex, status, body}, each used once

    public static void main(String[] args) throws Exception {
        start(Paths.get(System.getProperty("backend.dir", "stubs/backend")), Integer.getInteger("backend.port", 443));
        System.out.println("backend stand-in listening on 127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the server on 127.0.0.1 with a certificate for every name of the hosts file. */
    public static synchronized void start(Path dir, int port) throws Exception {
        if (server != null) {
            return;
        }
        dataDir = dir.resolve("data");
        Path store = Paths.get(System.getProperty("javax.net.ssl.trustStore", "target/backend/keystore.p12"));
        if (!Files.exists(store)) {
            makeCertificate(dir.resolve("hosts"), store);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store.toFile())) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.createContext("/", BackendStandIn::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** Forgets devices, tokens, rights, records, and the coupons, purchases and answers of tests. */
    public static synchronized void reset() {
        secrets.clear();
        endpoints.clear();
        tokens.clear();
        owners.clear();
        rights.clear();
        coupons.clear();
        purchases.clear();
        records.clear();
        tokenLifetime = 3600;
        entitled = false;
        nextAnswers.clear();
    }

    /** Test-only: every device has the live right (consent granted to valid tokens). */
    public static synchronized void setEntitlement(boolean value) {
        entitled = value;
    }

    /** Test-only: a coupon code that can be redeemed once. */
    public static synchronized void addCoupon(String code) {
        coupons.put(code, false);
    }

    /** Test-only: a store purchase (its purchaseToken) whose receipts are accepted. */
    public static synchronized void addPurchase(String purchaseToken) {
        purchases.add(purchaseToken);
    }

    /** Test-only: the next request whose path matches the regex gets this answer instead (once; several queue up). */
    public static synchronized void answerNext(String pathRegex, int status, String body) {
        nextAnswers.add(new String[]{pathRegex, String.valueOf(status), body});
    }

    private static synchronized String[] takeAnswer(String path) {
        for (String[] answer : nextAnswers) {
            if (Pattern.compile(answer[0]).matcher(path).find()) {
                nextAnswers.remove(answer);
                return answer;
            }
        }
        return null;
    }

    public static synchronized void setTokenLifetime(int seconds) {
        tokenLifetime = seconds;
    }

    /** Test-only: a device registered outside the app, e.g. msisdn credentials. */
    public static synchronized void addCredentials(String identityKey, String secret) {
        secrets.put(identityKey, secret);
    }

    /** What was posted to an endpoint kind: device, token, statistic, notification_token, notification_sub, coupon, receipt. */
    public static synchronized List<Map<String, String>> records(String kind) {
        return new ArrayList<>(records.getOrDefault(kind, Collections.emptyList()));
    }

    private static synchronized void record(String kind, Map<String, String> fields) {
        records.computeIfAbsent(kind, k -> new ArrayList<>()).add(fields);
        if (System.getProperty("backend.quiet") == null) {
            System.out.println("[backend] " + kind + " " + fields);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            String query = exchange.getRequestURI().getRawQuery();
            Map<String, String> params = decodeForm(query);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String text = new String(body, StandardCharsets.UTF_8);
            Matcher m;
            String[] answer = takeAnswer(path);
            if (answer != null) {
                send(exchange, Integer.parseInt(answer[1]), answer[2]);
            } else if ((m = Pattern.compile("/device/init/([^/]+)$").matcher(path)).find()) {
                register(exchange, m.group(1));
            } else if (path.endsWith("/token.php")) {
                token(exchange, jsonFields(text));
            } else if ((m = Pattern.compile("\\.Live\\(([^)]*)\\)\\.read$").matcher(decode(path))).find()) {
                boolean granted;
                synchronized (BackendStandIn.class) {
                    Long expiry = tokens.get(params.get("access_token"));
                    granted = (entitled || rights.contains(owners.get(params.get("access_token"))))
                            && expiry != null && expiry > System.currentTimeMillis();
                }
                send(exchange, 200, "{\"data\":{\"id\":\"" + m.group(1) + "\",\"granted\":" + granted + "}}");
            } else if ((m = Pattern.compile("/menu/([^/?]+)$").matcher(decode(path))).find()) {
                sendFile(exchange, dataDir.resolve("menu").resolve(m.group(1).split("\\?")[0] + ".json"));
            } else if (path.endsWith("/epg")) {
                send(exchange, 200, relativeTimes(read(dataDir.resolve("epg.json"))));
            } else if ((m = Pattern.compile("/statistic/([^/]+)$").matcher(path)).find()) {
                Map<String, String> fields = text.trim().startsWith("{") ? jsonFields(text) : decodeForm(text);
                fields.put("type", m.group(1));
                record("statistic", fields);
                send(exchange, 200, "{\"status\":\"ok\"}");
            } else if ("setNotificationToken".equals(params.get("aid"))) {
                record("notification_token", params);
                send(exchange, 200, "{\"status\":\"ok\"}");
            } else if (path.endsWith("/notification/sub")) {
                record("notification_sub", decodeForm(text));
                send(exchange, 200, "ok");
            } else if ((m = Pattern.compile("/endpoint/coupon/([^/]*)$").matcher(path)).find()) {
                Map<String, String> fields = jsonFields(text);
                record("coupon", fields);
                coupon(exchange, decode(m.group(1)), fields.get("coupon_code"));
            } else if ((m = Pattern.compile("/endpoint/receipt/([^/]*)$").matcher(path)).find()) {
                Map<String, String> fields = jsonFields(text);
                record("receipt", fields);
                receipt(exchange, decode(m.group(1)), fields.get("receipt_content"));
            } else if ((m = Pattern.compile("/vod/([^/]+)$").matcher(path)).find()) {    // VOD streams (HLS playlists and segments)
                sendFile(exchange, dataDir.resolve("media").resolve(decode(m.group(1))));
            } else if ((m = Pattern.compile("/live/([^/]+)$").matcher(path)).find()) {    // the live stream (HLS playlist and segment)
                sendFile(exchange, dataDir.resolve("live").resolve(decode(m.group(1))));
            } else if ((m = Pattern.compile("/videos/mp4/([^/]+)$|/video/([^/]+)/ddl$").matcher(path)).find()) {
                sendFile(exchange, dataDir.resolve("media").resolve(decode(m.group(1) != null ? m.group(1) : m.group(2))));
            } else if (path.endsWith("/images")) {
                sendFile(exchange, dataDir.resolve("images").resolve("placeholder.png"));
            } else if (path.matches(".*/app/info-[a-z]+\\.html$")) {
                sendFile(exchange, dataDir.resolve("info.html"));
            } else if ((m = Pattern.compile("/radio/([^/]+)/tracks$").matcher(path)).find()) {
                sendFile(exchange, dataDir.resolve("radio").resolve(m.group(1) + ".json"));
            } else {
                send(exchange, 404, "{\"status\":\"error\",\"code\":\"404\"}");
            }
        } catch (Exception e) {
            send(exchange, 500, "{\"status\":\"error\",\"message\":\"" + e + "\"}");
        } finally {
            exchange.close();
        }
    }

    /** Stores a new device and returns its three keys. */
    private static void register(HttpExchange exchange, String appKey) throws IOException {
        String identityKey = UUID.randomUUID().toString();
        String secret = UUID.randomUUID().toString();
        String endpointKey = UUID.randomUUID().toString();
        synchronized (BackendStandIn.class) {
            secrets.put(identityKey, secret);
            endpoints.put(endpointKey, identityKey);
        }
        Map<String, String> device = new LinkedHashMap<>();
        device.put("app_key", appKey);
        device.put("identity_key", identityKey);
        device.put("endpoint_key", endpointKey);
        record("device", device);
        send(exchange, 200, "{\"status\":\"ok\",\"data\":{\"identity_key\":\"" + identityKey + "\",\"endpoint_key\":\""
                + endpointKey + "\",\"identity_secret\":\"" + secret + "\"}}");
    }

    /** Endpoint credentials carry the issued secret; msisdn credentials the hex SHA-256 registered for that key. */
    private static void token(HttpExchange exchange, Map<String, String> fields) throws IOException {
        record("token", fields);
        String token = null;
        int lifetime;
        synchronized (BackendStandIn.class) {
            String expected = secrets.get(fields.get("identity_key"));
            if (expected != null && expected.equals(fields.get("secret"))) {
                token = UUID.randomUUID().toString();
                tokens.put(token, System.currentTimeMillis() + tokenLifetime * 1000L);
                owners.put(token, fields.get("identity_key"));
            }
            lifetime = tokenLifetime;
        }
        if (token == null) {
            send(exchange, 200, "{\"code\":\"401\",\"message\":\"invalid credentials\"}");
        } else {
            send(exchange, 200, "{\"code\":\"200\",\"data\":{\"access_token\":\"" + token + "\",\"expires_in\":" + lifetime + "}}");
        }
    }

    /** Redeems a code registered by a test for the device of the path's identity key, once. */
    private static void coupon(HttpExchange exchange, String identityKey, String code) throws IOException {
        String error;
        synchronized (BackendStandIn.class) {
            error = !secrets.containsKey(identityKey) ? "ER_ENDPOINT_NOT_FOUND"
                    : code == null || code.isEmpty() ? "ER_COUPON_MISSING"
                    : !coupons.containsKey(code) ? "ER_COUPON_NOT_FOUND"
                    : coupons.get(code) ? "ER_COUPON_NOT_VALID" : null;
            if (error == null) {
                coupons.put(code, true);
                rights.add(identityKey);
            }
        }
        if (error == null) {
            send(exchange, 200, "{\"status\":\"ok\"}");
        } else {
            send(exchange, error.endsWith("NOT_FOUND") ? 404 : 400, "{\"status\":\"error\",\"code\":\"" + error + "\"}");
        }
    }

    /** Accepts a Base64 store receipt whose purchaseToken a test registered, for the device of the path's endpoint key. */
    private static void receipt(HttpExchange exchange, String endpointKey, String content) throws IOException {
        String purchaseToken = content == null ? null
                : jsonFields(new String(Base64.getDecoder().decode(content), StandardCharsets.UTF_8)).get("purchaseToken");
        boolean accepted;
        synchronized (BackendStandIn.class) {
            accepted = endpoints.containsKey(endpointKey) && purchases.contains(purchaseToken);
            if (accepted) {
                rights.add(endpoints.get(endpointKey));
            }
        }
        if (accepted) {
            send(exchange, 200, "{\"status\":\"ok\"}");
        } else {
            send(exchange, 403, "{\"status\":\"error\",\"code\":\"ER_RECEIPT_NOT_VALID\"}");
        }
    }

    /** EPG data may give "diffusion_time" as "+N" / "-N": seconds from now, so a show is on air whenever it runs. */
    private static String relativeTimes(String epg) {
        long now = System.currentTimeMillis() / 1000;
        Matcher m = Pattern.compile("\"diffusion_time\"\\s*:\\s*\"([+-]\\d+)\"").matcher(epg);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, "\"diffusion_time\":" + (now + Long.parseLong(m.group(1).replace("+", ""))));
        }
        m.appendTail(out);
        return out.toString();
    }

    /** The flat string and number fields of a JSON object. */
    private static Map<String, String> jsonFields(String json) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher m = Pattern.compile("\"([^\"]+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*)\"|[-\\w.]+)").matcher(json);
        while (m.find()) {
            fields.put(m.group(1), m.group(3) != null ? m.group(3).replace("\\/", "/").replace("\\\"", "\"") : m.group(2));
        }
        return fields;
    }

    private static Map<String, String> decodeForm(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return fields;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    private static void sendFile(HttpExchange exchange, Path file) throws IOException {
        if (!file.normalize().startsWith(dataDir.normalize()) || !Files.isRegularFile(file)) {
            send(exchange, 404, "{\"status\":\"error\",\"code\":\"404\"}");
            return;
        }
        String name = file.getFileName().toString();
        exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                : name.endsWith(".html") ? "text/html" : name.endsWith(".png") ? "image/png" : "application/octet-stream");
        send(exchange, 200, Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "text/plain");
        }
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A self-signed certificate for every host name of the hosts file, made with the JDK's keytool. */
    private static void makeCertificate(Path hostsFile, Path store) throws Exception {
        StringBuilder san = new StringBuilder("SAN=ip:127.0.0.1");
        for (String line : Files.readAllLines(hostsFile)) {
            String[] parts = line.trim().split("\\s+");
            for (int i = 1; i < parts.length && !parts[0].startsWith("#"); i++) {
                san.append(",dns:").append(parts[i]);
            }
        }
        Files.createDirectories(store.toAbsolutePath().getParent());
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=backend stand-in", "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }
}
