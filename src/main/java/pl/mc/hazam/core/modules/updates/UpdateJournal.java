/*
 * Keeps one JSON journal per product code under the root directory, recording a planned change to
 * a JAR in the mods directory (install, update, rollback or uninstall) so it can be carried out
 * later, while the server is stopped. The preparing methods check the publisher signature through
 * PublisherTrust, hashes, JAR metadata and conflicts with other queued products, copy the artifact
 * into downloads or backups, and write a PREPARED plan. apply, applyDeferred and cancel take a
 * file lock on application.lock and move the plan to APPLIED, BLOCKED or CANCELLED. Every public
 * method is synchronized, and each state change rewrites the whole journal through
 * UpdateFiles.atomicText.
 */
package pl.mc.hazam.core.modules.updates;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

import pl.mc.hazam.core.modules.discovery.InstalledProduct;
import pl.mc.hazam.core.modules.discovery.ReleaseVersion;

public final class UpdateJournal {
    /**
     * One journal entry. Hash fields hold lowercase hex SHA-256, with oldSha empty for install and
     * targetSha empty for uninstall, as read enforces. artifact holds a bare file name inside
     * downloads or backups, except in copies built by forVerification.
     */
    public record Plan(String operation, String product, String modId, String installedName, String oldSha, String previousVersion, String artifact, String targetSha, String targetVersion, SignedRelease signed, String state, String reason) {
        /**
         * BLOCKED counts as pending, so a failed application stays queued for the next apply; only
         * APPLIED and CANCELLED free the product for a new plan.
         */
        public boolean pending() { return "PREPARED".equals(state) || "BLOCKED".equals(state); }

        /**
         * Copy with artifact set to the full staged path; deferred only hands it to the fence
         * callback and never writes it.
         */
        public Plan forVerification(Path stagedArtifact) {
            return new Plan(operation, product, modId, installedName, oldSha, previousVersion, stagedArtifact.toString(), targetSha, targetVersion, signed, state, reason);
        }
    }

    /**
     * Performs the final swap of the installed JAR in apply; the three-argument constructor
     * supplies an atomic move with REPLACE_EXISTING.
     */
    @FunctionalInterface
    public interface Replacer { void replace(Path source, Path destination) throws IOException; }

    /**
     * Receipt from deferred: journalSha is the SHA-256 of the journal file bytes when it was
     * issued, compared again by unchanged.
     */
    public record Deferred(String product, String journalSha) {}

    private final Path root;
    private final Path mods;
    private final PublisherTrust trust;
    private final Replacer replacer;
    private final Gson json = new Gson();

    public UpdateJournal(Path root, Path mods, PublisherTrust trust) throws IOException {
        this(root, mods, trust, (source, destination) -> Files.move(source, destination, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING));
    }

    public UpdateJournal(Path root, Path mods, PublisherTrust trust, Replacer replacer) throws IOException {
        // Absolute, normalized roots let checks such as mods.equals(current.getParent()) compare
        // like with like.
        this.root = root.toAbsolutePath().normalize();
        this.mods = mods.toAbsolutePath().normalize();
        this.trust = trust;
        this.replacer = replacer;
        // Prepares the root, mods, downloads and backups directories through UpdateFiles.directory
        // before any journal method runs.
        UpdateFiles.directory(this.root);
        UpdateFiles.directory(this.mods);
        UpdateFiles.directory(this.root.resolve("downloads"));
        UpdateFiles.directory(this.root.resolve("backups"));
    }

    /**
     * A code is one uppercase letter plus 1 to 15 uppercase letters or digits: "HC" passes, "H" or
     * "hc" throw. It becomes a file name, so it never holds separators or dots.
     */
    private static void code(String value) throws IOException { if (value == null || !value.matches("[A-Z][A-Z0-9]{1,15}")) throw new IOException("Invalid product code"); }
    /**
     * Journal path is root/CODE.json, the same shape products() filters for.
     */
    private Path journal(String product) throws IOException { code(product); return root.resolve(product + ".json"); }
    private Path installed(Plan plan) throws IOException {
        // The name has no path separator and ends in ".jar", so the resolved path always has mods
        // as its parent; it is then checked by UpdateFiles.regular.
        if (plan.installedName() == null || !plan.installedName().matches("[A-Za-z0-9_.+ -]{1,180}\\.jar")) throw new IOException("Invalid installed JAR filename");
        Path path = mods.resolve(plan.installedName()); UpdateFiles.regular(path); return path;
    }

