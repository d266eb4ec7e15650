/*
 * Submits a prepared bug report to a remote reports API in two steps. send checks the local
 * identity files and builds the JSON body. It fetches a challenge token for the installation,
 * signs a fixed label, the token and the body with the installation keys, and posts the result.
 * request runs each HTTP exchange with a size-limited body handler and the current timeout, and
 * maps server errors to a small set of reason codes carried by Failure. The timeout is volatile so
 * configureTimeout can change it for later requests from another thread.
 */
package pl.mc.hazam.core.modules.reports;

import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Base64;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import pl.mc.hazam.core.modules.statistics.StatisticsCredentials;
import pl.mc.hazam.core.modules.statistics.StatisticsStore;
import pl.mc.hazam.core.modules.transport.LimitedJsonBody;

public final class ReportClient implements AutoCloseable {
    private static final String API = "https://api.plugin-vendor.example/v1/reports/";
    private final Path root;
    private final HttpClient client;
    private volatile int timeout;

    public ReportClient(Path root, int timeout) {
        this.root = root;
        this.timeout = timeout;
        // The 5-second connect limit is fixed and separate from the per-request timeout; redirects
        // are never followed, so a 3xx response reaches the status check as a failure.
        client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .followRedirects(HttpClient.Redirect.NEVER)
                .build();
    }

    public void configureTimeout(int seconds) {
        // Accepts 3 to 30 seconds inclusive; the constructor takes its value unchecked.
        if (seconds < 3 || seconds > 30) throw new IllegalArgumentException("Invalid report timeout");
        timeout = seconds;
    }

    public String send(ReportDrafts.Pending pending) throws Exception {
        StatisticsStore store = new StatisticsStore(root);
        // Authentication data exists but the installation id is missing.
        if (Files.exists(root.resolve("authentication.json"), LinkOption.NOFOLLOW_LINKS)
                && !Files.exists(root.resolve("installation-id.txt"), LinkOption.NOFOLLOW_LINKS)) {
            throw new Failure("identity_unavailable");
        }
        UUID id = store.identity();
        StatisticsCredentials keys = StatisticsCredentials.load(root, id);
        String body = pending.json(id);
        // Measured in UTF-8 bytes, not chars: 16,385 two-byte characters already exceed the
        // 32,768-byte limit.
        if (body.getBytes(StandardCharsets.UTF_8).length > 32_768) throw new Failure("body_too_large");
        JsonObject challenge = request(HttpRequest.newBuilder(URI.create(API + "challenge/?installation=" + id)).GET());
        String csrf = challenge.get("csrf").getAsString();
        // The token must be 10 digits, 32 hex and 64 hex characters joined by dots; anything else
        // is treated as an unavailable service before it is used in the signature or a header.
        if (!csrf.matches("[0-9]{10}\\.[a-f0-9]{32}\\.[a-f0-9]{64}")) throw new Failure("service_unavailable");
        // The signed text is the label, token and body joined by newlines; the posted body is this
        // same string, so it must not be rebuilt between signing and sending.
        String signature = Base64.getEncoder().encodeToString(keys.sign(
                "hazam-report-v1\n" + csrf + "\n" + body));
        JsonObject response = request(HttpRequest.newBuilder(URI.create(API + "submit/"))
                .header("Content-Type", "application/json").header("X-Hazam-CSRF", csrf)
                .header("X-Hazam-Public-Key", keys.publicKey()).header("X-Hazam-Signature", signature)
                .POST(HttpRequest.BodyPublishers.ofString(body)));
        // Both statuses count as success; any other status, even with HTTP 200, is a failure.
        if (!Set.of("accepted", "already_received").contains(response.get("status").getAsString()))
            throw new Failure("service_unavailable");
        String number = response.get("report_number").getAsString();
        // The number must be the product code taken literally (Pattern.quote) plus a hyphen and 5
        // to 20 digits, e.g. product "abc" needs "abc-12345".
        if (!number.matches(Pattern.quote(pending.product()) + "-[0-9]{5,20}")) throw new Failure("service_unavailable");
        return number;
    }

    private JsonObject request(HttpRequest.Builder builder) throws Exception {
        // The same timeout bounds both the HTTP request and the wait on the future below.
        CompletableFuture<HttpResponse<byte[]>> future = client.sendAsync(
                builder.timeout(Duration.ofSeconds(timeout)).build(),
                info -> new LimitedJsonBody(4096));
        try {
            HttpResponse<byte[]> response = future.get(timeout, TimeUnit.SECONDS);
            // The body is parsed before the status check so error responses can supply their
            // "error" field; a non-object body makes getAsJsonObject throw IllegalStateException,
            // caught below.
            JsonObject json = JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8)).getAsJsonObject();
            if (response.statusCode() != 200) {
                String error = json.has("error") ? json.get("error").getAsString() : "service_unavailable";
                // Only listed reason codes pass through; any other server error becomes
                // service_unavailable, so callers see a fixed set.
                throw new Failure(Set.of("unknown_product","report_rate_limit","installation_key_conflict","submission_conflict","invalid_report","invalid_diagnostics","body_too_large").contains(error) ? error : "service_unavailable");
            }
            // Even a 200 response is rejected unless its Content-Type starts with application/json
            // and api_version is exactly "v1".
            if (!response.headers().firstValue("Content-Type").orElse("").startsWith("application/json")
                    || !"v1".equals(json.get("api_version").getAsString())) throw new Failure("service_unavailable");
            return json;
        } catch (JsonParseException | IllegalStateException malformed) {
            throw new Failure("service_unavailable");
        } catch (InterruptedException | TimeoutException failure) {
            // Cancels the in-flight exchange, restores the interrupt flag when interrupted, and
            // rethrows the original exception; an ExecutionException from a failed exchange is not
            // caught and propagates as is.
            future.cancel(true);
            if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
            throw failure;
        }
    }

    @Override public void close() { client.shutdownNow(); }

    /**
     * The message is the reason code, e.g. "body_too_large".
     */
    public static final class Failure extends Exception {
        public Failure(String reason) { super(reason); }
    }
}
