/*
 * Builds the navigation row of chat menus from two actions, back and main menu, separated by a
 * bar. Each action is a localized label. For players it carries the given click event; for the
 * console it is followed by the equivalent command. root() is the row for top-level menus, where
 * both actions lead to the main menu.
 */
package pl.mc.hazam.core.platform.fabric;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import pl.mc.hazam.core.modules.localization.CoreMessages;

/** Back and main-menu row; the console sees the commands instead of click actions. */
final class ChatNavigation {
    private ChatNavigation() {}

    static MutableComponent row(CoreMessages messages, boolean console, ClickEvent parent, String parentCommand) {
        return action(messages, console, "navigation.back", parent, parentCommand)
                .append(Component.literal(" | ").withStyle(ChatFormatting.DARK_GRAY))
                .append(action(messages, console, "navigation.menu",
                        CoreMenuClicks.event("main", 1), "/hc menu"));
    }

    static MutableComponent root(CoreMessages messages, boolean console) {
        return row(messages, console, CoreMenuClicks.event("main", 1), "/hc menu");
    }

    private static MutableComponent action(
            CoreMessages messages, boolean console, String key, ClickEvent click, String command) {
        var text = Component.literal(messages.text(console, key)).withStyle(ChatFormatting.LIGHT_PURPLE);
        // Example: on the console, the back action of root() reads as its label followed by (/hc
        // menu) in gray.
        return console
                ? text.append(Component.literal(" (" + command + ")").withStyle(ChatFormatting.GRAY))
                : text.withStyle(style -> style.withClickEvent(click));
    }
}
