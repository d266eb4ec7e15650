/*
 * Registers the account, login and logout subcommands and drives the account service from chat or
 * the console. login and logout start an asynchronous service call and reply at once with a
 * working notice. When the call completes, they switch back to the server thread and report to the
 * original sender. show() renders the current view through AccountMenu and records its state in
 * observed. tick() compares the service state with that same field and announces changes to
 * owner-level players, so a state already shown to someone is not announced again.
 */
package pl.mc.hazam.core.platform.fabric;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.core.modules.accounts.AccountService;
import pl.mc.hazam.core.modules.localization.CoreMessages;

final class AccountCommands {
    private final AccountService service;
    private final CoreMessages messages;
    /**
     * Last state either shown through show() or seen by tick(). It is null until one of them runs,
     * so the first tick() records whatever state the service reports.
     */
    private AccountService.State observed;

    AccountCommands(AccountService service, CoreMessages messages) {
        this.service = service;
        this.messages = messages;
    }

    AccountService.View view() {
        return service.view();
    }

    List<String> activationRequired() {
        return service.activationRequired();
    }

    LicenseCommands licenses() {
        return new LicenseCommands(service, messages);
    }

    void attach(LiteralArgumentBuilder<CommandSourceStack> root) {
        // Viewing the account needs no permission; login and logout require owner level.
        root.then(Commands.literal("account").executes(context -> show(context.getSource())));
        root.then(Commands.literal("login")
                .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                .executes(context -> login(context.getSource(), "Minecraft server"))
                .then(Commands.argument("fields", StringArgumentType.greedyString())
                        .suggests((context, builder) ->
                                builder.suggest("name:").buildFuture())
                        .executes(context -> {
                            var raw = StringArgumentType.getString(context, "fields");
                            // Arguments must start with name:. For example, name:"Lobby server"
                            // yields Lobby server once the prefix is cut, the text trimmed and the
                            // quotes removed.
                            if (!raw.startsWith("name:")) return invalid(context.getSource());
                            var name = raw.substring(5).trim();
                            // The length check keeps a lone quote character from being treated as
                            // both the opening and the closing quote.
                            if (name.startsWith("\"") && name.endsWith("\"") && name.length() >= 2) {
                                name = name.substring(1, name.length() - 1);
                            }
                            // Names that are blank, longer than 80 characters or contain control
                            // characters are rejected with the invalid message and a result of 0.
                            if (name.isBlank()
                                    || name.length() > 80
                                    || name.codePoints().anyMatch(Character::isISOControl)) {
                                return invalid(context.getSource());
                            }
                            return login(context.getSource(), name);
                        })));
        root.then(Commands.literal("logout")
                .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                .executes(context -> logout(context.getSource())));
    }

    int login(CommandSourceStack source, String name) {
        return action(source, false, name);
    }

    int logout(CommandSourceStack source) {
        return action(source, true, "");
    }

    private int action(CommandSourceStack source, boolean logout, String name) {
        // Repeats the permission check for direct calls to login and logout, which skip the
        // command tree's requires clause.
        if (!Commands.hasPermission(Commands.LEVEL_OWNERS).test(source)) return invalid(source);
        var server = source.getServer();
        // Captured now because the reply is built later; null means the console issued the
        // command.
        var player = source.getPlayer();
        send(source, "account.working", ChatFormatting.GRAY);
        var result = logout ? service.logout() : service.login(name);
        // The future may complete on any thread, so the reply is posted with server.execute to run
        // on the server thread. Nothing is sent once the server has stopped.
        result.whenComplete((ignored, failure) -> {
            if (server.isStopped()) return;
            server.execute(() -> {
                // Reply only to the console or to the same player if still online.
                var current = player == null
                        ? server.createCommandSourceStack()
                        : server.getPlayerList().getPlayer(player.getUUID()) == player
                                ? player.createCommandSourceStack()
                                : null;
                // A sender who lost owner level in the meantime gets nothing. A failure adds a
                // busy notice before the menu is shown again.
                if (current != null && Commands.hasPermission(Commands.LEVEL_OWNERS).test(current)) {
                    if (failure != null) {
                        send(current, "account.busy", ChatFormatting.YELLOW);
                    }
                    show(current);
                }
            });
        });
        // Reports success as soon as the request is started, whatever its outcome.
        return 1;
    }

    int show(CommandSourceStack source) {
        var view = service.view();
        boolean console = source.getEntity() == null;
        observed = view.state();
        new AccountMenu(messages, console, Commands.hasPermission(Commands.LEVEL_OWNERS).test(source))
                .render(view)
                .forEach(row -> source.sendSuccess(() -> row, false));
        return 1;
    }

    void tick(MinecraftServer server) {
        var current = service.view().state();
        if (current == observed) return;
        observed = current;
        // Only these three states are broadcast; any other change is recorded silently.
        if (!Set.of(AccountService.State.ACTIVE, AccountService.State.DUPLICATE, AccountService.State.REVOKED)
                .contains(current)) {
            return;
        }
        for (var player : server.getPlayerList().getPlayers()) {
            var source = player.createCommandSourceStack();
            if (Commands.hasPermission(Commands.LEVEL_OWNERS).test(source)) {
                // The message key is built from the state's string form, for example
                // account.state.ACTIVE. ACTIVE is shown in green and the other broadcast states in
                // red.
                send(source, "account.state." + current,
                        current == AccountService.State.ACTIVE ? ChatFormatting.GREEN : ChatFormatting.RED);
            }
        }
    }

    private int invalid(CommandSourceStack source) {
        send(source, "account.invalid", ChatFormatting.RED);
        return 0;
    }

    private void send(CommandSourceStack source, String key, ChatFormatting color, Object... args) {
        // The first argument to text selects console wording when the source has no entity.
        var message = Component.literal(messages.text(source.getEntity() == null, key, args)).withStyle(color);
        // Single-line messages within the content width are sent unboxed; longer ones are wrapped
        // in a titled box.
        ChatTable.message(messages.text(source.getEntity() == null, "account.title"), message)
                .forEach(row -> source.sendSuccess(() -> row, false));
    }
}
