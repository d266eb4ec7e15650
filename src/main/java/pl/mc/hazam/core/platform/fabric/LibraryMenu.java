/*
 * Builds the chat screens of the product library: a per-category summary, a paged product list
 * with actions for each product, a product detail view, a removal confirmation and short result
 * messages. Each screen is a ChatTable that ends with a navigation row. Each clickable item is a
 * LibraryMenuClicks.Request. A player gets it as a custom click event, while the console gets the
 * matching command printed in gray after the label. The request origin, "library" or "products",
 * picks the title and where the back row leads, so a removal started from the products menu goes
 * back there.
 */
package pl.mc.hazam.core.platform.fabric;

import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import pl.mc.hazam.core.modules.library.LibraryData;
import pl.mc.hazam.core.modules.library.ProductLibrary;
import pl.mc.hazam.core.modules.localization.CoreMessages;
import pl.mc.hazam.core.modules.updates.UpdateJournal;

/**
 * Stateless apart from its two fields, so one instance renders any number of screens for a single
 * audience.
 */
final class LibraryMenu {
    private final CoreMessages messages;
    /**
     * True when output goes to the console, which cannot click. Buttons and links are then shown
     * as command or address text.
     */
    private final boolean console;

    LibraryMenu(CoreMessages messages, boolean console) {
        this.messages = messages;
        this.console = console;
    }

    /**
     * Adds one button per category, in LibraryData.CATEGORIES order, each opening page 1 of that
     * category and followed by its count from data.counts(). A category with no entry in the map
     * prints whatever get returns, concatenated as text.
     */
    List<Component> categories(LibraryData.Page data) {
        var table = table();
        for (var category : LibraryData.CATEGORIES) {
            table.add(button("library.category." + category, request("list", category, 1, ""), color(category)).append(
                    Component.literal(": " + data.counts().get(category)).withStyle(ChatFormatting.GRAY)));
        }
        return table.gap().add(ChatNavigation.root(messages, console)).build();
    }

    List<Component> list(
            LibraryData.Page data,
            Set<String> installed,
            Map<String, UpdateJournal.Plan> plans) {
        var table = table();
        table.add(text("library.category." + data.category(), color(data.category())));
        if (data.items().isEmpty()) {
            table.add(text("library.empty", ChatFormatting.GRAY));
        }
        // Numbering assumes 15 entries per page and continues across pages. On page 3 the counter
        // starts at (3-1)*15 = 30, so the first entry is shown as "31.".
        var number = (data.page() - 1) * 15;
        for (var entry : data.items()) {
            number++;
            table.add(Component.literal(number + ". " + entry.name()).withStyle(ChatFormatting.GOLD)
                    .append(Component.literal(" - " + entry.release().engine() + " MC "
                            + entry.release().minecraft()).withStyle(ChatFormatting.GRAY)));
            var actions = Component.empty();
            var plan = plans.get(entry.code());
            // A pending plan outranks every other status. A "BLOCKED" state shows a red blocked
            // label, and any other state shows a yellow "library.queued.<operation>" label. A
            // cancel button is offered in both cases.
            if (plan != null) {
                actions.append(text(plan.state().equals("BLOCKED") ? "library.blocked" : "library.queued."
                        + plan.operation(), plan.state().equals("BLOCKED") ? ChatFormatting.RED : ChatFormatting.YELLOW))
                        .append(separator())
                        .append(button("library.cancel", request("cancel", data.category(), data.page(), entry.code()),
                                ChatFormatting.LIGHT_PURPLE));
            } else if (entry.code().equals("HC")) {
                // The "HC" entry only gets a required label, with no install, remove or info
                // button.
                actions.append(text("library.required", ChatFormatting.GRAY));
            } else if (installed.contains(entry.code())) {
                // For an installed product, the gray installed label itself opens the info view,
                // and a remove button follows it.
                actions.append(button("library.installed",
                        request("info", data.category(), data.page(), entry.code()), ChatFormatting.GRAY))
                        .append(separator())
                        .append(button("library.remove",
                                request("remove", data.category(), data.page(), entry.code()),
                                ChatFormatting.RED));
            } else {
                actions.append(button("library.install",
                        request("install", data.category(), data.page(), entry.code()), ChatFormatting.GREEN))
                        .append(separator())
                        .append(button("library.info", request("info", data.category(), data.page(), entry.code()),
                                ChatFormatting.GOLD));
            }
            // Actions go in a detail row under the product's name row rather than on the same
            // line.
            table.detail(actions);
        }
        // The pager shows only with two or more pages. "Previous" is left out on page 1 and "next"
        // on the last page.
        if (data.pages() > 1) {
            var pages = text("library.page", ChatFormatting.GOLD, data.page(), data.pages());
            if (data.page() > 1) {
                pages.append(separator()).append(button("library.previous",
                        request("list", data.category(), data.page() - 1, ""), ChatFormatting.GOLD));
            }
            if (data.page() < data.pages()) {
                pages.append(separator()).append(button("library.next",
                        request("list", data.category(), data.page() + 1, ""), ChatFormatting.GOLD));
            }
            table.add(pages);
        }
        // Request validation demands a category from LibraryData.CATEGORIES even for the
        // categories screen, so a fixed category is supplied.
        var parent = request("categories", "free", 1, "");
        return table.gap().add(ChatNavigation.row(messages, console, LibraryMenuClicks.event(parent), parent.command())).build();
    }