    public synchronized Optional<Plan> read(String product) throws IOException {
        Path file = journal(product); if (!Files.exists(file)) return Optional.empty();
        // Gson parse errors and the NullPointerException that Set.of(...).contains throws for a
        // null operation or state all arrive as RuntimeException and are wrapped, so a damaged
        // journal fails loudly instead of reading as absent.
        try {
            Plan plan = json.fromJson(UpdateFiles.jsonText(file), Plan.class);
            // The stored product must equal the requested code, and each hash must be 64 hex
            // characters except the empty oldSha of an install and empty targetSha of an
            // uninstall.
            if (plan == null || !product.equals(plan.product()) || !Set.of("update", "rollback", "install", "uninstall").contains(plan.operation())
                || plan.oldSha() == null || !plan.oldSha().matches(plan.operation().equals("install") ? "" : "[a-f0-9]{64}")
                || plan.targetSha() == null || !plan.targetSha().matches(plan.operation().equals("uninstall") ? "" : "[a-f0-9]{64}")
                || !Set.of("PREPARED", "APPLIED", "BLOCKED", "CANCELLED").contains(plan.state())) throw new IOException("Invalid update journal content");
            return Optional.of(plan);
        } catch (RuntimeException invalid) { throw new IOException("Invalid update journal", invalid); }
    }
    /**
     * journal() re-validates the product code before the whole plan is serialized and written.
     */
    private void write(Plan plan) throws IOException { UpdateFiles.atomicText(journal(plan.product()), json.toJson(plan)); }
    /**
     * Copy that changes only state and reason.
     */
    private Plan state(Plan p, String next, String reason) { return new Plan(p.operation(), p.product(), p.modId(), p.installedName(), p.oldSha(), p.previousVersion(), p.artifact(), p.targetSha(), p.targetVersion(), p.signed(), next, reason); }

    /**
     * A product with no journal is not pending.
     */
    public synchronized boolean pending(String product) throws IOException { return read(product).map(Plan::pending).orElse(false); }

    /**
     * Follows the sorted order of products(); a journal listed but gone before it is read throws
     * instead of being skipped.
     */
    public synchronized Map<String, Plan> pendingPlans() throws IOException {
        LinkedHashMap<String, Plan> plans = new LinkedHashMap<>();
        for (String stored : products()) {
            Plan plan = read(stored).orElseThrow(() -> new IOException("Update journal disappeared"));
            if (plan.pending()) plans.put(stored, plan);
        }
        return Collections.unmodifiableMap(plans);
    }

    Path root() { return root; }

    Path mods() { return mods; }

    /**
     * Only for a pending plan whose reason records a file-access failure: resolves the file a
     * retry would touch, passes it to currentFence, and returns a receipt pinned to the journal's
     * current hash. Other plans give empty.
     */
    public synchronized Optional<Deferred> deferred(String product, Consumer<Plan> currentFence) throws IOException {
        Plan plan = read(product).orElseThrow(() -> new IOException("Missing update journal"));
        if (!plan.pending() || !deferredFileFailure(plan.reason())) return Optional.empty();
        Path artifact;
        if (plan.operation().equals("uninstall")) artifact = installed(plan);
        else {
            boolean rollback = plan.operation().equals("rollback");
            // For product ABC with targetSha h, a rollback expects "ABC-h.jar.backup" under
            // backups and other operations "ABC-h.bin" under downloads; the stored artifact must
            // match exactly.
            String name = product + "-" + plan.targetSha() + (rollback ? ".jar.backup" : ".bin");
            if (!name.equals(plan.artifact())) throw new IOException("Invalid deferred artifact path");
            artifact = root.resolve(rollback ? "backups" : "downloads").resolve(name);
        }
        // The receipt pins the journal content so a later apply only proceeds if nothing changed meanwhile
        currentFence.accept(plan.forVerification(artifact)); return Optional.of(new Deferred(product, UpdateFiles.sha256(journal(product))));
    }

