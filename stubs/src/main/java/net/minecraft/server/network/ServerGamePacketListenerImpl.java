// Stand-in for Minecraft 1.21.11's net.minecraft.server.network.ServerGamePacketListenerImpl: only what HazaM Core and the start call.
package net.minecraft.server.network;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public final ServerPlayer player;

    /** The player's connection in the play phase; becomes player.connection. */
    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        super(server);
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
