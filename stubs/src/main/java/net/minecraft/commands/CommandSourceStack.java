// Stand-in for Minecraft 1.21.11's net.minecraft.commands.CommandSourceStack (the console or a player, with a permission level): only what HazaM Core and the start call.
package net.minecraft.commands;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerPlayer player;
    private final int permissionLevel;

    /** The console when player is null. */
    public CommandSourceStack(MinecraftServer server, ServerPlayer player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    /** Null for the console. */
    public Entity getEntity() {
        return player;
    }

    /** Null for the console. */
    public ServerPlayer getPlayer() {
        return player;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** Sends the message to this source; the stand-in never broadcasts to operators. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToOps) {
        sendSystemMessage(message.get());
    }

    public void sendFailure(Component message) {
        sendSystemMessage(Component.empty().append(message).withStyle(ChatFormatting.RED));
    }

    private void sendSystemMessage(Component message) {
        if (player == null) server.sendSystemMessage(message);
        else player.sendSystemMessage(message);
    }
}
