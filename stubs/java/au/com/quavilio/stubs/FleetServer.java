/*
 * A stand-in for the Fleet server, used by the tests and the start; it is not the real server. A
 * small JDK HttpsServer on 127.0.0.1:443 answers for both Fleet hosts (the build's hosts file
 * points updates.example and enroll.example here, and its trust store holds this certificate). It
 * issues a random token for any well-formed pairing code or enrollment nonce and asks for one of
 * those tokens as Bearer on every other device path. Every request it receives is saved in its
 * data folder as a numbered file named after the method and path, holding the body. A poll hands
 * out the session in session.json and each command file in commands/ (once; the file is then
 * deleted). apk/<file> is served at /api/device/remote/apk/<file> and controller.apk at
 * /install/controller.apk. While a file named "refuse" lies in the data folder it answers every
 * request with 503.
 */
package au.com.quavilio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class FleetServer implements AutoCloseable {
    private final Path data;
    private final HttpsServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final AtomicInteger count = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();

    /**
     * The key store is the one the build makes with keytool, named by -Dfleet.keystore. Requests
     * saved by an earlier run are removed, since numbering starts again at 00001.
     */
    public FleetServer(Path data) throws Exception {
        this.data = data.toAbsolutePath();
        clear(false);
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys(), "stand-in".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(managers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(
                InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.setExecutor(threads);
        server.start();
    }

    /** The stand-in's key store (password stand-in), holding its key and certificate as "fleet". */
    public static KeyStore keys() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("fleet.keystore")))) {
            keys.load(in, "stand-in".toCharArray());
        }
        return keys;
    }

    public Path data() { return data; }

    /**
     * With all, empties the data folder (commands, session, files served, refuse); otherwise
     * removes only the saved requests. commands/ and apk/ exist afterwards.
     */
    public void clear(boolean all) throws IOException {
        Files.createDirectories(data);
        List<Path> gone = received();
        if (all) {
            try (Stream<Path> files = Files.walk(data)) {
                gone = files.filter(file -> !file.equals(data))
                        .sorted(Comparator.reverseOrder()).collect(Collectors.toList());
            }
        }
        for (Path file : gone) Files.delete(file);
        Files.createDirectories(data.resolve("commands"));
        Files.createDirectories(data.resolve("apk"));
    }

    /** The saved requests in the order they arrived. */
    public List<Path> received() throws IOException {
        try (Stream<Path> files = Files.list(data)) {
            return files.filter(file -> file.getFileName().toString().matches("[0-9]{5}-.*"))
                    .sorted().collect(Collectors.toList());
        }
    }

    /** The bodies received on a path, e.g. "/api/device/heartbeat", oldest first. */
    public List<String> bodies(String path) throws IOException {
        List<String> bodies = new ArrayList<>();
        for (Path file : received()) {
            if (file.getFileName().toString().endsWith(path.replace('/', '_'))) bodies.add(Files.readString(file));
        }
        return bodies;
    }

    @Override
    public void close() {
        server.stop(0);
        threads.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = exchange.getRequestBody().readAllBytes();
        String name = String.format("%05d-%s%s", count.incrementAndGet(),
                exchange.getRequestMethod(), path.replace('/', '_'));
        // Written aside and moved in, so a reader never sees a request half written.
        Files.write(data.resolve("part-" + name), body);
        Files.move(data.resolve("part-" + name), data.resolve(name), StandardCopyOption.ATOMIC_MOVE);
        try {
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (Files.exists(data.resolve("refuse"))) {
                error(exchange, HttpURLConnection.HTTP_UNAVAILABLE, "Refused by the stand-in");
            } else if (path.equals("/api/device/pair")) {
                issue(exchange, new JSONObject(new String(body, StandardCharsets.UTF_8))
                        .optString("code").matches("[0-9]{4}|[A-F0-9]{10}"), "Unknown pairing code");
            } else if (path.equals("/api/device/enroll")) {
                JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
                issue(exchange, request.optString("nonce").matches("[A-Za-z0-9_-]{43}")
                        && request.optString("installIdentity").matches("[A-Za-z0-9_-]{43}"),
                        "Unknown installation link");
            } else if (path.equals("/install/controller.apk")) {
                file(exchange, data.resolve("controller.apk"));
            } else if (!path.startsWith("/api/device/")) {
                error(exchange, HttpURLConnection.HTTP_NOT_FOUND, "Not found");
            } else if (authorization == null || !authorization.startsWith("Bearer ")
                    || !tokens.contains(authorization.substring(7))) {
                error(exchange, HttpURLConnection.HTTP_UNAUTHORIZED, "Unknown device credential");
            } else if (path.startsWith("/api/device/remote/apk/")) {
                file(exchange, data.resolve("apk").resolve(path.substring("/api/device/remote/apk/".length())));
            } else if (path.equals("/api/device/remote/poll")) {
                send(exchange, HttpURLConnection.HTTP_OK, poll());
            } else {
                // heartbeat, result, apps, logs, logs/part, frame, install-progress: the app only
                // needs an accepting JSON reply.
                send(exchange, HttpURLConnection.HTTP_OK, "{}");
            }
        } catch (Exception e) {
            error(exchange, HttpURLConnection.HTTP_INTERNAL_ERROR, e.toString());
        }
    }

    /** Pairing and enrollment: a fresh 43-character token, as the app expects. */
    private void issue(HttpExchange exchange, boolean wellFormed, String refusal) throws Exception {
        if (!wellFormed) {
            error(exchange, HttpURLConnection.HTTP_BAD_REQUEST, refusal);
            return;
        }
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.add(token);
        send(exchange, HttpURLConnection.HTTP_OK, new JSONObject().put("token", token)
                .put("name", "Stand-in Annunciator").put("siteName", "Stand-in site")
                .put("location", "Bench").toString());
    }

    private String poll() throws IOException {
        Path session = data.resolve("session.json");
        List<String> commands = new ArrayList<>();
        try (Stream<Path> files = Files.list(data.resolve("commands"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().collect(Collectors.toList())) {
                commands.add(Files.readString(file).trim());
                Files.delete(file);
            }
        }
        return "{\"session\":" + (Files.exists(session) ? Files.readString(session).trim() : "null")
                + ",\"commands\":[" + String.join(",", commands) + "]}";
    }

    private void file(HttpExchange exchange, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            error(exchange, HttpURLConnection.HTTP_NOT_FOUND, "No such file");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, Files.size(file));
        try (OutputStream out = exchange.getResponseBody()) { Files.copy(file, out); }
    }

    private void error(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "{\"error\":" + JSONObject.quote(message) + "}");
    }

    private void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }
}
