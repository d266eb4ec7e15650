/*
 * Schedules hourly usage reports. A fixed-delay timer calls tick every 30 seconds; tick decides
 * whether the current hour still needs a report and runs the work on a single daemon worker. On
 * the first run the worker opens the store, reads the installation identity and loads credentials,
 * and a failure there sets failed, which stops all later ticks. Each report keeps released
 * products, asks the sender which may be reported, optionally stores a local preview, then sends
 * the snapshot. Scheduling state is guarded by the instance monitor.
 */
package pl.mc.hazam.core.modules.statistics;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

import pl.mc.hazam.core.modules.discovery.InstalledProduct;

public final class StatisticsService implements AutoCloseable {
	/**
	 * By default every product is reportable and close does nothing.
	 */
	public interface Sender extends AutoCloseable {
		default List<InstalledProduct> reportableProducts(List<InstalledProduct> products, StatisticsCredentials credentials) throws Exception { return products; }
		void send(UsageSnapshot snapshot, StatisticsCredentials credentials) throws Exception;
		@Override default void close() {}
	}

	private final boolean localPreview;
	private final Path root;
	private final List<InstalledProduct> products;
	private final String minecraft;
	private final Logger logger;
	private volatile boolean debug;
	private final Clock clock;
	private final Sender sender;
	private final ScheduledExecutorService worker;
	private ScheduledFuture<?> timer;
	private StatisticsStore store;
	private StatisticsCredentials credentials;
	private UUID identity;
	/**
	 * busy blocks overlapping runs, failed is permanent after a setup error, and closed stops
	 * further work.
	 */
	private boolean busy, closed, failed;
	/**
	 * Long.MIN_VALUE means no hour has been handled yet, so the first tick skips the jitter wait.
	 */
	private long lastHour = Long.MIN_VALUE;
	/**
	 * Counts failures in the current hour; zero means the hour succeeded or has not been tried.
	 */
	private int attempts;
	private long retryAt;
	/**
	 * Seconds from 0 to 59, derived from the identity's hash once setup succeeds.
	 */
	private int jitterSeconds;

	public StatisticsService(boolean localPreview, Path root, List<InstalledProduct> products, String minecraft, Logger logger, boolean debug, Clock clock) {
		this(localPreview, root, products, minecraft, logger, debug, clock, null);
	}

	public StatisticsService(boolean localPreview, Path root, List<InstalledProduct> products, String minecraft, Logger logger, boolean debug, Clock clock, Sender sender) {
		this.localPreview = localPreview;
		this.root = root;
		this.products = List.copyOf(products);
		this.minecraft = minecraft;
		this.logger = logger;
		this.debug = debug;
		this.clock = clock;
		this.sender = sender;
		// Without preview or sender there is nothing to do, so no worker exists and start and tick
		// are no-ops.
		this.worker = localPreview || sender != null ? Executors.newSingleThreadScheduledExecutor(runnable -> {
			Thread thread = new Thread(runnable, "hc-usage");
			thread.setDaemon(true);
			return thread;
		}) : null;
	}

	public synchronized void start() {
		// Repeated calls do nothing once a timer exists; the first tick runs immediately.
		if (worker != null && !closed && timer == null) timer = worker.scheduleWithFixedDelay(this::tick, 0, 30, TimeUnit.SECONDS);
	}

	public void configure(boolean debug, int timeoutSeconds) {
		this.debug = debug;
		// The timeout only applies to a StatisticsClient; an out-of-range value throws after debug
		// has already changed.
		if (sender instanceof StatisticsClient client) client.configureTimeout(timeoutSeconds);
	}

