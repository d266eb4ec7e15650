/*
 * Carries update-menu button presses from chat click events back to the server. event packs
 * action, product, version, page and token into a compound tag under a fixed identifier. When a
 * click packet arrives, handle checks the identifier, decode validates each field, and a valid
 * request goes to whatever handler is bound at that moment. Until bind is called, or after clear,
 * clicks are dropped.
 */
package pl.mc.hazam.core.platform.fabric;

import java.util.Optional;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/** Validates update menu buttons before passing them to the bound handler. */
public final class UpdateMenuClicks {
    private static final Identifier ID = Identifier.parse("hazam_core:update_menu");
    /**
     * Shared by bind, clear and handle. It is volatile so a handler set on one thread is seen by
     * click handling on another.
     */
    private static volatile BiConsumer<ServerPlayer, Request> handler;

    record Request(String action, String product, String version, int page, String token) {}

    private UpdateMenuClicks() {}

    static void bind(BiConsumer<ServerPlayer, Request> receiver) { handler = receiver; }

    static void clear() { handler = null; }

    static ClickEvent event(String action, String product, String version, int page, String token) {
        var data = new CompoundTag();
        data.putString("action", action);
        data.putString("product", product);
        data.putString("version", version);
        data.putInt("page", page);
        data.putString("token", token);
        return new ClickEvent.Custom(ID, Optional.of(data));
    }

    /**
     * Missing fields default to empty, or to 1 for page. Returns null for an unknown action, a
     * product that is not an uppercase letter followed by 1 to 15 uppercase letters or digits, a
     * version over 80 characters, a token that is not 36 lowercase hex digits or hyphens, or a
     * page outside 1 to 1000. Actions other than updates and status also need a product, and
     * confirm needs a token.
     */
    static Request decode(CompoundTag data) {
        var action = data.getStringOr("action", "");
        var product = data.getStringOr("product", "");
        var version = data.getStringOr("version", "");
        var token = data.getStringOr("token", "");
        var page = data.getIntOr("page", 1);
        if (!Set.of("updates", "status", "download", "changes", "cancel", "rollback", "confirm")
                .contains(action) || (!product.isEmpty() && !product.matches("[A-Z][A-Z0-9]{1,15}"))
                || version.length() > 80 || (!token.isEmpty() && !token.matches("[a-f0-9-]{36}"))
                || page < 1 || page > 1000) return null;
        if (!Set.of("updates", "status").contains(action) && product.isEmpty()) return null;
        if (action.equals("confirm") && token.isEmpty()) return null;
        return new Request(action, product, version, page, token);
    }

    public static void handle(ServerPlayer player, ServerboundCustomClickActionPacket packet) {
        // Packets with another identifier, or with no compound payload, are ignored.
        if (!ID.equals(packet.id()) || !(packet.payload().orElse(null) instanceof CompoundTag data)) return;
        var request = decode(data);
        // The handler is read once into a local, so a concurrent clear cannot null it between the
        // check and the call.
        var receiver = handler;
        if (request != null && receiver != null) receiver.accept(player, request);
    }
}
