/*
 * Renders the core module's chat screens as lists of chat components built through ChatTable: the
 * main menu, settings, global language, a news placeholder and a paginated product list. Each
 * instance is fixed to one audience. For the console, every clickable element becomes its label
 * followed by the command in grey parentheses; for players it gets click and hover events instead.
 * Private helpers give every row the same label, separator and hint styling. All text is looked up
 * in CoreMessages with the console flag.
 */
package pl.mc.hazam.core.platform.fabric;

import java.net.URI;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;

import pl.mc.hazam.core.modules.accounts.AccountService;
import pl.mc.hazam.core.modules.configuration.CoreConfiguration;
import pl.mc.hazam.core.modules.configuration.CoreSetting;
import pl.mc.hazam.core.modules.discovery.InstalledProduct;
import pl.mc.hazam.core.modules.discovery.ReleaseVersion;
import pl.mc.hazam.core.modules.localization.CoreMessages;
import pl.mc.hazam.core.modules.updates.UpdateJournal;

/** Compact, paginated chat view of the central core module and its integrations. */
final class CoreMenu {
  /**
   * Number of products shown on one page of the product list.
   */
  private static final int PAGE_SIZE = 5;

  private final CoreMessages messages;
  /**
   * True when rendering for a source with no entity. It switches between inline command text and
   * click events, and is passed to every message lookup.
   */
  private final boolean console;

  CoreMenu(CoreMessages messages, boolean console) {
    this.messages = messages;
    this.console = console;
  }

  /**
   * Renders as if there were no account and no owner, so the account row shows logged out and
   * every owner-only entry is disabled.
   */
  List<Component> main() {
    return main(null, false);
  }

  List<Component> main(AccountService.View account, boolean owner) {
    return main(account, owner, List.of());
  }

  /**
   * A null account means the account feature is unavailable, which gives the "accounts-disabled"
   * hint. A present account without owner level gives the "owner-only" hint instead.
   */
  List<Component> main(
      AccountService.View account, boolean owner, List<String> activationRequired) {
    var rows = new ChatTable(messages.text(console, "core-menu.title"));
    // A null account shows logged out, an ACTIVE account shows its login in green, and any other
    // state uses the key "account.short.<STATE>".
    rows.add(
        field(
            "core-menu.account",
            account == null
                ? text("core-menu.logged-out", ChatFormatting.AQUA)
                : account.state() == AccountService.State.ACTIVE
                    ? Component.literal(account.login()).withStyle(ChatFormatting.GREEN)
                    : text("account.short." + account.state(), ChatFormatting.AQUA)));
    // The register link cannot be clicked from the console, so the console gets the address
    // appended as text, while players get an OpenUrl click event.
    if (account != null && owner) {
      // Either a login or a code counts as connected. For example, an account with a code but an
      // empty login gets the status and logout links rather than login and register.
      var connected = !account.login().isEmpty() || !account.code().isEmpty();
      rows.add(
          action(
                  connected ? "account.status" : "core-menu.login",
                  CoreMenuClicks.event(connected ? "account" : "account-login", 1),
                  connected ? "/hc account" : "/hc login",
                  "core-menu.open-hint")
              .append(separator())
              .append(
                  connected
                      ? action(
                          "account.logout",
                          CoreMenuClicks.event("account-logout", 1),
                          "/hc logout",
                          "core-menu.open-hint")
                      : console
                          ? Component.literal(
                              messages.text(true, "core-menu.register")
                                  + " https://core-vendor.example/register/")
                              .withStyle(ChatFormatting.GOLD)
                          : text("core-menu.register", ChatFormatting.GOLD)
                              .withStyle(
                                  style ->
                                      style.withClickEvent(
                                          new ClickEvent.OpenUrl(
                                              URI.create("https://core-vendor.example/register/"))))));
    } else {
      var hint = account == null ? "core-menu.accounts-disabled" : "account.owner-only";
      rows.add(
          Component.empty()
              .append(disabled("core-menu.login", hint))
              .append(separator())
              .append(disabled("core-menu.register", hint)));
    }
    // Only an owner with an ACTIVE account sees these rows: one row per product code in
    // activationRequired, each linking to the licenses view.
    if (owner && account != null && account.state() == AccountService.State.ACTIVE) {
      for (var product : activationRequired) {
        var activate =
            action(
                    "licenses.attention",
                    CoreMenuClicks.event("licenses", 1),
                    "/hc licenses",
                    "licenses.attention-hint",
                    ChatFormatting.RED)
                .withStyle(style -> style.withBold(true));
        rows.add(
            Component.literal(product)
                .withStyle(ChatFormatting.GOLD)
                .append(separator())
                .append(activate));
      }
    }
    rows.gap().add(section("core-menu.section-library"));
    rows.add(entry("core-menu.products", "products"));
    rows.add(
        action(
            "core-menu.updates",
            UpdateMenuClicks.event("updates", "", "", 1, ""),
            "/hc updates",
            "core-menu.updates-hint"));
    // Licenses need both an account and owner level.
    rows.add(
        account != null && owner
            ? entry("core-menu.licenses", "licenses")
            : disabledEntry("core-menu.licenses", "account.owner-only"));
    // The library link needs owner level only; no account is required.
    var download =
        owner
            ? action(
                "core-menu.new-products",
                CoreMenuClicks.event("library", 1),
                "/hc library",
                "core-menu.open-hint",
                ChatFormatting.BLUE)
            : disabled("core-menu.new-products", "account.owner-only")
                .withStyle(ChatFormatting.BLUE);
    rows.add(download);
    rows.add(entry("core-menu.news", "news"));
    rows.gap().add(section("core-menu.section-support"));
    rows.add(
        action(
            "core-menu.report",
            ReportMenuClicks.event("open", "", "", 1),
            "/hc report",
            "core-menu.open-hint"));
    // Support is always shown as unavailable.
    rows.add(
        disabledEntry("core-menu.support", "core-menu.support-disabled"));
    rows.gap().add(section("core-menu.section-settings"));
    rows.add(entry("core-menu.settings", "settings"));
    rows.add(entry("core-menu.global-language", "language"));
    rows.gap();
    // append and withStyle change website in place, so their results need not be reassigned.
    var website = text("core-menu.website", ChatFormatting.GOLD);
    if (console) {
      website.append(Component.literal(" (https://core-vendor.example/)").withStyle(ChatFormatting.GRAY));
    } else {
      website.withStyle(
          style ->
              style
                  .withClickEvent(new ClickEvent.OpenUrl(URI.create("https://core-vendor.example/")))
                  .withHoverEvent(
                      new HoverEvent.ShowText(
                          text("core-menu.website-hint", ChatFormatting.GRAY))));
    }
    rows.add(
        Component.empty()
            .append(website)
            .append(separator())
            .append(
                disabled(
                    "core-menu.documentation",
                    "core-menu.documentation-disabled")));
    return rows.build();
  }