	public synchronized CompletableFuture<Void> tick() {
		Instant now = clock.instant();
		// Example: epoch second 7230 gives hour 2 and offset 30 into that hour.
		long hour = Math.floorDiv(now.getEpochSecond(), 3600);
		// An hour below lastHour, as after the clock moves back, is skipped.
		if (worker == null || closed || failed || busy || hour < lastHour) return CompletableFuture.completedFuture(null);
		// A new hour is only reported once the per-installation jitter offset has passed
		if (lastHour != Long.MIN_VALUE && hour > lastHour && Math.floorMod(now.getEpochSecond(), 3600) < jitterSeconds) return CompletableFuture.completedFuture(null);
		// Within the same hour only failed attempts are retried, at most three times and after the backoff
		if (hour == lastHour && (attempts == 0 || attempts >= 3 || now.getEpochSecond() < retryAt)) return CompletableFuture.completedFuture(null);
		// Example with jitter 20: in hour 2, a tick at 7210 waits; one at 7230 sets lastHour to 2
		// and resets attempts.
		if (hour > lastHour) { lastHour = hour; attempts = 0; }
		// Set under the lock before the async run, so later ticks return early until finally
		// clears it.
		busy = true;
		// now is captured at tick time, so the snapshot and retryAt both use it.
		return CompletableFuture.runAsync(() -> {
			try {
					if (store == null) {
						try {
							store = new StatisticsStore(root);
							// An authentication file without installation-id.txt is treated as a
							// setup failure rather than proceeding.
							if (Files.exists(root.resolve("authentication.json"), LinkOption.NOFOLLOW_LINKS)
								&& !Files.exists(root.resolve("installation-id.txt"), LinkOption.NOFOLLOW_LINKS)) {
								throw new IOException("Statistics identity is missing but its authentication key remains");
							}
							identity = store.identity();
							jitterSeconds = Math.floorMod(identity.hashCode(), 60);
							if (sender != null) credentials = StatisticsCredentials.load(root, identity);
						} catch (Exception invalid) {
							// Marks setup as permanently failed, so later ticks return at once
							// instead of retrying.
							synchronized (this) { failed = true; }
							throw invalid;
						}
					}
					// Only products with a release are ever offered or reported.
					List<InstalledProduct> reportable = products.stream().filter(product -> product.release().isPresent()).toList();
					if (sender != null) reportable = List.copyOf(sender.reportableProducts(reportable, credentials));
					// The sender's answer must be a subset of the configured products.
					if (!products.containsAll(reportable)) throw new IOException("Unexpected statistics policy product");
					UsageSnapshot report = new UsageSnapshot(identity, now, reportable, minecraft);
					// The preview is stored before sending, so it exists even if the send fails.
					if (localPreview) store.latest(report);
					if (sender != null && !reportable.isEmpty()) sender.send(report, credentials);
					// Resetting attempts to zero keeps the same hour from being retried.
					synchronized (this) { attempts = 0; }
					if (debug) logger.info("Usage report completed: products={}, transmitted={}", reportable.size(), sender != null && !reportable.isEmpty());
				} catch (Exception error) {
				synchronized (this) {
					// After close, a failure is neither counted nor logged.
					if (closed) return;
					attempts++;
					// The first failure retries after 300 seconds and later ones after 900.
					// Example: failures at 7230 and 7530 give retryAt 7530 and 8430; a third
					// failure at 8430 makes attempts 3, which stops this hour.
					retryAt = now.getEpochSecond() + (attempts == 1 ? 300 : 900);
				}
				Throwable reason = error;
				while ((reason instanceof CompletionException || reason instanceof ExecutionException) && reason.getCause() != null) reason = reason.getCause();
				// Logs only the sanitized HTTP diagnostic or the exception class name, never the
				// exception message.
				String diagnostic = reason instanceof StatisticsClient.HttpFailure failure ? failure.diagnostic() : reason.getClass().getSimpleName();
				logger.warn("Usage report unavailable: {}; identity retained, bounded retry only", diagnostic);
				} finally {
					// Runs on every path, including the early return after close, so busy never
					// stays set.
					synchronized (this) { busy = false; }
				}
		}, worker);
		}

	@Override
	public synchronized void close() {
		// closed is checked by tick and by the failure handler. The timer is cancelled without
		// interrupting a running tick; then the sender is closed and the worker is shut down with
		// interrupts.
		closed = true;
		if (timer != null) timer.cancel(false);
		if (sender != null) sender.close();
		if (worker != null) worker.shutdownNow();
	}
}
