/*
 * Adds the "changes" and "update" commands and handles update-menu clicks. Each command parses a
 * greedy "key:value" argument, looks up its service through a supplier on every run and reports
 * "disabled" when none is available. Updater operations are asynchronous; deliver brings their
 * results back to the server thread and replies only if the caller is still present and still an
 * owner. An update goes from preview to confirm: preview obtains an approval and shows a confirm
 * command carrying its token. A later confirm consumes that approval for the same actor and
 * product and then prepares it.
 */
package pl.mc.hazam.core.platform.fabric;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.core.modules.discovery.InstalledProduct;
import pl.mc.hazam.core.modules.localization.CoreMessages;
import pl.mc.hazam.core.modules.updates.CoreUpdater;
import pl.mc.hazam.core.modules.updates.UpdateService;

final class UpdateCommands {
    private UpdateCommands() {
    }

    /**
     * The suppliers are read on every execution rather than at registration, so a service may be
     * null whenever a command runs.
     */
    static void attach(LiteralArgumentBuilder<CommandSourceStack> core, CoreMessages messages, List<InstalledProduct> products, Supplier<CoreUpdater> updater, Supplier<UpdateService> checks) {
        // "changes" has no requires clause, so any source can run it; only the menu's owner flag
        // depends on permission.
        core.then(Commands.literal("changes").then(arguments(products).executes(context -> {
            CommandSourceStack source = context.getSource(); UpdateService check = checks.get(); Map<String, String> fields = fields(StringArgumentType.getString(context, "fields"));
            if (check == null) {
                return unavailable(source, messages);
            }
            // product is required, and only product and page are allowed; for example, "product:ab
            // page:2".
            if (fields == null || !fields.containsKey("product") || !Set.of("product", "page").containsAll(fields.keySet())) {
                return invalid(source, messages);
            }
            int page;
            try {
                // page defaults to 1 and must be between 1 and 1000. Text that is not a number
                // falls through to the invalid reply.
                page = Integer.parseInt(fields.getOrDefault("page", "1"));
                if (page < 1 || page > 1000) {
                    return invalid(source, messages);
                }
            } catch (NumberFormatException ignored) {
                return invalid(source, messages);
            }
            // Matches the product code ignoring case in the current snapshot and takes the first
            // hit. A missing entry, or one without a latest version, is reported as stale.
            Optional<UpdateService.Result> result = check.snapshot().stream().filter(candidate -> candidate.product().code().equalsIgnoreCase(fields.get("product"))).findFirst();
            if (result.isEmpty() || result.get().latest().isEmpty()) {
                send(source, messages, "menu.stale");
                return 0;
            }
            new UpdateMenu(messages, source.getEntity() == null, Commands.hasPermission(Commands.LEVEL_OWNERS).test(source)).changes(result.orElseThrow(), page).forEach(line -> source.sendSuccess(() -> line, false));
            return 1;
        })));
        // Owner level is required for "update" and for every subcommand added under it.
        LiteralArgumentBuilder<CommandSourceStack> update = Commands.literal("update").requires(Commands.hasPermission(Commands.LEVEL_OWNERS));
        update.then(Commands.literal("status").executes(context -> {
            CommandSourceStack source = context.getSource(); CoreUpdater service = updater.get();
            if (service == null) {
                return unavailable(source, messages);
            }
            deliver(source, service.status(), messages, (command, plans) -> new UpdateMenu(messages, command.getEntity() == null, true).status(plans).forEach(line -> command.sendSuccess(() -> line, false)));
            return 1;
        }));
        // cancel and rollback share argument handling and accept exactly one field, product.
        for (String command : List.of("cancel", "rollback")) {
            update.then(Commands.literal(command).then(arguments(products).executes(context -> {
                CommandSourceStack source = context.getSource(); CoreUpdater service = updater.get();
                if (service == null) {
                    return unavailable(source, messages);
                }
                Map<String, String> fields = fields(StringArgumentType.getString(context, "fields"));
                if (fields == null || fields.size() != 1 || !fields.containsKey("product")) {
                    return invalid(source, messages);
                }
                // Codes are upper-cased with Locale.ROOT before reaching the updater, so
                // "product:ab" becomes "AB".
                String product = fields.get("product").toUpperCase(Locale.ROOT);
                if (command.equals("cancel")) {
                    deliver(source, service.cancel(product), messages, (destination, ignoredResult) -> send(destination, messages, "update-cancelled", product));
                } else {
                    // A rollback is never run directly; it only shows a preview whose confirm
                    // command must be sent next.
                    preview(source, messages, service, product, true);
                }
                return 1;
            })));
        }
        update.then(arguments(products).executes(context -> {
            CommandSourceStack source = context.getSource(); CoreUpdater service = updater.get();
            if (service == null) {
                return unavailable(source, messages);
            }
            Map<String, String> fields = fields(StringArgumentType.getString(context, "fields"));
            // Only product and confirm are accepted; leaving out confirm requests a preview
            // instead of an update.
            if (fields == null || !fields.containsKey("product") || !Set.of("product", "confirm").containsAll(fields.keySet())) {
                return invalid(source, messages);
            }
            String product = fields.get("product").toUpperCase(Locale.ROOT);
            if (!fields.containsKey("confirm")) {
                preview(source, messages, service, product, false);
                return 1;
            }
            // The approval is keyed by actor, token and product. An empty result (wrong token,
            // another actor or product, or an approval already used) is reported as expired.
            Optional<CoreUpdater.Approval> approval = service.consume(actor(source), fields.get("confirm"), product);
            if (approval.isEmpty()) {
                send(source, messages, "update-expired");
                return 0;
            }
            send(source, messages, "update-preparing", product);
            // A prepared plan whose operation is "rollback" gets the rollback message; any other
            // plan gets the prepared message.
            deliver(source, service.prepare(approval.orElseThrow()), messages, (command, plan) -> send(command, messages, plan.operation().equals("rollback") ? "update-rollback" : "update-prepared", product));
            return 1;
        }));
        core.then(update);
    }

