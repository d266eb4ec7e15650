/*
 * Adds the in-game commands for viewing the language menu, reloading the configuration and editing
 * one setting, and routes settings-menu clicks into the same edit path. Reloads and edits come
 * back from CoreSettings as futures. deliver waits for each future and then, on the server thread,
 * publishes the loaded configuration, passes it to the apply consumer and publishes the global
 * language. It then replies with a status line followed by a menu. Owner permission is checked
 * when the command is offered, again before an operation starts, and again before a reply is sent.
 */
package pl.mc.hazam.core.platform.fabric;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;

import pl.mc.hazam.core.api.localization.GlobalLanguage;
import pl.mc.hazam.core.modules.configuration.CoreConfiguration;
import pl.mc.hazam.core.modules.configuration.CoreSetting;
import pl.mc.hazam.core.modules.configuration.CoreSettings;
import pl.mc.hazam.core.modules.localization.CoreMessages;

final class SettingsCommands {
    private final CoreSettings settings;
    private final CoreMessages messages;
    /**
     * Receives each successfully loaded configuration on the server thread, right after
     * settings.publish has stored it.
     */
    private final Consumer<CoreConfiguration> apply;
    private final Logger logger;

    SettingsCommands(CoreSettings settings, CoreMessages messages, Consumer<CoreConfiguration> apply, Logger logger) {
        this.settings = settings;
        this.messages = messages;
        this.apply = apply;
        this.logger = logger;
    }

    void attach(LiteralArgumentBuilder<CommandSourceStack> root) {
        // A click passes the value the menu showed as the expected value, while typed edits pass
        // an empty expected value; both end in settings.edit.
        SettingsMenuClicks.bind((player, request) -> edit(player.createCommandSourceStack(), request.setting(), request.value(), request.expected()));
        root.then(Commands.literal("language").executes(context -> language(context.getSource())));
        // requires only hides the command from non-owners; reload and deliver check the permission
        // again when the command runs.
        root.then(Commands.literal("reload").requires(Commands.hasPermission(Commands.LEVEL_OWNERS)).executes(context -> reload(context.getSource())));
        root.then(Commands.literal("edit").requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                .then(Commands.argument("fields", StringArgumentType.greedyString()).suggests((context, builder) -> {
                    // Suggestions work on the last space-separated token: for "parameter:x new:t",
                    // start is 12 and current is "new:t", so the suggestions replace only that
                    // token.
                    String text = builder.getRemaining(); int start = text.lastIndexOf(' ') + 1;
                    SuggestionsBuilder result = builder.createOffset(builder.getStart() + start); String current = text.substring(start);
                    if (current.startsWith("new:")) {
                        try {
                            // Finds the earlier token that starts with "parameter:" and strips
                            // those 10 characters. If there is none, substring(10) on "" throws
                            // StringIndexOutOfBoundsException, which the IndexOutOfBoundsException
                            // catch below handles.
                            String key = Arrays.stream(text.substring(0, start).trim().split("\\s+")).filter(part -> part.startsWith("parameter:")).findFirst().orElse("").substring(10);
                            // The allowed values come from the setting itself and are given the
                            // currently loaded languages.
                            for (String value : CoreSetting.named(key).suggestions(settings.current().languages())) {
                                String suggestion = "new:" + value;
                                if (suggestion.startsWith(current)) {
                                    result.suggest(suggestion);
                                }
                            }
                        } catch (IllegalArgumentException | IndexOutOfBoundsException ignored) {
                            // Missing or unknown parameter: no value suggestions.
                        }
                    } else {
                        // Setting names are suggested only while no earlier token holds
                        // "parameter:", so the key is offered once.
                        if (!text.substring(0, start).contains("parameter:")) {
                            for (CoreSetting setting : CoreSetting.values()) {
                                if (("parameter:" + setting.key).startsWith(current)) {
                                    result.suggest("parameter:" + setting.key);
                                }
                            }
                        }
                        // Offers the bare "new:" prefix until it has been used; an empty current
                        // token also matches.
                        if (!text.substring(0, start).contains("new:") && "new:".startsWith(current)) {
                            result.suggest("new:");
                        }
                    }
                    return result.buildFuture();
                }).executes(context -> {
                    // A typed edit is validated by parse first and then applied with an empty
                    // expected value. An IllegalArgumentException from parsing or from the setting
                    // lookup produces the invalid message and a result of 0.
                    try { Map<String, String> map = parse(StringArgumentType.getString(context, "fields")); return edit(context.getSource(), CoreSetting.named(map.get("parameter")), map.get("new"), ""); }
                    catch (IllegalArgumentException failure) { send(context.getSource(), "settings.invalid", ChatFormatting.RED); return 0; }
                })));
    }

