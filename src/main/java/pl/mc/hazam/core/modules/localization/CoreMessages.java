/*
 * Loads localized message catalogs from YAML and formats messages by key with positional
 * arguments. load checks the language file name, calls CoreConfiguration.install for the bundled
 * English and Polish files, and then layers maps: bundled English, then for Polish the bundled
 * Polish entries, then the on-disk file. The result is one console catalog and one player-facing
 * catalog. Both maps sit in one immutable Catalog behind a volatile field, so replaceWith can swap
 * in a reloaded instance while text always reads a pair from the same load.
 */
package pl.mc.hazam.core.modules.localization;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.snakeyaml.engine.v2.api.Load;
import org.snakeyaml.engine.v2.api.LoadSettings;

import pl.mc.hazam.core.modules.configuration.CoreConfiguration;

public final class CoreMessages {
    /**
     * One reference to a record, so a reader never pairs the console map of one load with the
     * selected map of another.
     */
    private volatile Catalog catalog;

    private CoreMessages(Map<String, String> english, Map<String, String> selected) {
        catalog = new Catalog(english, selected);
    }

    public void replaceWith(CoreMessages messages) {
        // Takes the other instance's catalog instead of copying maps, so code holding this
        // instance sees the new messages on its next text call.
        catalog = messages.catalog;
    }

    public static CoreMessages load(Path root, String language) throws IOException {
        // Requires a letter, then 1 to 63 letters, digits, '_' or '-', then ".yml". "a.yml" fails
        // because it has nothing between the first letter and the suffix, and no slash can get
        // through, so the name stays inside the languages directory.
        if (!language.matches("[A-Za-z][A-Za-z0-9_-]{1,63}\\.yml")) throw new IOException("Invalid language filename");
        Path directory = root.resolve("languages");
        Files.createDirectories(directory);
        for (String name : List.of("EN_us.yml", "PL_pl.yml")) {
            CoreConfiguration.install(directory.resolve(name), "/hc/languages/" + name);
        }
        Map<String, String> english;
        try (InputStream input = CoreMessages.class.getResourceAsStream("/hc/languages/EN_us.yml")) {
            if (input == null) throw new IOException("Missing English catalog");
            english = strings((Map<?, ?>) new Load(LoadSettings.builder().build()).loadFromInputStream(input));
        }
        // Console text is bundled English overridden by the on-disk EN_us.yml, so keys missing
        // from that file fall back to the bundled values.
        Map<String, String> console = new HashMap<>(english);
        console.putAll(strings(CoreConfiguration.yaml(directory.resolve("EN_us.yml"))));
        // Starts from English so any key the chosen language lacks still resolves to English text.
        Map<String, String> selected = new HashMap<>(english);
        if (language.equals("PL_pl.yml")) {
            try (InputStream input = CoreMessages.class.getResourceAsStream("/hc/languages/PL_pl.yml")) {
                if (input == null) throw new IOException("Missing Polish catalog");
                selected.putAll(strings((Map<?, ?>) new Load(LoadSettings.builder().build()).loadFromInputStream(input)));
            }
        }
        // The on-disk file for the chosen language is applied last and wins; for EN_us.yml the
        // selected map ends up equal to the console map.
        selected.putAll(strings(CoreConfiguration.yaml(directory.resolve(language))));
        return new CoreMessages(Map.copyOf(console), Map.copyOf(selected));
    }

    private static Map<String, String> strings(Map<?, ?> values) throws IOException {
        Map<String, String> result = new HashMap<>();
        for (Map.Entry<?, ?> entry : values.entrySet()) {
            // A non-string key or value (a number, nested section or null) or a value longer than
            // 2048 chars fails the whole load; exactly 2048 is accepted.
            if (!(entry.getKey() instanceof String key) || !(entry.getValue() instanceof String value)
                    || value.length() > 2048) throw new IOException("Language entries must be short strings");
            result.put(key, value);
            // Drop sentences mentioning HMM/HWE from the global hint.
            if (key.equals("settings.global-hint") && value.contains("HMM/HWE")) {
                // Each sentence containing the marker, up to and including its period and one
                // following space, becomes a space, then the ends are trimmed: "A HMM/HWE b.
                // Next." becomes "Next.".
                result.put(key, value.replaceAll("[^.]*HMM/HWE[^.]*\\. ?", " ").trim());
            }
        }
        return result;
    }

    public String text(boolean console, String key, Object... arguments) {
        Catalog current = catalog;
        // A missing key returns the key itself, so an absent message shows its key instead of
        // failing.
        String result = (console ? current.english() : current.selected()).getOrDefault(key, key);
        // Replaces "{0}", "{1}" and so on in argument order; "Hi {0} ({1})" with ("x", 3) gives
        // "Hi x (3)", and a null argument prints "null".
        for (int i = 0; i < arguments.length; i++) result = result.replace("{" + i + "}", String.valueOf(arguments[i]));
        return result;
    }

    private record Catalog(Map<String, String> english, Map<String, String> selected) {}
}
