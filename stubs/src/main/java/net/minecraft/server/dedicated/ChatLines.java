// Stand-in only (no Minecraft counterpart): how the start prints chat, as plain text with its click targets.
package net.minecraft.server.dedicated;

import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

public final class ChatLines {
    private ChatLines() {
    }

    /**
     * Prints "[who] text" for each line of the message. Custom click targets are shown as [N:text], N being their place
     * in numbered (added when new); blank ones are shown as plain text.
     */
    public static void print(String who, Component message, List<ClickEvent.Custom> numbered) {
        var text = plain(message, numbered);
        synchronized (System.out) {
            for (var line : text.split("\n", -1)) System.out.println("[" + who + "] " + line);
        }
    }

    /** The message's text, each run of text with one click event marked with it. */
    private static String plain(Component message, List<ClickEvent.Custom> numbered) {
        var out = new StringBuilder();
        var run = new StringBuilder();
        var current = new ClickEvent[1];
        message.visit((style, text) -> {
            if (!Objects.equals(style.getClickEvent(), current[0])) {
                close(out, run, current[0], numbered);
                current[0] = style.getClickEvent();
            }
            run.append(text);
            return Optional.empty();
        }, Style.EMPTY);
        close(out, run, current[0], numbered);
        return out.toString();
    }

    private static void close(StringBuilder out, StringBuilder run, ClickEvent event, List<ClickEvent.Custom> numbered) {
        var text = run.toString();
        run.setLength(0);
        switch (event) {
            case null -> out.append(text);
            case ClickEvent.Custom custom when text.isBlank() -> out.append(text);
            case ClickEvent.Custom custom -> {
                if (!numbered.contains(custom)) numbered.add(custom);
                out.append('[').append(numbered.indexOf(custom) + 1).append(':').append(text).append(']');
            }
            case ClickEvent.OpenUrl url -> out.append(text).append(" <").append(url.uri()).append('>');
            case ClickEvent.SuggestCommand suggest -> out.append(text).append(" {suggests: ").append(suggest.command()).append('}');
            case ClickEvent.CopyToClipboard copy -> out.append(text).append(" {copy: ").append(copy.value()).append('}');
        }
    }
}
