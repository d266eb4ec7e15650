/*
 * Loads config.yml from a root directory and validates it into this record. The bundled default is
 * installed first if the file is absent. The file is read through read() and parse(), which refuse
 * links and non-regular files, cap the size and reject aliases and duplicate keys. decode() turns
 * the parsed map into a record, applying defaults for absent keys and range checks. load() then
 * runs the defaults upgrade and reports what changed through a callback.
 */
package pl.mc.hazam.core.modules.configuration;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.function.Consumer;

import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;

/** Immutable validated global configuration. */
public record CoreConfiguration(String language, boolean debug, boolean updatesEnabled,
                                boolean checkOnStart, int requestTimeoutSeconds, boolean notifyAdmins,
                                int checkIntervalMinutes, boolean statisticsEnabled) {
    /**
     * The upgrade note is discarded.
     */
    public static CoreConfiguration load(Path root) throws IOException {
        return load(root, ignored -> {
        });
    }

    /**
     * install must run before read so the file exists. The user's config is decoded before the
     * upgrade, so an invalid file fails before anything is written.
     */
    public static CoreConfiguration load(Path root, Consumer<String> upgradeNote) throws IOException {
        Files.createDirectories(root);
        install(root.resolve("config.yml"), "/hc/config.yml");
        var config = root.resolve("config.yml");
        var original = read(config);
        var existing = parse(new String(original, StandardCharsets.UTF_8));
        var initial = decode(existing);
        String updatedDefaults;
        // The bundled defaults are read again as text for the updater, because install only copies
        // when the file is absent.
        try (var defaults = CoreConfiguration.class.getResourceAsStream("/hc/config.yml")) {
            if (defaults == null) {
                throw new IOException("Missing bundled configuration defaults");
            }
            updatedDefaults = new String(defaults.readAllBytes(), StandardCharsets.UTF_8);
        }
        var changes = ConfigDefaultsUpdater.update(config, original, existing, updatedDefaults);
        if (!changes.isEmpty()) {
            upgradeNote.accept("HC configuration upgraded: added=" + String.join(",", changes)
                    + "; existing values retained; original saved in config-backups/");
        }
        // After an upgrade the record is decoded from the rewritten file, so it reflects what is
        // on disk.
        return changes.isEmpty() ? initial : decode(yaml(config));
    }

    /**
     * An absent key takes its default, but a present key of the wrong type fails, even when
     * explicitly null. Defaults are "PL_pl.yml", timeout 10 within 3..30, interval 30 within
     * 5..1440, debug false and the other flags true. A quoted "30" is a String, not an Integer,
     * and is rejected.
     */
    static CoreConfiguration decode(Map<?, ?> roots) throws IOException {
        var language = roots.containsKey("language") ? roots.get("language") : "PL_pl.yml";
        // A letter, then 1 to 63 letters, digits, underscores or hyphens, then ".yml"; no slash or
        // extra dot can appear.
        if (!(language instanceof String file) || !file.matches("[A-Za-z][A-Za-z0-9_-]{1,63}\\.yml")) {
            throw new IOException("Invalid language filename");
        }
        var updatesValue = roots.containsKey("updates") ? roots.get("updates") : Map.of();
        if (!(updatesValue instanceof Map<?, ?> updates)) {
            throw new IOException("updates must be a mapping");
        }

        var timeout = updates.containsKey("request-timeout-seconds")
                ? updates.get("request-timeout-seconds") : 10;
        if (!(timeout instanceof Integer seconds) || seconds < 3 || seconds > 30) {
            throw new IOException("Invalid request timeout");
        }
        var interval = updates.containsKey("check-interval-minutes")
                ? updates.get("check-interval-minutes") : 30;
        if (!(interval instanceof Integer minutes) || minutes < 5 || minutes > 1440) {
            throw new IOException("Invalid check interval");
        }
        var statisticsValue = roots.containsKey("statistics") ? roots.get("statistics") : Map.of();
        if (!(statisticsValue instanceof Map<?, ?> statistics)) {
            throw new IOException("statistics must be a mapping");
        }
        return new CoreConfiguration(file, bool(roots, "debug", false), bool(updates, "enabled", true),
                bool(updates, "check-on-start", true), seconds, bool(updates, "notify-admins", true),
                minutes, bool(statistics, "enabled", true));
    }

    /**
     * An explicit null is rejected, since containsKey is true but null is not a Boolean.
     */
    private static boolean bool(Map<?, ?> values, String key, boolean fallback) throws IOException {
        var value = values.containsKey(key) ? values.get(key) : fallback;
        if (!(value instanceof Boolean bool)) {
            throw new IOException(key + " must be true or false");
        }
        return bool;
    }

    public static Map<?, ?> yaml(Path file) throws IOException {
        return parse(new String(read(file), StandardCharsets.UTF_8));
    }

    static byte[] read(Path file) throws IOException {
        if (Files.isSymbolicLink(file) || !Files.isRegularFile(file)) {
            throw new IOException("Invalid configuration file");
        }
        byte[] bytes;
        try (var input = Files.newInputStream(file)) {
            // Reading one byte past the limit detects an oversized file without loading all of it.
            bytes = input.readNBytes(64 * 1024 + 1);
        }
        if (bytes.length > 64 * 1024) {
            throw new IOException("Configuration exceeds 64 KiB");
        }
        return bytes;
    }

    static Map<?, ?> parse(String content) throws IOException {
        try {
            var load = new Load(LoadSettings.builder().setCodePointLimit(64 * 1024)
                    .setMaxAliasesForCollections(0).setAllowDuplicateKeys(false).build());
            var parsed = load.loadFromString(content);
            // An empty document loads as null and is rejected here like any other non-mapping
            // root.
            if (!(parsed instanceof Map<?, ?> values)) {
                throw new IOException("Configuration must be a mapping");
            }
            return values;
        } catch (RuntimeException exception) {
            throw new IOException("Invalid YAML configuration", exception);
        }
    }

    public static void install(Path destination, String resourcePath) throws IOException {
        try (var input = CoreConfiguration.class.getResourceAsStream(resourcePath)) {
            if (input == null) {
                throw new IOException("Missing bundled resource");
            }
            try {
                // Without REPLACE_EXISTING, Files.copy throws FileAlreadyExistsException for an
                // existing destination, which is how an existing file is kept.
                Files.copy(input, destination);
            } catch (FileAlreadyExistsException ignored) {
                // An existing file is preserved.
            }
        }
    }
}
