// Stand-in for Minecraft 1.21.11's net.minecraft.server.network.ServerCommonPacketListenerImpl: only what HazaM Core and the start call.
package net.minecraft.server.network;

import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.dedicated.TailMixins;

public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;

    protected ServerCommonPacketListenerImpl(MinecraftServer server) {
        this.server = server;
    }

    /** Handled on the server thread (queued there when it comes from elsewhere); ends with the mods' TAIL injections. */
    public void handleCustomClickAction(ServerboundCustomClickActionPacket packet) {
        // Vanilla queues the packet, then throws to abort; this returns.
        if (!server.isSameThread()) {
            if (!server.isStopped()) server.execute(() -> handleCustomClickAction(packet));
            return;
        }
        TailMixins.tail(ServerCommonPacketListenerImpl.class, "handleCustomClickAction", this, packet);
    }
}
