// Stand-in for Minecraft 1.21.11's net.minecraft.server.Main: the start, a dedicated server console over stdin/stdout.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * {@code Main <gameDir>}: starts the server on gameDir, then reads lines: {@code /command} (as the console),
 * {@code join NAME [level]}, {@code as NAME /command}, {@code click NAME N}, {@code suggest [NAME] /command},
 * {@code leave NAME}, {@code stop} (also at the end of input). Chat is printed as "[receiver] text".
 */
public final class Main {
    private static final String USAGE = "Type /command, join NAME [level], as NAME /command, click NAME N, "
            + "suggest [NAME] /command, leave NAME or stop";

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        // Takes the game directory as its only argument, where Minecraft's dedicated server Main
        // reads named options such as --nogui.
        if (args.length != 1) {
            System.err.println("Usage: java net.minecraft.server.Main <gameDir>");
            System.exit(2);
        }
        var server = DedicatedServer.start(Path.of(args[0]));
        say("Server started in " + Path.of(args[0]).toAbsolutePath().normalize() + ". " + USAGE);
        var input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // Here "stop" and the end of input end this loop without running a command, while
        // Minecraft's console sends stop as a command, and its console reader just ends when input
        // runs out.
        for (String line; (line = input.readLine()) != null && !line.strip().equals("stop"); ) {
            try {
                handle(server, line.stripLeading());
            } catch (RuntimeException failure) {
                say("Failed: " + failure);
            }
        }
        say("Stopping the server");
        server.stop();
        System.exit(0);
    }

    /** line: without leading blanks; trailing ones matter only to suggest. */
    private static void handle(DedicatedServer server, String line) {
        var words = line.strip().split("\\s+", 3);
        switch (words[0]) {
            case "" -> { }
            case "join" -> {
                if (words.length < 2) throw new IllegalArgumentException("join NAME [level]");
                server.join(words[1], words.length > 2 ? Integer.parseInt(words[2].strip()) : 0);
                say(words[1] + " joined");
            }
            case "as" -> {
                if (words.length < 3 || !words[2].startsWith("/")) throw new IllegalArgumentException("as NAME /command");
                server.command(player(server, words[1]).createCommandSourceStack(), words[2]);
            }
            case "click" -> {
                if (words.length < 3) throw new IllegalArgumentException("click NAME N");
                var player = player(server, words[1]);
                var clickables = player.clickables();
                int number = Integer.parseInt(words[2].strip());
                if (number < 1 || number > clickables.size()) {
                    throw new IllegalArgumentException(words[1] + " has no click target " + number
                            + " (the last batch has " + clickables.size() + ")");
                }
                server.click(player, clickables.get(number - 1));
            }
            case "suggest" -> {
                var rest = line.substring("suggest".length()).stripLeading();
                var player = rest.startsWith("/") ? null : player(server, rest.split("\\s+", 2)[0]);
                var command = player == null ? rest : rest.substring(rest.indexOf(' ') + 1).stripLeading();
                if (!command.startsWith("/")) throw new IllegalArgumentException("suggest [NAME] /command");
                var source = player == null ? server.createCommandSourceStack() : player.createCommandSourceStack();
                var suggestions = server.suggest(source, command);
                say("Suggestions: " + (suggestions.isEmpty() ? "(none)" : String.join(" | ", suggestions)));
            }
            case "leave" -> {
                if (words.length < 2) throw new IllegalArgumentException("leave NAME");
                server.leave(player(server, words[1]));
                say(words[1] + " left");
            }
            default -> {
                // Console commands must start with "/" here, while Minecraft's server console runs
                // them with or without the leading slash.
                if (!line.startsWith("/")) throw new IllegalArgumentException("Unknown input. " + USAGE);
                server.command(server.createCommandSourceStack(), line.strip());
            }
        }
    }

    private static ServerPlayer player(DedicatedServer server, String name) {
        var player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private static void say(String text) {
        System.out.println("[start] " + text);
    }
}