  /**
   * Defaults to owner, so the edit controls and the reload action are shown.
   */
  List<Component> settings(CoreConfiguration configuration) {
    return settings(configuration, true);
  }

  /**
   * GLOBAL_LANGUAGE is skipped because it has its own view (language). Only owners get edit
   * controls and the reload action.
   */
  List<Component> settings(CoreConfiguration configuration, boolean owner) {
    var rows = new ChatTable(messages.text(console, "core-menu.settings-title"));
    for (var setting : CoreSetting.values())
      if (setting != CoreSetting.GLOBAL_LANGUAGE) {
        rows.add(setting(configuration, setting, owner));
      }
    if (owner) {
      rows.gap()
          .add(
              action(
                  "settings.reload",
                  CoreMenuClicks.event("reload", 1),
                  "/hc reload",
                  "settings.reload-hint"));
    }
    rows.gap().add(ChatNavigation.root(messages, console));
    return rows.build();
  }

  List<Component> language(CoreConfiguration configuration, boolean owner) {
    var rows = new ChatTable(messages.text(console, "core-menu.global-language"));
    rows.add(setting(configuration, CoreSetting.GLOBAL_LANGUAGE, owner));
    rows.add(text("settings.global-hint", ChatFormatting.GRAY));
    rows.gap().add(ChatNavigation.root(messages, console));
    return rows.build();
  }

  /**
   * Placeholder screen that shows a pending-news message and the navigation row.
   */
  List<Component> news() {
    var rows = new ChatTable(messages.text(console, "core-menu.news"));
    rows.add(text("core-menu.news-pending", ChatFormatting.GRAY));
    rows.gap().add(ChatNavigation.root(messages, console));
    return rows.build();
  }

  /**
   * Non-owner and without plans, so no cancel or remove actions appear.
   */
  List<Component> products(List<InstalledProduct> installed, int requestedPage) {
    return products(installed, requestedPage, false, Map.of());
  }