    /**
     * Input is limited to 180 characters. Each whitespace-separated token must be "parameter:" or
     * "new:" followed by a non-empty value. Because of split(":", 2), "new:a:b" yields the value
     * "a:b". Empty input splits to [""], which has one part and is rejected.
     */
    static Map<String, String> parse(String fields) {
        if (fields.length() > 180) {
            throw new IllegalArgumentException("Oversized HC settings");
        }
        Map<String, String> values = new HashMap<>();
        for (String field : fields.trim().split("\\s+")) {
            String[] parts = field.split(":", 2);
            // putIfAbsent returns the earlier value for a repeated key, so input such as "new:a
            // new:b" is rejected.
            if (parts.length != 2 || parts[1].isEmpty() || !Set.of("parameter", "new").contains(parts[0]) || values.putIfAbsent(parts[0], parts[1]) != null) {
                throw new IllegalArgumentException("Invalid HC settings fields");
            }
        }
        // Each token must have added a distinct key, so size is 1 or 2 here; a size of 1 means
        // parameter or new is missing.
        if (values.size() != 2) {
            throw new IllegalArgumentException("Incomplete HC settings");
        }
        // The parsed value is thrown away; the call only checks that the setting exists and
        // accepts the value, and any exception it throws reaches the caller.
        CoreSetting.named(values.get("parameter")).parse(values.get("new"));
        return values;
    }

    int show(CommandSourceStack source) {
        // The menu is given two flags: whether the source has no entity (console) and whether it
        // has owner permission. The method returns 1 even when the menu is empty.
        new CoreMenu(messages, source.getEntity() == null).settings(settings.current().configuration(), Commands.hasPermission(Commands.LEVEL_OWNERS).test(source)).forEach(line -> source.sendSuccess(() -> line, false));
        return 1;
    }

    int reload(CommandSourceStack source) {
        if (!Commands.hasPermission(Commands.LEVEL_OWNERS).test(source)) {
            return 0;
        }
        // A reload passes false for showLanguage, so its reply ends with the full settings menu.
        return deliver(source, settings.reload(), false);
    }

    int language(CommandSourceStack source) {
        new CoreMenu(messages, source.getEntity() == null).language(settings.current().configuration(), Commands.hasPermission(Commands.LEVEL_OWNERS).test(source)).forEach(line -> source.sendSuccess(() -> line, false));
        return 1;
    }

    private int edit(CommandSourceStack source, CoreSetting setting, String proposed, String expected) {
        if (!Commands.hasPermission(Commands.LEVEL_OWNERS).test(source)) {
            return 0;
        }
        // Only a change to the global language answers with the language menu; any other setting
        // answers with the settings menu.
        return deliver(source, settings.edit(setting, proposed, expected), setting == CoreSetting.GLOBAL_LANGUAGE);
    }

    /**
     * Returns 1 as soon as the callback is registered; the outcome is reported later through chat,
     * not through the command result.
     */
    private int deliver(CommandSourceStack source, CompletableFuture<CoreSettings.Loaded> operation, boolean showLanguage) {
        if (!Commands.hasPermission(Commands.LEVEL_OWNERS).test(source)) {
            return 0;
        }
        // Server and player are captured now because the future may complete on another thread.
        MinecraftServer server = source.getServer(); ServerPlayer recipient = source.getPlayer();
        operation.whenComplete((loaded, failure) -> {
            // When the server has already stopped, nothing is queued onto it.
            if (server.isStopped()) {
                return;
            }
            // All settings, apply and chat work runs on the server thread.
            server.execute(() -> {
                if (failure == null) {
                    // The order is publish, then apply, then global-language listeners. A listener
                    // failure is only logged by its class name and does not undo the publish.
                    settings.publish(loaded); apply.accept(loaded.configuration());
                    GlobalLanguage.publish(loaded.configuration().language(), problem -> logger.warn("Global language listener failed: {}", problem.getClass().getSimpleName()));
                    logger.info("HC configuration reloaded; global_language={}", loaded.configuration().language());
                } else {
                    logger.warn("HC configuration update rejected: {}", failure.getClass().getSimpleName());
                }
                // Reply only to the console or to the same player if still online.
                CommandSourceStack destination = recipient == null ? server.createCommandSourceStack() : server.getPlayerList().getPlayer(recipient.getUUID()) == recipient ? recipient.createCommandSourceStack() : null;
                // The permission is checked again at reply time. A player who lost owner level in
                // the meantime gets no reply, but a successful configuration has still been
                // published.
                if (destination != null && Commands.hasPermission(Commands.LEVEL_OWNERS).test(destination)) {
                    send(destination, failure == null ? "settings.applied" : "settings.failed", failure == null ? ChatFormatting.GREEN : ChatFormatting.RED);
                    if (showLanguage) {
                        language(destination);
                    } else {
                        show(destination);
                    }
                }
            });
        });
        return 1;
    }

    /**
     * Chooses the console or player variant of the texts from whether the source has an entity,
     * and sends the title and the coloured message as table lines.
     */
    private void send(CommandSourceStack source, String key, ChatFormatting color) {
        ChatTable.message(messages.text(source.getEntity() == null, "core-menu.settings-title"), Component.literal(messages.text(source.getEntity() == null, key)).withStyle(color))
                .forEach(line -> source.sendSuccess(() -> line, false));
    }
}