    // Blocked by a file access problem (e.g. a locked JAR), which may succeed when retried later
    private static boolean deferredFileFailure(String reason) { return reason != null && (reason.startsWith("AccessDeniedException:") || reason.startsWith("FileSystemException:")); }
    /**
     * Rejects a receipt whose hash is not 64 hex characters, then rehashes the journal; any
     * rewrite since issue, such as cancel or a new BLOCKED reason, makes it false.
     */
    synchronized boolean unchanged(Deferred receipt) throws IOException { code(receipt.product()); return receipt.journalSha() != null && receipt.journalSha().matches("[a-f0-9]{64}") && receipt.journalSha().equals(UpdateFiles.sha256(journal(receipt.product()))); }
    public synchronized List<String> products() throws IOException {
        try (Stream<Path> stream = Files.list(root)) {
            // Sorting runs before limit, and taking 201 names is enough to detect going past the
            // 200-journal cap without collecting the rest; the substring drops the 5 characters of
            // ".json".
            List<String> products = stream.map(path -> path.getFileName().toString()).filter(name -> name.matches("[A-Z][A-Z0-9]{1,15}\\.json")).map(name -> name.substring(0, name.length() - 5)).sorted().limit(201).toList();
            if (products.size() > 200) throw new IOException("Update queue exceeds limit"); return products;
        }
    }

    /**
     * Checks run in this order: signature, no pending plan and matching code and edition, nothing
     * (even a symlink) at the release file name, JAR metadata, queue conflicts, then size and hash
     * of the download.
     */
    public synchronized Plan install(InstalledProduct absent, Path download, SignedRelease release) throws IOException {
        trust.verify(release);
        if (pending(absent.code()) || !absent.code().equals(release.product()) || !absent.edition().equals(release.edition())) throw new IOException("already-prepared");
        if (Files.exists(mods.resolve(release.filename()), LinkOption.NOFOLLOW_LINKS)) throw new IOException("target-exists");
        UpdateFiles.jarMetadata(download, absent.modId(), release.version());
        requireIndependentQueue(absent.code(), absent.modId(), download);
        if (Files.size(download) != release.sizeBytes() || !release.sha256().equals(UpdateFiles.sha256(download))) throw new IOException("Artifact integrity mismatch");
        // The stored name is keyed by hash, so an existing copy is reused; the rehash below
        // confirms its content either way.
        Path stored = root.resolve("downloads").resolve(absent.code() + "-" + release.sha256() + ".bin");
        if (!Files.exists(stored)) UpdateFiles.copyDurable(download, stored);
        if (!release.sha256().equals(UpdateFiles.sha256(stored))) throw new IOException("Stored download integrity mismatch");
        // Empty oldSha and previousVersion match read's rule for installs; installedName is the
        // release file name.
        Plan plan = new Plan("install", absent.code(), absent.modId(), release.filename(), "", "", stored.getFileName().toString(), release.sha256(), release.version().toString(), release, "PREPARED", "awaiting-server-stop");
        write(plan); return plan;
    }

    public synchronized Plan uninstall(InstalledProduct product, Path currentJar) throws IOException { return uninstall(product, currentJar, null); }