  List<Component> products(
      List<InstalledProduct> installed,
      int requestedPage,
      boolean owner,
      Map<String, UpdateJournal.Plan> plans) {
    // Sorting by code keeps the order stable between pages.
    var products =
        installed.stream().sorted(Comparator.comparing(InstalledProduct::code)).toList();
    // Ceiling division with at least one page. For example, 12 products give (12+4)/5 = 3 pages,
    // and 0 products give 0, raised to 1.
    int pages = Math.max(1, (products.size() + PAGE_SIZE - 1) / PAGE_SIZE);
    // Clamps the request into 1..pages so that subList cannot go out of range; with 3 pages, a
    // request for 9 shows page 3.
    int page = Math.max(1, Math.min(requestedPage, pages));
    var rows = new ChatTable(messages.text(console, "core-menu.products-title"));
    rows.add(
        field(
            "core-menu.detected-products",
            Component.literal(Integer.toString(products.size())).withStyle(ChatFormatting.AQUA)));
    if (products.isEmpty()) rows.add(text("menu.empty", ChatFormatting.GRAY));
    // Page 3 of 12 products covers indexes 10 to 12, so two rows; an empty list gives the range 0
    // to 0.
    for (var product :
        products.subList(
            (page - 1) * PAGE_SIZE, Math.min(page * PAGE_SIZE, products.size()))) {
      var row =
          Component.literal(product.code())
              .withStyle(ChatFormatting.GOLD)
              .append(separator())
              .append(
                  Component.literal(
                          ReleaseVersion.parse(product.version())
                              .map(ReleaseVersion::toString)
                              .orElse(product.version()))
                      .withStyle(ChatFormatting.AQUA))
              .append(separator())
              .append(Component.literal(product.edition()).withStyle(ChatFormatting.GRAY));
      // The console sees the mod id inline; players see the mod id and version on hover.
      if (console) {
        row.append(separator()).append(Component.literal(product.modId()).withStyle(ChatFormatting.GRAY));
      } else {
        row.withStyle(
            style ->
                style.withHoverEvent(
                    new HoverEvent.ShowText(
                        text(
                            "core-menu.product-hint",
                            ChatFormatting.GRAY,
                            product.modId(),
                            product.version()))));
      }
      var plan = plans.get(product.code());
      if (owner) {
        // For owners, a pending plan offers cancel first. Otherwise the product "HC" is labelled
        // as required and has no remove action, and every other product gets a red remove action.
        // Each request carries the current page.
        if (plan != null && plan.pending()) {
          var cancel =
              new LibraryMenuClicks.Request(
                  "cancel",
                  "free",
                  page,
                  product.code(),
                  "",
                  "products");
          row.append(separator())
              .append(
                  action(
                      "library.cancel",
                      LibraryMenuClicks.event(cancel),
                      cancel.command(),
                      "core-menu.open-hint"));
        } else if (product.code().equals("HC")) {
          row.append(separator()).append(text("library.required", ChatFormatting.GRAY));
        } else {
          var remove =
              new LibraryMenuClicks.Request(
                  "remove",
                  "free",
                  page,
                  product.code(),
                  "",
                  "products");
          row.append(separator())
              .append(
                  action(
                      "library.remove",
                      LibraryMenuClicks.event(remove),
                      remove.command(),
                      "library.remove-details",
                      ChatFormatting.RED));
        }
      }
      rows.add(row);
      // The status line under the row is red for a BLOCKED plan; otherwise it is yellow under the
      // key "library.queued.<operation>".
      if (owner && plan != null && plan.pending())
        rows.detail(
            text(
                plan.state().equals("BLOCKED")
                    ? "library.blocked"
                    : "library.queued." + plan.operation(),
                plan.state().equals("BLOCKED") ? ChatFormatting.RED : ChatFormatting.YELLOW));
    }
    // Navigation appears only with more than one page, and previous or next appear only when that
    // page exists.
    if (pages > 1) {
      var navigation = text("menu.changes-page", ChatFormatting.GOLD, page, pages);
      if (page > 1) navigation.append(separator()).append(page("menu.previous", page - 1));
      if (page < pages) navigation.append(separator()).append(page("menu.next", page + 1));
      rows.add(navigation);
    }
    rows.gap().add(ChatNavigation.root(messages, console));
    return rows.build();
  }

  /**
   * Link that opens a core view at page 1; the console sees "/hc <view>".
   */
  private MutableComponent entry(String key, String view) {
    return action(key, CoreMenuClicks.event(view, 1), "/hc " + view, "core-menu.open-hint");
  }

