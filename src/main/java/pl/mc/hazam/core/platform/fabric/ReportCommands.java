/*
 * Adds report subcommands to a command tree and drives a chat form that edits a per-player draft
 * held by ReportDrafts, redrawing each screen as a ChatTable. Buttons carry the draft token
 * through ReportMenuClicks, whose bound handler is click. Sending needs a one-time approval token
 * that confirm issues and stores in approvals. Submission runs on the worker executor; its result
 * is recorded in the draft and reported back on the server thread. close unbinds the click
 * handler, marks the instance closed and stops the worker.
 */
package pl.mc.hazam.core.platform.fabric;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.nio.file.Path;
import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

import pl.mc.hazam.core.modules.concurrent.IdleWorker;
import pl.mc.hazam.core.modules.diagnostics.DiagnosticSnapshot;
import pl.mc.hazam.core.modules.discovery.InstalledProduct;
import pl.mc.hazam.core.modules.localization.CoreMessages;
import pl.mc.hazam.core.modules.reports.ReportClient;
import pl.mc.hazam.core.modules.reports.ReportDrafts;

final class ReportCommands implements AutoCloseable {
    private final CoreMessages messages;
    private final List<InstalledProduct> products;
    private final ReportDrafts drafts;
    private final ReportClient client;
    /**
     * Executor for report submissions. When it refuses a task, send catches the
     * RejectedExecutionException and records a busy_queue failure.
     */
    private final ThreadPoolExecutor worker = IdleWorker.single("hc-reports", 4);
    /**
     * Maps each player to the approval UUID from their last confirm. Insertion order lets confirm
     * evict the oldest entry once 32 players hold one.
     */
    private final Map<UUID, UUID> approvals = new LinkedHashMap<>();
    /**
     * Set by close and read by click and by finished worker tasks, so work that arrives after
     * shutdown is dropped.
     */
    private volatile boolean closed;

    ReportCommands(CoreMessages messages, List<InstalledProduct> products, String minecraft, Path root, int timeout) {
        this.messages = messages;
        this.products = List.copyOf(products);
        Clock clock = Clock.systemUTC();
        // One UTC clock is shared by the diagnostic snapshot and the drafts.
        this.drafts = new ReportDrafts(products, minecraft, new DiagnosticSnapshot(products, minecraft, new FabricDiagnosticsPlatform(), clock), clock);
        this.client = new ReportClient(root, timeout);
        // Binding fills the single static handler slot and replaces any handler bound before.
        ReportMenuClicks.bind(this::click);
    }

    void attach(LiteralArgumentBuilder<CommandSourceStack> command) {
        // "report" alone opens the form. "edit" takes a greedy string holding a field and a value
        // in either order. "append" takes only a value and always targets the description.
        command.then(Commands.literal("report")
                .executes(context -> open(context.getSource()))
                .then(Commands.literal("edit")
                        .then(Commands.argument("fields", StringArgumentType.greedyString())
                                .suggests((context, builder) -> builder.suggest("field:title value:").suggest("field:description value:").buildFuture())
                                .executes(context -> edit(context.getSource(), StringArgumentType.getString(context, "fields"), false))))
                .then(Commands.literal("append")
                        .then(Commands.argument("fields", StringArgumentType.greedyString())
                                .suggests((context, builder) -> builder.suggest("value:").buildFuture())
                                .executes(context -> edit(context.getSource(), StringArgumentType.getString(context, "fields"), true)))));
    }

    void configureTimeout(int seconds) { client.configureTimeout(seconds); }

