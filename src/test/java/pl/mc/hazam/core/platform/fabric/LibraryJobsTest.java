/*
 * Uses the library commands on a started server, both from the console and as a player, then stops
 * the server. It then checks the mods directory to confirm that the queued install and removal
 * were carried out. The paid install fails and leaves no journal file for HWE.
 */
package pl.mc.hazam.core.platform.fabric;

import static org.junit.jupiter.api.Assertions.*;
import static pl.mc.hazam.core.platform.fabric.UpdateJobsTest.flat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pl.mc.hazam.core.modules.localization.CoreMessages;

/** Job 16: signed catalogue pages, an install and a confirmed removal queued for the stop, a paid download refused. */
class LibraryJobsTest {
    @Test void libraryQueuesInstallAndRemovalForTheStop(@TempDir Path game) throws Exception {
        StartedServer.release(game, 5002);
        try (var hc = StartedServer.start(game)) {
            // Loads the PL_pl.yml messages, so the player checks compare against the text the
            // player actually sees.
            var pl = CoreMessages.load(game.resolve("config/hazam-core"), "PL_pl.yml");
            var categories = flat(hc.console("/hc library", "Demo"));
            // Item counts per category on page 1, as the library overview prints them.
            for (var count : List.of("free page:1): 4", "paid page:1): 1", "special page:1): 1", "demo page:1): 0"))
                assertTrue(categories.contains(count), categories);
            var free = flat(hc.console("/hc library action:list category:free", "HazaM Chat"));
            assertTrue(free.contains("2. HazaM Core - FABRIC MC 1.21.11 required")
                    && free.contains("Install (/hc library action:install category:free page:1 product:HCH)"), free);
            var info = flat(hc.console("/hc library action:info category:free product:HCH", "catalog.example"));
            assertTrue(info.contains("HCH_FABRIC_MC-1.21.11_BETA_004.jar") && info.contains("https://catalog.example/hazam-chat/"), info);
            hc.console("/hc library action:install category:free product:HCH", "HCH queued for the next server stop.");
            hc.console("/hc library action:install category:paid product:HWE", "The library action failed.");
            var steve = hc.server.join("Steve", 4);
            hc.as(steve, "/hc library action:remove product:HAB", pl.text(false, "library.confirm"));
            // A confirm with a random token is refused; only clicking the prompt's confirm entry
            // prepares the removal.
            hc.as(steve, "/hc library action:confirm product:HAB token:" + UUID.randomUUID(), pl.text(false, "library.failed").substring(0, 20));
            // Only the first 20 characters of each message are compared.
            hc.click(steve, pl.text(false, "library.confirm"), pl.text(false, "library.prepared", "HAB").substring(0, 20));
            hc.server.stop();
        }
        try (var files = Files.list(game.resolve("mods"))) {
            // After the stop, HAB's JAR is gone and the HCH JAR is the only file left.
            assertEquals(List.of("HCH_FABRIC_MC-1.21.11_BETA_004.jar"), files.map(file -> file.getFileName().toString()).toList());
        }
        assertFalse(Files.exists(game.resolve("config/hazam-core/updates/HWE.json")));
    }
}
