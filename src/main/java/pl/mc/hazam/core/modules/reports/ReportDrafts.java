/*
 * Keeps per-player report drafts in memory, keyed by owner UUID, and turns a completed draft into
 * a Pending submission. beginSend freezes the draft's fields and diagnostics snapshot into a
 * Pending and marks it busy; result clears busy and records a receipt or failure. Once a receipt
 * is set, the next open starts a fresh draft. Every public method is synchronized on the instance,
 * and each call that takes a token checks it plus a 30-minute idle expiry that busy drafts are
 * exempt from. Invalid carries a message key.
 */
package pl.mc.hazam.core.modules.reports;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import pl.mc.hazam.core.modules.diagnostics.DiagnosticSnapshot;
import pl.mc.hazam.core.modules.discovery.InstalledProduct;

public final class ReportDrafts {
    public static final class Invalid extends RuntimeException {
        public Invalid(String key) { super(key); }
    }
    /**
     * frozen is true once a Pending exists, even after a failed send.
     */
    public record View(UUID token, String player, String product, String title, String description,
                       boolean diagnostics, boolean extensions, boolean busy, boolean frozen,
                       String receipt, String failure) {}
    public record Pending(UUID request, String product, String player, String title, String description,
                          String version, String minecraft, String engine, String diagnosticsJson) {
        /**
         * The diagnostics string is parsed back into JSON so it is embedded as an object, and
         * serializeNulls keeps "diagnostics": null when it was switched off; submission_id is the
         * draft token, since beginSend passes it as request.
         */
        public String json(UUID installation) {
            JsonObject root = new JsonObject();
            root.addProperty("schema", "hazam-report-v1");
            root.addProperty("installation_id", installation.toString());
            root.addProperty("submission_id", request.toString());
            JsonObject report = new JsonObject();
            report.addProperty("product", product); report.addProperty("player", player);
            report.addProperty("title", title); report.addProperty("description", description);
            report.addProperty("version", version); report.addProperty("engine", engine);
            report.addProperty("minecraft", minecraft); root.add("report", report);
            root.add("diagnostics", diagnosticsJson == null ? JsonNull.INSTANCE : JsonParser.parseString(diagnosticsJson));
            return new GsonBuilder().serializeNulls().create().toJson(root);
        }
    }
    private static final class Entry {
        /**
         * Text fields start empty so isEmpty/isBlank checks work, and diagnostics start enabled.
         */
        UUID token = UUID.randomUUID(); String player; String product = "", title = "", description = "", receipt = "", failure = "";
        boolean diagnostics = true, extensions, busy; Instant touched; Pending pending;
        View view() { return new View(token, player, product, title, description, diagnostics, extensions, busy, pending != null, receipt, failure); }
    }

    private final Map<UUID, Entry> drafts = new HashMap<>();
    private final List<InstalledProduct> products;
    private final String minecraft;
    private final DiagnosticSnapshot diagnostics;
    private final Clock clock;
    public ReportDrafts(List<InstalledProduct> products, String minecraft, DiagnosticSnapshot diagnostics, Clock clock) {
        this.products = List.copyOf(products); this.minecraft = minecraft; this.diagnostics = Objects.requireNonNull(diagnostics); this.clock = clock;
    }

