package pl.mc.hazam.core.platform.fabric;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;

import example.vendor.VendorServer;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;

/** Test helper: the vendor stand-in in this JVM and the mod started on the stand-in dedicated server, as the start joins them. */
final class StartedServer implements AutoCloseable {
    /**
     * Static and set once, so every test class in the JVM shares one vendor.
     */
    private static VendorServer vendor;
    final Path game;
    final DedicatedServer server;

    private StartedServer(Path game) {
        this.game = game;
        server = DedicatedServer.start(game);
    }

    /** Starts the vendor stand-in once a JVM, then the server over game/mods and the mod on the class path. */
    static StartedServer start(Path game) throws Exception {
        vendor();
        Files.createDirectories(game.resolve("mods"));
        return new StartedServer(game);
    }

    /**
     * Synchronized so that classes run in parallel still start only one; a missing vendor.dir
     * property makes Path.of throw NullPointerException.
     */
    static synchronized void vendor() throws Exception {
        if (vendor == null) vendor = VendorServer.start(Path.of("stubs/vendor/catalogue.json"),
                Files.createTempDirectory("hc-vendor"), Path.of(System.getProperty("vendor.dir")));
    }

    /** Puts the publisher stand-in's jar of a catalogue release (id as in its catalogue order) into game/mods. */
    static Path release(Path game, int id) throws Exception {
        vendor();
        // The file name holds the id, e.g. 2001 goes to game/mods/release-2001.jar.
        Path target = Files.createDirectories(game.resolve("mods")).resolve("release-" + id + ".jar");
        try (HttpClient client = HttpClient.newHttpClient()) {
            var response = client.send(HttpRequest.newBuilder(URI.create("https://api.publisher.example/v1/download/?id=" + id)).build(),
                    HttpResponse.BodyHandlers.ofFile(target));
            if (response.statusCode() != 200) throw new IllegalStateException("No release " + id);
        }
        return target;
    }

    /** Runs a command as the console and waits until the console was sent a line containing the expected text. */
    String console(String line, String expected) {
        // The count is taken before the command, so only replies sent after it are searched.
        int from = server.consoleMessages().size();
        server.command(server.createCommandSourceStack(), line);
        return await(server::consoleMessages, from, expected);
    }

    /** Runs a command as the player and waits until the player was sent a line containing the expected text. */
    String as(ServerPlayer player, String line, String expected) {
        int from = player.received().size();
        server.command(player.createCommandSourceStack(), line);
        return await(player::received, from, expected);
    }

    /** Clicks the last custom button whose label contains the text and waits for a line containing the expected text. */
    String click(ServerPlayer player, String label, String expected) {
        var messages = player.received();
        ClickEvent.Custom found = null;
        // Messages are searched from the newest; the first one holding a matching button ends the
        // search.
        for (int index = messages.size() - 1; index >= 0 && found == null; index--) found = button(messages.get(index), label);
        if (found == null) throw new AssertionError("No button " + label + " in:\n" + text(messages, 0));
        server.click(player, found);
        // Only lines sent after the click count, since the wait starts at the size before it.
        return await(player::received, messages.size(), expected);
    }

    private static ClickEvent.Custom button(Component message, String label) {
        var found = new ArrayList<ClickEvent.Custom>();
        message.visit((Style style, String text) -> {
            if (text.contains(label) && style.getClickEvent() instanceof ClickEvent.Custom custom) found.add(custom);
            return Optional.empty();
        }, Style.EMPTY);
        return found.isEmpty() ? null : found.getLast();
    }

    /**
     * Polls every 50 ms for up to 30 s; it returns all text from the start index, so callers can
     * check more than the expected line.
     */
    static String await(Supplier<List<Component>> messages, int from, String expected) {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (true) {
            var text = text(messages.get(), from);
            if (text.contains(expected)) return text;
            if (System.nanoTime() > deadline) throw new AssertionError("Expected \"" + expected + "\" in:\n" + text);
            try { Thread.sleep(50); } catch (InterruptedException interrupted) { throw new AssertionError(interrupted); }
        }
    }

    static String text(List<Component> messages, int from) {
        var text = new StringBuilder();
        // Math.min keeps subList valid when the list holds fewer messages than from.
        for (var message : messages.subList(Math.min(from, messages.size()), messages.size())) text.append(message.getString()).append('\n');
        return text.toString();
    }

    /**
     * Servers a test already stopped are left alone.
     */
    @Override public void close() { if (!server.isStopped()) server.stop(); }
}
