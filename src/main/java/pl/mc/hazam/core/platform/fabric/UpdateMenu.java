/*
 * Builds the chat menus for updates: a list of check results, a confirmation preview, the queue of
 * update plans, a one-line notice and a paged changelog. Each menu method fills a ChatTable with
 * rows, detail lines and gaps, then returns its built list of components. All wording goes through
 * text, which looks up a message key for the console or player form. The owner flag decides
 * whether download, cancel, rollback and queue buttons appear. For players a button carries a
 * custom click event; for the console the matching slash command is printed after the label
 * instead.
 */
package pl.mc.hazam.core.platform.fabric;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

import pl.mc.hazam.core.modules.discovery.ReleaseVersion;
import pl.mc.hazam.core.modules.localization.CoreMessages;
import pl.mc.hazam.core.modules.updates.CoreUpdater;
import pl.mc.hazam.core.modules.updates.UpdateJournal;
import pl.mc.hazam.core.modules.updates.UpdateService;

final class UpdateMenu {
    private final CoreMessages messages;
    /**
     * When true, buttons show their command as grey text rather than taking click and hover
     * events, and messages are looked up in their console form.
     */
    private final boolean console;
    /**
     * Gates the download, cancel, rollback and queue buttons; the changes and details buttons are
     * shown either way.
     */
    private final boolean owner;

    UpdateMenu(CoreMessages messages, boolean console, boolean owner) {
        this.messages = messages;
        this.console = console;
        this.owner = owner;
    }

    /**
     * Gives each result a row with the product code and a coloured status; AVAILABLE results get a
     * detail line and action buttons, and the others get the installed version on the same row. An
     * empty list still gets its empty-state row and the footer.
     */
    List<Component> results(List<UpdateService.Result> results) {
        var rows = new ChatTable(messages.text(console, "menu.updates"));
        if (results.isEmpty()) rows.add(text("menu.empty", ChatFormatting.GRAY));
        for (var result : results) {
            var status = result.status();
            // This switch expression has no default, so a new Status constant will not compile
            // here or at the hover switch below until it is handled.
            var color = switch (status) {
                case AVAILABLE, CURRENT -> ChatFormatting.GREEN;
                case FAILED -> ChatFormatting.RED;
                case MISSING, UNKNOWN_VERSION -> ChatFormatting.YELLOW;
            };
            // For example, UNKNOWN_VERSION becomes "unknown-version" and the key becomes
            // "menu.status.unknown-version".
            var key = status.name().toLowerCase(Locale.ROOT).replace('_', '-');
            var row = Component.literal(result.product().code()).withStyle(ChatFormatting.GOLD)
                    .append(separator()).append(text("menu.status." + key, color));
            // Hover keys are the bare status words, not the menu.status keys. AVAILABLE passes
            // three arguments (code, latest, installed) and the other statuses pass two (code,
            // installed), so the messages must match that order.
            row.withStyle(style -> style.withHoverEvent(new HoverEvent.ShowText(text(switch (status) {
                case AVAILABLE -> "available";
                case CURRENT -> "current";
                case FAILED -> "failed";
                case MISSING -> "missing";
                case UNKNOWN_VERSION -> "unknown-version";
            }, ChatFormatting.GRAY, status == UpdateService.Status.AVAILABLE
                    ? new Object[] {result.product().code(), result.latest(), result.product().version()}
                    : new Object[] {result.product().code(), result.product().version()}))));
            if (status == UpdateService.Status.AVAILABLE) {
                rows.add(row);
                // Reads as "installed → latest". Only the installed side goes through version();
                // latest is shown as received.
                rows.detail(Component.literal(version(result.product().version())).withStyle(ChatFormatting.GRAY)
                        .append(Component.literal(" \u2192 ").withStyle(ChatFormatting.DARK_GRAY))
                        .append(Component.literal(result.latest()).withStyle(ChatFormatting.AQUA)));
                var actions = Component.empty();
                // The separator goes after the download button, so a non-owner sees only the
                // changes button with nothing before it.
                if (owner) {
                    actions.append(button("menu.download", "download", result.product().code(), result.latest(), 1, "",
                            "menu.download-hint", ChatFormatting.GREEN)).append(separator());
                }
                actions.append(button("menu.changes", "changes", result.product().code(), result.latest(), 1, "",
                        "menu.changes-hint", ChatFormatting.GOLD));
                rows.detail(actions);
            } else {
                row.append(separator()).append(Component.literal(version(result.product().version()))
                        .withStyle(ChatFormatting.AQUA));
                rows.add(row);
            }
        }
        rows.gap().add(footer());
        return rows.build();
    }

