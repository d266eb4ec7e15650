/*
 * Coordinates product updates. preview checks a product against either a newer signed release in
 * the catalog or the journal's last applied update, and stores a short-lived Approval for the
 * actor. consume redeems that approval with its token, and prepare then either hands a rollback to
 * the journal or checks and downloads the release again and records a plan. preview, prepare,
 * status and cancel all run on one worker through operation, which allows one task at a time.
 * applyAfterStop and deferAfterExit work on the journal directly once the server has stopped, and
 * close refuses any further work.
 */
package pl.mc.hazam.core.modules.updates;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.slf4j.Logger;

import pl.mc.hazam.core.modules.concurrent.IdleWorker;
import pl.mc.hazam.core.modules.discovery.InstalledProduct;

/**
 * One local facade for the whole update lifecycle: preview, approval,
 * preparation, status, cancellation and application after the server stops.
 */
public final class CoreUpdater implements AutoCloseable {
    /**
     * release is null for a rollback, targetLabel is the version to be installed, and expires is a
     * System.nanoTime value.
     */
    public record Approval(String token, String actor, InstalledProduct product,
            SignedRelease release, boolean rollback, String targetLabel, long expires) {
        /**
         * Needs the same actor and product code and a time before expires; the token must match,
         * except that the actor "console" may also confirm with the literal "yes". Example: a
         * preview at nanoTime t expires at t plus 120 s in nanos, so a call at t+121 s fails even
         * with the right token.
         */
        boolean valid(String actor, String token, String code, long now) {
            return this.actor.equals(actor) && product.code().equals(code)
                    && (now < expires && (this.token.equals(token)
                    || (this.actor.equals("console") && token.equals("yes"))));
        }
    }

    /**
     * Keyed by product code; toUnmodifiableMap throws if two products share a code.
     */
    private final Map<String, InstalledProduct> products;
    /**
     * Jar path per product code; preview refuses any product without an entry.
     */
    private final Map<String, Path> installed;
    /**
     * Guarded by this and holding one approval per actor, so a later preview by the same actor
     * replaces the earlier one.
     */
    private final Map<String, Approval> approvals = new HashMap<>();
    private final CatalogClient catalog;
    private final PublisherTrust trust;
    private final UpdateJournal journal;
    private final Logger logger;
    /**
     * Receives each plan before the journal prepares or applies it; an exception thrown here stops
     * that step.
     */
    private final Consumer<UpdateJournal.Plan> verifier;
    private final ExecutorService worker = IdleWorker.single("hc-update-prepare", 1);
    /**
     * Both are guarded by this; busy stays true while an operation task is queued or running.
     */
    private boolean busy;
    private boolean closed;

    public CoreUpdater(List<InstalledProduct> products, Map<String, Path> installed,
            CatalogClient catalog, PublisherTrust trust, UpdateJournal journal,
            Logger logger, Consumer<UpdateJournal.Plan> verifier) {
        this.products = products.stream().collect(Collectors.toUnmodifiableMap(
                InstalledProduct::code, product -> product));
        this.installed = Map.copyOf(installed);
        this.catalog = catalog;
        this.trust = trust;
        this.journal = journal;
        this.logger = logger;
        this.verifier = verifier;
    }

    /**
     * If a task is already in flight or the updater is closed, the returned future fails at once
     * with "busy", so a second request is refused rather than queued. Checked failures are logged
     * and rethrown wrapped in CompletionException, and busy is cleared under the lock on every
     * exit.
     */
    private synchronized <T> CompletableFuture<T> operation(
            Callable<T> action) {
        if (closed || busy) return CompletableFuture.failedFuture(
                new IOException("busy"));
        busy = true;
        return CompletableFuture.supplyAsync(() -> {
            try { return action.call(); }
            catch (Exception failure) {
            logger.warn("Update preparation failed: {}", failure.getMessage());
                throw new CompletionException(
                        failure);
            }
            finally { synchronized (this) { busy = false; } }
            }, worker);
    }

