/*
 * Carries settings-menu button clicks from chat back to the server. event packs the setting key,
 * the next value and the expected value into an NBT compound on a custom click under the id
 * hazam_core:settings. handle receives the matching packet, decodes and validates it, and passes
 * it to the handler that bind stored. Until bind is called, or after clear, clicks are ignored.
 */
package pl.mc.hazam.core.platform.fabric;

import java.util.Optional;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.core.modules.configuration.CoreSetting;

public final class SettingsMenuClicks {
    private static final Identifier ID = Identifier.parse("hazam_core:settings");
    /**
     * Being volatile, a handler set or cleared on one thread is seen by packet handling on
     * another.
     */
    private static volatile BiConsumer<ServerPlayer, Request> handler;

    record Request(CoreSetting setting, String value, String expected) {
    }

    private SettingsMenuClicks() {
    }

    static void bind(BiConsumer<ServerPlayer, Request> operation) {
        handler = operation;
    }

    public static void clear() {
        handler = null;
    }

    static ClickEvent event(CoreSetting setting, String next, String expected) {
        CompoundTag payload = new CompoundTag();
        payload.putString("setting", setting.key); payload.putString("value", next); payload.putString("expected", expected);
        return new ClickEvent.Custom(ID, Optional.of(payload));
    }

    /**
     * Missing tags read as "", and any IllegalArgumentException yields null instead of
     * propagating. For example, value "true" with expected "false" passes, while equal values or a
     * non-logical setting give null.
     */
    static Request decode(CompoundTag payload) {
        try {
            CoreSetting setting = CoreSetting.named(payload.getStringOr("setting", ""));
            String value = payload.getStringOr("value", ""); String expected = payload.getStringOr("expected", "");
            // Only toggles of boolean settings are accepted from clicks.
            return setting.logical && setting.parse(value) instanceof Boolean && setting.parse(expected) instanceof Boolean && !value.equals(expected)
                    ? new Request(setting, value, expected) : null;
        } catch (IllegalArgumentException ignored) { return null; }
    }

    public static void handle(ServerPlayer player, ServerboundCustomClickActionPacket packet) {
        // Packets with another id, or with a payload that is not a compound, are ignored.
        if (!ID.equals(packet.id()) || !(packet.payload().orElse(null) instanceof CompoundTag payload)) {
            return;
        }
        // The handler is read once into a local, so a concurrent clear cannot turn it null between
        // the check and the call.
        Request request = decode(payload); BiConsumer<ServerPlayer, Request> callback = handler;
        if (request == null || callback == null) {
            return;
        }
        callback.accept(player, request);
    }
}
