/*
 * Adds the owner-only "licenses" subcommand and runs license menu requests, whether typed as
 * key:value fields or clicked in LicenseMenu. Both paths end in execute. It checks owner
 * permission again, posts a "working" notice, asks AccountService for a view asynchronously, then
 * renders the result on the server thread. The sender is looked up again at that point, after the
 * asynchronous call.
 */
package pl.mc.hazam.core.platform.fabric;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import pl.mc.hazam.core.modules.accounts.AccountService;
import pl.mc.hazam.core.modules.accounts.LicenseMenuData;
import pl.mc.hazam.core.modules.discovery.InstalledProduct;
import pl.mc.hazam.core.modules.localization.CoreMessages;

final class LicenseCommands {
    private final AccountService service;
    private final CoreMessages messages;

    LicenseCommands(AccountService service, CoreMessages messages) {
        this.service = service;
        this.messages = messages;
    }

    void attach(LiteralArgumentBuilder<CommandSourceStack> root, List<InstalledProduct> products) {
        // Clicks run as the clicking player's command source, so the permission check in execute
        // covers them too.
        LicenseMenuClicks.bind((player, request) -> execute(player.createCommandSourceStack(), request));
        root.then(Commands.literal("licenses")
                .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                .executes(context -> show(context.getSource()))
                .then(Commands.argument("fields", StringArgumentType.greedyString())
                        .suggests((context, builder) -> {
                            // Only the last space-separated word is completed. The offset moves to
                            // that word's start, so a suggestion replaces just that word. For
                            // "action:list pro", fieldStart is 12 and the prefix "pro" matches
                            // "product:<code>".
                            var fullPrefix = builder.getRemaining();
                            var fieldStart = fullPrefix.lastIndexOf(' ') + 1;
                            var offset = builder.createOffset(builder.getStart() + fieldStart);
                            var prefix = fullPrefix.substring(fieldStart);
                            var suggestions = new ArrayList<>(List.of("action:list", "action:choices",
                                    "action:activate", "action:deactivate", "page:1", "license:"));
                            products.forEach(product -> suggestions.add("product:" + product.code()));
                            suggestions.stream().filter(value -> value.startsWith(prefix)).forEach(offset::suggest);
                            return offset.buildFuture();
                        })
                        .executes(context -> {
                            // A bad page number also lands here, because NumberFormatException is
                            // an IllegalArgumentException. The user sees the invalid message and
                            // the command returns 0.
                            try {
                                return execute(context.getSource(),
                                        parse(StringArgumentType.getString(context, "fields")));
                            } catch (IllegalArgumentException failure) {
                                send(context.getSource(), "licenses.error.invalid");
                                return 0;
                            }
                        })));
    }

    /**
     * Input is capped at 250 characters. Each field is split at its first colon only. Keys are
     * limited to action, product, license and page, values must not be empty, and putIfAbsent
     * rejects a repeated key. Absent keys default to "list", "", "" and page 1. For example
     * "product:AB action:choices" becomes Request("choices", "AB", "", 1).
     */
    static LicenseMenuData.Request parse(String fields) {
        if (fields.length() > 250) throw new IllegalArgumentException("Oversized license fields");
        var values = new HashMap<String, String>();
        for (var field : fields.trim().split("\\s+")) {
            var pair = field.split(":", 2);
            if (pair.length != 2 || !Set.of("action", "product", "license", "page")
                    .contains(pair[0]) || pair[1].isEmpty()
                    || values.putIfAbsent(pair[0], pair[1]) != null) {
                throw new IllegalArgumentException("Invalid license fields");
            }
        }
        return new LicenseMenuData.Request(values.getOrDefault("action", "list"),
                values.getOrDefault("product", ""), values.getOrDefault("license", ""),
                Integer.parseInt(values.getOrDefault("page", "1")));
    }

    int show(CommandSourceStack source) {
        return execute(source, new LicenseMenuData.Request("list", "", "", 1));
    }

    /**
     * Returns 1 at once; the menu arrives later when the service's future completes.
     */
    int execute(CommandSourceStack source, LicenseMenuData.Request request) {
        if (!Commands.hasPermission(Commands.LEVEL_OWNERS).test(source)) return 0;
        var server = source.getServer();
        var player = source.getPlayer();
        send(source, "licenses.working");
        service.licenses(request).whenComplete((view, failure) -> {
            // Results that arrive after the server has stopped are dropped.
            if (server.isStopped()) return;
            server.execute(() -> {
                // The console path always gets a fresh server source. A player's result is shown
                // only if the same ServerPlayer object is still in the player list, so results for
                // a player who reconnected or left are dropped.
                var current = player == null ? server.createCommandSourceStack()
                        : server.getPlayerList().getPlayer(player.getUUID()) == player
                                ? player.createCommandSourceStack() : null;
                if (current == null || !Commands.hasPermission(Commands.LEVEL_OWNERS).test(current)) return;
                // Any failure from the service is shown as the "unavailable" error view instead of
                // the view.
                new LicenseMenu(messages, current.getEntity() == null)
                        .render(failure == null ? view : LicenseMenuData.View.error("unavailable"))
                        .forEach(row -> current.sendSuccess(() -> row, false));
            });
        });
        return 1;
    }

    /**
     * Console output is chosen when the source has no entity.
     */
    private void send(CommandSourceStack source, String key) {
        source.sendSuccess(() -> Component.literal(messages.text(source.getEntity() == null, key))
                .withStyle(ChatFormatting.GRAY), false);
    }
}
