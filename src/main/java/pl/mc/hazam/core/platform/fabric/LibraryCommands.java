/*
 * Adds the owner-only library subcommand, turns its field text into requests, runs product library
 * operations asynchronously and sends rendered rows back on the server thread. Library menu clicks
 * are bound to the same execute path in the constructor. The library comes from a supplier on
 * every call, so it may be null before the server starts or after it stops. The product listing
 * falls back to a plain list without plans when the library or owner permission is missing.
 */
package pl.mc.hazam.core.platform.fabric;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

import pl.mc.hazam.core.modules.discovery.InstalledProduct;
import pl.mc.hazam.core.modules.library.ProductLibrary;
import pl.mc.hazam.core.modules.localization.CoreMessages;

/** Command adapter for the product library and the product listing; library actions require the owner permission level. */
final class LibraryCommands {
    /**
     * installed holds the codes of installed products, used to mark installed entries in library
     * listings.
     */
    private final Supplier<ProductLibrary> service; private final CoreMessages messages; private final Set<String> installed;
    private final List<InstalledProduct> products; private final Logger logger;
    LibraryCommands(Supplier<ProductLibrary> service, CoreMessages messages, List<InstalledProduct> products, Logger logger) {
        this.service = service; this.messages = messages; this.logger = logger; this.products = List.copyOf(products);
        installed = products.stream().map(InstalledProduct::code).collect(Collectors.toUnmodifiableSet());
        LibraryMenuClicks.bind((actor, request) -> execute(actor.createCommandSourceStack(), request));
    }
    void attach(LiteralArgumentBuilder<CommandSourceStack> root) {
        // Besides this requirement, execute checks the permission again, because menu clicks reach
        // it without going through the command tree.
        root.then(Commands.literal("library").requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                .executes(ctx -> show(ctx.getSource()))
                .then(Commands.argument("fields", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> { for (var value : List.of("action:categories", "action:list",
                                "category:free", "category:paid", "category:special", "category:demo", "page:1")) builder.suggest(value);
                            return builder.buildFuture(); })
                        .executes(ctx -> { try { return execute(ctx.getSource(), parse(StringArgumentType.getString(ctx, "fields"))); }
                            catch (IllegalArgumentException invalid) { return error(ctx.getSource(), "library.invalid"); } })));
    }
    /**
     * Opens the categories view of the free category on page 1.
     */
    int show(CommandSourceStack source) { return execute(source, LibraryMenu.request("categories", "free", 1, "")); }
    /**
     * Fields are whitespace-separated key:value pairs; "action:list category:paid page:2" becomes
     * Request("list", "paid", 2, "", "", "library"). An unknown key, a repeated key or a field
     * without a colon throws IllegalArgumentException, and so does a non-numeric page through
     * NumberFormatException, which the command reports as library.invalid.
     */
    static LibraryMenuClicks.Request parse(String fields) {
        var values = new HashMap<String, String>();
        for (var field : fields.trim().split("\\s+")) {
            var pair = field.split(":", 2);
            if (pair.length != 2 || !Set.of("action", "category", "page", "product", "token", "origin").contains(pair[0])
                    || values.putIfAbsent(pair[0], pair[1]) != null) throw new IllegalArgumentException("Invalid fields");
        }
        return new LibraryMenuClicks.Request(values.getOrDefault("action", "list"), values.getOrDefault("category", "free"),
                Integer.parseInt(values.getOrDefault("page", "1")), values.getOrDefault("product", ""),
                values.getOrDefault("token", ""), values.getOrDefault("origin", "library"));
    }
    /**
     * With owner permission and a library, plans load asynchronously and 1 is returned; otherwise
     * the plain listing is sent at once and the product count is returned.
     */
    int products(CommandSourceStack source, int page) {
        var current = service.get();
        if (Commands.hasPermission(Commands.LEVEL_OWNERS).test(source) && current != null) {
            var request = new LibraryMenuClicks.Request("list", "free", page, "", "", "products");
            return deliver(source, request, current.plans().thenApply(plans -> new CoreMenu(messages,
                    source.getEntity() == null).products(products, page, true, plans)));
        }
        // Without owner permission or a library, the listing is shown without plans.
        new CoreMenu(messages, source.getEntity() == null).products(products, page).forEach(row -> source.sendSuccess(() -> row, false));
        return products.size();
    }
    private int execute(CommandSourceStack source, LibraryMenuClicks.Request request) {
        // A source without owner permission gets a silent 0, which also covers menu clicks.
        if (!Commands.hasPermission(Commands.LEVEL_OWNERS).test(source)) return 0;
        // A list request coming from the products view goes back to the product listing instead of
        // the library.
        if (request.origin().equals("products") && request.action().equals("list")) return products(source, request.page());
        var current = service.get();
        if (current == null) return error(source, "library.unavailable");
        // Remove, confirm and cancel use the local working message; every other action uses the
        // general one.
        var working = Set.of("remove", "confirm", "cancel").contains(request.action())
                ? "library.local-working" : "library.working";
        source.sendSuccess(() -> Component.literal(messages.text(source.getEntity() == null, working))
                .withStyle(ChatFormatting.GRAY), false);
        var menu = new LibraryMenu(messages, source.getEntity() == null);
        // An unknown action yields null and returns 0 after the working message, with no further
        // output.
        CompletableFuture<List<Component>> operation = switch (request.action()) {
            case "categories" -> current.page("free", 1, "").thenApply(menu::categories);
            case "list" -> current.browse(request.category(), request.page())
                    .thenApply(listing -> menu.list(listing.page(), installed, listing.plans()));
            case "info" -> current.page(request.category(), 1, request.product()).thenApply(page -> {
                // If the product is not on the first page of its category, orElseThrow fails the
                // future and the player gets library.failed.
                var entry = page.items().stream().filter(item -> item.code().equals(request.product())).findFirst().orElseThrow();
                return menu.info(entry, request.category(), request.page()); });
            case "install" -> current.install(request.category(), request.product())
                    .thenApply(plan -> menu.message(request, "library.prepared", ChatFormatting.GREEN, request.product()));
            case "remove" -> current.removal(actor(source), request.product(), request.category(), request.page())
                    .thenApply(removal -> menu.removal(removal, request.origin()));
            case "confirm" -> current.confirm(actor(source), request.token())
                    .thenApply(plan -> menu.message(request, "library.prepared", ChatFormatting.GREEN, plan.product()));
            case "cancel" -> current.cancel(request.product())
                    .thenApply(unused -> menu.message(request, "library.cancelled", ChatFormatting.GREEN));
            default -> null;
        };
        if (operation == null) return 0;
        return deliver(source, request, operation);
    }
    /** Sends the finished result to the issuing source on the server thread. */
    private int deliver(CommandSourceStack source, LibraryMenuClicks.Request request,
            CompletableFuture<List<Component>> operation) {
        // Returns 1 as soon as the operation is attached. On completion, failures are logged with
        // their root cause, and rows are sent only while the server is running, on its thread, to
        // a fresh source.
        var menu = new LibraryMenu(messages, source.getEntity() == null);
        // The server and player are captured now, since the original command source may be stale
        // when the operation finishes.
        MinecraftServer server = source.getServer(); ServerPlayer original = source.getPlayer();
        operation.whenComplete((rows, failure) -> {
            if (failure != null) logger.warn("Product library action failed: action={} product={} reason={}",
                    request.action(), request.product(), reason(failure));
            if (!server.isStopped()) server.execute(() -> {
                CommandSourceStack destination;
                if (original == null) destination = server.createCommandSourceStack();
                else {
                    var current = server.getPlayerList().getPlayer(original.getUUID());
                    // Object identity rejects disconnect/reconnect under the same UUID.
                    if (current != original) return;
                    destination = current.createCommandSourceStack();
                }
                // Permission is checked again at delivery time, so a player who lost owner level
                // meanwhile gets nothing.
                if (Commands.hasPermission(Commands.LEVEL_OWNERS).test(destination))
                    (failure == null ? rows : menu.message(request, "library.failed", ChatFormatting.RED))
                            .forEach(row -> destination.sendSuccess(() -> row, false));
            });
        });
        return 1;
    }
    private int error(CommandSourceStack source, String key) { source.sendFailure(Component.literal(messages.text(source.getEntity() == null, key))); return 0; }
    /**
     * Identifies the requester as "console" or by the player's UUID string.
     */
    private static String actor(CommandSourceStack source) { return source.getPlayer() == null ? "console" : source.getPlayer().getUUID().toString(); }
    /**
     * Walks to the deepest cause; only IllegalArgumentException and IOException add their message,
     * for example "IOException: <message>", while other types log their class name only.
     */
    private static String reason(Throwable failure) { var value = failure; while (value.getCause() != null) value = value.getCause();
        return value.getClass().getSimpleName() + (value instanceof IllegalArgumentException || value instanceof IOException ? ": " + value.getMessage() : ""); }
}
