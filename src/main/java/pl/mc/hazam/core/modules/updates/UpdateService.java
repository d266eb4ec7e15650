/*
 * Checks each installed product against a remote release source on a background worker and
 * publishes the outcomes. check() starts a run at most once per minute and otherwise hands back
 * the same future, so concurrent callers share one pass. run() walks the product list in order,
 * classifies each product, logs notable results, stores the list as the snapshot and then passes
 * it to the observer. close() marks the service stopped, cancels the current future and shuts the
 * worker down; after that, check() returns a failed future.
 */
package pl.mc.hazam.core.modules.updates;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;

import pl.mc.hazam.core.modules.concurrent.IdleWorker;
import pl.mc.hazam.core.modules.discovery.InstalledProduct;

public final class UpdateService implements AutoCloseable {
    public enum Status {
        AVAILABLE,
        CURRENT,
        MISSING,
        FAILED,
        UNKNOWN_VERSION
    }

    @FunctionalInterface
    public interface Lookup {
        /**
         * Returns the newest release known for a product, or empty when none is found. Any
         * exception it throws marks only that product FAILED, except InterruptedException, which
         * stops the whole run.
         */
        Optional<CatalogClient.AvailableRelease> lookup(InstalledProduct product) throws Exception;
    }

    private final List<InstalledProduct> products;
    private final Lookup lookup;
    private final Logger logger;
    /**
     * Read by the worker thread while run() logs, so changes made through configureDebug are seen
     * without locking.
     */
    private volatile boolean debug;
    private final ExecutorService worker =
            IdleWorker.single("hc-release-check", 1);
    /**
     * Guarded by this object's monitor together with lastStarted and closed; only check() and
     * close() touch these three fields.
     */
    private CompletableFuture<List<Result>> active;
    /**
     * System.nanoTime() at the moment the current run was scheduled, not when it finished; the
     * one-minute spacing is measured from here.
     */
    private long lastStarted;
    private boolean closed;
    private volatile Consumer<List<Result>> observer = ignored -> {};
    /**
     * Empty until the first run completes, then replaced as a whole by each run, so readers always
     * see one complete, unmodifiable list.
     */
    private volatile List<Result> snapshot = List.of();

    public void observe(Consumer<List<Result>> observer) {
        this.observer = observer;
    }

    public List<Result> snapshot() {
        return snapshot;
    }

    public void configureDebug(boolean debug) {
        this.debug = debug;
    }

    public record Result(
            InstalledProduct product, Status status, String latest, String changelog) {
        /**
         * Shorthand for results with no changelog, used for the UNKNOWN_VERSION and FAILED
         * outcomes.
         */
        public Result(InstalledProduct product, Status status, String latest) {
            this(product, status, latest, "");
        }
    }

    public UpdateService(
            List<InstalledProduct> products, Lookup lookup, Logger logger, boolean debug) {
        // Copied so that later changes to the caller's list cannot alter what a run iterates.
        this.products = List.copyOf(products);
        this.lookup = lookup;
        this.logger = logger;
        this.debug = debug;
    }

    public synchronized CompletableFuture<List<Result>> check() {
        if (closed) return CompletableFuture.failedFuture(new IllegalStateException("Release service is stopped"));
        long interval = TimeUnit.MINUTES.toNanos(1L);
        // A running check, or one finished less than a minute ago, is shared instead of restarted.
        if (active == null
                || (active.isDone() && System.nanoTime() - lastStarted >= interval)) {
            // Example: a run scheduled at t that finished at t+10s is returned again until t+60s;
            // a call after that schedules a new run.
            lastStarted = System.nanoTime();
            active = CompletableFuture.supplyAsync(this::run, worker);
        }
        return active;
    }

    private List<Result> run() {
        var outcomes = new ArrayList<Result>();
        for (var product : products) {
            // Checked before every product, so an interrupt of the worker thread ends the pass
            // between lookups. The CancellationException completes the future exceptionally and no
            // snapshot is published.
            if (Thread.currentThread().isInterrupted())
                throw new CancellationException("Release check stopped");
            // Products without a known installed release are not looked up at all.
            if (product.release().isEmpty()) {
                outcomes.add(new Result(product, Status.UNKNOWN_VERSION, ""));
            } else
                try {
                    var remote = lookup.lookup(product);
                    // Example: remote 1.2 against installed 1.1 compares greater than zero and
                    // gives AVAILABLE. An equal or older remote version gives CURRENT, and an
                    // empty lookup gives MISSING.
                    var status =
                            remote.isEmpty()
                                    ? Status.MISSING
                                    : remote.get()
                                                    .version()
                                                    .compareTo(product.release().orElseThrow())
                                            > 0
                                    ? Status.AVAILABLE
                                    : Status.CURRENT;
                    var latest = remote.map(found -> found.version().toString()).orElse("");
                    outcomes.add(new Result(product, status, latest,
                            remote.map(CatalogClient.AvailableRelease::changelog).orElse("")));
                    if (status == Status.AVAILABLE) {
                        logger.info(
                                "Update available: product={}, installed={}, available={}",
                                product.code(),
                                product.version(),
                                latest);
                    } else if (debug) {
                        logger.info(
                                "Release check: product={}, status={}, installed={}, available={}",
                                product.code(),
                                status,
                                product.version(),
                                latest);
                    }
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag before abandoning the pass, so the worker thread
                    // still sees the interruption.
                    Thread.currentThread().interrupt();
                    throw new CancellationException("Release check stopped");
                } catch (Exception failure) {
                    // Logs only the exception's class name, then records FAILED and continues with
                    // the next product.
                    logger.warn(
                            "Release check failed: product={}, failure={}",
                            product.code(),
                            failure.getClass().getSimpleName());
                    outcomes.add(new Result(product, Status.FAILED, ""));
                }
        }
        // Published before the observer runs, so snapshot() already returns this list during the
        // callback.
        snapshot = List.copyOf(outcomes);
        // A throwing observer is logged and ignored, so the future still completes with the
        // results.
        try {
            observer.accept(snapshot);
        } catch (RuntimeException failure) {
            logger.warn("Update notification dispatch failed: {}", failure.getClass().getSimpleName());
        }
        return snapshot;
    }

    @Override
    public synchronized void close() {
        closed = true;
        // Fails the future for anyone waiting on it; stopping the task that is still running
        // relies on the worker's shutdownNow below.
        if (active != null) active.cancel(true);
        worker.shutdownNow();
    }
}
