// Stand-in for Fabric API's net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents: only what HazaM Core and the start call.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.MinecraftServer;

public final class ServerTickEvents {
    /** On the server thread at the end of each tick, 20 times a second. */
    public static final Event<EndTick> END_SERVER_TICK = EventFactory.createArrayBacked(EndTick.class,
            callbacks -> server -> {
                for (var callback : callbacks) callback.onEndTick(server);
            });

    private ServerTickEvents() {
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(MinecraftServer server);
    }
}
