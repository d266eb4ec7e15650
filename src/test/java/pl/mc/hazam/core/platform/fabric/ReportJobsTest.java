/*
 * Takes one player through the bug-report flow on a new server: the console is refused, sending an
 * empty report is refused, a product is chosen, fields are edited and a tab is rejected, a preview
 * is shown, and sending asks for confirmation. Appending text after the confirm prompt makes that
 * prompt expire, so a second send and confirm are needed before report HC-00001 is created.
 */
package pl.mc.hazam.core.platform.fabric;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ReportJobsTest {
    @TempDir Path game;

    @Test void job17Report() throws Exception {
        try (var s = StartedServer.start(game)) {
            var alex = s.server.join("Alex", 2);
            s.console("/hc report", "Bug reports are written by players");
            s.as(alex, "/hc report", pl("report.choose"));
            s.click(alex, pl("report.send"), pl("report.incomplete"));
            s.click(alex, pl("report.choose"), "HC - 1.0.0-BETA.1");
            s.click(alex, pl("report.select"), "HC");
            s.as(alex, "/hc report edit field:title value:Crash on start", "Crash on start");
            s.as(alex, "/hc report edit field:title value:\"a\\tb\"", pl("report.invalid_value"));
            // The newline is kept, but chat shows it as a space after the reply is flattened.
            s.as(alex, "/hc report edit field:description value:\"Line one\\nLine two\"", "Line one Line two");
            var out = s.click(alex, pl("report.preview"), "Line two");
            assertTrue(out.contains("Crash on start") && out.contains("HC"), out);
            s.click(alex, pl("report.send"), pl("report.confirm_title"));
            s.as(alex, "/hc report append value:Line three", "Line two Line three");
            s.click(alex, pl("report.confirm"), pl("report.expired"));
            s.click(alex, pl("report.send"), pl("report.confirm_title"));
            s.click(alex, pl("report.confirm"), pl("report.success", "HC-00001"));
        }
    }

    /**
     * Texts are read from this test's own game directory.
     */
    String pl(String key, Object... args) { return MenuJobsTest.pl(game, key, args); }
}