    /**
     * A null expectedSha, as from the two-argument overload, skips the comparison with the
     * approved hash.
     */
    public synchronized Plan uninstall(InstalledProduct product, Path currentJar, String expectedSha) throws IOException {
        if (product.code().equals("HC") || product.modId().equals("hazam_core")) throw new IOException("required-product");
        if (pending(product.code())) throw new IOException("already-prepared");
        Path current = currentJar.toAbsolutePath().normalize();
        // The JAR must sit directly in mods; a file in a subdirectory or elsewhere is refused.
        if (!mods.equals(current.getParent())) throw new IOException("regular-jar-required");
        String oldSha = UpdateFiles.sha256(current);
        if (expectedSha != null && !oldSha.equals(expectedSha)) throw new IOException("Installed JAR changed after approval");
        requireIndependentQueue(product.code(), product.modId(), null);
        // No artifact, target hash or signature: applying only backs up and deletes the installed
        // JAR.
        Plan plan = new Plan("uninstall", product.code(), product.modId(), current.getFileName().toString(), oldSha, product.version(), "", "", "", null, "PREPARED", "awaiting-server-stop");
        write(plan); return plan;
    }

    public synchronized Plan prepare(InstalledProduct product, Path currentJar, Path download, SignedRelease release) throws IOException {
        trust.verify(release);
        // compareTo <= 0 refuses equal and older versions, so only a strictly newer release of the
        // same product and edition passes.
        if (!product.code().equals(release.product()) || !product.edition().equals(release.edition()) || product.release().isEmpty() || release.version().compareTo(product.release().orElseThrow()) <= 0) throw new IOException("Not a newer compatible product release");
        Path current = currentJar.toAbsolutePath().normalize(); if (!mods.equals(current.getParent())) throw new IOException("Product is not a regular JAR in the mods directory");
        if (pending(product.code())) throw new IOException("A prepared update already exists; cancel it first");
        String oldSha = UpdateFiles.sha256(current);
        // The current JAR must match the installed mod id and version before its hash becomes
        // oldSha.
        UpdateFiles.jarMetadata(current, product.modId(), product.release().orElseThrow());
        if (Files.size(download) != release.sizeBytes() || !release.sha256().equals(UpdateFiles.sha256(download))) throw new IOException("Downloaded artifact integrity mismatch");
        UpdateFiles.jarMetadata(download, product.modId(), release.version());
        requireIndependentQueue(product.code(), product.modId(), download);
        Path stored = root.resolve("downloads").resolve(product.code() + "-" + release.sha256() + ".bin");
        if (!Files.exists(stored)) UpdateFiles.copyDurable(download, stored);
        if (!release.sha256().equals(UpdateFiles.sha256(stored))) throw new IOException("Stored download integrity mismatch");
        Plan plan = new Plan("update", product.code(), product.modId(), current.getFileName().toString(), oldSha, product.version(), stored.getFileName().toString(), release.sha256(), release.version().toString(), release, "PREPARED", "awaiting-server-stop");
        // Checks the current file name against the installed-name pattern and UpdateFiles.regular
        // before the plan is written.
        installed(plan);
        write(plan); return plan;
    }

    /**
     * Only an APPLIED update for the same mod can be reversed. The new plan swaps the hashes,
     * oldSha becoming the applied targetSha and the reverse, takes the backup made during apply as
     * artifact, and targets the previous version.
     */
    public synchronized Plan rollback(InstalledProduct product, Path currentJar) throws IOException {
        Plan applied = read(product.code()).orElseThrow(() -> new IOException("No applied update to roll back"));
        if (!applied.state().equals("APPLIED") || !applied.operation().equals("update") || !product.modId().equals(applied.modId())) throw new IOException("No applied update to roll back");
        Path current = installed(applied);
        // currentJar must be the same path and still carry the updated hash.
        if (!current.equals(currentJar.toAbsolutePath().normalize()) || !applied.targetSha().equals(UpdateFiles.sha256(current))) throw new IOException("Installed JAR changed since update");
        Path backup = root.resolve("backups").resolve(applied.product() + "-" + applied.oldSha() + ".jar.backup");
        if (!applied.oldSha().equals(UpdateFiles.sha256(backup))) throw new IOException("Rollback backup failed integrity verification");
        requireIndependentQueue(product.code(), product.modId(), backup);
        Plan rollback = new Plan("rollback", product.code(), product.modId(), applied.installedName(), applied.targetSha(), product.version(), backup.getFileName().toString(), applied.oldSha(), applied.previousVersion(), null, "PREPARED", "awaiting-server-stop");
        write(rollback); return rollback;
    }