    public CompletableFuture<Approval> preview(String actor, String code, boolean rollback) {
        return operation(() -> {
            InstalledProduct product = products.get(code);
            if (product == null || !installed.containsKey(code))
                throw new IOException("regular-jar-required");
            SignedRelease release = null;
            String target;
            // A rollback needs a journal entry whose last operation was an update in state
            // APPLIED; its previousVersion becomes the target.
            if (rollback) {
                UpdateJournal.Plan previous = journal.read(code)
                        .orElseThrow(() -> new IOException("no-backup"));
                if (!previous.state().equals("APPLIED")
                        || !previous.operation().equals("update"))
                    throw new IOException("no-backup");
                target = previous.previousVersion();
            }
            else {
                // A new update is refused while a prepared plan for this product is still pending.
                if (journal.pending(code))
                    throw new IOException("already-prepared");
                var available = catalog.lookup(product)
                        .orElseThrow(() -> new IOException("no-new-release"));
                // The catalog version must be strictly newer than the installed one, and a product
                // with no recorded release is refused; equal versions give compareTo 0, which is
                // no-new-release.
                if (product.release().isEmpty() || available.version()
                        .compareTo(product.release().orElseThrow()) <= 0)
                    throw new IOException("no-new-release");
                release = available.manifest();
                if (release == null) throw new IOException("unsigned-release");
                trust.verify(release);
                target = release.version().toString();
            }
            Approval approval = new Approval(UUID.randomUUID().toString(),
                    actor, product, release, rollback, target,
                    System.nanoTime() + TimeUnit.MINUTES.toNanos(2));
            // Expired approvals are swept first, then a new actor is refused once 64 actors hold
            // approvals; the closed check keeps an approval from being stored after close cleared
            // the map.
            synchronized (this) {
                approvals.values().removeIf(value -> System.nanoTime()
                        >= value.expires());
                if (approvals.size() >= 64 && !approvals.containsKey(actor))
                    throw new IOException("busy");
                if (closed) throw new IOException("stopped");
                approvals.put(actor, approval);
            }
            return approval;
        });
    }

    /**
     * Removes the approval only when valid accepts it, so each approval is redeemed at most once;
     * a wrong token leaves it until it expires or is replaced.
     */
    public synchronized Optional<Approval> consume(String actor, String token, String product) {
        Approval approval = approvals.get(actor);
        if (approval == null || !approval.valid(actor, token, product,
                System.nanoTime())) return Optional.empty();
        approvals.remove(actor);
        return Optional.of(approval);
    }

    public synchronized void forget(String actor) { approvals.remove(actor); }

    /**
     * An update looks the release up again and requires its manifest to equal the approved one in
     * every field, so a release withdrawn or changed since preview is refused, and the signature
     * is verified again before downloading.
     */
    public CompletableFuture<UpdateJournal.Plan> prepare(Approval approval) {
        return operation(() -> {
            logger.info("UPDATE APPROVED product={} actor={} action={} target={}",
                    approval.product().code(), approval.actor(),
                    approval.rollback() ? "rollback" : "update",
                    approval.targetLabel());
            if (approval.rollback()) return journal.rollback(approval.product(),
                    installed.get(approval.product().code()));
            var fresh = catalog.lookup(approval.product())
                    .orElseThrow(() -> new IOException("release-withdrawn"));
            if (!Objects.equals(fresh.manifest(), approval.release()))
                throw new IOException("release-changed");
            trust.verify(fresh.manifest());
            // Deleting the new temp file leaves a unique path that does not exist yet for the
            // download to write to.
            Path artifact = Files.createTempFile("hc-download-", ".tmp");
            Files.delete(artifact);
            // The downloaded file is deleted on every exit, success included, once journal.prepare
            // has returned.
            try {
                catalog.download(fresh.manifest(), artifact);
                UpdateFiles.jarMetadata(artifact, approval.product().modId(), fresh.version());
                // The verifier sees a draft in state PREPARED before the journal records anything.
                UpdateJournal.Plan draft =
                        new UpdateJournal.Plan("update",
                        approval.product().code(), approval.product().modId(),
                        installed.get(approval.product().code())
                                .getFileName().toString(), "",
                        approval.product().version(), artifact.toString(),
                        fresh.manifest().sha256(), fresh.version().toString(),
                        fresh.manifest(), "PREPARED", "");
                verifier.accept(draft);
                // A close that happened during the download keeps the plan from being recorded.
                synchronized (this) {
                    if (closed) throw new IOException("stopped");
                }
                return journal.prepare(approval.product(),
                        installed.get(approval.product().code()), artifact,
                        fresh.manifest());
            } finally { Files.deleteIfExists(artifact); }
        });
    }

