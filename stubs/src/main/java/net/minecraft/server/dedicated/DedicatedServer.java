// Stand-in for Minecraft 1.21.11's net.minecraft.server.dedicated.DedicatedServer: the start's server, driven by calls instead of a network.
package net.minecraft.server.dedicated;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestion;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Supplier;

import net.fabricmc.api.DedicatedServerModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.EventFactory;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public final class DedicatedServer extends MinecraftServer {
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    private DedicatedServer() {
    }

    /**
     * Loads the mods of gameDir/mods (and of the class path), applies their mixins, calls their "server" entrypoints,
     * fires command registration, then starts the server thread and returns once SERVER_STARTED has run on it.
     * One server a JVM at a time: stop the previous one first (a new start forgets the old listeners).
     */
    public static DedicatedServer start(Path gameDir) {
        EventFactory.clearAll();
        var loader = FabricLoader.boot(gameDir);
        var thread = Thread.currentThread();
        var previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader.classLoader());
        try {
            TailMixins.apply(loader.classLoader(), loader.mixinConfigs());
            for (var container : loader.getEntrypointContainers("server", DedicatedServerModInitializer.class)) {
                container.getEntrypoint().onInitializeServer();
            }
            var server = new DedicatedServer();
            CommandRegistrationCallback.EVENT.invoker().register(server.dispatcher, new CommandBuildContext() {},
                    Commands.CommandSelection.DEDICATED);
            server.startServerThread(loader.classLoader());
            return server;
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /** A player with the given permission level joins: placed in the player list, then JOIN fires (on the server thread). */
    public ServerPlayer join(String name, int level) {
        if (!name.matches("[A-Za-z0-9_]{1,16}")) throw new IllegalArgumentException("Invalid player name: " + name);
        return call(() -> {
            // Vanilla disconnects the session already online on a duplicate login; this stub
            // refuses the new player instead.
            if (getPlayerList().getPlayerByName(name) != null) throw new IllegalArgumentException(name + " is already online");
            var player = new ServerPlayer(this, name, level);
            var listener = new ServerGamePacketListenerImpl(this, player);
            getPlayerList().placeNewPlayer(player);
            ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, new PacketSender() {}, this);
            return player;
        });
    }

    /** The player leaves: DISCONNECT fires, then the player is removed from the player list (on the server thread). */
    public void leave(ServerPlayer player) {
        call(() -> {
            if (getPlayerList().getPlayer(player.getUUID()) != player) throw new IllegalArgumentException("Not online");
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, this);
            getPlayerList().remove(player);
            return null;
        });
    }

    /** Runs a typed command line (leading "/" optional) as the source on the server thread; errors go to the source. */
    public int command(CommandSourceStack source, String line) {
        var input = line.startsWith("/") ? line.substring(1) : line;
        return call(() -> {
            try {
                return dispatcher.execute(input, source);
            } catch (CommandSyntaxException failure) {
                source.sendFailure(Component.literal(failure.getRawMessage()));
                if (failure.getContext() != null) {
                    var end = Math.min(input.length(), failure.getCursor());
                    source.sendFailure(Component.literal(failure.getContext().replace("<--[HERE]", ""))
                            .withStyle(ChatFormatting.GRAY)
                            .append(Component.literal(input.substring(end)).withStyle(ChatFormatting.RED))
                            .append(Component.literal("<--[HERE]").withStyle(ChatFormatting.RED)));
                }
                return 0;
            } catch (RuntimeException failure) {
                // Vanilla sends this as a translatable component; this stub sends a plain literal.
                source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
                System.err.println("[Server thread/ERROR] Command exception: /" + input);
                failure.printStackTrace();
                return 0;
            }
        });
    }

    /** The texts suggested for completing a partly typed command line (leading "/" optional) for the source. */
    public List<String> suggest(CommandSourceStack source, String line) {
        var input = line.startsWith("/") ? line.substring(1) : line;
        return call(() -> dispatcher.getCompletionSuggestions(input, source)).join().getList().stream()
                .map(Suggestion::getText).toList();
    }

    /** The player clicks a custom click target: its packet goes through the player's connection on the server thread. */
    public void click(ServerPlayer player, ClickEvent.Custom click) {
        call(() -> {
            player.connection.handleCustomClickAction(new ServerboundCustomClickActionPacket(click.id(), click.payload()));
            return null;
        });
    }

    /** Everything the console was sent. */
    public List<Component> consoleMessages() {
        return List.copyOf(consoleMessages);
    }

    /** Stops as Minecraft does: the ticks end, then SERVER_STOPPING and SERVER_STOPPED run on the server thread; waits for them. */
    public void stop() {
        if (isSameThread()) throw new IllegalStateException("stop() waits for the server thread");
        halt(true);
    }

    /** Runs the task on the server thread and waits for its result; its failure is thrown here. */
    private <T> T call(Supplier<T> task) {
        var result = new CompletableFuture<T>();
        execute(() -> {
            try {
                result.complete(task.get());
            } catch (Throwable failure) {
                result.completeExceptionally(failure);
            }
        });
        try {
            return result.join();
        } catch (CompletionException failure) {
            if (failure.getCause() instanceof RuntimeException cause) throw cause;
            if (failure.getCause() instanceof Error cause) throw cause;
            throw failure;
        }
    }
}
