/*
 * Stand-in for the app's backend, which can't be had here: an HTTPS server on 127.0.0.1:443 that
 * answers for player.streaming.example (login.php, profiles.php) and player.example (channels.php,
 * check_update.php, the streams and the update APK). Every answer is computed from the request and
 * stubs/backend.properties. Runs and tests point the host names at it through JVM settings
 * (-Djdk.net.hosts.file=stubs/hosts and -Djavax.net.ssl.trustStore=<its certificate's key store>).
 *
 * Start (the tests start it the same way): java stubs/BackendStandIn.java
 * It makes its certificate's key store, target/stubs/backend.p12, on first use, and writes the host
 * and path of each request it answers to target/stubs/requests.log.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BackendStandIn {

    private static final String PASSWORD = "changeit";
    private static final File STORE = new File("target/stubs/backend.p12");
    private static final File LOG = new File("target/stubs/requests.log");

    private final Properties data = new Properties();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Writer log;

    public static void main(String[] args) throws Exception {
        new BackendStandIn();
        System.out.println("Backend stand-in on https://127.0.0.1:443");
    }

    private BackendStandIn() throws Exception {
        try (InputStream in = new FileInputStream("stubs/backend.properties")) {
            data.load(in);
        }
        LOG.getParentFile().mkdirs();
        log = new FileWriter(LOG, StandardCharsets.UTF_8);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    /** A self-signed certificate for both host names, made with keytool on first use. */
    private static SSLContext sslContext() throws Exception {
        if (!STORE.exists()) {
            STORE.getParentFile().mkdirs();
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            int exit = new ProcessBuilder(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=player.example",
                    "-ext", "SAN=dns:player.example,dns:player.streaming.example",
                    "-storetype", "PKCS12", "-keystore", STORE.getPath(),
                    "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start().waitFor();
            if (exit != 0) {
                throw new IOException("keytool failed: " + exit);
            }
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(STORE)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
        String path = exchange.getRequestURI().getPath();
        synchronized (log) {
            log.write(host + path + "\n");
            log.flush();
        }
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        try (exchange) {
            if (host.equals("player.streaming.example") && path.equals("/api/login.php")) {
                login(exchange, query);
            } else if (host.equals("player.streaming.example") && path.equals("/api/profiles.php")) {
                profiles(exchange, query);
            } else if (host.equals("player.example") && path.equals("/api/channels.php")) {
                channels(exchange, query);
            } else if (host.equals("player.example") && path.equals("/api/check_update.php")) {
                checkUpdate(exchange, query);
            } else if (host.equals("player.example") && path.startsWith("/streams/")) {
                stream(exchange, path.substring("/streams/".length()));
            } else if (host.equals("player.example") && path.equals("/files/update.apk")) {
                send(exchange, 200, "application/vnd.android.package-archive", apk());
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private void login(HttpExchange exchange, Map<String, String> query) throws IOException {
        String user = query.getOrDefault("user", "");
        String password = data.getProperty("user." + user + ".password");
        if (password == null || !password.equals(query.get("pass"))) {
            json(exchange, 200, "{\"status\":\"error\",\"message\":\"wrong user or password\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        json(exchange, 200, "{\"status\":\"ok\",\"token\":" + quote(token) + "}");
    }

    private void profiles(HttpExchange exchange, Map<String, String> query) throws IOException {
        String user = tokens.get(query.getOrDefault("token", ""));
        if (user == null) {
            json(exchange, 200, "{\"status\":\"error\",\"message\":\"invalid token\"}");
            return;
        }
        List<String> items = new ArrayList<>();
        for (String id : list("user." + user + ".profiles")) {
            items.add("{\"id\":" + Integer.parseInt(id) + ",\"profile_name\":"
                    + quote(data.getProperty("profile." + id + ".name")) + "}");
        }
        json(exchange, 200, "{\"status\":\"ok\",\"profiles\":[" + String.join(",", items) + "]}");
    }

    private void channels(HttpExchange exchange, Map<String, String> query) throws IOException {
        String user = tokens.get(query.getOrDefault("token", ""));
        String profile = query.getOrDefault("profile_id", "");
        if (user == null || !list("user." + user + ".profiles").contains(profile)) {
            json(exchange, 403, "{\"status\":\"error\",\"message\":\"not allowed\"}");
            return;
        }
        List<String> items = new ArrayList<>();
        for (String channel : list("profile." + profile + ".channels")) {
            items.add("{\"name\":" + quote(data.getProperty("channel." + channel + ".name"))
                    + ",\"url\":" + quote(data.getProperty("channel." + channel + ".url")) + "}");
        }
        json(exchange, 200, "[" + String.join(",", items) + "]");
    }

    private void checkUpdate(HttpExchange exchange, Map<String, String> query) throws IOException {
        int version = Integer.parseInt(data.getProperty("channels.version"));
        int known;
        try {
            known = Integer.parseInt(query.getOrDefault("version", "0"));
        } catch (NumberFormatException e) {
            known = 0;
        }
        json(exchange, 200, "{\"update\":" + (version > known) + ",\"version\":" + version
                + ",\"version_app\":" + Integer.parseInt(data.getProperty("app.version"))
                + ",\"url_apk\":" + quote(data.getProperty("app.apk")) + "}");
    }

    private void stream(HttpExchange exchange, String file) throws IOException {
        int dot = file.lastIndexOf('.');
        String name = dot < 0 ? file : file.substring(0, dot);
        String type = dot < 0 ? "" : file.substring(dot + 1);
        byte[] body;
        if (list("offair").contains(name)) {
            body = ("#" + name + " is off the air\n").repeat(50).getBytes(StandardCharsets.UTF_8);
            send(exchange, 200, "application/octet-stream", body);
        } else if (type.equals("m3u8")) {
            body = ("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n#EXT-X-MEDIA-SEQUENCE:0\n"
                    + "#EXTINF:2.0,\n" + name + ".ts\n#EXT-X-ENDLIST\n").getBytes(StandardCharsets.UTF_8);
            send(exchange, 200, "application/vnd.apple.mpegurl", body);
        } else if (type.equals("m3u") && data.getProperty("playlist." + name) != null) {
            body = ("#EXTM3U\n#EXTINF:-1," + name + "\n" + data.getProperty("playlist." + name) + "\n")
                    .getBytes(StandardCharsets.UTF_8);
            send(exchange, 200, "audio/x-mpegurl", body);
        } else if (type.equals("ts")) {
            send(exchange, 200, "video/mp2t", transportStream(2));
        } else {
            send(exchange, 404, "text/plain", "no such stream".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * An MPEG transport stream of the given seconds: a program with one AAC audio track (PID
     * 0x100), one ADTS frame (a header and 16 zero bytes) per PES packet, 44.1 kHz stereo.
     */
    static byte[] transportStream(int seconds) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] counters = new int[0x2000];
        byte[] pat = section(0x00, new byte[] {0x00, 0x01, (byte) 0xF0, 0x00});
        byte[] pmt = section(0x02, new byte[] {(byte) 0xE1, 0x00, (byte) 0xF0, 0x00,
                0x0F, (byte) 0xE1, 0x00, (byte) 0xF0, 0x00});
        packet(out, counters, 0x0000, pat);
        packet(out, counters, 0x1000, pmt);
        int frames = seconds * 44100 / 1024;
        for (int i = 0; i < frames; i++) {
            long pts = 90000L + i * 1024L * 90000L / 44100L;
            byte[] adts = new byte[7 + 16];
            int length = adts.length;
            adts[0] = (byte) 0xFF;
            adts[1] = (byte) 0xF1;
            adts[2] = (byte) 0x50;
            adts[3] = (byte) (0x80 | (length >> 11));
            adts[4] = (byte) (length >> 3);
            adts[5] = (byte) (((length & 7) << 5) | 0x1F);
            adts[6] = (byte) 0xFC;
            ByteArrayOutputStream pes = new ByteArrayOutputStream();
            pes.writeBytes(new byte[] {0x00, 0x00, 0x01, (byte) 0xC0,
                    (byte) ((8 + length) >> 8), (byte) (8 + length), (byte) 0x80, (byte) 0x80, 0x05,
                    (byte) (0x21 | ((pts >> 29) & 0x0E)), (byte) (pts >> 22),
                    (byte) (((pts >> 14) & 0xFE) | 1), (byte) (pts >> 7), (byte) (((pts << 1) & 0xFE) | 1)});
            pes.writeBytes(adts);
            packet(out, counters, 0x100, pes.toByteArray());
        }
        return out.toByteArray();
    }

    /** A PSI section (PAT or PMT of program 1) with a pointer field and its MPEG-2 CRC. */
    private static byte[] section(int tableId, byte[] body) {
        int length = 5 + body.length + 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[] {(byte) tableId, (byte) (0xB0 | (length >> 8)), (byte) length,
                0x00, 0x01, (byte) 0xC1, 0x00, 0x00});
        out.writeBytes(body);
        int crc = 0xFFFFFFFF;
        for (byte b : out.toByteArray()) {
            crc ^= (b & 0xFF) << 24;
            for (int bit = 0; bit < 8; bit++) {
                crc = crc < 0 ? (crc << 1) ^ 0x04C11DB7 : crc << 1;
            }
        }
        out.writeBytes(new byte[] {(byte) (crc >> 24), (byte) (crc >> 16), (byte) (crc >> 8), (byte) crc});
        byte[] withPointer = new byte[out.size() + 1];
        System.arraycopy(out.toByteArray(), 0, withPointer, 1, out.size());
        return withPointer;
    }

    /** One 188-byte packet starting a payload of at most 184 bytes, stuffed to size. */
    private static void packet(ByteArrayOutputStream out, int[] counters, int pid, byte[] payload) {
        byte[] packet = new byte[188];
        packet[0] = 0x47;
        packet[1] = (byte) (0x40 | (pid >> 8));
        packet[2] = (byte) pid;
        int stuffing = 184 - payload.length;
        int counter = counters[pid]++ & 0x0F;
        if (stuffing == 0) {
            packet[3] = (byte) (0x10 | counter);
        } else {
            packet[3] = (byte) (0x30 | counter);
            packet[4] = (byte) (stuffing - 1);
            if (stuffing > 1) {
                packet[5] = 0x00;
                for (int i = 6; i < 4 + stuffing; i++) {
                    packet[i] = (byte) 0xFF;
                }
            }
        }
        System.arraycopy(payload, 0, packet, 4 + stuffing, payload.length);
        out.writeBytes(packet);
    }

    /** The update APK: a zip naming the app version that the data gives. */
    private byte[] apk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(data.getProperty("app.version").getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }

    private List<String> list(String key) {
        List<String> items = new ArrayList<>();
        for (String item : data.getProperty(key, "").split(",")) {
            if (!item.isBlank()) {
                items.add(item.trim());
            }
        }
        return items;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    private static String quote(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    private static void json(HttpExchange exchange, int code, String body) throws IOException {
        send(exchange, code, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
