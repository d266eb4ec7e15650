/*
 * Builds the gamemaster-only "/hc" command tree and binds the chat-menu click handler, so that
 * clickable rows and typed commands reach the same views. register adds a fixed set of literals,
 * lets each helper attach its own subcommands to the same root, and registers the root with the
 * dispatcher once at the end. showUpdates starts an asynchronous check, then returns to the server
 * thread to reply to whoever asked, if that requester is still valid. help and send render
 * localized text as titled ChatTable blocks.
 */
package pl.mc.hazam.core.platform.fabric;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

import pl.mc.hazam.core.modules.discovery.InstalledProduct;
import pl.mc.hazam.core.modules.localization.CoreMessages;
import pl.mc.hazam.core.modules.updates.CoreUpdater;
import pl.mc.hazam.core.modules.updates.UpdateService;

/** Fabric commands that provide the centralized core command surface. */
final class CoreCommands {
  private CoreCommands() {}

  static void register(
      CommandDispatcher<CommandSourceStack> dispatcher,
      CoreMessages messages,
      List<InstalledProduct> products,
      Supplier<UpdateService> service,
      Supplier<CoreUpdater> updater,
      SettingsCommands settings,
      ReportCommands reports,
      AccountCommands accounts,
      LibraryCommands library) {
    // Fetched once so that the click handler and the tree attachment below use the same licenses
    // object.
    var licenses = accounts.licenses();
    CoreMenuClicks.bind(
        (player, request) -> {
          var source = player.createCommandSourceStack();
          // Clicks do not pass through the command tree's requires check, so the gamemaster level
          // is tested again here; below that level the click is silently ignored.
          if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(source)) return;
          switch (request.view()) {
            case "main" -> showMenu(source, messages, accounts);
            case "settings" -> settings.show(source);
            case "language" -> settings.language(source);
            case "reload" -> settings.reload(source);
            // Click requests always come from a player, so the news view is rendered in player
            // mode (console false).
            case "news" ->
                new CoreMenu(messages, false)
                    .news()
                    .forEach(row -> source.sendSuccess(() -> row, false));
            case "products" -> library.products(source, request.page());
            case "account" -> accounts.show(source);
            case "account-login" -> accounts.login(source, "Minecraft server");
            case "account-logout" -> accounts.logout(source);
            case "licenses" -> licenses.show(source);
            case "library" -> library.show(source);
            // Unknown view names do nothing.
            default -> {}
          }
        });
    // The requirement sits on the root, so every child branch, including those attached later, is
    // unreachable below gamemaster level; a bare "/hc" shows help.
    var root =
        Commands.literal("hc")
            .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .executes(context -> help(context.getSource(), messages))
            .then(
                Commands.literal("menu")
                    .executes(context -> showMenu(context.getSource(), messages, accounts)))
            .then(Commands.literal("settings").executes(context -> settings.show(context.getSource())))
            .then(
                Commands.literal("news")
                    .executes(
                        context -> {
                          var source = context.getSource();
                          // A source with no entity is treated as the server console, which gets
                          // plain-text commands instead of click events.
                          new CoreMenu(messages, source.getEntity() == null)
                              .news()
                              .forEach(row -> source.sendSuccess(() -> row, false));
                          return 1;
                        }))
            .then(Commands.literal("help").executes(context -> help(context.getSource(), messages)))
            .then(
                Commands.literal("products")
                    .executes(context -> library.products(context.getSource(), 1))
                    .then(
                        Commands.argument("fields", StringArgumentType.greedyString())
                            .suggests((context, builder) -> builder.suggest("page:1").buildFuture())
                            .executes(
                                context -> {
                                  var value =
                                      StringArgumentType.getString(context, "fields");
                                  // Only "page:" followed by 1 to 4 digits with no leading zero
                                  // passes, and the number is then capped at 1000. For example,
                                  // "page:1001" matches but is rejected, while "page:0" and
                                  // "page:01" fail the pattern. The digit limit keeps parseInt
                                  // from overflowing, and substring(5) skips the "page:" prefix.
                                  if (!value.matches("page:[1-9][0-9]{0,3}")
                                      || Integer.parseInt(value.substring(5)) > 1000) {
                                    send(
                                        context.getSource(),
                                        messages,
                                        ChatFormatting.RED,
                                        "core-menu.invalid-page");
                                    // Zero is reported to Brigadier as an unsuccessful execution.
                                    return 0;
                                  }
                                  return library.products(
                                      context.getSource(), Integer.parseInt(value.substring(5)));
                                })))
            .then(
                Commands.literal("updates")
                    .executes(context -> showUpdates(context.getSource(), messages, service.get())));
    // Each helper adds its branches to root before dispatcher.register builds the tree; anything
    // attached after registration would not be part of the registered command.
    accounts.attach(root);
    licenses.attach(root, products);
    reports.attach(root);
    settings.attach(root);
    library.attach(root);
    // Receives the suppliers themselves rather than values taken from them now.
    UpdateCommands.attach(root, messages, products, updater, service);
    dispatcher.register(root);
  }

  private static int showMenu(
      CommandSourceStack source, CoreMessages messages, AccountCommands accounts) {
    // The menu needs only gamemaster level, but owner-only rows are enabled only at LEVEL_OWNERS.
    new CoreMenu(messages, source.getEntity() == null)
        .main(
            accounts.view(),
            Commands.hasPermission(Commands.LEVEL_OWNERS).test(source),
            accounts.activationRequired())
        .forEach(row -> source.sendSuccess(() -> row, false));
    return 1;
  }

  /**
   * Returns 1 as soon as the check starts; the results arrive later as separate messages. A null
   * service means updates are disabled, and the method returns 0.
   */
  static int showUpdates(CommandSourceStack source, CoreMessages messages, UpdateService updates) {
    if (updates == null) {
      send(source, messages, ChatFormatting.YELLOW, "disabled");
      return 0;
    }
    send(source, messages, ChatFormatting.GRAY, "checking");
    // Server and player are captured now because the future completes later, possibly on another
    // thread.
    var server = source.getServer();
    var original = source.getPlayer();
    updates
        .check()
        .whenComplete(
            (results, failure) -> {
              // Nothing is scheduled once the server has stopped.
              if (server.isStopped()) return;
              // Chat output is moved back onto the server's main thread.
              server.execute(
                  () -> {
                    // A console requester gets a fresh server source. A player gets a reply only
                    // if the online player found by UUID is the very same object, so a player who
                    // left, or whose entity was replaced, receives nothing.
                    var destination =
                        original == null
                            ? server.createCommandSourceStack()
                            : server.getPlayerList().getPlayer(original.getUUID()) == original
                                ? original.createCommandSourceStack()
                                : null;
                    // Permission is checked again at delivery, since it may have changed while the
                    // check ran.
                    if (destination == null
                        || !Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(destination))
                      return;
                    if (failure != null) {
                      send(destination, messages, ChatFormatting.RED, "unavailable");
                      return;
                    }
                    new UpdateMenu(
                            messages,
                            destination.getEntity() == null,
                            Commands.hasPermission(Commands.LEVEL_OWNERS).test(destination))
                        .results(results)
                        .forEach(row -> destination.sendSuccess(() -> row, false));
                  });
            });
    return 1;
  }

  /**
   * Each help message is one string of commands separated by "|", with spaces around the bars
   * trimmed. For example, "/hc menu | /hc help" becomes two grey rows. Owners get five groups,
   * split by gaps, and everyone ends with the root navigation row.
   */
  private static int help(CommandSourceStack source, CoreMessages messages) {
    boolean console = source.getEntity() == null;
    var table = new ChatTable(messages.text(console, "chat.help-title"));
    for (String command : messages.text(console, "help").split("\\s*\\|\\s*")) {
      table.add(Component.literal(command).withStyle(ChatFormatting.GRAY));
    }
    if (Commands.hasPermission(Commands.LEVEL_OWNERS).test(source)) {
      table.gap();
      for (String command : messages.text(console, "update-help").split("\\s*\\|\\s*")) {
        table.add(Component.literal(command).withStyle(ChatFormatting.GRAY));
      }
      table.gap();
      for (String command : messages.text(console, "account.help").split("\\s*\\|\\s*")) {
        table.add(Component.literal(command).withStyle(ChatFormatting.GRAY));
      }
      table.gap();
      for (String command : messages.text(console, "licenses.help").split("\\s*\\|\\s*")) {
        table.add(Component.literal(command).withStyle(ChatFormatting.GRAY));
      }
      table.gap();
      for (String command : messages.text(console, "settings.help").split("\\s*\\|\\s*")) {
        table.add(Component.literal(command).withStyle(ChatFormatting.GRAY));
      }
    }
    table.gap().add(ChatNavigation.root(messages, console));
    table.build().forEach(row -> source.sendSuccess(() -> row, false));
    return 1;
  }

  /**
   * Wraps one localized message, formatted with values, in a block titled with the core menu
   * title.
   */
  private static void send(
      CommandSourceStack source,
      CoreMessages messages,
      ChatFormatting color,
      String key,
      Object... values) {
    var text = Component.literal(messages.text(source.getEntity() == null, key, values))
        .withStyle(color);
    ChatTable.message(messages.text(source.getEntity() == null, "core-menu.title"), text)
        .forEach(row -> source.sendSuccess(() -> row, false));
  }
}
