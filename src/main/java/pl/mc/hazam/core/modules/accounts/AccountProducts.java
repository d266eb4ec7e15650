/*
 * Tracks paid-product license leases that are driven by commands from the account service.
 * inventory builds the payload listing the installed products and the latest acknowledgement for
 * each product. accept validates every command in a response before applying any of them, then
 * activates, renews or deactivates each product through its LicensedProduct on the dispatch
 * executor. Each active product holds a Slot, and dispatched tasks compare that slot by identity,
 * so a newer command turns stale tasks into no-ops. A product missing from a response, an invalid
 * permit found by expire, and close all revoke the slot and record INACTIVE.
 */
package pl.mc.hazam.core.modules.accounts;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;

import pl.mc.hazam.core.api.licensing.LicensePermit;
import pl.mc.hazam.core.api.licensing.LicensedProduct;
import pl.mc.hazam.core.modules.discovery.InstalledProduct;

public final class AccountProducts implements AutoCloseable {
    private final List<InstalledProduct> products;
    private final Map<String, LicensedProduct> providers;
    private final Consumer<Runnable> dispatch;
    private final Logger logger;
    private final String hcVersion;
    private final Map<String, Slot> slots = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> acknowledgements = new ConcurrentHashMap<>();
    private volatile boolean closed;

    /**
     * Pairs the request id that granted a lease with its permit; the identity of the Slot object,
     * not its contents, marks the current grant.
     */
    private static final class Slot {
        final String id;
        final LicensePermit permit;
        Slot(String id, LicensePermit permit) { this.id = id; this.permit = permit; }
    }

    public AccountProducts(List<InstalledProduct> products, Map<String, LicensedProduct> providers, String hcVersion, Consumer<Runnable> dispatch, Logger logger) {
        // Allows at most 32 products, all with distinct codes, e.g. two entries with code AB are
        // rejected.
        if (products.size() > 32 || products.stream().map(InstalledProduct::code).distinct().count() != products.size())
            throw new IllegalArgumentException("Account inventory supports 32 distinct products");
        this.products = List.copyOf(products);
        this.providers = Map.copyOf(providers);
        this.hcVersion = hcVersion;
        this.dispatch = dispatch;
        this.logger = logger;
    }

    JsonObject inventory() {
        JsonObject payload = new JsonObject(); payload.addProperty("hc_version", hcVersion);
        JsonArray inventory = new JsonArray();
        for (InstalledProduct product : products) {
            JsonObject entry = new JsonObject();
            entry.addProperty("code", product.code()); entry.addProperty("mod_id", product.modId());
            entry.addProperty("version", product.version()); entry.addProperty("edition", product.edition());
            entry.addProperty("capable", providers.containsKey(product.code()));
            inventory.add(entry);
        }
        payload.add("products", inventory);
        JsonArray acks = new JsonArray();
        // Acks are deep-copied, so changes to the payload cannot alter the stored acknowledgement
        // objects.
        acknowledgements.values().forEach(value -> acks.add(value.deepCopy()));
        payload.add("acks", acks);
        return payload;
    }