    List<Component> info(LibraryData.Entry entry, String category, int page) {
        var table = table();
        table.add(Component.literal(entry.name()).withStyle(ChatFormatting.GOLD));
        table.add(Component.literal(entry.release().filename()).withStyle(ChatFormatting.GRAY));
        table.add(entry.description().isBlank()
                ? text("library.no-description", ChatFormatting.GRAY)
                : Component.literal(entry.description()).withStyle(ChatFormatting.GRAY));
        var link = text("library.product-page", ChatFormatting.GOLD);
        // The console gets the address printed as text, while players get the label itself made
        // clickable to open it.
        if (console) {
            link.append(Component.literal(" " + entry.url()).withStyle(ChatFormatting.GRAY));
        } else {
            link.withStyle(s -> s.withClickEvent(new ClickEvent.OpenUrl(entry.url())));
        }
        table.add(link);
        return back(table, category, page);
    }

    /**
     * Removals started from the library default to the "library" origin.
     */
    List<Component> removal(ProductLibrary.Removal removal) {
        return removal(removal, "library");
    }

    List<Component> removal(ProductLibrary.Removal removal, String origin) {
        var table = new ChatTable(messages.text(console, origin.equals("products")
                ? "core-menu.products-title" : "core-menu.new-products"));
        table.add(text("library.remove-question", ChatFormatting.RED, removal.code()));
        table.add(text("library.remove-details", ChatFormatting.GRAY));
        // The confirm request carries the removal token. Request validation rejects "confirm"
        // without a 36-character token, so a removal without one throws here.
        var confirm = new LibraryMenuClicks.Request("confirm", removal.category(), removal.page(),
                removal.code(), removal.token(), origin);
        table.add(button("library.confirm", confirm, ChatFormatting.RED));
        return back(table, removal.category(), removal.page(), origin);
    }

    List<Component> message(String key, ChatFormatting color, String category, int page, Object... args) {
        return back(table().add(text(key, color, args)), category, page);
    }

    /**
     * Takes title and back target from the request's origin, so a result reached from the products
     * menu returns to the products page.
     */
    List<Component> message(LibraryMenuClicks.Request request, String key, ChatFormatting color, Object... args) {
        var table = new ChatTable(messages.text(console, request.origin().equals("products")
                ? "core-menu.products-title" : "core-menu.new-products"));
        return back(table.add(text(key, color, args)), request.category(), request.page(), request.origin());
    }

    private List<Component> back(ChatTable table, String category, int page) {
        return back(table, category, page, "library");
    }

    /**
     * From "products" the back row ignores the category and opens the products menu at the same
     * page, for example "/hc products page:2". Otherwise it returns to the library list at the
     * given category and page.
     */
    private List<Component> back(ChatTable table, String category, int page, String origin) {
        if (origin.equals("products")) {
            return table.gap().add(ChatNavigation.row(messages, console,
                    CoreMenuClicks.event("products", page), "/hc products page:" + page)).build();
        }
        var back = request("list", category, page, "");
        return table.gap().add(ChatNavigation.row(messages, console, LibraryMenuClicks.event(back),
                back.command())).build();
    }

    private ChatTable table() {
        return new ChatTable(messages.text(console, "core-menu.new-products"));
    }

    /**
     * The console sees e.g. "Install (/hc library action:install category:paid page:1
     * product:AB)". Players get the label with the click event attached.
     */
    private MutableComponent button(String key, LibraryMenuClicks.Request request, ChatFormatting color) {
        var text = text(key, color);
        return console
                ? text.append(Component.literal(" (" + request.command() + ")").withStyle(ChatFormatting.GRAY))
                : text.withStyle(s -> s.withClickEvent(LibraryMenuClicks.event(request)));
    }

    private MutableComponent text(String key, ChatFormatting color, Object... args) {
        return Component.literal(messages.text(console, key, args)).withStyle(color);
    }

    private static MutableComponent separator() {
        return Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY);
    }

    /**
     * Creates a request with an empty token and the "library" origin. Values that fail Request
     * validation throw IllegalArgumentException here, at render time.
     */
    static LibraryMenuClicks.Request request(String action, String category, int page, String code) {
        return new LibraryMenuClicks.Request(action, category, page, code, "");
    }

    /**
     * Categories not listed here, including any added later to LibraryData.CATEGORIES, fall back
     * to gray.
     */
    private static ChatFormatting color(String category) {
        return switch (category) {
            case "paid" -> ChatFormatting.GOLD;
            case "special" -> ChatFormatting.BLUE;
            case "demo" -> ChatFormatting.GREEN;
            default -> ChatFormatting.GRAY;
        };
    }
}
