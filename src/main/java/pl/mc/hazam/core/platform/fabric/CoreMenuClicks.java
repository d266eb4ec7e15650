/*
 * Builds and receives the custom click events of a chat menu. event packs a view name and page
 * into a payload under a fixed identifier, and handle takes the matching serverbound packet,
 * validates it through decode and passes the result to the receiver set by bind. The receiver sits
 * in a volatile static field, so bind and clear can run on a different thread from handle. After
 * clear, or before any bind, valid clicks are silently dropped.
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

public final class CoreMenuClicks {
    private static final Identifier ID = Identifier.parse("hazam_core:core_menu");
    private static volatile BiConsumer<ServerPlayer, Request> handler;

    record Request(String view, int page) {
    }

    private CoreMenuClicks() {
    }

    static void bind(BiConsumer<ServerPlayer, Request> receiver) {
        handler = receiver;
    }

    public static void clear() {
        handler = null;
    }

    static ClickEvent event(String view, int page) {
        CompoundTag payload = new CompoundTag();
        payload.putString("view", view);
        payload.putInt("page", page);
        return new ClickEvent.Custom(ID, Optional.of(payload));
    }

    /**
     * Returns null rather than a request for a view outside the fixed list or a page outside 1 to
     * 1000. A missing view reads as empty and is rejected, while a missing page defaults to 1; for
     * example "news" with page 2 fails below, but "products" with page 2 passes.
     */
    static Request decode(CompoundTag payload) {
        var view = payload.getStringOr("view", "");
        var page = payload.getIntOr("page", 1);
        if (!Set.of("main", "settings", "products", "account", "account-login", "account-logout", "licenses",
                        "language", "reload", "news", "library").contains(view) || page < 1 || page > 1000) {
            return null;
        }
        // Only the product list is paged.
        if (!view.equals("products") && page != 1) {
            return null;
        }
        return new Request(view, page);
    }

    public static void handle(ServerPlayer player, ServerboundCustomClickActionPacket packet) {
        if (!ID.equals(packet.id()) || !(packet.payload().orElse(null) instanceof CompoundTag payload)) {
            return;
        }
        var request = decode(payload);
        // Reads the field once, so a concurrent clear cannot null it between the check and the
        // call.
        var receiver = handler;
        if (request == null || receiver == null) {
            return;
        }
        receiver.accept(player, request);
    }
}
