/*
 * Builds a JSON diagnostic report from the platform, Java and OS system properties, processor
 * count, installed products and an optional extension list. Static facts are gathered once in the
 * constructor, each read through helpers that turn RuntimeException and LinkageError into null.
 * Only the capture time and uptime are read on each snapshot call. Free text passes through text,
 * which maps disallowed characters to underscores and cuts at 80 characters.
 */
package pl.mc.hazam.core.modules.diagnostics;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.management.ManagementFactory;
import java.time.Clock;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import pl.mc.hazam.core.modules.discovery.InstalledProduct;

/** Standard diagnostics; free-form values are sanitized and truncated to 80 characters. */
public final class DiagnosticSnapshot {
    public static final int MAX_EXTENSIONS = 64;
    /**
     * serializeNulls keeps unavailable facts as explicit null fields instead of dropping the keys.
     */
    private static final Gson JSON = new GsonBuilder().serializeNulls().create();
    /**
     * Matching is exact and case-sensitive; any other engine name makes construction throw.
     */
    private static final Set<String> ENGINES = Set.of(
            "FABRIC", "FORGE", "NEOFORGE", "PAPER", "SPIGOT", "BUKKIT");
    private final String engine, minecraft;
    private final Clock clock;
    private final LongSupplier uptime;
    private final JsonObject facts, extensions;

    public DiagnosticSnapshot(List<InstalledProduct> products, String minecraft,
            DiagnosticsPlatform platform, Clock clock) {
        // Uptime comes from the JVM in milliseconds and is divided to whole seconds.
        this(products, minecraft, platform, clock,
                System::getProperty, () -> Runtime.getRuntime().availableProcessors(),
                () -> ManagementFactory.getRuntimeMXBean().getUptime() / 1000L);
    }

    /**
     * Lets code in this package substitute the property lookup, processor count and uptime source.
     */
    DiagnosticSnapshot(List<InstalledProduct> products, String minecraft,
            DiagnosticsPlatform platform, Clock clock, Function<String, String> property,
            IntSupplier processors, LongSupplier uptime) {
        this.engine = Objects.requireNonNull(platform.engine());
        if (!ENGINES.contains(this.engine)) throw new IllegalArgumentException("Unsupported diagnostic engine");
        // May be null when the version string is null or blank.
        this.minecraft = text(minecraft);
        this.clock = Objects.requireNonNull(clock);
        // Kept as a supplier so each snapshot reports uptime at its own call time.
        this.uptime = uptime;
        facts = new JsonObject();
        JsonObject platformFacts = new JsonObject();
        platformFacts.add("name", string(read(platform::name)));
        platformFacts.add("version", string(read(platform::version)));
        facts.add("platform", platformFacts);

        JsonObject java = new JsonObject();
        java.add("version", string(read(() -> property.apply("java.version"))));
        java.add("vendor", string(read(() -> property.apply("java.vendor"))));
        java.add("vm", string(read(() -> property.apply("java.vm.name"))));
        facts.add("java", java);

        JsonObject os = new JsonObject();
        // The raw OS name is never emitted, only its family.
        String osName = read(() -> property.apply("os.name"));
        os.add("family", string(osFamily(osName)));
        os.add("arch", string(read(() -> property.apply("os.arch"))));
        facts.add("os", os);
        // A count outside 1 to 2,097,152, or a failing call, becomes null.
        facts.add("processors", number(processors::getAsInt, 1, 2_097_152));

        JsonArray items = new JsonArray();
        // Only the first 32 products are listed; code and edition are added unchanged, and only
        // the version is cleaned.
        products.stream().limit(32).forEach(product -> {
            JsonObject item = new JsonObject();
            item.addProperty("code", product.code());
            item.addProperty("version", text(product.version()));
            item.addProperty("edition", product.edition());
            items.add(item);
        });
        facts.add("products", items);
        // Null when the platform gives no extensions, the call fails or the data is rejected by
        // extensionList.
        extensions = extensionList(read(platform::extensions));
    }

    public String engine() { return engine; }

    public String snapshot(boolean includeExtensions) {
        JsonObject root = new JsonObject();
        root.addProperty("schema", "hazam-diagnostics-v2");
        root.addProperty("captured_at", clock.instant().toString()); // UTC instant only.
        root.addProperty("minecraft", minecraft);
        root.addProperty("engine", engine);
        facts.entrySet().forEach(entry -> root.add(entry.getKey(), entry.getValue()));
        // A negative or failing uptime is emitted as null.
        root.add("uptime_seconds", number(uptime, 0, Long.MAX_VALUE));
        root.add("extensions", includeExtensions && extensions != null
                ? extensions : JsonNull.INSTANCE);
        return JSON.toJson(root);
    }

    /**
     * Returns null for a missing or unknown kind or a negative total. Items need an id matching
     * the pattern and a non-blank version; they are sorted by id then version and capped at
     * MAX_EXTENSIONS.
     */
    private static JsonObject extensionList(DiagnosticsPlatform.Extensions source) {
        if (source == null || source.kind() == null || !Set.of("mods", "plugins").contains(source.kind())
                || source.total() < 0) {
            return null;
        }
        JsonArray items = new JsonArray();
        source.items().stream()
                .filter(item -> item.id() != null && item.id().matches("[A-Za-z0-9_.:+-]{1,64}")
                        && text(item.version()) != null)
                .sorted(Comparator.comparing(DiagnosticsPlatform.Extension::id)
                        .thenComparing(DiagnosticsPlatform.Extension::version))
                .limit(MAX_EXTENSIONS)
                .forEach(item -> {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("id", item.id());
                    entry.addProperty("version", text(item.version()));
                    items.add(entry);
                });
        // For example, a reported total of 10 with 12 items, 3 rejected, gives total 12 and 9
        // items, so truncated is true.
        int total = Math.max(source.total(), source.items().size());
        JsonObject result = new JsonObject();
        result.addProperty("kind", source.kind());
        result.addProperty("total", total);
        result.addProperty("truncated", total > items.size());
        result.add("items", items);
        return result;
    }

    private static JsonElement string(String value) {
        String clean = text(value);
        return clean == null ? JsonNull.INSTANCE : new JsonPrimitive(clean);
    }

    /**
     * Each disallowed character becomes "_", so "1.20.4 (build#7)" becomes "1.20.4 _build_7_"; the
     * result is then cut to 80 characters.
     */
    private static String text(String value) {
        if (value == null || value.isBlank()) return null;
        String clean = value.replaceAll("[^A-Za-z0-9.+_ -]", "_");
        return clean.substring(0, Math.min(clean.length(), 80));
    }

    private static String osFamily(String value) {
        if (value == null || value.isBlank()) return null;
        String system = value.toLowerCase(Locale.ROOT);
        // Checked first, so "Mac OS X" maps to macOS before the other families are tested.
        if (system.contains("darwin") || system.contains("mac")) return "macOS";
        if (system.contains("windows")) return "Windows";
        if (system.contains("linux")) return "Linux";
        return "Other";
    }

    private static JsonElement number(LongSupplier supplier, long min, long max) {
        try {
            long value = supplier.getAsLong();
            return value >= min && value <= max ? new JsonPrimitive(value) : JsonNull.INSTANCE;
        } catch (RuntimeException | LinkageError unavailable) {
            return JsonNull.INSTANCE;
        }
    }

    /**
     * RuntimeException and LinkageError from a platform call become null; other errors still
     * propagate.
     */
    private static <T> T read(Supplier<T> supplier) {
        try { return supplier.get(); } catch (RuntimeException | LinkageError unavailable) { return null; }
    }
}
