// Stand-in for Minecraft 1.21.11's net.minecraft.server.level.ServerPlayer: only what HazaM Core and the start call.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.ChatLines;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

public class ServerPlayer extends Entity {
    public ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final String name;
    private final int permissionLevel;
    private final List<Component> received = new CopyOnWriteArrayList<>();
    private final List<ClickEvent.Custom> clickables = new ArrayList<>();
    private long batch = -1;

    /** An offline-mode player: its UUID is derived from its name, its permission level fixed. */
    public ServerPlayer(MinecraftServer server, String name, int permissionLevel) {
        super(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
        this.server = server;
        this.name = name;
        this.permissionLevel = permissionLevel;
    }

    public Component getName() {
        return Component.literal(name);
    }

    public CommandSourceStack createCommandSourceStack() {
        // Vanilla's source also carries the player's position, rotation, level and name; this one
        // carries only server, player and permission level.
        return new CommandSourceStack(server, this, permissionLevel);
    }

    /** Records and prints the message; a message sent by a new server task starts a new batch of numbered click targets. */
    public void sendSystemMessage(Component message) {
        synchronized (clickables) {
            long task = server.isSameThread() ? server.taskNumber() : batch;
            if (task != batch) clickables.clear();
            batch = task;
            received.add(message);
            ChatLines.print(name, message, clickables);
        }
    }

    /** Stand-in only: every message this player was sent. */
    public List<Component> received() {
        return List.copyOf(received);
    }

    /** Stand-in only: the custom click targets of the latest batch, in the order they were numbered (from 1). */
    public List<ClickEvent.Custom> clickables() {
        synchronized (clickables) {
            return List.copyOf(clickables);
        }
    }
}