  /**
   * Grey label followed by a dark "unavailable" marker whose hover text explains why.
   */
  private MutableComponent disabledEntry(String key, String hint) {
    return text(key, ChatFormatting.GRAY)
        .append(separator())
        .append(disabled("core-menu.unavailable", hint));
  }

  /**
   * Greyed-out label with no click event, only hover text carrying the reason.
   */
  private MutableComponent disabled(String key, String hint) {
    return text(key, ChatFormatting.DARK_GRAY)
        .withStyle(
            style -> style.withHoverEvent(new HoverEvent.ShowText(text(hint, ChatFormatting.GRAY))));
  }

  /**
   * Logical settings display as true/false, and INTERVAL is shown in minutes. Non-owners get the
   * value only. For owners, clicking a logical setting sends its negated value together with the
   * current one; any other setting suggests "/hc edit parameter:<key> new:" for the player to
   * complete. The console sees that command with the negated value appended, e.g. "true" gives
   * "...new:false".
   */
  private MutableComponent setting(
      CoreConfiguration configuration, CoreSetting setting, boolean owner) {
    var value = setting.value(configuration);
    var displayed =
        setting.logical
            ? bool(Boolean.parseBoolean(value))
            : Component.literal(value).withStyle(ChatFormatting.AQUA);
    if (setting == CoreSetting.INTERVAL)
      displayed = text("core-menu.minutes", ChatFormatting.AQUA, value);
    var row = text(setting.label, ChatFormatting.GOLD).append(separator());
    if (!owner) return row.append(displayed);
    var command = "/hc edit parameter:" + setting.key + " new:";
    var edit = text("settings.edit", ChatFormatting.LIGHT_PURPLE);
    var click =
        setting.logical
            ? SettingsMenuClicks.event(setting, String.valueOf(!Boolean.parseBoolean(value)), value)
            : new ClickEvent.SuggestCommand(command);
    if (console) {
      edit.append(
          Component.literal(
                  " (" + command + (setting.logical ? !Boolean.parseBoolean(value) : "") + ")")
              .withStyle(ChatFormatting.GRAY));
    } else {
      edit.withStyle(style -> style.withClickEvent(click));
      // For logical settings the displayed value toggles the setting too, not only the edit label.
      if (setting.logical) displayed.withStyle(style -> style.withClickEvent(click));
    }
    return row.append(displayed).append(separator()).append(edit);
  }

  private MutableComponent section(String key) {
    return Component.literal("--- ")
        .withStyle(ChatFormatting.GREEN)
        .append(text(key, ChatFormatting.GOLD))
        .append(Component.literal(" ---").withStyle(ChatFormatting.GREEN));
  }

  /**
   * Product-list navigation link; the console sees "/hc products page:N".
   */
  private MutableComponent page(String key, int page) {
    return action(
        key,
        CoreMenuClicks.event("products", page),
        "/hc products page:" + page,
        "core-menu.products-page-hint",
        ChatFormatting.GOLD);
  }

  private MutableComponent action(String key, ClickEvent event, String command, String hint) {
    return action(key, event, command, hint, ChatFormatting.LIGHT_PURPLE);
  }

  /**
   * The console gets the label plus the command in grey; players get click and hover events. Bold
   * is forced off here, and the activation row turns it back on afterwards.
   */
  private MutableComponent action(
      String key, ClickEvent event, String command, String hint, ChatFormatting color) {
    var label = text(key, color);
    if (console)
      return label.append(Component.literal(" (" + command + ")").withStyle(ChatFormatting.GRAY));
    return label.withStyle(
        style ->
            style
                .withBold(false)
                .withClickEvent(event)
                .withHoverEvent(new HoverEvent.ShowText(text(hint, ChatFormatting.GRAY))));
  }

  private MutableComponent field(String key, Component value) {
    return text(key, ChatFormatting.GRAY).append(separator()).append(value);
  }

  private MutableComponent bool(boolean value) {
    return text(
        value ? "core-menu.true" : "core-menu.false",
        value ? ChatFormatting.GREEN : ChatFormatting.RED);
  }

  /**
   * Looks up the localized key for this audience, formatted with values, in one colour.
   */
  private MutableComponent text(String key, ChatFormatting color, Object... values) {
    return Component.literal(messages.text(console, key, values)).withStyle(color);
  }

  private static MutableComponent separator() {
    return Component.literal(" - ").withStyle(ChatFormatting.DARK_GRAY);
  }
}