    public synchronized View open(UUID owner, String player) {
        // Each open drops drafts idle for more than 1800 seconds unless they are busy, so an
        // in-flight send is never pruned.
        drafts.entrySet().removeIf(item -> !item.getValue().busy && item.getValue().touched.plusSeconds(1800).isBefore(clock.instant()));
        Entry entry = drafts.get(owner);
        // After a receipt the draft is replaced with a new token, so the old token then fails as
        // expired. The cap of 32 applies only to new owners: with 32 drafts stored, a new owner
        // gets report.too_many, while replacing an existing draft does not grow the map.
        if (entry == null || !entry.receipt.isEmpty()) {
            if (entry == null && drafts.size() >= 32) throw new Invalid("report.too_many");
            entry = new Entry(); entry.player = checked(player, 64); drafts.put(owner, entry);
        }
        entry.touched = clock.instant(); return entry.view();
    }
    private Entry entry(UUID owner, UUID token) {
        Entry entry = drafts.get(owner);
        if (entry == null || !entry.token.equals(token)) throw new Invalid("report.expired");
        // Expiry is also enforced here, and touched is refreshed on every successful access, so
        // any use extends the draft by another 30 minutes.
        if (!entry.busy && entry.touched.plusSeconds(1800).isBefore(clock.instant())) { drafts.remove(owner); throw new Invalid("report.expired"); }
        entry.touched = clock.instant(); return entry;
    }
    public synchronized View view(UUID owner, UUID token) { return entry(owner, token).view(); }
    /**
     * Looks up the stored token so callers without one still go through the expiry check.
     */
    public synchronized View current(UUID owner) { Entry entry = drafts.get(owner); if (entry == null) throw new Invalid("report.expired"); return entry(owner, entry.token).view(); }
    /**
     * Pending stays set after a failed send, so content remains locked while a resend is still
     * allowed.
     */
    private Entry editable(UUID owner, UUID token) { Entry entry = entry(owner, token); if (entry.pending != null || entry.busy) throw new Invalid("report.locked"); return entry; }
    public synchronized void product(UUID owner, UUID token, String code) {
        // The code is validated before the token, so an unknown code reports invalid_value even
        // for an expired draft.
        if (products.stream().noneMatch(product -> product.code().equals(code))) throw new Invalid("report.invalid_value");
        editable(owner, token).product = code;
    }
    public synchronized void edit(UUID owner, String field, String value, boolean append) {
        View view = current(owner); Entry entry = editable(owner, view.token());
        // A title cannot be appended: append with "title" falls through to invalid_value, and tabs
        // and newlines are refused.
        if (field.equals("title") && !append) {
            if (value.contains("\n") || value.contains("\t")) throw new Invalid("report.invalid_value");
            entry.title = checked(value, 120);
        } else if (field.equals("description")) entry.description = checked(append ? entry.description + (entry.description.isEmpty() ? "" : "\n") + value : value, 2_000);
        else throw new Invalid("report.invalid_value");
    }
    public synchronized void toggleDiagnostics(UUID owner, UUID token) { Entry entry = editable(owner, token); entry.diagnostics = !entry.diagnostics; }
    public synchronized void toggleExtensions(UUID owner, UUID token) {
        Entry entry = editable(owner, token);
        // Switching diagnostics off leaves extensions as it was, but beginSend ignores extensions
        // whenever diagnostics are off.
        if (!entry.diagnostics) throw new Invalid("report.enable_diagnostics");
        entry.extensions = !entry.extensions;
    }
    public synchronized Pending beginSend(UUID owner, UUID token) {
        Entry entry = entry(owner, token);
        // Refuses while a send is running or after a receipt was recorded; a recorded failure
        // alone allows a retry.
        if (entry.busy || !entry.receipt.isEmpty()) throw new Invalid("report.busy");
        // Pending is built only once, so a retry resends the same content, submission id and
        // diagnostics snapshot instead of taking a new one.
        if (entry.pending == null) {
            if (entry.product.isEmpty() || entry.title.isBlank() || entry.description.isBlank()) throw new Invalid("report.incomplete");
            // Always found, because product() only stores codes from this list and the list is
            // fixed at construction.
            InstalledProduct product = products.stream().filter(candidate -> candidate.code().equals(entry.product)).findFirst().orElseThrow();
            entry.pending = new Pending(token, entry.product, entry.player, entry.title, entry.description,
                    product.version(), minecraft, diagnostics.engine(),
                    entry.diagnostics ? diagnostics.snapshot(entry.extensions) : null);
        }
        entry.busy = true; entry.failure = ""; return entry.pending;
    }
    public synchronized void result(UUID owner, UUID token, String receipt, String failure) {
        // Busy is cleared whatever the outcome; a non-empty receipt then blocks further sends
        // until open replaces the draft.
        Entry entry = entry(owner, token); entry.busy = false; entry.receipt = receipt; entry.failure = failure;
    }
    /**
     * A draft cannot be discarded while its send is running.
     */
    public synchronized void cancel(UUID owner, UUID token) { Entry entry = entry(owner, token); if (entry.busy) throw new Invalid("report.busy"); drafts.remove(owner); }
    public synchronized void clear() { drafts.clear(); }
    public synchronized String diagnosticsPreview(UUID owner, UUID token) {
        // Shows the frozen diagnostics once pending exists, otherwise a fresh snapshot if
        // diagnostics are on, otherwise null.
        Entry e = entry(owner, token); return e.pending != null ? e.pending.diagnosticsJson() : e.diagnostics ? diagnostics.snapshot(e.extensions) : null;
    }
    private static String checked(String text, int max) {
        // Rejects null, more than max code points, more than 8000 UTF-8 bytes, and control
        // characters other than newline and tab, plus DEL; limits are checked before trimming.
        if (text == null || text.codePointCount(0, text.length()) > max || text.getBytes(StandardCharsets.UTF_8).length > 8_000
                || text.chars().anyMatch(c -> c < 32 && c != '\n' && c != '\t' || c == 127)) throw new Invalid("report.invalid_value");
        return text.trim();
    }
}
