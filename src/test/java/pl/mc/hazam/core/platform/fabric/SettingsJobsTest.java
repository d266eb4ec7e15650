/*
 * Checks config editing on one shared server. The installed config equals the bundled resource,
 * /hc edit changes only the value and keeps the user's comment, invalid edits leave the file
 * unchanged, reload refuses an out-of-range interval, and switching the global language notifies
 * observers and changes the menu texts.
 */
package pl.mc.hazam.core.platform.fabric;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;
import pl.mc.hazam.core.api.localization.GlobalLanguage;

/**
 * Jobs run by name (job12Edit, job12Reload, job13GlobalLanguage), and each starts from the file
 * the previous job left.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class SettingsJobsTest {
    @TempDir static Path game;
    static StartedServer s;
    static ServerPlayer steve;
    static Path config;

    @BeforeAll static void start() throws Exception {
        s = StartedServer.start(game);
        steve = s.server.join("Steve", 4);
        config = game.resolve("config/hazam-core/config.yml");
    }

    @AfterAll static void stop() { s.close(); }

    static String pl(String key) { return MenuJobsTest.pl(game, key); }

    @Test void job12Edit() throws Exception {
        String bundled;
        try (var in = SettingsJobsTest.class.getResourceAsStream("/hc/config.yml")) { bundled = new String(in.readAllBytes()); }
        assertEquals(bundled, Files.readString(config));
        // A trailing comment is added to prove that an edit rewrites only the value.
        Files.writeString(config, bundled = bundled.replace("debug: false", "debug: false # mine"));
        assertTrue(MenuJobsTest.flat(s.console("/hc edit parameter:debug new:true", "parameter:debug new:false)")).contains("Debug log - on - [edit] (/hc edit parameter:debug new:false)"));
        var changed = bundled.replace("debug: false", "debug: true");
        assertEquals(changed, Files.readString(config));
        // These are rejected: a non-boolean value, an interval of 4, an unknown key and a missing
        // new value. The file stays as it was.
        for (var bad : List.of("parameter:debug new:maybe", "parameter:check-interval-minutes new:4", "parameter:nope new:true", "parameter:debug"))
            s.console("/hc edit " + bad, "Invalid setting.");
        assertEquals(changed, Files.readString(config));
        s.as(steve, "/hc settings", pl("core-menu.settings-title"));
        s.click(steve, pl("settings.edit"), pl("settings.applied"));
        // The settings button switches the last "enabled: true" in the file. 13 is the length of
        // that text, so the expected file is the changed text with only that occurrence turned
        // into "enabled: false".
        int i = changed.lastIndexOf("enabled: true");
        assertEquals(changed.substring(0, i) + "enabled: false" + changed.substring(i + 13), Files.readString(config));
    }

    @Test void job12Reload() throws Exception {
        Files.writeString(config, Files.readString(config).replace("check-interval-minutes: 30", "check-interval-minutes: 60"));
        s.console("/hc reload", "Check interval - 60 min");
        // An interval of 2 is refused on reload, and the reply still shows 60.
        Files.writeString(config, Files.readString(config).replace("check-interval-minutes: 60", "check-interval-minutes: 2"));
        var out = s.console("/hc reload", "Check interval");
        assertTrue(out.contains("Settings not changed") && out.contains("Check interval - 60 min"), out);
        // Puts back 60, so the file is valid for the next job.
        Files.writeString(config, Files.readString(config).replace("check-interval-minutes: 2", "check-interval-minutes: 60"));
    }

    @Test void job13GlobalLanguage() throws Exception {
        var told = new ArrayList<String>();
        try (var ignored = GlobalLanguage.observe(told::add)) {
            // An unknown language file is not applied, and the config keeps PL_pl.yml.
            s.console("/hc edit parameter:global-language new:XX_xx.yml", "Settings not changed");
            assertTrue(Files.readString(config).contains("language: PL_pl.yml"));
            s.as(steve, "/hc menu", pl("core-menu.products"));
            s.console("/hc edit parameter:global-language new:EN_us.yml", "Settings applied.");
            // The observer is told exactly once, with the new file name; try-with-resources closes
            // it afterwards.
            assertEquals(List.of("EN_us.yml"), told);
            assertTrue(Files.readString(config).contains("language: EN_us.yml"));
            s.as(steve, "/hc menu", "Installed products");
        }
    }
}
