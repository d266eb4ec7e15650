/*
 * Sends signed usage reports and product-policy queries to a statistics HTTP API, and checks each
 * JSON answer strictly before using it. Every call first fetches a challenge token with a GET. It
 * then signs a canonical string made of a fixed label, that token and the body, and POSTs the body
 * with token, public-key and signature headers. All requests share one HTTP client backed by one
 * daemon thread, and a shared, reconfigurable timeout bounds each wait. Parsed policies and
 * receipts are handed to observer callbacks, and a RuntimeException thrown by an observer does not
 * fail the call.
 */
package pl.mc.hazam.core.modules.statistics;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import pl.mc.hazam.core.modules.discovery.InstalledProduct;
import pl.mc.hazam.core.modules.transport.LimitedJsonBody;

public final class StatisticsClient implements StatisticsService.Sender {
	/**
	 * Volatile so that a change made by configureTimeout on another thread is seen by later
	 * requests; only 3 to 30 seconds is accepted, both here and in the constructor.
	 */
	private volatile int timeout;
	private static final String API = "https://api.usage-stats.example/v1/statistics/";
	/**
	 * Status is always accepted, already_received or excluded, and each list holds only codes from
	 * the reported snapshot, each at most once.
	 */
	public record Receipt(String status, String hourUtc, List<String> accepted, List<String> ignored, List<String> excluded) {}
	/**
	 * Together the three lists hold every requested product code exactly once, as enforced by
	 * parsePolicy.
	 */
	public record Policy(List<String> allowed, List<String> ignored, List<String> excluded) {}
	/**
	 * The HTTP client's asynchronous work runs on this single daemon thread, so it never keeps the
	 * JVM alive; close shuts it down.
	 */
	private final ExecutorService transport = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "hc-usage-http");
		thread.setDaemon(true);
		return thread;
	});
	private final HttpClient client;
	private final Consumer<Receipt> observer;
	private final Consumer<Policy> policyObserver;

	public StatisticsClient(int timeout) {
		this(timeout, ignored -> {});
	}

	public void configureTimeout(int seconds) {
		if (seconds < 3 || seconds > 30) throw new IllegalArgumentException("Invalid statistics timeout");
		this.timeout = seconds;
	}

	public StatisticsClient(int timeout, Consumer<Receipt> observer) {
		this(timeout, observer, ignored -> {});
	}

	public StatisticsClient(int timeout, Consumer<Receipt> observer, Consumer<Policy> policyObserver) {
		if (timeout < 3 || timeout > 30) throw new IllegalArgumentException("Invalid statistics timeout");
		this.timeout = timeout;
		this.observer = observer;
		this.policyObserver = policyObserver;
		// Redirects are never followed, so a 3xx answer surfaces as an HttpFailure with that
		// status. Connecting is capped at 5 seconds, while each request uses the configurable
		// timeout.
		this.client = HttpClient.newBuilder().executor(transport).connectTimeout(Duration.ofSeconds(5)).followRedirects(HttpClient.Redirect.NEVER).build();
	}

	/**
	 * Returns the input products whose code the server lists as allowed, in input order. An empty
	 * list returns at once without any request.
	 */
	@Override
	public List<InstalledProduct> reportableProducts(List<InstalledProduct> products, StatisticsCredentials credentials) throws Exception {
		if (products.isEmpty()) return List.of();
		JsonObject policy = signedRequest("policy/", policyBody(credentials.installation(), products), credentials);
		Policy decisions = parsePolicy(policy, products.stream().map(InstalledProduct::code).collect(Collectors.toUnmodifiableSet()));
		// The observer's runtime failure is dropped so the allowed filter below still applies.
		try { policyObserver.accept(decisions); } catch (RuntimeException ignored) {}
		return products.stream().filter(product -> decisions.allowed().contains(product.code())).toList();
	}

	static String policyBody(UUID installation, List<InstalledProduct> products) {
		// The limit is checked on the raw list before duplicates are removed, so 33 entries throw
		// even if several share a code.
		if (products.size() > 32) throw new IllegalArgumentException("Invalid statistics policy request");
		JsonObject root = new JsonObject();
		root.addProperty("installation_id", installation.toString());
		JsonArray codes = new JsonArray();
		// Sorting and deduplicating make the same product set always produce the same body text,
		// which is the text that gets signed.
		products.stream().map(InstalledProduct::code).sorted().distinct().forEach(codes::add);
		root.add("products", codes);
		return new Gson().toJson(root);
	}

	/**
	 * The presence check runs first because receiptProducts would treat a missing field as an
	 * empty list.
	 */
	static Policy parsePolicy(JsonObject policy, Set<String> expected) throws IOException {
		for (String field : List.of("allowed_products", "ignored_products", "excluded_products")) {
			if (!policy.has(field) || !policy.get(field).isJsonArray()) throw new IOException("Missing statistics policy");
		}
		List<String> allowed = receiptProducts(policy, "allowed_products", expected, List.of());
		List<String> ignored = receiptProducts(policy, "ignored_products", expected, List.of());
		List<String> excluded = receiptProducts(policy, "excluded_products", expected, List.of());
		// Every expected product must appear in exactly one of the three lists
		HashSet<String> unique = new HashSet<>();
		for (List<String> group : List.of(allowed, ignored, excluded)) {
			for (String code : group) {
				if (!unique.add(code)) throw new IOException("Conflicting statistics policy");
			}
		}
		// Example: expected {a, b} with allowed [a] and the other two lists empty gives unique
		// {a}, which differs from expected, so this throws.
		if (!unique.equals(expected)) throw new IOException("Incomplete statistics policy");
		return new Policy(allowed, ignored, excluded);
	}

	/**
	 * Makes two round trips: a challenge GET for a fresh token, then the signed POST to the given
	 * path. Both use the current timeout.
	 */
	private JsonObject signedRequest(String relativePath, String body, StatisticsCredentials credentials) throws Exception {
		HttpRequest challenge = HttpRequest.newBuilder(URI.create(API + "challenge/?installation=" + credentials.installation()))
			.timeout(Duration.ofSeconds(timeout)).GET().build();
		String token = request(challenge).get("csrf").getAsString();
		// The token must be ten digits, 32 hex digits and 64 hex digits joined by dots before it
		// goes into a header and the signed text.
		if (!token.matches("[0-9]{10}\\.[a-f0-9]{32}\\.[a-f0-9]{64}")) throw new IOException("Invalid statistics challenge");
		// The signature covers the fixed label, the token and the exact body joined by newlines.
		// The same body string is sent as UTF-8, so the signed bytes and the sent bytes match.
		String canonical = "hazam-usage-v1\n" + token + "\n" + body;
		String signature = Base64.getEncoder().encodeToString(credentials.sign(canonical));
		HttpRequest request = HttpRequest.newBuilder(URI.create(API + relativePath)).timeout(Duration.ofSeconds(timeout))
			.header("Content-Type", "application/json").header("X-Hazam-CSRF", token)
			.header("X-Hazam-Public-Key", credentials.publicKey()).header("X-Hazam-Signature", signature)
			.POST(HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8)).build();
		return request(request);
	}

	/**
	 * Reports one snapshot and checks the receipt before passing it to the observer; any check
	 * failure throws instead.
	 */
	@Override
	public void send(UsageSnapshot snapshot, StatisticsCredentials credentials) throws Exception {
		JsonObject response = signedRequest("report/", snapshot.json(), credentials);
		String status = response.get("status").getAsString();
		if (!Set.of("accepted", "already_received", "excluded").contains(status)) throw new IOException("Invalid statistics receipt");
		Set<String> expected = snapshot.products().stream().map(product -> product.code()).collect(Collectors.toUnmodifiableSet());
		// If accepted_products is absent, every snapshot code counts as accepted, sorted. If it is
		// present but empty, none do.
		List<String> accepted = receiptProducts(response, "accepted_products", expected,
			response.has("accepted_products") ? List.of() : expected.stream().sorted().toList());
		List<String> ignored = receiptProducts(response, "ignored_products", expected, List.of());
		List<String> excluded = receiptProducts(response, "excluded_products", expected, List.of());
		String hourUtc = response.get("hour_utc").getAsString();
		// The length is capped before parsing. Instant.parse throws a runtime exception on a
		// malformed hour, failing the send; its result is not used.
		if (hourUtc.length() > 32) throw new IOException("Invalid statistics receipt hour");
		Instant.parse(hourUtc);
		// The receipt is fully validated by this point, so an observer failure is simply ignored.
		try { observer.accept(new Receipt(status, hourUtc, accepted, ignored, excluded)); } catch (RuntimeException observerFailure) {}
	}

	/**
	 * A missing field yields defaultValue. A present field must be an array of at most 32 strings,
	 * each in expected and not repeated, or the call throws. The result is an unmodifiable copy.
	 */
	private static List<String> receiptProducts(JsonObject response, String field, Set<String> expected, List<String> defaultValue) throws IOException {
		if (!response.has(field)) return defaultValue;
		JsonArray array = response.getAsJsonArray(field);
		if (array.size() > 32) throw new IOException("Invalid statistics receipt products");
		ArrayList<String> result = new ArrayList<>();
		for (JsonElement candidate : array) {
			String code = candidate.getAsString();
			if (!expected.contains(code) || result.contains(code)) throw new IOException("Unexpected statistics receipt product");
			result.add(code);
		}
		return List.copyOf(result);
	}

	/**
	 * Reduces an error body to one of the listed codes. Any other value, including unparseable
	 * JSON or a missing error field, becomes request_rejected, so arbitrary server text never
	 * reaches diagnostics.
	 */
	static String responseError(byte[] body) {
		try {
			String error = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().get("error").getAsString();
			return Set.of("unknown_product", "product_not_ready", "machine_api_only", "invalid_csrf",
				"unauthenticated_installation", "installation_key_conflict", "service_unavailable", "body_too_large",
				"json_required", "invalid_report", "invalid_policy", "invalid_variant", "invalid_installation").contains(error)
				? error : "request_rejected";
		} catch (RuntimeException reason) {
			return "request_rejected";
		}
	}

	private JsonObject request(HttpRequest request) throws Exception {
		// The caller's blocking is bounded by the timed get below. The body is read through
		// LimitedJsonBody with 4096.
		CompletableFuture<HttpResponse<byte[]>> future = client.sendAsync(request, ignored -> new LimitedJsonBody(4096));
		try {
			// Send failures arrive wrapped in an ExecutionException and propagate unchanged, which
			// is why the service unwraps causes before logging.
			HttpResponse<byte[]> response = future.get(timeout, TimeUnit.SECONDS);
			if (response.statusCode() != 200) throw new HttpFailure(response.statusCode(), responseError(response.body()));
			// A 200 answer is still rejected unless its Content-Type starts with application/json.
			if (!response.headers().firstValue("Content-Type").orElse("").startsWith("application/json")) {
				throw new HttpFailure(200, "non_json_response");
			}
			JsonObject object = JsonParser.parseString(new String(response.body(), StandardCharsets.UTF_8)).getAsJsonObject();
			// Every accepted answer must declare api_version v1. A missing field makes get return
			// null, and the call throws.
			if (!"v1".equals(object.get("api_version").getAsString())) throw new IOException("Unsupported statistics response");
			return object;
		} catch (TimeoutException | InterruptedException failure) {
			// On timeout or interrupt the pending exchange is cancelled. For an interrupt, the
			// thread's interrupt flag is restored before rethrowing.
			future.cancel(true);
			if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
			throw failure;
		}
	}

	/**
	 * Carries the HTTP status and the sanitized reason. diagnostic gives both without the
	 * exception message's prefix, for log lines.
	 */
	public static final class HttpFailure extends IOException {
		private final int status;
		private final String reason;

		HttpFailure(int status, String reason) {
			super("Statistics HTTP " + status + " " + reason);
			this.status = status;
			this.reason = reason;
		}

		public String diagnostic() { return "HTTP " + status + " " + reason; }
	}

	@Override
	public void close() {
		// Stops the client and then its executor, abandoning any in-flight request.
		client.shutdownNow();
		transport.shutdownNow();
	}
}
