/*
 * Encodes license menu requests as custom chat click events under one fixed identifier, and
 * decodes clicked payloads back into requests for whichever handler is bound. The handler is one
 * static slot: bind replaces it, clear empties it, and clicks that arrive while it is empty are
 * dropped.
 */
package pl.mc.hazam.core.platform.fabric;

import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.core.modules.accounts.LicenseMenuData;

/** Bridges custom chat actions to the licensing module. */
public final class LicenseMenuClicks {
    private static final Identifier ID = Identifier.parse("hazam_core:licenses");
    /**
     * Volatile, so a handler bound or cleared on one thread is seen by the thread handling click
     * packets without locking.
     */
    private static volatile BiConsumer<ServerPlayer, LicenseMenuData.Request> handler;

    private LicenseMenuClicks() {}

    static void bind(BiConsumer<ServerPlayer, LicenseMenuData.Request> value) { handler = value; }

    public static void clear() { handler = null; }

    static ClickEvent event(LicenseMenuData.Request request) {
        CompoundTag data = new CompoundTag();
        data.putString("action", request.action());
        data.putString("product", request.product());
        data.putString("number", request.number());
        data.putInt("page", request.page());
        return new ClickEvent.Custom(ID, Optional.of(data));
    }

    static LicenseMenuData.Request decode(CompoundTag data) {
        try {
            // Missing keys fall back to empty strings and page 1. If the Request constructor
            // rejects the values with IllegalArgumentException, the click is treated as invalid
            // and null is returned.
            return new LicenseMenuData.Request(data.getStringOr("action", ""), data.getStringOr("product", ""),
                    data.getStringOr("number", ""), data.getIntOr("page", 1));
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static void handle(ServerPlayer player, ServerboundCustomClickActionPacket packet) {
        // Packets with another identifier, or without a compound payload, are ignored here.
        if (!ID.equals(packet.id()) || !(packet.payload().orElse(null) instanceof CompoundTag data)) return;
        LicenseMenuData.Request request = decode(data);
        // The handler is read once into a local, so a concurrent clear between the null check and
        // the call cannot lead to calling null.
        BiConsumer<ServerPlayer, LicenseMenuData.Request> callback = handler;
        if (request != null && callback != null) callback.accept(player, request);
    }
}