    /**
     * Runs under the application lease so it cannot interleave with an apply holding the lock;
     * only pending plans can be cancelled.
     */
    public synchronized void cancel(String product) throws IOException {
        try (ApplicationLease ignored = applicationLease()) {
            Plan plan = read(product).orElseThrow(() -> new IOException("No prepared update")); if (!plan.pending()) throw new IOException("No prepared update");
            write(state(plan, "CANCELLED", "cancelled-by-administrator"));
        }
    }

    /**
     * The no-op fence lets the check-and-apply run without a caller hook.
     */
    public synchronized Plan apply(String product) throws IOException { return apply(product, (path, plan) -> { }); }

    /**
     * Throws "Update application is busy" when the lock file is held elsewhere.
     */
    public synchronized Plan apply(String product, BiConsumer<Path, Plan> currentFence) throws IOException {
        try (ApplicationLease ignored = applicationLease()) { return applyLocked(product, currentFence); }
    }

    /**
     * The hash comparison happens inside the lease, so a journal rewritten after the receipt was
     * issued is left untouched and gives empty.
     */
    synchronized Optional<Plan> applyDeferred(Deferred receipt) throws IOException {
        try (ApplicationLease ignored = applicationLease()) {
            if (!unchanged(receipt)) return Optional.empty();
            return Optional.of(applyLocked(receipt.product(), (path, plan) -> { }));
        }
    }

    private Plan applyLocked(String product, BiConsumer<Path, Plan> currentFence) throws IOException {
        // A non-pending plan comes back unchanged, so repeating apply after success does nothing.
        Plan input = read(product).orElseThrow(() -> new IOException("No prepared update")); if (!input.pending()) return input;
        Path temporary = null;
        try {
            if (input.operation().equals("install") || input.operation().equals("uninstall")) return applyLibrary(input, currentFence);
            Path target = installed(input); String currentSha = UpdateFiles.sha256(target);
            // If the JAR already has the target hash, as when the file was replaced but the
            // journal write failed, the plan is marked APPLIED without copying.
            if (currentSha.equals(input.targetSha())) { Plan applied = state(input, "APPLIED", "reconciled-complete-replacement"); write(applied); return applied; }
            if (!currentSha.equals(input.oldSha())) throw new IOException("Installed JAR changed after approval");
            Path artifact; if (input.operation().equals("update")) {
                if (input.signed() == null) throw new IOException("Missing publisher signature");
                // The signature is checked again at apply time, and journal fields that differ
                // from the signed release block the update.
                trust.verify(input.signed());
                if (!input.product().equals(input.signed().product()) || !input.targetSha().equals(input.signed().sha256())
                    || !input.artifact().equals(input.product() + "-" + input.targetSha() + ".bin")) throw new IOException("Update journal signature mismatch");
                artifact = root.resolve("downloads").resolve(input.artifact());
            } else {
                if (!input.artifact().equals(input.product() + "-" + input.targetSha() + ".jar.backup")) throw new IOException("Invalid rollback backup");
                artifact = root.resolve("backups").resolve(input.artifact());
            }
            if (!input.targetSha().equals(UpdateFiles.sha256(artifact))) throw new IOException("Prepared artifact integrity mismatch");
            // An update takes its version from the signed release; a rollback parses
            // targetVersion, which holds the version before the update.
            ReleaseVersion version = input.operation().equals("update")
                ? input.signed().version()
                : ReleaseVersion.parse(input.targetVersion()).orElseThrow(() -> new IOException("Invalid rollback version"));
            UpdateFiles.jarMetadata(artifact, input.modId(), version);
            // The fence runs after every check and before any backup or file change; an exception
            // from it blocks the plan.
            currentFence.accept(artifact, input);
            // Backup named by oldSha, reused if present and rehashed either way; rollback later
            // depends on this file.
            Path backup = root.resolve("backups").resolve(input.product() + "-" + input.oldSha() + ".jar.backup");
            if (!Files.exists(backup)) UpdateFiles.copyDurable(target, backup);
            if (!input.oldSha().equals(UpdateFiles.sha256(backup))) throw new IOException("Backup integrity mismatch");
            // Stage the copy next to the target so the final replacement stays on one file system
            temporary = Files.createTempFile(mods, ".hc-install-", ".tmp"); Files.delete(temporary);
            UpdateFiles.copyDurable(artifact, temporary);
            // Both files are rehashed just before the swap to catch changes during the copy.
            if (!input.targetSha().equals(UpdateFiles.sha256(temporary)) || !input.oldSha().equals(UpdateFiles.sha256(target))) throw new IOException("Artifact changed during application");
            // Clearing temporary after the move keeps finally from deleting anything; if replace
            // throws, the staged file is removed.
            replacer.replace(temporary, target); temporary = null;
            Plan applied = state(input, "APPLIED", "installed-on-server-stop"); write(applied); return applied;
        } catch (IOException | RuntimeException failure) {
            // The reason becomes "SimpleName: message", e.g. "AccessDeniedException: ..." for a
            // locked JAR, which is the form deferredFileFailure matches.
            Plan blocked = state(input, "BLOCKED", failure.getClass().getSimpleName() + ": " + failure.getMessage()); write(blocked); return blocked;
        } finally { if (temporary != null) Files.deleteIfExists(temporary); }
    }

