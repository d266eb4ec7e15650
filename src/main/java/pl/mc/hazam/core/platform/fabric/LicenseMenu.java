/*
 * Turns a LicenseMenuData.View into chat rows. An "error" view shows one message. A "choices" view
 * lists a product's free license numbers, each with an activate button, plus an optional buy link.
 * Any other kind lists products with their state and, depending on the state, deactivate, select
 * or buy options. Then come a pager, refresh, profile link and navigation. Buttons carry a
 * LicenseMenuData.Request, as a click event for players or as the text from command for the
 * console, which is the field form LicenseCommands.parse reads.
 */
package pl.mc.hazam.core.platform.fabric;

import java.net.URI;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

import pl.mc.hazam.core.modules.accounts.LicenseMenuData;
import pl.mc.hazam.core.modules.localization.CoreMessages;

final class LicenseMenu {
    private final CoreMessages messages;
    private final boolean console;

    LicenseMenu(CoreMessages messages, boolean console) {
        this.messages = messages;
        this.console = console;
    }

    List<Component> render(LicenseMenuData.View view) {
        var rows = new ChatTable(messages.text(console, "licenses.title"));
        if (view.kind().equals("error")) {
            rows.add(text("licenses.error." + view.error(), ChatFormatting.YELLOW));
        } else if (view.kind().equals("choices")) {
            rows.add(text("licenses.choose", ChatFormatting.GRAY, view.product()));
            if (view.items().isEmpty()) rows.add(text("licenses.no-free", ChatFormatting.YELLOW));
            for (var item : view.items()) {
                rows.gap().add(Component.literal(item.number()).withStyle(ChatFormatting.GOLD));
                rows.detail(expiry(item.expires()));
                rows.detail(action("licenses.activate", new LicenseMenuData.Request("activate",
                        view.product(), item.number(), 1), ChatFormatting.GREEN));
            }
            if (!view.url().isEmpty()) rows.gap().add(link("licenses.buy", view.url(), ChatFormatting.GREEN));
        } else {
            // Every kind other than "error" and "choices" is drawn as the product list.
            if (view.items().isEmpty()) rows.add(text("licenses.empty", ChatFormatting.GRAY));
            for (var item : view.items()) {
                rows.add(Component.literal(item.code()).withStyle(ChatFormatting.GOLD).append(separator())
                        .append(text("licenses.state." + item.state(), color(item.state()))));
                // A product with a bound license number gets that number, its expiry and a
                // deactivate button that keeps the current page. Without a number, only INACTIVE
                // and FAILED products get a select button, which opens page 1 of that product's
                // choices.
                if (!item.number().isEmpty()) {
                    rows.detail(Component.literal(item.number()).withStyle(ChatFormatting.GRAY));
                    rows.detail(expiry(item.expires()));
                    rows.detail(action("licenses.deactivate", new LicenseMenuData.Request("deactivate",
                            item.code(), item.number(), view.page()), ChatFormatting.LIGHT_PURPLE));
                } else if (item.state().equals("INACTIVE") || item.state().equals("FAILED")) {
                    rows.detail(action("licenses.select", new LicenseMenuData
                            .Request("choices", item.code(), "", 1), ChatFormatting.GREEN));
                }
                if (item.state().equals("UNSUPPORTED")) {
                    rows.detail(text("licenses.unsupported", ChatFormatting.GRAY));
                }
                // Every state except FREE gets a buy link when a URL is present, including ACTIVE
                // ones.
                if (!item.state().equals("FREE") && !item.url().isEmpty()) {
                    rows.detail(link("licenses.buy", item.url(), ChatFormatting.GREEN));
                }
                rows.gap();
            }
        }
        if (!view.kind().equals("error") && view.pages() > 1) {
            var navigation = text("menu.changes-page", ChatFormatting.GOLD, view.page(), view.pages());
            // Page buttons stay in the current kind and pass the view's product along, so paging
            // through choices keeps the same product.
            var kind = view.kind().equals("choices") ? "choices" : "list";
            if (view.page() > 1) navigation.append(separator()).append(action("menu.previous",
                    new LicenseMenuData.Request(kind, view.product(), "", view.page() - 1), ChatFormatting.GOLD));
            if (view.page() < view.pages()) navigation.append(separator()).append(action("menu.next",
                    new LicenseMenuData.Request(kind, view.product(), "", view.page() + 1), ChatFormatting.GOLD));
            rows.add(navigation);
        }
        // Refresh always goes to the list. It keeps the current page only when the list is shown,
        // otherwise page 1.
        rows.gap().add(action("licenses.refresh", new LicenseMenuData.Request("list", "", "",
                view.kind().equals("list") ? view.page() : 1), ChatFormatting.LIGHT_PURPLE));
        rows.add(link("licenses.profile", "https://portal.example/account/?section=licenses",
                ChatFormatting.GOLD));
        // From choices the navigation row leads back to the license list. Other views lead to the
        // root menu.
        rows.add(view.kind().equals("choices")
                ? ChatNavigation.row(messages, console, LicenseMenuClicks.event(
                        new LicenseMenuData.Request("list", "", "", 1)), "/hc licenses")
                : ChatNavigation.root(messages, console));
        return rows.build();
    }

    /**
     * Page is always written, while product and license appear only when set. For example
     * Request("deactivate", "AB", "N1", 2) gives "/hc licenses action:deactivate product:AB
     * license:N1 page:2".
     */
    static String command(LicenseMenuData.Request request) {
        return "/hc licenses action:" + request.action()
                + (request.product().isEmpty() ? "" : " product:" + request.product())
                + (request.number().isEmpty() ? "" : " license:" + request.number())
                + " page:" + request.page();
    }

    private MutableComponent action(String key, LicenseMenuData.Request request, ChatFormatting color) {
        var component = text(key, color);
        if (console) return component.append(Component.literal(" (" + command(request) + ")")
                .withStyle(ChatFormatting.GRAY));
        return component.withStyle(style -> style.withClickEvent(
                LicenseMenuClicks.event(request)).withHoverEvent(new HoverEvent.ShowText(
                        text("licenses.action-hint", ChatFormatting.GRAY))));
    }

    /**
     * An empty expiry means the license term has not started. Otherwise an ISO-style timestamp is
     * made readable by turning "T" into a space and "Z" into " UTC".
     */
    private MutableComponent expiry(String expires) {
        return expires.isEmpty() ? text("licenses.not-started", ChatFormatting.GRAY)
                : text("licenses.expires", ChatFormatting.AQUA,
                        expires.replace('T', ' ').replace("Z", " UTC"));
    }

    /**
     * For players the URL goes through URI.create, which throws IllegalArgumentException on
     * malformed input. The console only prints the text.
     */
    private MutableComponent link(String key, String url, ChatFormatting color) {
        var component = text(key, color);
        if (console) return component.append(Component.literal(" " + url).withStyle(ChatFormatting.GRAY));
        return component.withStyle(style -> style.withClickEvent(
                new ClickEvent.OpenUrl(URI.create(url))));
    }

    private MutableComponent text(String key, ChatFormatting color, Object... values) {
        return Component.literal(messages.text(console, key, values)).withStyle(color);
    }

    private static MutableComponent separator() {
        return Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY);
    }

    /**
     * ACTIVE and FREE show green, PENDING and RELEASING yellow, and every other state, UNSUPPORTED
     * included, red.
     */
    private static ChatFormatting color(String state) {
        return state.equals("ACTIVE") || state.equals("FREE") ? ChatFormatting.GREEN
                : state.equals("PENDING") || state.equals("RELEASING")
                        ? ChatFormatting.YELLOW : ChatFormatting.RED;
    }
}