    /**
     * Returns null for non-player sources after telling the source the command is player-only;
     * callers then return 0.
     */
    private ServerPlayer player(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) ChatTable.message(messages.text(true, "report.title"), Component.literal(messages.text(true, "report.player_only"))).forEach(line -> source.sendSuccess(() -> line, false));
        return player;
    }

    private int open(CommandSourceStack source) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        try {
            // Invalid carries a message key, which is shown in red.
            form(player, drafts.open(player.getUUID(), player.getName().getString()));
            return 1;
        } catch (ReportDrafts.Invalid exception) {
            message(player, exception.getMessage(), ChatFormatting.RED);
            return 0;
        }
    }

    private int edit(CommandSourceStack source, String fields, boolean append) {
        ServerPlayer player = player(source);
        if (player == null) return 0;
        try {
            // Defaults to description because the append path never parses a field name.
            String field = "description";
            String value;
            if (append) {
                // Everything after the literal "value:" is appended as is, leading spaces
                // included: "value: more" appends " more".
                if (!fields.startsWith("value:")) throw new ReportDrafts.Invalid("report.invalid_value");
                value = fields.substring("value:".length());
            } else {
                // Two orders are accepted, and [\s\S] lets values span newlines. "field:title
                // value:Crash" sets the title to "Crash". In the second form the greedy group
                // keeps all but the last whitespace before "field:": "value:abc  field:title"
                // yields "abc ".
                Matcher first = Pattern.compile("^field:(title|description)\\s+value:([\\s\\S]*)$").matcher(fields);
                Matcher second = Pattern.compile("^value:([\\s\\S]*)\\s+field:(title|description)$").matcher(fields);
                if (first.matches()) {
                    field = first.group(1);
                    value = first.group(2);
                } else if (second.matches()) {
                    value = second.group(1);
                    field = second.group(2);
                } else throw new ReportDrafts.Invalid("report.invalid_value");
            }
            // A value starting with a quote is parsed as a JSON string, so escapes such as \n can
            // be typed. A JSON value that is not a string is rejected. Malformed JSON throws a
            // runtime exception, which the second catch handles.
            if (value.startsWith("\"")) {
                JsonElement element = JsonParser.parseString(value);
                if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) throw new ReportDrafts.Invalid("report.invalid_value");
                value = element.getAsString();
            }
            drafts.edit(player.getUUID(), field, value, append);
            // Any edit drops a pending approval, so a confirm shown before the edit cannot send
            // the changed draft.
            approvals.remove(player.getUUID());
            // Redraws from the current draft so the form shows the edited value.
            form(player, drafts.current(player.getUUID()));
            return 1;
        } catch (ReportDrafts.Invalid exception) {
            message(player, exception.getMessage(), ChatFormatting.RED);
        } catch (RuntimeException ignored) {
            message(player, "report.invalid_value", ChatFormatting.RED);
        }
        return 0;
    }

    private void click(ServerPlayer player, ReportMenuClicks.Request request) {
        CommandSourceStack source = player.createCommandSourceStack();
        // Clicks are ignored after close and for players below gamemaster level. Permission is
        // checked on every click, not only when the button was shown.
        if (closed || !Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(source)) return;
        try {
            // open carries no token, since ReportMenuClicks requires it to be empty.
            if (request.action().equals("open")) { open(source); return; }
            if (request.action().equals("send")) {
                // The approval is removed before it is compared, so each confirm token allows at
                // most one send attempt. A missing or mismatched token reports the draft as
                // expired.
                UUID approval = approvals.remove(player.getUUID());
                if (approval == null || !approval.toString().equals(request.token())) throw new ReportDrafts.Invalid("report.expired");
                send(player, drafts.current(player.getUUID()));
                return;
            }
            // decode has already checked the token's UUID form. Failures raised by drafts surface
            // as Invalid and are shown by the catch below.
            UUID token = UUID.fromString(request.token());
            ReportDrafts.View view = drafts.view(player.getUUID(), token);
            switch (request.action()) {
                case "form" -> form(player, view);
                case "products" -> products(player, view, request.page());
                // Changing actions drop any approval and redraw from the current draft, not from
                // the view read before the change.
                case "select" -> { drafts.product(player.getUUID(), token, request.product()); approvals.remove(player.getUUID()); form(player, drafts.current(player.getUUID())); }
                case "diagnostics" -> { drafts.toggleDiagnostics(player.getUUID(), token); approvals.remove(player.getUUID()); form(player, drafts.current(player.getUUID())); }
                case "extensions" -> { drafts.toggleExtensions(player.getUUID(), token); approvals.remove(player.getUUID()); form(player, drafts.current(player.getUUID())); }
                case "preview" -> preview(player, view, request.page());
                case "confirm" -> confirm(player, view);
                case "cancel" -> { drafts.cancel(player.getUUID(), token); approvals.remove(player.getUUID()); message(player, "report.cancelled", ChatFormatting.GRAY); }
                // Unknown actions do nothing; decode already limits the set of actions.
                default -> { }
            }
        } catch (ReportDrafts.Invalid exception) {
            message(player, exception.getMessage(), ChatFormatting.RED);
        }
    }

    private void form(ServerPlayer player, ReportDrafts.View view) {
        rows(player, "report.title", List.of(
                field("report.product", view.product().isEmpty() ? messages.text(false, "report.empty") : view.product()).append(button("report.choose", "products", view, "", 1)),
                field("report.subject", shorten(view.title())).append(editButton("title")),
                field("report.description", shorten(view.description())).append(editButton("description")),
                text("report.append", ChatFormatting.LIGHT_PURPLE).withStyle(style -> style.withClickEvent(new ClickEvent.SuggestCommand("/hc report append value:"))),
                text("report.diagnostics", ChatFormatting.GRAY).append(Component.literal(" - ")).append(text(view.diagnostics() ? "report.on" : "report.off", view.diagnostics() ? ChatFormatting.GREEN : ChatFormatting.RED)).append(button("report.edit", "diagnostics", view, "", 1)),
                extensionsField(view),
                text("report.no_log", ChatFormatting.GRAY),
                text("report.owner", ChatFormatting.GRAY, view.player()), Component.empty(),
                button("report.preview", "preview", view, "", 1).append(Component.literal("  ")).append(button("report.send", "confirm", view, "", 1)).append(Component.literal("  ")).append(button("report.cancel", "cancel", view, "", 1))));
        // Status lines follow the form: the failure reason, a sending notice, a frozen notice
        // (only while there is no receipt), then the receipt.
        if (!view.failure().isEmpty()) message(player, "report.failed", ChatFormatting.RED, reason(view.failure()));
        if (view.busy()) message(player, "report.sending", ChatFormatting.YELLOW);
        if (view.frozen() && view.receipt().isEmpty()) message(player, "report.frozen", ChatFormatting.GRAY);
        if (!view.receipt().isEmpty()) message(player, "report.success", ChatFormatting.GREEN, view.receipt());
    }

    private void products(ServerPlayer player, ReportDrafts.View view, int requestedPage) {
        // Five products per page, rounding up: 12 products give (12+4)/5 = 3 pages, and none still
        // gives 1. The requested page is capped at the last page; decode keeps it at 1 or more.
        int pages = Math.max(1, (products.size() + 4) / 5);
        int page = Math.min(requestedPage, pages);
        List<Component> rows = new ArrayList<>();
        // Products are sorted by code on every render, so each page lists the same entries.
        for (InstalledProduct product : products.stream().sorted(Comparator.comparing(InstalledProduct::code)).skip((page - 1) * 5L).limit(5L).toList()) {
            rows.add(Component.literal(product.code() + " - " + product.version() + " ").withStyle(ChatFormatting.AQUA).append(button("report.select", "select", view, product.code(), 1)));
        }
        rows.add(Component.empty()); navigation(rows, view, "products", page, pages); rows.add(button("report.back", "form", view, "", 1)); rows(player, "report.choose", rows);
    }

    private List<String> previewLines(ReportDrafts.View view) {
        List<String> lines = new ArrayList<>();
        lines.add(messages.text(false, "report.owner", view.player()));
        lines.add(messages.text(false, "report.product") + ": " + view.product());
        lines.add(messages.text(false, "report.subject") + ": " + view.title());
        lines.add(messages.text(false, "report.description") + ":");
        // A limit of -1 keeps trailing empty lines. An empty line adds one blank entry because the
        // chunk loop does not run. Longer lines are cut into 80-character pieces: 170 characters
        // give 80, 80 and 10.
        for (String value : view.description().split("\\R", -1)) {
            if (value.isEmpty()) lines.add("");
            for (int index = 0; index < value.length(); index += 80) lines.add(value.substring(index, Math.min(index + 80, value.length())));
        }
        lines.add(messages.text(false, view.diagnostics() ? "report.diagnostics_details_v2" : "report.no_diagnostics"));
        lines.add(messages.text(false, view.diagnostics() && view.extensions() ? "report.extensions_details" : "report.no_extensions"));
        return lines;
    }

    private void preview(ServerPlayer player, ReportDrafts.View view, int requestedPage) {
        List<String> lines = previewLines(view);
        String diagnostics = drafts.diagnosticsPreview(player.getUUID(), view.token());
        if (diagnostics != null) {
            // The diagnostics JSON is pretty-printed, and each printed line becomes one preview
            // line.
            String pretty = new GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(diagnostics));
            lines.addAll(Arrays.asList(pretty.split("\\R")));
        }
        int pages = Math.max(1, (lines.size() + 7) / 8);
        int page = Math.min(requestedPage, pages);
        List<Component> rows = new ArrayList<>();
        // The page's lines are joined with newlines into a single gray component.
        rows.add(Component.literal(String.join("\n", lines.stream().skip((page - 1) * 8L).limit(8L).toList())).withStyle(ChatFormatting.GRAY));
        rows.add(Component.empty()); navigation(rows, view, "preview", page, pages); rows.add(button("report.back", "form", view, "", 1)); rows(player, "report.preview", rows);
    }

    private void navigation(List<Component> rows, ReportDrafts.View view, String action, int page, int pages) {
        // No navigation row for a single page. Previous appears only above page 1 and next only
        // below the last page; each button carries its target page.
        if (pages < 2) return;
        MutableComponent row = text("report.page", ChatFormatting.GOLD, page, pages);
        if (page > 1) row.append(button("report.previous", action, view, "", page - 1));
        if (page < pages) row.append(button("report.next", action, view, "", page + 1));
        rows.add(row);
    }

    private void confirm(ServerPlayer player, ReportDrafts.View view) {
        // Confirmation is refused while a send is in flight or while product, title or description
        // is empty or blank.
        if (view.busy()) throw new ReportDrafts.Invalid("report.busy");
        if (view.product().isEmpty() || view.title().isBlank() || view.description().isBlank()) throw new ReportDrafts.Invalid("report.incomplete");
        UUID token = UUID.randomUUID();
        // Caps approvals at 32. A new player arriving when the map is full evicts the oldest
        // entry. A player who confirms again simply replaces their own token.
        if (approvals.size() >= 32 && !approvals.containsKey(player.getUUID())) approvals.remove(approvals.keySet().iterator().next());
        approvals.put(player.getUUID(), token);
        // The confirm button carries the approval token, not the draft token, so only the send
        // branch of click accepts it.
        rows(player, "report.confirm_title", List.of(
                text("report.confirm_body", ChatFormatting.GRAY),
                text(view.diagnostics() ? "report.diagnostics_details_v2" : "report.no_diagnostics", ChatFormatting.GRAY),
                text("report.owner", ChatFormatting.GRAY, view.player()),
                text(view.diagnostics() && view.extensions() ? "report.extensions_details" : "report.no_extensions", ChatFormatting.GRAY),
                Component.empty(),
                text("report.confirm", ChatFormatting.GREEN).withStyle(style -> style.withClickEvent(ReportMenuClicks.event("send", token.toString(), "", 1)))));
    }

    private void send(ServerPlayer player, ReportDrafts.View expected) {
        // beginSend runs on the calling thread before the worker is involved, so an Invalid thrown
        // here goes back to click.
        ReportDrafts.Pending pending = drafts.beginSend(player.getUUID(), expected.token());
        // Server, player id and source are captured now for use from the worker thread.
        CommandSourceStack source = player.createCommandSourceStack(); MinecraftServer server = source.getServer(); UUID playerId = player.getUUID();
        try {
            worker.execute(() -> {
                String receipt = ""; String failure = "";
                try {
                    receipt = client.send(pending);
                } catch (Exception exception) {
                    // A ReportClient.Failure message is used as the reason code; any other
                    // exception becomes "network". Either way the draft is kept for a retry.
                    failure = exception instanceof ReportClient.Failure ? exception.getMessage() : "network";
                    LoggerFactory.getLogger("HazaMCore").warn("Report submission unavailable: {}; draft retained for explicit retry", failure);
                }
                // After close, the result is dropped without touching drafts, which close has
                // cleared.
                if (closed) return;
                // The result is recorded from the worker thread. Only the chat output moves to the
                // server thread below.
                drafts.result(playerId, expected.token(), receipt, failure);
                String finalReceipt = receipt; String finalFailure = failure;
                if (!server.isStopped()) server.execute(() -> {
                    // Output is delivered only if that same player instance is still online and
                    // still holds gamemaster permission.
                    if (server.getPlayerList().getPlayer(playerId) != player || !Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(player.createCommandSourceStack())) return;
                    if (finalFailure.isEmpty()) message(player, "report.success", ChatFormatting.GREEN, finalReceipt);
                    else { message(player, "report.failed", ChatFormatting.RED, reason(finalFailure)); form(player, drafts.view(playerId, expected.token())); }
                });
            });
            // The sending notice is shown as soon as the task is queued, before any result.
            message(player, "report.sending", ChatFormatting.YELLOW);
        } catch (RejectedExecutionException exception) {
            // A refused task, for example after shutdownNow, is recorded as a busy_queue failure
            // so the draft does not stay in flight.
            drafts.result(playerId, expected.token(), "", "busy_queue");
            message(player, "report.failed", ChatFormatting.RED, reason("busy_queue"));
        }
    }

    /**
     * Maps a failure code to a message key: "network" becomes "report.reason.network".
     */
    private String reason(String code) { return messages.text(false, "report.reason." + code); }

    private MutableComponent field(String key, String value) {
        return text(key, ChatFormatting.GRAY).append(Component.literal(" - ")).append(Component.literal(value).withStyle(ChatFormatting.AQUA)).append(Component.literal("  "));
    }

    private MutableComponent extensionsField(ReportDrafts.View view) {
        MutableComponent row = text("report.extensions", ChatFormatting.GRAY).append(Component.literal(" - "))
                .append(text(view.diagnostics() && view.extensions() ? "report.on" : "report.off", view.diagnostics() && view.extensions() ? ChatFormatting.GREEN : ChatFormatting.RED));
        return view.diagnostics()
                ? row.append(button("report.edit", "extensions", view, "", 1))
                : row.append(Component.literal("  ")).append(text("report.enable_diagnostics", ChatFormatting.DARK_GRAY));
    }

    private MutableComponent editButton(String field) {
        return text("report.edit", ChatFormatting.LIGHT_PURPLE).withStyle(style -> style.withClickEvent(new ClickEvent.SuggestCommand("/hc report edit field:" + field + " value:")));
    }

    private MutableComponent button(String key, String action, ReportDrafts.View view, String product, int page) {
        return text(key, ChatFormatting.LIGHT_PURPLE).withStyle(style -> style.withClickEvent(ReportMenuClicks.event(action, view.token().toString(), product, page)));
    }

    private MutableComponent text(String key, ChatFormatting color, Object... args) { return Component.literal(messages.text(false, key, args)).withStyle(color); }

    /**
     * An empty value shows a dash. Values over 55 characters keep 52 and add "...", so 60
     * characters show as 55. Newlines become spaces.
     */
    private static String shorten(String value) { return value.isEmpty() ? "—" : value.length() > 55 ? value.substring(0, 52).replace('\n', ' ') + "..." : value.replace('\n', ' '); }

    private void message(ServerPlayer player, String key, ChatFormatting color, Object... args) {
        ChatTable.message(messages.text(false, "report.title"), text(key, color, args)).forEach(player::sendSystemMessage);
    }

    private void rows(ServerPlayer player, String title, List<Component> rows) {
        ChatTable table = new ChatTable(messages.text(false, title));
        // Drops rows that read as the localized back label and carry a custom click event, which
        // are the back buttons made by products and preview. The navigation row added below links
        // back to the form instead.
        rows.stream().filter(row -> !row.getString().equals(messages.text(false, "report.back")) || !(row.getStyle().getClickEvent() instanceof ClickEvent.Custom)).forEach(table::add);
        MutableComponent navigation = ChatNavigation.root(messages, false);
        // Sub-screens get a navigation row that opens the current form. The main form, or any
        // screen when there is no current draft, keeps the root navigation.
        if (!title.equals("report.title")) {
            try {
                ReportDrafts.View current = drafts.current(player.getUUID());
                navigation = ChatNavigation.row(messages, false, ReportMenuClicks.event("form", current.token().toString(), "", 1), "/hc report");
            } catch (ReportDrafts.Invalid ignored) { }
        }
        table.gap().add(navigation).build().forEach(player::sendSystemMessage);
    }

    @Override public void close() {
        // closed is set first so worker tasks that finish during shutdown stop before using
        // drafts. shutdownNow then stops the worker, and later submissions are refused.
        closed = true; ReportMenuClicks.clear(); approvals.clear(); worker.shutdownNow(); client.close(); drafts.clear();
    }
}