    /**
     * Install and uninstall are applied here; an exception passes up to applyLocked, which records
     * the plan as BLOCKED.
     */
    private Plan applyLibrary(Plan input, BiConsumer<Path, Plan> currentFence) throws IOException {
        if (input.installedName() == null || !input.installedName().matches("[A-Za-z0-9_.+ -]{1,180}\\.jar")) throw new IOException("Invalid target name");
        Path target = mods.resolve(input.installedName()); UpdateFiles.directory(mods);
        // A symlink at the target name blocks both install and uninstall.
        if (Files.isSymbolicLink(target)) throw new IOException("Symlink target");
        Path temporary = null;
        try {
            if (input.operation().equals("uninstall")) {
                if (input.product().equals("HC") || input.modId().equals("hazam_core")) throw new IOException("required-product");
                Path backup = root.resolve("backups").resolve(input.product() + "-" + input.oldSha() + ".jar.backup");
                // With the JAR already gone, a matching backup shows the approved file was
                // removed, so the plan can complete.
                if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    // Already removed earlier; accept only if the backup proves it was the approved JAR
                    if (!input.oldSha().equals(UpdateFiles.sha256(backup))) throw new IOException("Removal cannot be reconciled");
                } else {
                    if (!input.oldSha().equals(UpdateFiles.sha256(target))) throw new IOException("Installed JAR changed after approval");
                    currentFence.accept(target, input);
                    if (!Files.exists(backup)) UpdateFiles.copyDurable(target, backup);
                    // Both hashes are checked again immediately before deletion, so only the
                    // approved bytes are removed and only after they are backed up.
                    if (!input.oldSha().equals(UpdateFiles.sha256(backup)) || !input.oldSha().equals(UpdateFiles.sha256(target))) throw new IOException("Removal backup mismatch");
                    Files.delete(target);
                }
            } else {
                if (input.signed() == null) throw new IOException("Missing signature");
                trust.verify(input.signed());
                if (!input.product().equals(input.signed().product()) || !input.installedName().equals(input.signed().filename())
                    || !input.targetSha().equals(input.signed().sha256()) || !input.artifact().equals(input.product() + "-" + input.targetSha() + ".bin")) throw new IOException("Installation journal mismatch");
                // An existing file with the target hash counts as a finished install; any other
                // existing file blocks it.
                if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                    if (!input.targetSha().equals(UpdateFiles.sha256(target))) throw new IOException("target-exists");
                } else {
                    Path artifact = root.resolve("downloads").resolve(input.artifact());
                    if (!input.targetSha().equals(UpdateFiles.sha256(artifact)) || Files.size(artifact) != input.signed().sizeBytes()) throw new IOException("Artifact integrity mismatch");
                    UpdateFiles.jarMetadata(artifact, input.modId(), input.signed().version());
                    currentFence.accept(artifact, input);
                    temporary = Files.createTempFile(mods, ".hc-install-", ".tmp"); Files.delete(temporary);
                    // Files.move without REPLACE_EXISTING fails if a file appeared at the target
                    // since the existence check.
                    UpdateFiles.copyDurable(artifact, temporary); Files.move(temporary, target); temporary = null;
                }
            }
            // Reason differs from the update path's "installed-on-server-stop".
            Plan applied = state(input, "APPLIED", "applied-on-server-stop"); write(applied); return applied;
        } finally { if (temporary != null) Files.deleteIfExists(temporary); }
    }

    // Refuses to queue an operation whose mod depends on or breaks a mod already queued by another product, or vice versa
    private void requireIndependentQueue(String product, String modId, Path candidate) throws IOException {
        // An uninstall has no candidate JAR, so its empty descriptor matches nothing and only
        // queued JARs that name this mod are checked.
        JsonObject target = candidate == null ? new JsonObject() : UpdateFiles.jarDescriptor(candidate);
        for (Plan queued : pendingPlans().values()) {
            String otherProduct = queued.product();
            if (otherProduct.equals(product)) continue;
            // Two products queueing the same mod id conflict outright.
            if (modId.equals(queued.modId())) throw new IOException("already-prepared");
            JsonObject queuedTarget = new JsonObject();
            if (!queued.operation().equals("uninstall")) {
                // Same name rule as deferred: the queued JAR is read from backups for a rollback
                // and from downloads otherwise.
                String name = queued.product() + "-" + queued.targetSha() + (queued.operation().equals("rollback") ? ".jar.backup" : ".bin");
                if (!name.equals(queued.artifact())) throw new IOException("Invalid queued artifact path");
                queuedTarget = UpdateFiles.jarDescriptor(root.resolve(queued.operation().equals("rollback") ? "backups" : "downloads").resolve(name));
            }
            // For example, a candidate whose descriptor lists "xyz" under depends conflicts with a
            // queued product whose modId is "xyz".
            if (references(target, queued.modId()) || references(queuedTarget, modId))
                throw new IOException("Related product operation is already queued: " + otherProduct + "; restart or cancel it first");
        }
    }

    private static boolean references(JsonObject descriptor, String modId) {
        // Both sections are read as JSON objects keyed by mod id; presence of the key is enough,
        // whatever its value.
        for (String section : List.of("depends", "breaks")) if (descriptor.has(section) && descriptor.getAsJsonObject(section).has(modId)) return true;
        return false;
    }

    private ApplicationLease applicationLease() throws IOException {
        Path file = root.resolve("application.lock"); if (Files.isSymbolicLink(file)) throw new IOException("Symlink update application lock");
        // The lock file is created on first use and never written or deleted; only the OS lock on
        // it matters.
        FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        try {
            // tryLock does not wait: null means another process holds the lock, and an
            // OverlappingFileLockException from a lock already held in this JVM is caught below.
            FileLock lock = channel.tryLock();
            if (lock == null) throw new IOException("Update application is busy");
            return new ApplicationLease(channel, lock);
        } catch (IOException | RuntimeException failure) {
            // Closing the channel on failure keeps a refused attempt from leaking the handle.
            channel.close();
            throw new IOException("Update application is busy", failure);
        }
    }

    private record ApplicationLease(FileChannel channel, FileLock lock) implements AutoCloseable {
        @Override public void close() throws IOException {
            // The channel is closed in finally, so it is released even if releasing the lock
            // throws.
            try { lock.release(); } finally { channel.close(); }
        }
    }
}
