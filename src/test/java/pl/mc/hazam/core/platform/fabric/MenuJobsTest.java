/*
 * Drives help, menu, news, product and update-notice commands against one server that is started
 * once and shared by the whole class, with the console and three players joined with 4, 2 and 0 as
 * the second join argument. The help job shows that these numbers give different command access.
 * Setup writes an old-style config, puts five catalogue release jars into game/mods and captures
 * standard error only while the server starts, so that the startup line can be checked later.
 * Tests share server state, so each job sees the messages, clicks and joins of the jobs before it.
 * Polish texts are compared by their first characters only.
 */
package pl.mc.hazam.core.platform.fabric;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.server.level.ServerPlayer;
import pl.mc.hazam.core.modules.configuration.CoreConfiguration;
import pl.mc.hazam.core.modules.localization.CoreMessages;

/**
 * Jobs run sorted by method name, so the zero-padded job01 to job05 run before job20, which
 * rejoins Steve.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class MenuJobsTest {
    /**
     * A static temp directory, so every job works on the same game directory and the same files.
     */
    @TempDir static Path game;
    static StartedServer s;
    static ServerPlayer steve, alex, bob;
    /**
     * Receives System.err only during the start, so job01 can search it for the startup line.
     */
    static final ByteArrayOutputStream log = new ByteArrayOutputStream();
    /**
     * This config has no statistics section. job01 expects the start to keep the 60-minute
     * interval, add statistics.enabled true and store this exact text in config-backups.
     */
    static final String OLD = "language: PL_pl.yml\nupdates:\n  check-interval-minutes: 60\n";

    @BeforeAll static void start() throws Exception {
        // The file is written before the start, so the start finds and upgrades it.
        Files.writeString(Files.createDirectories(game.resolve("config/hazam-core")).resolve("config.yml"), OLD);
        // The jars are installed before the start, so its product scan counts them; job01 expects
        // products=6.
        for (int id : new int[] {2001, 3001, 4001, 5002, 6001}) StartedServer.release(game, id);
        var err = System.err;
        // An autoflushing stream, so the text is already in the buffer when it is read; the
        // finally restores stderr even if the start throws.
        System.setErr(new PrintStream(log, true));
        try { s = StartedServer.start(game); } finally { System.setErr(err); }
        // The server thread is held while the start's release check ends, so Steve joins with its result queued behind him.
        s.server.execute(() -> { try { Thread.sleep(3000); } catch (InterruptedException e) { } });
        steve = s.server.join("Steve", 4);
        alex = s.server.join("Alex", 2);
        bob = s.server.join("Bob", 0);
    }

    /**
     * Stops the server once, after every job has run.
     */
    @AfterAll static void stop() { s.close(); }

    /** The start of the player's text: long texts are wrapped in chat. */
    static String pl(Path game, String key, Object... args) {
        // The language file is loaded from the installed config on every call. The text is cut to
        // at most 24 characters: a 40-character text gives its first 24, and a 10-character text
        // is kept whole through Math.min. IOException becomes an AssertionError, so callers need
        // no throws clause.
        try { var t = CoreMessages.load(game.resolve("config/hazam-core"), "PL_pl.yml").text(false, key, args); return t.substring(0, Math.min(24, t.length())); }
        catch (java.io.IOException e) { throw new AssertionError(e); }
    }

    /**
     * Uses this class's game directory; other test classes call the three-argument form with their
     * own directory.
     */
    static String pl(String key, Object... args) { return pl(game, key, args); }

    /**
     * Wrapped chat lines continue with "\n║ ", so "a\n║ b" becomes "a b" and contains checks work
     * across a wrap.
     */
    static String flat(String text) { return text.replace("\n║ ", " "); }

    @Test void job01Start() throws Exception {
        var root = game.resolve("config/hazam-core");
        assertTrue(Files.isRegularFile(root.resolve("languages/EN_us.yml")) && Files.isRegularFile(root.resolve("languages/PL_pl.yml")));
        var config = CoreConfiguration.yaml(root.resolve("config.yml"));
        assertEquals(60, ((Map<?, ?>) config.get("updates")).get("check-interval-minutes"));
        assertEquals(true, ((Map<?, ?>) config.get("statistics")).get("enabled"));
        // The backup directory is expected to hold the old text; its first listed file is compared
        // with OLD.
        try (var backups = Files.list(root.resolve("config-backups"))) { assertEquals(OLD, Files.readString(backups.findFirst().orElseThrow())); }
        assertTrue(log.toString().contains("HazaM Core 1.0.0-BETA.1 started: engine=FABRIC, minecraft=1.21.11, products=6"), log.toString());
        var out = flat(s.console("/hc products", "Main menu (/hc menu)"));
        assertTrue(out.contains("Detected products - 6") && out.contains("HC - BETA_001 - BASIC - hazam_core")
                && out.contains("HMM - BETA_001 - BASIC - multiworld_hazam_manager"), out);
    }

    /**
     * The console sees admin commands, Alex gets help without update, logout or edit, and Bob
     * cannot use /hc at all. The dispatcher hides nodes whose requirement fails, so Bob gets the
     * unknown-command reply.
     */
    @Test void job02Help() {
        var out = s.console("/hc", "HazaM Core commands");
        assertTrue(out.contains("/hc update status") && out.contains("/hc logout") && out.contains("/hc edit parameter:K"), out);
        out = s.as(alex, "/hc help", pl("chat.help-title"));
        assertTrue(out.contains("/hc products") && !out.contains("/hc update status") && !out.contains("/hc logout")
                && !out.contains("/hc edit"), out);
        out = s.as(bob, "/hc", "Unknown or incomplete command");
        assertFalse(out.contains(pl("chat.help-title")), out);
    }

    @Test void job03MainMenu() {
        var out = s.console("/hc menu", "Website");
        assertTrue(out.contains("Installed products (/hc products)") && out.contains("Settings (/hc settings)")
                && out.contains("Sign in (/hc login)") && out.contains("https://core-vendor.example/"), out);
        s.as(steve, "/hc menu", pl("core-menu.news"));
        s.click(steve, pl("core-menu.settings"), pl("core-menu.settings-title"));
        s.as(steve, "/hc menu", pl("core-menu.news"));
        s.click(steve, pl("core-menu.news"), pl("core-menu.news-pending"));
        int before = bob.received().size();
        // Steve's last button that carries a non-empty "view" key is clicked as Bob; Bob's message
        // count must not change.
        s.server.click(bob, button(steve, "view").orElseThrow());
        assertEquals(before, bob.received().size());
    }

    @Test void job04News() {
        s.console("/hc news", "No news yet.");
        s.as(alex, "/hc news", pl("core-menu.news-pending"));
    }

    /**
     * Page 1 lists HC and HMM with a remove link, and HWE is on page 2. A click on next opens page
     * 2 of 2, which has no HMM.
     */
    @Test void job05Products() {
        var out = flat(s.console("/hc products page:1", "Main menu (/hc menu)"));
        assertTrue(out.contains("HC - BETA_001 - BASIC - hazam_core - required")
                && out.contains("Remove (/hc library action:remove category:free page:1 product:HMM origin:products)"), out);
        assertFalse(out.contains("HWE"), out);
        s.as(steve, "/hc products", pl("menu.next"));
        out = s.click(steve, pl("menu.next"), pl("navigation.menu"));
        assertTrue(out.contains("HWE - RELEASE_001 - PRO") && out.contains(pl("menu.changes-page", 2, 2)) && !out.contains("HMM"), out);
        out = s.as(alex, "/hc products page:2", "HWE");
        // Alex sees page 2 without any remove action.
        assertFalse(out.contains(pl("library.remove")), out);
        // Zero, a non-number and 1001 each get the same reply, which gives the valid range 1 to
        // 1000.
        for (var page : new String[] {"0", "x", "1001"}) s.console("/hc products page:" + page, "Invalid page. Use page:N (1-1000).");
    }

    /**
     * The HMM notice reaches Steve and Alex once each and Bob not at all. A confirm token is taken
     * from Steve's button. After Steve leaves and joins again, the new player object gets the
     * notice once more, and the old token is answered with the expired text.
     */
    @Test void job20Players() {
        var notice = "HMM BETA_002 - ";
        s.as(steve, "/hc updates", "BETA_002");
        assertEquals(1, count(steve, notice));
        assertEquals(1, count(alex, notice));
        assertEquals(0, count(bob, notice));
        s.as(steve, "/hc update product:HMM", pl("update-confirm"));
        // getStringOr gives "" when the payload has no token key.
        var token = ((CompoundTag) button(steve, "token").orElseThrow().payload().orElseThrow()).getStringOr("token", "");
        s.server.leave(steve);
        steve = s.server.join("Steve", 4);
        assertEquals(1, count(steve, notice));
        s.as(steve, "/hc update product:HMM confirm:" + token, pl("update-expired"));
    }

    /**
     * Counts every message the player has received so far that contains the text, not only the
     * newest ones.
     */
    static long count(ServerPlayer player, String text) {
        return player.received().stream().filter(m -> m.getString().contains(text)).count();
    }

    /** The last custom click target whose payload holds the non-empty key. */
    static Optional<ClickEvent.Custom> button(ServerPlayer player, String key) {
        // A one-element array, because the lambda cannot assign a local variable; each later match
        // overwrites it, so the last one wins.
        var found = new ClickEvent.Custom[1];
        for (var message : player.received()) message.visit((style, text) -> {
            if (style.getClickEvent() instanceof ClickEvent.Custom c && c.payload().orElse(null) instanceof CompoundTag t
                    && !t.getStringOr(key, "").isEmpty()) found[0] = c;
            // An empty result tells visit to keep going, so every styled part of every message is
            // checked.
            return Optional.empty();
        }, net.minecraft.network.chat.Style.EMPTY);
        return Optional.ofNullable(found[0]);
    }
}
