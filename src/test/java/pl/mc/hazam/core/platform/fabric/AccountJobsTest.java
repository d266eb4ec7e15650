/*
 * Runs a started server with joined players and the console to cover sign-in by device code, the
 * account views, sign-out and the licence list. Sign-in is completed by an HTTP GET to the
 * verification address built from the code the console printed.
 */
package pl.mc.hazam.core.platform.fabric;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccountJobsTest {
    private static final String VERIFY = "https://api.accounts.example/v1/account/verify/?code=";
    @TempDir Path game;

    /** The device code that the console's sign-in screen shows. */
    private static String code(String out) {
        // Takes the first run of non-space characters after "Your code: " and throws if the output
        // has none.
        return Pattern.compile("Your code: (\\S+)").matcher(out).results().findFirst().orElseThrow().group(1);
    }

    @Test void job14Account() throws Exception {
        try (var s = StartedServer.start(game); var http = HttpClient.newHttpClient()) {
            // The two players join with different numeric arguments, and only Steve later receives
            // the ACTIVE notice.
            var steve = s.server.join("Steve", 4);
            var alex = s.server.join("Alex", 2);
            var out = s.console("/hc login", "verify/?code=");
            var code = code(out);
            var link = VERIFY + code;
            // Removing each row break and continuation prefix rejoins the link that the chat table
            // wrapped over several rows.
            assertTrue(out.replace("\n║ ", "").contains("Open the sign-in page" + link), out);
            out = s.as(alex, "/hc account", MenuJobsTest.pl(game, "account.state.PENDING"));
            // Another player's account view shows the pending state without revealing the code.
            assertFalse(out.contains(code), out);
            s.as(alex, "/hc login", "Incorrect argument");
            s.console("/hc login name:\"\"", "Invalid request. Use /hc login");
            // Requesting the link completes sign-in. The next checks wait for Steve to receive the
            // ACTIVE message and confirm that Alex did not.
            assertEquals(200, http.send(HttpRequest.newBuilder(URI.create(link)).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
            StartedServer.await(steve::received, 0, MenuJobsTest.pl(game, "account.state.ACTIVE"));
            assertFalse(StartedServer.text(alex.received(), 0).contains(MenuJobsTest.pl(game, "account.state.ACTIVE")));
            s.console("/hc account", "Signed in as owner");
            s.console("/hc menu", "Account - owner");
            out = s.console("/hc logout", "Main menu (/hc menu)");
            // After logout the console is back at the main menu, and no signed-in line remains.
            assertTrue(out.contains("Not signed in.") && !out.contains("Signed in as"), out);
            s.as(steve, "/hc menu", MenuJobsTest.pl(game, "core-menu.login"));
            // Clicking the login entry takes Steve to the connect-code text.
            s.click(steve, MenuJobsTest.pl(game, "core-menu.login"), MenuJobsTest.pl(game, "account.connect.code"));
        }
    }

    /** Job 15: the licence list the vendor stand-in computes once signed in, its refused choices, a bad field, the Refresh click. */
    @Test void job15Licenses() throws Exception {
        StartedServer.release(game, 3001);
        try (var s = StartedServer.start(game); var http = HttpClient.newHttpClient()) {
            var steve = s.server.join("Steve", 4);
            s.console("/hc licenses", "Sign in first: /hc login");
            var code = code(s.console("/hc login", "verify/?code="));
            http.send(HttpRequest.newBuilder(URI.create(VERIFY + code)).build(), HttpResponse.BodyHandlers.discarding());
            StartedServer.await(steve::received, 0, MenuJobsTest.pl(game, "account.state.ACTIVE"));
            var out = UpdateJobsTest.flat(s.console("/hc licenses", "Refresh"));
            // Once signed in, HC is listed as free and HWE as unsupported, with a buy link.
            assertTrue(out.contains("HC - free") && out.contains("HWE - unsupported") && out.contains("Buy a licence https://shop.example/"), out);
            s.console("/hc licenses action:choices product:HWE", "Licences are unavailable right now.");
            // activate without a licence field is refused as invalid.
            s.console("/hc licenses action:activate product:HWE", "Invalid fields. See /hc help.");
            s.as(steve, "/hc licenses", MenuJobsTest.pl(game, "licenses.state.UNSUPPORTED"));
            // Refresh redraws the list with the same unsupported state.
            s.click(steve, MenuJobsTest.pl(game, "licenses.refresh"), MenuJobsTest.pl(game, "licenses.state.UNSUPPORTED"));
        }
    }
}
