/*
 * Checks the usage-statistics reporter only through what the server writes to standard error. One
 * catalogue release and a generated jar with product code ZZT are installed. The log must then
 * show the excluded and skipped products and an accepted receipt, and the statistics folder must
 * hold a valid installation id and an authentication file. Turning the setting off and on again
 * must produce a second receipt.
 */
package pl.mc.hazam.core.platform.fabric;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 18: the signed hourly report after the policy answer, its receipt logged, stopped and resumed by the setting. */
class StatisticsJobsTest {
    /**
     * A static buffer that keeps all stderr output of the test, from before the start until the
     * finally block.
     */
    static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

    /**
     * Polls every 50 ms and fails after 30 seconds, printing the whole log.
     */
    static void logged(String expected) throws InterruptedException {
        for (long end = System.nanoTime() + 30_000_000_000L; !LOG.toString().contains(expected); Thread.sleep(50))
            if (System.nanoTime() > end) fail("Expected \"" + expected + "\" in:\n" + LOG);
    }

    @Test void signedReportIsReceiptedUntilDisabled(@TempDir Path game) throws Exception {
        var err = System.err;
        System.setErr(new PrintStream(LOG, true));
        try {
            StartedServer.release(game, 4001);
            UpdateJobsTest.jar(Files.createDirectories(game.resolve("mods")).resolve("zzt.jar"), "zz_test", "1.0.0-BETA.1", "ZZT", "");
            try (var hc = StartedServer.start(game)) {
                var root = game.resolve("config/hazam-core/statistics");
                logged("Usage statistics excluded special products=HH");
                logged("Usage statistics skipped products=ZZT");
                logged("Usage statistics receipt: status=accepted products=HC ignored= hour_utc=");
                // UUID.fromString throws if the stored id is not a UUID.
                UUID.fromString(Files.readString(root.resolve("installation-id.txt")).trim());
                assertTrue(Files.exists(root.resolve("authentication.json")));
                hc.server.command(hc.server.createCommandSourceStack(), "/hc edit parameter:statistics new:false");
                logged("Usage statistics disabled");
                hc.server.command(hc.server.createCommandSourceStack(), "/hc edit parameter:statistics new:true");
                // Splitting with -1 keeps trailing parts, so three parts mean two receipts.
                for (long end = System.nanoTime() + 30_000_000_000L; LOG.toString().split("receipt: status=", -1).length < 3; Thread.sleep(50))
                    if (System.nanoTime() > end) fail("No second receipt in:\n" + LOG);
                // The same identity and key again: that hour's report is already known, unless the hour has just turned.
                var receipts = LOG.toString().split("receipt: status=", -1);
                // Passes if the second receipt says already_received. It also passes if the first
                // 20 characters after its hour_utc= differ from the first receipt's.
                assertTrue(receipts[2].startsWith("already_received") || !receipts[2].split("hour_utc=")[1].startsWith(receipts[1].split("hour_utc=")[1].substring(0, 20)), LOG::toString);
            }
        } finally { System.setErr(err); }
    }
}