    /**
     * Inspection actions (updates, changes) need gamemaster level; every other action needs owner
     * level. A source below the required level gets no reply.
     */
    static void click(CommandSourceStack source, UpdateMenuClicks.Request request, CoreMessages messages, UpdateService checks, CoreUpdater updater) {
        boolean inspection = Set.of("updates", "changes").contains(request.action());
        if (!Commands.hasPermission(inspection ? Commands.LEVEL_GAMEMASTERS : Commands.LEVEL_OWNERS).test(source)) {
            return;
        }
        if (request.action().equals("updates")) {
            CoreCommands.showUpdates(source, messages, checks);
            return;
        }
        if (request.action().equals("changes")) {
            // Unlike the typed command, this match is case-sensitive and also requires the latest
            // version to equal the clicked version, so a menu built from an older snapshot shows
            // as stale.
            Optional<UpdateService.Result> result = checks == null ? Optional.empty() : checks.snapshot().stream().filter(candidate -> candidate.product().code().equals(request.product()) && candidate.latest().equals(request.version())).findFirst();
            if (result.isEmpty()) {
                send(source, messages, "menu.stale");
                return;
            }
            // Always renders the player variant, passing false as the console flag.
            new UpdateMenu(messages, false, Commands.hasPermission(Commands.LEVEL_OWNERS).test(source)).changes(result.orElseThrow(), request.page()).forEach(line -> source.sendSuccess(() -> line, false));
            return;
        }
        // The remaining actions all need the updater.
        if (updater == null) {
            unavailable(source, messages);
            return;
        }
        switch (request.action()) {
            case "status" -> deliver(source, updater.status(), messages, (command, plans) -> new UpdateMenu(messages, false, true).status(plans).forEach(line -> command.sendSuccess(() -> line, false)));
            case "rollback" -> preview(source, messages, updater, request.product(), true);
            // Cancels only if a plan for this product and version is still PREPARED or BLOCKED.
            // The nested deliver starts from inside a server-thread callback, so its reply is also
            // sent on the server thread.
            case "cancel" -> deliver(source, updater.status(), messages, (command, plans) -> {
                boolean current = plans.stream().anyMatch(plan -> plan.product().equals(request.product()) && plan.targetVersion().equals(request.version()) && Set.of("PREPARED", "BLOCKED").contains(plan.state()));
                if (!current) {
                    send(command, messages, "menu.stale");
                    return;
                }
                deliver(command, updater.cancel(request.product()), messages, (destination, result) -> send(destination, messages, "update-cancelled", request.product()));
            });
            case "confirm" -> prepare(source, messages, updater, request.product(), request.token());
            // Download runs preview and prepare back to back with the returned token, skipping the
            // chat confirm step. If the previewed target does not match the clicked version, the
            // actor's approval is dropped and the click is reported as stale.
            case "download" -> {
                boolean available = checks != null && checks.snapshot().stream().anyMatch(candidate -> candidate.product().code().equals(request.product()) && candidate.status() == UpdateService.Status.AVAILABLE && candidate.latest().equals(request.version()));
                if (!available) {
                    send(source, messages, "menu.stale");
                    return;
                }
                deliver(source, updater.preview(actor(source), request.product(), false), messages, (command, approval) -> {
                    if (!approval.targetLabel().equals(request.version())) {
                        updater.forget(actor(command));
                        send(command, messages, "menu.stale");
                        return;
                    }
                    prepare(command, messages, updater, request.product(), approval.token());
                });
            }
        }
    }

    /**
     * Shared by confirm and download clicks. It consumes the approval, announces preparation, and
     * then reports the prepared or rollback result once it completes.
     */
    private static void prepare(CommandSourceStack source, CoreMessages messages, CoreUpdater updater, String product, String token) {
        Optional<CoreUpdater.Approval> approval = updater.consume(actor(source), token, product);
        if (approval.isEmpty()) {
            send(source, messages, "update-expired");
            return;
        }
        send(source, messages, "update-preparing", product);
        deliver(source, updater.prepare(approval.orElseThrow()), messages, (command, plan) -> send(command, messages, plan.operation().equals("rollback") ? "update-rollback" : "update-prepared", product));
    }

