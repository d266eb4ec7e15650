package pl.mc.hazam.core.modules.configuration;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.*;
import static pl.mc.hazam.core.modules.configuration.CoreConfiguration.*;
import static pl.mc.hazam.core.modules.configuration.CoreSetting.*;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.mc.hazam.core.modules.localization.CoreMessages;

class ConfigurationTest {
    @TempDir Path root;

    @Test void decodeDefaultsRangesAndRefusals() throws IOException {
        assertEquals(new CoreConfiguration("PL_pl.yml", false, true, true, 10, true, 30, true), decode(Map.of()));
        assertEquals(new CoreConfiguration("EN_us.yml", true, false, true, 3, true, 1440, false), decode(Map.of("language", "EN_us.yml", "debug", true,
                "updates", Map.of("request-timeout-seconds", 3, "check-interval-minutes", 1440, "enabled", false), "statistics", Map.of("enabled", false))));
        assertEquals(30, decode(Map.of("updates", Map.of("request-timeout-seconds", 30, "check-interval-minutes", 5))).requestTimeoutSeconds());
        for (var bad : List.of("request-timeout-seconds: 2", "request-timeout-seconds: 31", "check-interval-minutes: 4", "check-interval-minutes: 1441",
                "request-timeout-seconds: '10'", "x: 1\ndebug: yes!", "x: 1\nlanguage: ../EN_us.yml", "x: 1\nlanguage: EN_us.txt",
                "x: 1\nstatistics: {enabled: 'true'}", "x: 1\nstatistics: on", "- 1"))
            assertThrows(IOException.class, () -> decode(CoreConfiguration.parse("updates:\n  " + bad)), bad);
    }

    @Test void loadUpgradesOlderFileKeepingValuesAndComments() throws IOException {
        var config = root.resolve("config.yml");
        var old = "# mine\nlanguage: EN_us.yml\nupdates:\n  # keep me\n  check-interval-minutes: 60\nstatistics:\n  local-preview: true\n";
        Files.writeString(config, old);
        var notes = new ArrayList<String>();
        var loaded = load(root, notes::add);
        assertEquals(new CoreConfiguration("EN_us.yml", false, true, true, 10, true, 60, true), loaded);
        var text = Files.readString(config);
        assertTrue(text.contains("# mine") && text.contains("# keep me\n  check-interval-minutes: 60") && text.contains("request-timeout-seconds: 10")
                && text.contains("# Send anonymous") && !text.contains("local-preview"), text);
        assertTrue(notes.getFirst().contains("added=debug,updates.enabled,") && notes.getFirst().contains("removed:statistics.local-preview"), notes.toString());
        assertEquals(loaded, load(root, notes::add));
        assertEquals(1, notes.size());
        try (var backups = Files.list(root.resolve("config-backups"))) {
            var files = backups.toList();
            assertEquals(1, files.size());
            assertEquals(old, Files.readString(files.getFirst()));
        }
        var invalid = "updates:\n  request-timeout-seconds: 99\n";
        Files.writeString(config, invalid);
        assertThrows(IOException.class, () -> load(root));
        assertEquals(invalid, Files.readString(config));
    }

    @Test void settingsEditRulesAndParsing() throws Exception {
        try (var settings = new CoreSettings(root, load(root), CoreMessages.load(root, "PL_pl.yml"))) {
            assertThrows(IllegalArgumentException.class, () -> settings.edit(TIMEOUT, "31", ""));
            assertFalse(settings.edit(DEBUG, "true", "true").get(10, SECONDS).configuration().debug(), "stale expected value");
            assertTrue(settings.edit(DEBUG, "true", "false").get(10, SECONDS).configuration().debug());
            assertTrue(Files.readString(root.resolve("config.yml")).contains("# More detail about release checks and statistics in the server log.\ndebug: true\n"));
        }
        assertEquals(List.of(false, 10, 5), List.of(named("statistics").parse("false"), TIMEOUT.parse("0010"), INTERVAL.parse("5")));
        for (var bad = List.<Object>of(DEBUG, "TRUE", TIMEOUT, "2", TIMEOUT, "31", TIMEOUT, "1e3", INTERVAL, "4", INTERVAL, "1441", GLOBAL_LANGUAGE, "EN_us").iterator(); bad.hasNext(); ) {
            var setting = (CoreSetting) bad.next();
            var value = (String) bad.next();
            assertThrows(IllegalArgumentException.class, () -> setting.parse(value), value);
        }
        assertThrows(IllegalArgumentException.class, () -> named("timeout"));
    }
}