    /**
     * The title, note and button key depend on whether the approval is a rollback. The console
     * gets the given command text as a message argument. A player gets a confirm button carrying
     * the approval token, which decode requires before a confirm click is accepted.
     */
    List<Component> preview(CoreUpdater.Approval approval, String command) {
        var rows = new ChatTable(messages.text(console, approval.rollback() ? "menu.rollback" : "menu.preview"));
        rows.add(field("menu.product", approval.product().code()));
        rows.add(field("menu.installed", version(approval.product().version())));
        rows.add(field("menu.target", version(approval.targetLabel())));
        rows.gap().add(text(approval.rollback() ? "menu.rollback-note" : "menu.download-note",
                ChatFormatting.GRAY));
        rows.add(text("menu.confirm-note", ChatFormatting.YELLOW));
        if (console) {
            rows.add(text("update-confirm-command", ChatFormatting.GRAY, command));
        } else {
            rows.add(button(approval.rollback() ? "update-confirm-rollback" : "update-confirm", "confirm",
                    approval.product().code(), "", 1, approval.token(), "menu.action-confirm", ChatFormatting.GREEN));
        }
        rows.gap().add(ChatNavigation.row(messages, console,
                UpdateMenuClicks.event("updates", "", "", 1, ""), "/hc updates"));
        return rows.build();
    }

    /**
     * Plan states are compared as exact uppercase strings, but their message keys use the
     * lowercased state. Unknown states are grey and still get a row.
     */
    List<Component> status(List<UpdateJournal.Plan> plans) {
        var rows = new ChatTable(messages.text(console, "menu.queue"));
        if (plans.isEmpty()) rows.add(text("update-status-empty", ChatFormatting.GRAY));
        for (var plan : plans) {
            var color = switch (plan.state()) {
                case "APPLIED" -> ChatFormatting.GREEN;
                case "BLOCKED" -> ChatFormatting.RED;
                case "PREPARED" -> ChatFormatting.AQUA;
                default -> ChatFormatting.GRAY;
            };
            var row = Component.literal(plan.product()).withStyle(ChatFormatting.GOLD)
                    .append(separator()).append(text("menu.state." + plan.state().toLowerCase(Locale.ROOT), color));
            // The console sees the plan's raw reason text, while players see a localized message
            // chosen by state.
            row.withStyle(style -> style.withHoverEvent(new HoverEvent.ShowText(console ? Component.literal(plan.reason())
                    : text("menu.reason." + plan.state().toLowerCase(Locale.ROOT), ChatFormatting.GRAY))));
            // Owners can cancel PREPARED or BLOCKED plans and preview a rollback of an APPLIED
            // update. An APPLIED rollback plan gets no button.
            if (owner && Set.of("PREPARED", "BLOCKED").contains(plan.state())) {
                row.append(separator()).append(button("menu.cancel", "cancel", plan.product(),
                        plan.targetVersion(), 1, "", "menu.action-cancel", ChatFormatting.LIGHT_PURPLE));
            } else if (owner && plan.state().equals("APPLIED") && plan.operation().equals("update")) {
                row.append(separator()).append(button("menu.rollback", "rollback", plan.product(), "", 1, "",
                        "menu.action-preview", ChatFormatting.LIGHT_PURPLE));
            }
            rows.add(row);
            // For a rollback plan the target is labelled as the version being restored.
            rows.detail(field(plan.operation().equals("rollback") ? "menu.restore-target" : "menu.target",
                    version(plan.targetVersion())));
            if (plan.state().equals("BLOCKED")) rows.detail(text("menu.reason.blocked", ChatFormatting.YELLOW));
            // The gap after every plan keeps each one visually separate, including the last before
            // the navigation row.
            rows.gap();
        }
        rows.add(ChatNavigation.row(messages, console, UpdateMenuClicks.event("updates", "", "", 1, ""),
                "/hc updates"));
        return rows.build();
    }

    /**
     * A single line made of the notice text with the given version summary and a details button
     * that opens the updates list.
     */
    MutableComponent notice(String versions) {
        return text("menu.notice", ChatFormatting.GOLD, versions).append(separator())
                .append(button("menu.details", "updates", "menu.action-back"));
    }

    List<Component> changes(UpdateService.Result result, int page) {
        var lines = changelogLines(result.changelog());
        var pages = Math.max(1, (lines.size() + 4) / 5);
        page = Math.max(1, Math.min(page, pages));
        var rows = new ChatTable(messages.text(console, "menu.changes-title"));
        rows.add(Component.literal(result.product().code()).withStyle(ChatFormatting.GOLD)
                .append(separator()).append(Component.literal(result.latest()).withStyle(ChatFormatting.AQUA)));
        if (lines.isEmpty()) rows.add(text("menu.no-changes", ChatFormatting.GRAY));
        lines.subList((page - 1) * 5, Math.min(page * 5, lines.size()))
                .forEach(line -> rows.add(Component.literal(line).withStyle(ChatFormatting.GRAY)));
        var navigation = text("menu.changes-page", ChatFormatting.GOLD, page, pages);
        // Previous and next buttons only appear when that page exists, and each repeats the
        // product and latest version so the next click rebuilds the same changelog.
        if (page > 1) navigation.append(separator()).append(button("menu.previous", "changes",
                result.product().code(), result.latest(), page - 1, "", "menu.changes-hint", ChatFormatting.GOLD));
        if (page < pages) navigation.append(separator()).append(button("menu.next", "changes",
                result.product().code(), result.latest(), page + 1, "", "menu.changes-hint", ChatFormatting.GOLD));
        rows.add(navigation);
        rows.gap().add(ChatNavigation.row(messages, console, UpdateMenuClicks.event("updates", "", "", 1, ""),
                "/hc updates"));
        return rows.build();
    }

