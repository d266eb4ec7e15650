// Stand-in for the HazaM vendor services (accounts, publisher, usage statistics, bug reports), written for the project: one HTTPS server on 127.0.0.1:443 serving them by Host.
package example.vendor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class VendorServer implements AutoCloseable {
    static final List<String> HOSTS = List.of("api.accounts.example", "api.publisher.example", "api.usage-stats.example", "api.plugin-vendor.example");
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private static final char[] PASSWORD = "standin".toCharArray();

    interface Service { Reply handle(Call call) throws IOException; }

    record Call(String method, String path, Map<String, String> query, Headers headers, byte[] body) {
        String header(String name) { String value = headers.getFirst(name); return value == null ? "" : value; }
        String text() { return new String(body, StandardCharsets.UTF_8); }
        /** The body as a JSON object, or the given refusal. */
        JsonObject json(int status, String error) {
            try { return JsonParser.parseString(text()).getAsJsonObject(); }
            catch (JsonParseException | IllegalStateException invalid) { throw new Refusal(status, error); }
        }
        void require(String expected) { if (!method.equals(expected)) throw new Refusal(405, "method_not_allowed"); }
    }

    record Reply(int status, String type, byte[] body) {
        static Reply json(JsonObject answer) { return json(200, answer); }
        static Reply json(int status, JsonObject answer) { return new Reply(status, "application/json", GSON.toJson(answer).getBytes(StandardCharsets.UTF_8)); }
        static Reply text(int status, String text) { return new Reply(status, "text/plain; charset=utf-8", (text + "\n").getBytes(StandardCharsets.UTF_8)); }
        static Reply jar(byte[] jar) { return new Reply(200, "application/java-archive", jar); }
    }

    /** A 4xx answer {"api_version":"v1","error":code}. */
    static final class Refusal extends RuntimeException {
        final int status; final String error;
        Refusal(int status, String error) { super(error, null, false, false); this.status = status; this.error = error; }
    }

    static JsonObject answer() { JsonObject answer = new JsonObject(); answer.addProperty("api_version", "v1"); return answer; }

    static String text(JsonObject json, String name, String error) {
        if (!(json.get(name) instanceof JsonPrimitive value) || !value.isString()) throw new Refusal(400, error);
        return value.getAsString();
    }

    static int integer(JsonObject json, String name, String error) {
        JsonElement value = json.get(name);
        if (!(value instanceof JsonPrimitive number) || !number.isNumber() || !number.getAsString().matches("[0-9]{1,9}")) throw new Refusal(400, error);
        return number.getAsInt();
    }

    private final HttpsServer server;
    private final ExecutorService executor;

    private VendorServer(Catalogue catalogue, Path data, Path certs) throws Exception {
        Map<String, Service> services = Map.of(
                "api.accounts.example", new Accounts(catalogue, data.resolve("accounts")),
                "api.publisher.example", new Publisher(catalogue),
                "api.usage-stats.example", new Statistics(catalogue, data.resolve("statistics")),
                "api.plugin-vendor.example", new Reports(catalogue, data.resolve("reports")));
        SSLContext tls = SSLContext.getInstance("TLS");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(certificates(certs))) { store.load(input, PASSWORD); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        tls.init(keys.getKeyManagers(), null, null);
        executor = Executors.newCachedThreadPool(task -> { Thread thread = new Thread(task, "vendor-standin"); thread.setDaemon(true); return thread; });
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(executor);
        server.createContext("/", exchange -> serve(exchange, services));
        server.start();
    }

    public static VendorServer start(Path catalogue, Path data, Path certs) throws Exception {
        return start(catalogue, catalogue.toAbsolutePath().getParent().resolve("publisher-private.key"), data, certs);
    }

    public static VendorServer start(Path catalogue, Path key, Path data, Path certs) throws Exception {
        return new VendorServer(Catalogue.load(catalogue, key), data, certs);
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("--catalogue", "stubs/vendor/catalogue.json",
                "--data", "stubs/target/vendor/data", "--certs", "stubs/target/vendor"));
        for (int i = 0; i < args.length; i += 2) {
            if (!List.of("--catalogue", "--data", "--certs", "--key").contains(args[i]) || i + 1 == args.length)
                throw new IllegalArgumentException("Usage: VendorServer [--catalogue FILE] [--key FILE] [--data DIR] [--certs DIR]");
            options.put(args[i], args[i + 1]);
        }
        Path catalogue = Path.of(options.get("--catalogue"));
        Path key = Path.of(options.getOrDefault("--key", catalogue.toAbsolutePath().getParent().resolve("publisher-private.key").toString()));
        VendorServer server = start(catalogue, key, Path.of(options.get("--data")), Path.of(options.get("--certs")));
        Runtime.getRuntime().addShutdownHook(new Thread(server::close));
        System.out.println("HazaM vendor stand-in listening on https://127.0.0.1:443 for " + String.join(", ", HOSTS)
                + " (trust store " + Path.of(options.get("--certs")).resolve("truststore.p12") + ", password standin)");
        new CountDownLatch(1).await();
    }

    private static void serve(HttpExchange exchange, Map<String, Service> services) {
        try {
            Reply reply;
            try {
                String host = exchange.getRequestHeaders().getFirst("Host");
                Service service = services.get(host == null ? "" : host.replaceFirst(":[0-9]+$", "").toLowerCase(Locale.ROOT));
                if (service == null) throw new Refusal(404, "unknown_host");
                byte[] body = exchange.getRequestBody().readNBytes(1024 * 1024 + 1);
                if (body.length > 1024 * 1024) throw new Refusal(413, "body_too_large");
                reply = service.handle(new Call(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(),
                        query(exchange.getRequestURI().getRawQuery()), exchange.getRequestHeaders(), body));
            } catch (Refusal refusal) {
                JsonObject error = answer(); error.addProperty("error", refusal.error);
                reply = Reply.json(refusal.status, error);
            } catch (Exception failure) {
                System.err.println("Vendor stand-in failure on " + exchange.getRequestURI() + ": " + failure);
                JsonObject error = answer(); error.addProperty("error", "service_unavailable");
                reply = Reply.json(503, error);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            exchange.getResponseBody().write(reply.body());
        } catch (IOException ignored) {
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int split = pair.indexOf('=');
            if (split > 0) values.putIfAbsent(URLDecoder.decode(pair.substring(0, split), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(split + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    /** Creates certs/keystore.p12 and certs/truststore.p12 with the JDK's keytool unless both exist; returns the key store. */
    private static Path certificates(Path certs) throws IOException, InterruptedException {
        Path keystore = certs.resolve("keystore.p12"), truststore = certs.resolve("truststore.p12");
        Files.createDirectories(certs);
        try (FileChannel lock = FileChannel.open(certs.resolve(".lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE); var held = lock.lock()) {
            if (Files.isRegularFile(keystore) && Files.isRegularFile(truststore)) return keystore;
            Path work = Files.createTempDirectory(certs, "keytool-");
            String tool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            String san = "SAN=dns:" + String.join(",dns:", HOSTS) + ",dns:localhost,ip:127.0.0.1";
            keytool(List.of(tool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=HazaM vendor stand-in", "-ext", san, "-storetype", "PKCS12", "-keystore", work.resolve("keystore.p12").toString(),
                    "-storepass", "standin", "-keypass", "standin"));
            keytool(List.of(tool, "-exportcert", "-alias", "standin", "-keystore", work.resolve("keystore.p12").toString(),
                    "-storepass", "standin", "-file", work.resolve("standin.cer").toString()));
            keytool(List.of(tool, "-importcert", "-noprompt", "-alias", "standin", "-file", work.resolve("standin.cer").toString(),
                    "-storetype", "PKCS12", "-keystore", work.resolve("truststore.p12").toString(), "-storepass", "standin"));
            Files.move(work.resolve("truststore.p12"), truststore, StandardCopyOption.REPLACE_EXISTING);
            Files.move(work.resolve("keystore.p12"), keystore, StandardCopyOption.REPLACE_EXISTING);
            Files.delete(work.resolve("standin.cer")); Files.delete(work);
            return keystore;
        }
    }

    private static void keytool(List<String> command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output.strip());
    }

    @Override public void close() {
        server.stop(0);
        executor.shutdownNow();
    }
}
