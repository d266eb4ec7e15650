/*
 * Sends JSON POST calls to an account service and streams signed release downloads to disk, acting
 * as the transport behind AccountService. request accepts only a fixed set of operations, attaches
 * an optional bearer token, caps the response size per operation, and rejects any reply that is
 * not a 200 JSON response with api_version v1. download feeds the body into a
 * FileDownloadSubscriber built from the release size and hash, and aborts that subscriber on a bad
 * status, a timeout or a cancellation. text is the shared check for string fields in responses,
 * also used by AccountProducts.
 */
package pl.mc.hazam.core.modules.accounts;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import pl.mc.hazam.core.modules.transport.LimitedJsonBody;
import pl.mc.hazam.core.modules.updates.FileDownloadSubscriber;
import pl.mc.hazam.core.modules.updates.SignedRelease;

public final class AccountClient implements AccountService.Transport, AutoCloseable {
    private final HttpClient client;
    private volatile Duration timeout;
    private final URI base;

    public AccountClient(int seconds) { this(URI.create("https://api.accounts.example/"), seconds); }

    AccountClient(URI base, int seconds) {
        if (!"https".equals(base.getScheme()) && (!"http".equals(base.getScheme()) || !"127.0.0.1".equals(base.getHost())))
            throw new IllegalArgumentException("HTTPS required for account transport");
        this.base = base;
        // Clamps the requested timeout to 3..30 seconds, e.g. 60 becomes 30 and 1 becomes 3; the
        // same value sets the connect timeout, which cannot change later.
        timeout = Duration.ofSeconds(Math.max(3, Math.min(30, seconds)));
        client = HttpClient.newBuilder().connectTimeout(timeout).followRedirects(HttpClient.Redirect.NEVER).build();
    }

    @Override public JsonObject request(String operation, String token, JsonObject payload) throws Exception {
        if (!Set.of("device", "poll", "cancel", "session", "library").contains(operation)) throw new IOException("Invalid account endpoint");
        // library maps to /v1/library/ and the others map to /v1/account/<operation>/; the leading
        // slash makes resolve replace the base path.
        HttpRequest.Builder request = HttpRequest.newBuilder(base.resolve(operation.equals("library") ? "/v1/library/" : "/v1/account/" + operation + "/"))
                .timeout(timeout).header("Content-Type", "application/json").header("Accept", "application/json");
        if (token != null) {
            if (!token.matches("[a-f0-9]{64}")) throw new IOException("Invalid account credential");
            request.header("Authorization", "Bearer " + token);
        }
        HttpRequest outbound = request.POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8)).build();
        // Body caps are 64 KiB for library, 16 KiB for session and 4 KiB for the rest.
        HttpResponse<byte[]> response = client.send(outbound, info -> new LimitedJsonBody(operation.equals("library") ? 64 * 1024 : operation.equals("session") ? 16 * 1024 : 4 * 1024));
        var type = response.headers().firstValue("Content-Type").orElse("");
        if (response.statusCode() != 200 || !type.startsWith("application/json")) throw new IOException("Account service unavailable");
        JsonObject result = JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8)).getAsJsonObject();
        // The reply must carry api_version as the string v1, with at most 8 characters and no
        // control characters.
        if (!"v1".equals(text(result, "api_version", 8))) throw new IOException("Unsupported account protocol");
        return result;
    }

    @Override public CompletableFuture<Void> download(String token, JsonObject payload, SignedRelease release, Path destination) {
        FileDownloadSubscriber body;
        try { body = new FileDownloadSubscriber(destination, release.sizeBytes(), release.sha256()); }
        catch (IOException error) { return CompletableFuture.failedFuture(error); }
        HttpRequest.Builder request = HttpRequest.newBuilder(base.resolve("/v1/library/download/"))
                .timeout(Duration.ofSeconds(120)).header("Content-Type", "application/json");
        if (token != null) request.header("Authorization", "Bearer " + token);
        CompletableFuture<HttpResponse<Path>> pending = client.sendAsync(request.POST(HttpRequest.BodyPublishers.ofString(payload.toString(), StandardCharsets.UTF_8)).build(), info -> {
            // On a non-200 status the subscriber is still returned, but it is aborted first.
            if (info.statusCode() != 200) body.abort(new IOException("Library artifact unavailable"));
            return body;
        });
        // Any failure, including the 120-second orTimeout, aborts the subscriber and cancels the
        // HTTP exchange before the error is rethrown.
        CompletableFuture<Void> result = pending.orTimeout(120, TimeUnit.SECONDS).handle((response, error) -> {
            if (error != null) { body.abort(error); pending.cancel(true); throw new CompletionException(error); }
            return null;
        });
        // Cancelling the returned future does not reach pending by itself, so this hook aborts the
        // subscriber and cancels the exchange.
        result.whenComplete((ignored, error) -> { if (result.isCancelled()) { body.abort(new CancellationException("Product download cancelled")); pending.cancel(true); } });
        return result;
    }

    public void configureTimeout(int seconds) {
        // Unlike the constructor, this rejects out-of-range values instead of clamping them; the
        // new value applies only to the per-request timeout of later calls.
        if (seconds < 3 || seconds > 30) throw new IllegalArgumentException("Invalid account timeout");
        timeout = Duration.ofSeconds(seconds);
    }

    static String text(JsonObject object, String name, int maximum) throws IOException {
        JsonElement item = object.get(name);
        if (!(item instanceof JsonPrimitive value) || !value.isString()) throw new IOException("Invalid account response");
        String result = value.getAsString();
        // Rejects blank values, values longer than maximum and values with control characters,
        // e.g. a 9-character api_version against a maximum of 8.
        if (result.isBlank() || result.length() > maximum || result.codePoints().anyMatch(Character::isISOControl))
            throw new IOException("Invalid account response field");
        return result;
    }

    /**
     * Stops the HttpClient immediately, which abandons any request still in flight.
     */
    @Override public void close() { client.shutdownNow(); }
}