    /**
     * Only the first 10,000 code points are read. Lines are split on newlines, stripped, and
     * wrapped to at most 48 code points. Blank lines are dropped, and the list returned cannot be
     * changed.
     */
    static List<String> changelogLines(String changelog) {
        var safe = new StringBuilder();
        // Drops section signs, control characters other than newlines and invisible format characters.
        changelog.codePoints().limit(10_000)
                .filter(c -> c != '§' && (c == '\n' || !Character.isISOControl(c)) && Character.getType(c) != Character.FORMAT)
                .forEach(safe::appendCodePoint);
        var rows = new ArrayList<String>();
        // The -1 limit keeps trailing empty pieces, but blank ones are discarded at the end of the
        // loop.
        for (var line : safe.toString().split("\\n", -1)) {
            // Wraps at the last space at or before the 48th code point, or cuts hard at 48 when
            // there is none. A 60-character line whose last space before 48 is at index 40 yields
            // characters 0 to 39, then the remaining 19 after the leading space is stripped.
            for (line = line.strip(); line.codePointCount(0, line.length()) > 48; ) {
                // The code-point offset keeps a surrogate pair from being split at the hard-cut
                // position.
                var limit = line.offsetByCodePoints(0, 48);
                var space = line.lastIndexOf(' ', limit);
                var split = space > 0 ? space : limit;
                rows.add(line.substring(0, split));
                line = line.substring(split).stripLeading();
            }
            if (!line.isBlank()) rows.add(line);
        }
        return List.copyOf(rows);
    }

    /**
     * Always shows the root navigation and the versions link. The queue button sits between them
     * only for owners.
     */
    private MutableComponent footer() {
        var row = ChatNavigation.root(messages, console);
        row.append(separator());
        if (owner) row.append(button("menu.queue", "status", "menu.action-queue")).append(separator());
        return row.append(text("versions", ChatFormatting.LIGHT_PURPLE).withStyle(style -> style.withUnderlined(false)
                .withClickEvent(new ClickEvent.OpenUrl(URI.create("https://updates.example/versions/")))));
    }

    private MutableComponent field(String key, String value) {
        return text(key, ChatFormatting.GRAY).append(separator())
                .append(Component.literal(value).withStyle(ChatFormatting.AQUA));
    }

    private MutableComponent button(String key, String action, String hint) {
        return button(key, action, "", "", 1, "", hint, ChatFormatting.LIGHT_PURPLE);
    }

    /**
     * The command text depends only on action, product and page, while version and token travel
     * only in the click event. Actions without their own case, such as download and confirm, fall
     * to the plain "/hc update product:" form.
     */
    private MutableComponent button(String key, String action, String product, String version, int page,
            String token, String hint, ChatFormatting color) {
        var command = switch (action) {
            case "updates" -> "/hc updates";
            case "status" -> "/hc update status";
            case "changes" -> "/hc changes product:" + product + " page:" + page;
            case "cancel", "rollback" -> "/hc update " + action + " product:" + product;
            default -> "/hc update product:" + product;
        };
        var label = text(key, color);
        if (console) return label.append(Component.literal(" (" + command + ")")
                .withStyle(ChatFormatting.GRAY));
        // Bold is turned off so a button does not inherit bold from the surrounding row style.
        return label.withStyle(style -> style.withBold(false)
                .withClickEvent(UpdateMenuClicks.event(action, product, version, page, token))
                .withHoverEvent(new HoverEvent.ShowText(text(hint, ChatFormatting.GRAY))));
    }

    /**
     * Every piece of localized text is built here, so the console flag and message arguments reach
     * CoreMessages the same way for every key.
     */
    private MutableComponent text(String key, ChatFormatting color, Object... arguments) {
        return Component.literal(messages.text(console, key, arguments)).withStyle(color);
    }

    private static MutableComponent separator() {
        return Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY);
    }

    /**
     * Normalises a version string through ReleaseVersion. If parsing fails, the raw value is shown
     * unchanged.
     */
    private static String version(String value) {
        return ReleaseVersion.parse(value).map(ReleaseVersion::toString).orElse(value);
    }
}