    /**
     * receivedAt must be a System.nanoTime reading, because lease deadlines are added to it and
     * compared with nanoTime.
     */
    void accept(JsonObject response, long receivedAt) throws IOException {
        if (closed) return;
        JsonElement raw = response.get("product_commands");
        // In this first pass any bad command throws before any state changes, so a response is
        // applied completely or not at all.
        if (!(raw instanceof JsonArray commands) || commands.size() > 32) throw new IOException("Invalid product commands");
        Set<String> seen = new HashSet<>();
        for (JsonElement element : commands) {
            if (!(element instanceof JsonObject command)) throw new IOException("Invalid product command");
            String code = AccountClient.text(command, "code", 16);
            if (!code.matches("[A-Z][A-Z0-9]{1,15}") || !seen.add(code) || !AccountClient.text(command, "request_id", 32).matches("[a-f0-9]{32}") ||
                    !Set.of("ACTIVATE", "DEACTIVATE").contains(AccountClient.text(command, "action", 12)) ||
                    !AccountClient.text(command, "license_number", 28).matches("HML-[A-F0-9]{24}"))
                throw new IOException("Invalid product command fields");
            JsonElement seconds = command.get("lease_seconds");
            // lease_seconds must be written as one or two digits with a value of at most 45, e.g.
            // 30 passes while 46 and 3.0 fail.
            if (!(seconds instanceof JsonPrimitive value) || !value.isNumber() || !value.getAsString().matches("[0-9]{1,2}") ||
                    value.getAsInt() > 45) throw new IOException("Invalid product runtime permit");
        }
        for (JsonElement element : commands) {
            JsonObject command = element.getAsJsonObject();
            final String code = command.get("code").getAsString();
            final String requestId = command.get("request_id").getAsString();
            boolean activate = command.get("action").getAsString().equals("ACTIVATE");
            // E.g. receivedAt plus 30 s; if that moment has already passed, the command falls
            // through to the deactivation branch.
            long deadline = receivedAt + TimeUnit.SECONDS.toNanos(command.get("lease_seconds").getAsInt());
            LicensedProduct provider = providers.get(code);
            Slot current = slots.get(code);
            if (activate && deadline - System.nanoTime() > 0 && provider != null) {
                // The same request id with a still-valid permit only extends the deadline, without
                // reactivating the product.
                if (current != null && current.id.equals(requestId) && current.permit.valid()) { current.permit.renew(deadline); continue; }
                if (current != null) current.permit.revoke();
                Slot slot = new Slot(requestId, new LicensePermit(command.get("license_number").getAsString(), deadline));
                // Removing the old ack stops the previous state from being reported while the new
                // activation is pending.
                acknowledgements.remove(code); slots.put(code, slot);
                dispatch.accept(() -> {
                    // The task skips its work if the object was closed, if a newer slot replaced
                    // this one, or if the lease lapsed before the task ran.
                    if (closed || slots.get(code) != slot || !slot.permit.valid()) return;
                    try {
                        // The provider is deactivated before activation; ACTIVE is recorded only
                        // if this slot is still current and its permit is still valid afterwards.
                        provider.deactivate(); provider.activate(slot.permit);
                        if (slot.permit.valid() && slots.get(code) == slot) acknowledge(code, requestId, "ACTIVE");
                    } catch (Exception rejected) {
                        // On rejection the permit is revoked and the product is switched off, and
                        // errors from that deactivate call are ignored.
                        slot.permit.revoke(); try { provider.deactivate(); } catch (Exception ignored) {}
                        acknowledge(code, requestId, "FAILED");
                        logger.warn("Paid product activation rejected: code={}, cause={}", code, rejected.getClass().getSimpleName());
                    }
                });
            } else {
                if (current != null) current.permit.revoke();
                slots.remove(code);
                dispatch.accept(() -> {
                    // An ACTIVATE that lands here, because of an expired lease or a missing
                    // provider, is reported as FAILED, and a DEACTIVATE is reported as INACTIVE.
                    try { if (provider != null) provider.deactivate(); acknowledge(code, requestId, activate ? "FAILED" : "INACTIVE"); }
                    catch (Exception failed) { acknowledge(code, requestId, "FAILED"); }
                });
            }
        }
        // Every active product not named in this response loses its lease.
        for (String code : Set.copyOf(slots.keySet())) if (!seen.contains(code)) revoke(code);
    }

    /**
     * Keeps only the latest acknowledgement per code, and records nothing after close.
     */
    private void acknowledge(String code, String requestId, String state) {
        if (closed) return;
        JsonObject acknowledgement = new JsonObject(); acknowledgement.addProperty("code", code);
        acknowledgement.addProperty("request_id", requestId); acknowledgement.addProperty("state", state);
        acknowledgements.put(code, acknowledgement);
    }

    /**
     * Revokes each slot whose permit is no longer valid, whether it lapsed or was revoked.
     */
    void expire() { slots.forEach((code, slot) -> { if (!slot.permit.valid()) revoke(code); }); }

    /**
     * Copies the keys first, because revoke removes entries from slots.
     */
    void revokeAll() { for (String code : Set.copyOf(slots.keySet())) revoke(code); }

    /**
     * The ack is recorded at once, while the provider's deactivate runs later on dispatch and
     * failures there are only logged.
     */
    private void revoke(String code) {
        Slot slot = slots.remove(code);
        if (slot == null) return;
        slot.permit.revoke(); acknowledge(code, slot.id, "INACTIVE");
        dispatch.accept(() -> {
            try { providers.get(code).deactivate(); }
            catch (Exception failed) { logger.warn("Paid product deactivation failed: code={}", code); }
        });
    }

    /**
     * closed is set first, so queued tasks and acknowledge become no-ops; the INACTIVE acks that
     * revokeAll would record are then cleared.
     */
    @Override public void close() { closed = true; revokeAll(); acknowledgements.clear(); }
}