    /**
     * Gathers the journal entry of each known product that has one, sorted by product, as an
     * immutable list.
     */
    public CompletableFuture<List<UpdateJournal.Plan>> status() {
        return operation(() -> {
            ArrayList<UpdateJournal.Plan> plans = new ArrayList<>();
            for (String code : products.keySet()) journal.read(code)
                    .ifPresent(plans::add);
            plans.sort(Comparator.comparing(
                    UpdateJournal.Plan::product));
            return List.copyOf(plans);
        });
    }

    public CompletableFuture<Void> cancel(String product) {
        return operation(() -> { journal.cancel(product); return null; });
    }

    /**
     * Runs on the calling thread, outside operation and busy. An unreadable queue means nothing is
     * applied. Each pending product is applied with the verifier given the plan adjusted for the
     * path, any receipt for work left until after exit is collected, and a failure on one product
     * is logged before moving to the next.
     */
    public List<UpdateJournal.Deferred> applyAfterStop() {
        ArrayList<UpdateJournal.Deferred> deferred = new ArrayList<>();
        List<String> queued;
        try { queued = journal.products(); }
        catch (IOException failure) {
            logger.error("Update queue cannot be read; approved operations retained");
            return List.of();
        }
        for (String product : queued) {
            try {
                if (!journal.pending(product)) continue;
                UpdateJournal.Plan result = journal.apply(product,
                        (path, plan) -> verifier.accept(plan.forVerification(path)));
                logger.info("UPDATE APPLICATION product={} state={} reason={}",
                        product, result.state(), result.reason());
                journal.deferred(product, verifier).ifPresent(deferred::add);
            } catch (Exception failure) { logger.error(
                            "UPDATE APPLICATION product={} failed={} (queue retained)",
                            product, failure.getClass().getSimpleName()); }
        }
        return List.copyOf(deferred);
    }

    /**
     * The Gson jar is found through its class's code source and passed to the launcher; any
     * failure, including a missing code source, is logged and the queue left as it is.
     */
    public void deferAfterExit(List<UpdateJournal.Deferred> receipts, Path coreJar) {
        if (receipts.isEmpty()) return;
        try {
            Path gsonJar = Path.of(Gson.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            AfterExitLauncher.launch(journal, receipts, coreJar, gsonJar);
            logger.info("UPDATE AFTER_EXIT scheduled products={}; waiting for JVM exit; details={}",
                    receipts.stream().map(UpdateJournal.Deferred::product).toList(),
                    journal.root().resolve("after-exit/helper.log"));
        } catch (Exception failure) {
            logger.error("UPDATE AFTER_EXIT unavailable ({}); approved queue retained; replace the JAR manually while the server is stopped",
                    failure.getClass().getSimpleName());
        }
    }

    /**
     * Later operation calls fail with "busy", shutdownNow interrupts the worker, and a running
     * preview or prepare checks closed before storing its result.
     */
    @Override public synchronized void close() {
        closed = true; approvals.clear(); worker.shutdownNow();
    }
}
