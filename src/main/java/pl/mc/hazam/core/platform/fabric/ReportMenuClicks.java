/*
 * Encodes report menu actions as custom chat click events under one identifier, and turns clicked
 * payloads back into validated requests for the handler bound by ReportCommands. A payload that
 * fails a check yields null and is dropped. Clicks that arrive with no handler bound are dropped
 * as well.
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

/** Decodes report menu chat buttons and hands each valid action to the draft handler. */
public final class ReportMenuClicks {
    private static final Identifier ID = Identifier.parse("hazam_core:report_menu");
    private static volatile BiConsumer<ServerPlayer, Request> handler;

    record Request(String action, String token, String product, int page) {}

    static void bind(BiConsumer<ServerPlayer, Request> value) { handler = value; }

    public static void clear() { handler = null; }

    static ClickEvent event(String action, String token, String product, int page) {
        CompoundTag data = new CompoundTag();
        data.putString("action", action); data.putString("token", token); data.putString("product", product); data.putInt("page", page);
        return new ClickEvent.Custom(ID, Optional.of(data));
    }

    static Request decode(CompoundTag data) {
        String action = data.getStringOr("action", ""), token = data.getStringOr("token", ""), product = data.getStringOr("product", ""); int page = data.getIntOr("page", 1);
        // The action must be in the known set and the page between 1 and 100. The product must be
        // empty, or an uppercase letter followed by 1 to 15 uppercase letters or digits: "AB1"
        // passes, "a" does not.
        if (!Set.of("open", "form", "products", "select", "diagnostics", "extensions", "preview", "confirm", "send", "cancel").contains(action) || page < 1 || page > 100 || !product.matches("(?:[A-Z][A-Z0-9]{1,15})?")) return null;
        // Every action except open needs a lowercase version-4 UUID string, the form
        // UUID.randomUUID().toString() produces. open must carry no token at all.
        if (!action.equals("open") && !token.matches("[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")) return null;
        if (action.equals("open") && !token.isEmpty()) return null;
        return new Request(action, token, product, page);
    }

    public static void handle(ServerPlayer player, ServerboundCustomClickActionPacket packet) {
        if (!ID.equals(packet.id()) || !(packet.payload().orElse(null) instanceof CompoundTag data)) return;
        // The handler is read once so a concurrent clear cannot lead to calling null.
        Request request = decode(data); BiConsumer<ServerPlayer, Request> callback = handler;
        if (request != null && callback != null) callback.accept(player, request);
    }
}
