/*
 * Carries library menu actions between chat buttons and the server. event packs a Request into an
 * NBT compound inside a custom click event under the hazam_core:library id. handle unpacks
 * matching packets and passes them to the receiver set by bind. The Request constructor checks
 * every field, so packets with values outside the allowed sets are dropped before they reach the
 * receiver.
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

import pl.mc.hazam.core.modules.library.LibraryData;

public final class LibraryMenuClicks {
    private static final Identifier ID = Identifier.parse("hazam_core:library");
    /**
     * Written by bind and clear and read by handle. volatile makes the latest value visible to the
     * packet-handling thread.
     */
    private static volatile BiConsumer<ServerPlayer, Request> handler;

    private LibraryMenuClicks() {
    }

    static void bind(BiConsumer<ServerPlayer, Request> receiver) {
        handler = receiver;
    }

    public static void clear() {
        handler = null;
    }

    static ClickEvent event(Request request) {
        var payload = new CompoundTag();
        payload.putString("action", request.action());
        payload.putString("category", request.category());
        payload.putInt("page", request.page());
        payload.putString("product", request.product());
        payload.putString("token", request.token());
        payload.putString("origin", request.origin());
        return new ClickEvent.Custom(ID, Optional.of(payload));
    }

    /**
     * Missing keys take defaults: an empty action, category "free", page 1 and origin "library".
     * Invalid values make the constructor throw, which is turned into null. A payload without
     * "action" therefore yields null, because "" is not an allowed action.
     */
    static Request decode(CompoundTag payload) {
        try {
            return new Request(payload.getStringOr("action", ""), payload.getStringOr("category", "free"),
                    payload.getIntOr("page", 1), payload.getStringOr("product", ""),
                    payload.getStringOr("token", ""), payload.getStringOr("origin", "library"));
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    public static void handle(ServerPlayer player, ServerboundCustomClickActionPacket packet) {
        // Packets with another id, or with a payload that is not a compound tag, are ignored
        // silently.
        if (!ID.equals(packet.id()) || !(packet.payload().orElse(null) instanceof CompoundTag payload)) return;
        var request = decode(payload);
        // Reads the handler once, so a clear that runs at the same time cannot null it between the
        // check and the call.
        var receiver = handler;
        if (request != null && receiver != null) receiver.accept(player, request);
    }

    record Request(String action, String category, int page, String product, String token,
                   String origin) {
        Request(String action, String category, int page, String product, String token) {
            this(action, category, page, product, token, "library");
        }

        /**
         * Page must be 1 to 1000. Product must be empty, or an uppercase letter followed by 1 to
         * 15 uppercase letters or digits. Token must be empty, or exactly 36 characters of
         * lowercase hex and dashes. The "products" origin allows only list, remove, confirm and
         * cancel. Actions that target a product need one, and confirm needs a token.
         */
        Request {
            if (!Set.of("categories", "list", "info", "install", "remove", "confirm", "cancel")
                    .contains(action) || !LibraryData.CATEGORIES.contains(category)
                    || page < 1 || page > 1_000 || !product.matches("(?:[A-Z][A-Z0-9]{1,15})?")
                    || !token.matches("(?:[a-f0-9-]{36})?")
                    || !Set.of("library", "products").contains(origin)) {
                throw new IllegalArgumentException("Invalid library action");
            }
            if (origin.equals("products")
                    && !Set.of("list", "remove", "confirm", "cancel").contains(action)) {
                throw new IllegalArgumentException("Invalid installed-product action");
            }
            if (Set.of("info", "install", "remove", "cancel").contains(action) && product.isEmpty()
                    || action.equals("confirm") && token.isEmpty()) {
                throw new IllegalArgumentException("Missing action target");
            }
        }

        /**
         * Empty product and token, and the default origin, are left out. For example a list of
         * "free" at page 2 gives "/hc library action:list category:free page:2".
         */
        String command() {
            return "/hc library action:" + action + " category:" + category + " page:" + page
                    + (product.isEmpty() ? "" : " product:" + product)
                    + (token.isEmpty() ? "" : " token:" + token)
                    + (origin.equals("library") ? "" : " origin:" + origin);
        }
    }
}
