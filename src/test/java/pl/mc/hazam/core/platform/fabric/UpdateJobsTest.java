/*
 * Takes the HMM product through its update lifecycle on one game directory: a release check,
 * changelog pages, preparing from the console and by click, cancelling, applying when the server
 * stops, and rolling back in a second server. Setup installs two catalogue release jars and two
 * generated jars, one declaring a dependency and one with the version "dev", and records the hash
 * of the HMM jar. Between steps the test reads the HMM.json journal under
 * config/hazam-core/updates to check its state. Each step depends on what the steps before it
 * left.
 */
package pl.mc.hazam.core.platform.fabric;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.core.modules.localization.CoreMessages;
import pl.mc.hazam.core.modules.updates.UpdateFiles;

/** Jobs 6-11 on one game dir: check, changelog, prepare, queue, apply on stop, then rollback in a second server. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class UpdateJobsTest {
    @TempDir static Path game;
    static StartedServer hc;
    static Path hmm, updates;
    static String original;
    static CoreMessages pl;
    static ServerPlayer alex;

    @BeforeAll static void start() throws Exception {
        hmm = StartedServer.release(game, 2001);
        StartedServer.release(game, 5001);
        // The hash before any change; the backup after applying and the jar after rollback must
        // both match it.
        original = UpdateFiles.sha256(hmm);
        // The fragment is raw JSON added after the custom member, so it starts with a comma.
        jar(game.resolve("mods/zzt.jar"), "zz_test", "1.0.0-BETA.1", "ZZT", ",\"depends\":{\"hazam_auto_backup\":\"1.0.0-RELEASE.1\"}");
        jar(game.resolve("mods/zzu.jar"), "zz_dev", "dev", "ZZU", "");
        hc = StartedServer.start(game);
        updates = game.resolve("config/hazam-core/updates");
        pl = CoreMessages.load(game.resolve("config/hazam-core"), "PL_pl.yml");
    }

    @AfterAll static void stop() { hc.close(); }

    /**
     * Writes a zip that holds only fabric.mod.json. For example, ("zz_dev", "dev", "ZZU", "")
     * gives
     * {"schemaVersion":1,"id":"zz_dev","version":"dev","custom":{"hazam_product":{"code":"ZZU","edition":"BASIC"}}}.
     */
    static void jar(Path file, String id, String version, String code, String more) throws Exception {
        try (var zip = new ZipOutputStream(Files.newOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("fabric.mod.json"));
            zip.write(("{\"schemaVersion\":1,\"id\":\"" + id + "\",\"version\":\"" + version
                    + "\",\"custom\":{\"hazam_product\":{\"code\":\"" + code + "\",\"edition\":\"BASIC\"}}" + more + "}").getBytes());
        }
    }

    static String flat(String text) { return text.replace("\n\u2551 ", " "); }

    /**
     * Throws if HMM.json does not exist yet.
     */
    static JsonObject journal() throws Exception {
        return JsonParser.parseString(Files.readString(updates.resolve("HMM.json"))).getAsJsonObject();
    }

    static String state() throws Exception { return journal().get("state").getAsString(); }

    @Test @Order(1) void releaseCheck() {
        // The wait ends on ZZU, the last of the four rows checked.
        var text = flat(hc.console("/hc updates", "ZZU"));
        for (var row : new String[] {"HC - up to date - BETA_001", "HMM - update available BETA_001 \u2192 BETA_002",
                "ZZT - no release - BETA_001", "ZZU - unknown version - dev"}) assertTrue(text.contains(row), text);
        alex = hc.server.join("Alex", 2);
        // Reads from index 0, because every message since Alex joined counts, including the HAB
        // notice.
        StartedServer.await(alex::received, 0, pl.text(false, "menu.notice", "HAB RELEASE_002"));
    }

    @Test @Order(2) void changelog() {
        // Page 2 holds only the older entries; the first page's "Worlds can" line must not be
        // there.
        var page = flat(hc.console("/hc changes product:HMM page:2", "Page 2/2"));
        assertTrue(page.contains("Fixed: portal links were lost after a reload.") && !page.contains("Worlds can"), page);
        hc.as(alex, "/hc updates", pl.text(false, "menu.changes"));
        hc.click(alex, pl.text(false, "menu.changes"), "Worlds can be unloaded");
        hc.click(alex, pl.text(false, "menu.next"), "Polish translation updated.");
    }

    @Test @Order(3) void prepareFromConsole() throws Exception {
        assertTrue(flat(hc.console("/hc update product:HMM", "confirm:yes")).contains("Confirm with: /hc update product:HMM confirm:yes"));
        hc.console("/hc update product:HMM confirm:" + UUID.randomUUID(), "The approval expired or is invalid.");
        hc.console("/hc update product:HMM confirm:yes", "HMM: update queued");
        var plan = journal();
        // The same release is downloaded into a separate ref folder to get the expected hash. The
        // journal's target hash and the downloaded .bin must both equal it.
        var sha = UpdateFiles.sha256(StartedServer.release(game.resolve("ref"), 2002));
        assertEquals(List.of("PREPARED", sha, sha), List.of(plan.get("state").getAsString(), plan.get("targetSha").getAsString(),
                UpdateFiles.sha256(updates.resolve("downloads/HMM-" + sha + ".bin"))));
        // A second update is refused while HMM is prepared.
        hc.console("/hc update product:HMM", "Update failed: a change is already");
        hc.console("/hc update product:HAB", "confirm:yes");
        // HAB fails verification and leaves no journal.
        hc.console("/hc update product:HAB confirm:yes", "Update failed: verification failed");
        assertFalse(Files.exists(updates.resolve("HAB.json")));
    }

    @Test @Order(4) void queue() throws Exception {
        hc.console("/hc update status", "HMM - queued");
        // The cancel is checked in both the journal state and the status listing.
        hc.console("/hc update cancel product:HMM", "HMM: the queued change was");
        assertEquals("CANCELLED", state());
        hc.console("/hc update status", "HMM - cancelled");
    }

    @Test @Order(5) void prepareByClick() throws Exception {
        var steve = hc.server.join("Steve", 4);
        hc.as(steve, "/hc updates", pl.text(false, "menu.download"));
        // The expected text is cut to 20 characters so that chat wrapping cannot break the match.
        hc.click(steve, pl.text(false, "menu.download"), pl.text(false, "update-prepared", "HMM").substring(0, 20));
        assertEquals("PREPARED", state());
    }

    @Test @Order(6) void applyAfterStop() throws Exception {
        // Stopping applies the queued change: the jar reports 1.0.0-BETA.2, and the backup named
        // after the original hash holds the original bytes.
        hc.server.stop();
        assertEquals("1.0.0-BETA.2", UpdateFiles.jarDescriptor(hmm).get("version").getAsString());
        assertEquals(original, UpdateFiles.sha256(updates.resolve("backups/HMM-" + original + ".jar.backup")));
        assertEquals("APPLIED", state());
    }

    @Test @Order(7) void rollbackInNextServer() throws Exception {
        // hc is reassigned, so AfterAll closes this second server; close skips stop when the
        // server has already stopped.
        hc = StartedServer.start(game);
        hc.console("/hc updates", "HMM - up to date - BETA_002");
        // HAB was never applied, so it has no backup.
        hc.console("/hc update rollback product:HAB", "Update failed: no backup to roll back to");
        assertTrue(flat(hc.console("/hc update rollback product:HMM", "confirm:yes")).contains("Target - BETA_001"));
        // The rollback prompt is confirmed with the update command.
        hc.console("/hc update product:HMM confirm:yes", "HMM: rollback queued");
        // Stopping applies the rollback, and the jar's hash returns to the original.
        hc.server.stop();
        assertEquals(original, UpdateFiles.sha256(hmm));
    }
}