    /**
     * Suggests "product:CODE" entries by case-insensitive prefix, only while no earlier token
     * contains "product:"; no other fields are suggested.
     */
    private static RequiredArgumentBuilder<CommandSourceStack, String> arguments(List<InstalledProduct> products) {
        return Commands.argument("fields", StringArgumentType.greedyString()).suggests((context, builder) -> {
            String text = builder.getRemaining(); int start = text.lastIndexOf(' ') + 1; SuggestionsBuilder result = builder.createOffset(builder.getStart() + start); String current = text.substring(start);
            if (!text.substring(0, start).contains("product:")) {
                for (InstalledProduct product : products) {
                    String suggestion = "product:" + product.code();
                    if (suggestion.toLowerCase(Locale.ROOT).startsWith(current.toLowerCase(Locale.ROOT))) {
                        result.suggest(suggestion);
                    }
                }
            }
            return result.buildFuture();
        });
    }

    /**
     * Splits each token at its first colon. "product:ab page:2" gives {product=ab, page=2}.
     * Returns null for a token without a colon, with an empty key or value, or with a repeated
     * key, so "page:" gives null. Unknown keys pass through here, and callers check the key set.
     */
    private static Map<String, String> fields(String text) {
        Map<String, String> values = new HashMap<>();
        for (String part : text.trim().split("\\s+")) {
            int split = part.indexOf(':');
            if (split <= 0 || split == part.length() - 1 || values.putIfAbsent(part.substring(0, split), part.substring(split + 1)) != null) {
                return null;
            }
        }
        return values;
    }

    private static void preview(CommandSourceStack source, CoreMessages messages, CoreUpdater updater, String product, boolean rollback) {
        deliver(source, updater.preview(actor(source), product, rollback), messages, (destination, approval) -> {
            // The console is told to confirm with "yes", while a player gets the approval's token,
            // for example "/hc update product:AB confirm:<token>".
            String command = "/hc update product:" + product + " confirm:" + (destination.getEntity() == null ? "yes" : approval.token());
            new UpdateMenu(messages, destination.getEntity() == null, true).preview(approval, command).forEach(line -> destination.sendSuccess(() -> line, false));
        });
    }

    /**
     * Approvals are tied to this actor string, so a token consumed by a different player or by the
     * console does not match.
     */
    private static String actor(CommandSourceStack source) {
        return source.getEntity() == null ? "console" : source.getEntity().getUUID().toString();
    }

    /**
     * Does not check permission before starting. At reply time it needs the caller to be the
     * console or the same online player with owner level, otherwise nothing is sent, including
     * errors.
     */
    private static <T> void deliver(CommandSourceStack source, CompletableFuture<T> operation, CoreMessages messages, BiConsumer<CommandSourceStack, T> success) {
        MinecraftServer server = source.getServer();
        ServerPlayer player = source.getPlayer();
        operation.whenComplete((result, throwable) -> {
            if (server.isStopped()) {
                return;
            }
            server.execute(() -> {
                // Reply only to the console or to the same player if still online.
                CommandSourceStack current = player == null ? server.createCommandSourceStack() : server.getPlayerList().getPlayer(player.getUUID()) == player ? player.createCommandSourceStack() : null;
                if (current == null || !Commands.hasPermission(Commands.LEVEL_OWNERS).test(current)) {
                    return;
                }
                if (throwable == null) {
                    success.accept(current, result);
                } else {
                    // Unwraps CompletionException layers only. For example,
                    // CompletionException(IllegalStateException("busy")) becomes that
                    // IllegalStateException with the message "busy".
                    Throwable cause = throwable; while (cause.getCause() != null && cause instanceof CompletionException) {
                        cause = cause.getCause();
                    }
                    // String.valueOf turns a null message into "null", which errorCode maps to
                    // "verification".
                    String error = String.valueOf(cause.getMessage());
                    if (error.equals("busy")) {
                        send(current, messages, "update-busy");
                    } else {
                        send(current, messages, "update-failed", messages.text(current.getEntity() == null, "update-error." + errorCode(error)));
                    }
                }
            });
        });
    }

    private static String errorCode(String code) {
        // Only these seven codes get their own update-error text; any other message, such as
        // "timeout", uses update-error.verification.
        return Set.of("regular-jar-required", "no-backup", "already-prepared", "no-new-release", "unsigned-release", "release-withdrawn", "release-changed").contains(code) ? code : "verification";
    }

    private static int invalid(CommandSourceStack source, CoreMessages messages) {
        send(source, messages, "update-invalid");
        return 0;
    }

    private static int unavailable(CommandSourceStack source, CoreMessages messages) {
        send(source, messages, "disabled");
        return 0;
    }

    /**
     * Every update reply is yellow text placed under the updates menu title.
     */
    private static void send(CommandSourceStack source, CoreMessages messages, String key, Object... values) {
        MutableComponent message = Component.literal(messages.text(source.getEntity() == null, key, values)).withStyle(ChatFormatting.YELLOW);
        ChatTable.message(messages.text(source.getEntity() == null, "menu.updates"), message).forEach(line -> source.sendSuccess(() -> line, false));
    }
}
