/*
 * Collects chat components into a green box: a blank line and a titled top border, content rows
 * prefixed with a branch or bar marker, and a bottom border. append flattens a component into
 * plain text plus style spans and splits it into rows at newlines and at CONTENT_WIDTH code
 * points, preferring spaces. It then rebuilds each row from the spans that overlap it. gap() never
 * adds a second empty bar row in a row, and build() drops trailing ones before closing the box.
 * message() uses the box only for long or multi-line text.
 */
package pl.mc.hazam.core.platform.fabric;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** Draws a framed box in chat, wrapping content at a fixed number of code points. */
final class ChatTable {
    static final int WIDTH = 44;
    static final int CONTENT_WIDTH = WIDTH - 4;
    private final List<Component> rows = new ArrayList<>();

    ChatTable(String title) {
        rows.add(Component.empty());
        var plainLength = title.codePointCount(0, title.length());
        // Example: a 13-code-point title gives (44 - 13 - 3) / 2 = 14 fill characters, drawn as 7
        // before and 7 after the title. Long titles still get at least 2.
        var fill = Math.max(2, (WIDTH - plainLength - 3) / 2);
        rows.add(Component.empty()
                .append(frame("\u2554" + "\u2550".repeat(fill / 2) + " "))
                .append(Component.literal(title).withStyle(ChatFormatting.GOLD))
                .append(frame(" " + "\u2550".repeat(fill - fill / 2))));
        gap();
    }

    ChatTable add(Component content) {
        return append(content, false);
    }

    ChatTable detail(Component content) {
        return append(content, true);
    }

    ChatTable gap() {
        // A gap row's plain text is a single bar, which is how a repeated gap is detected.
        if (rows.isEmpty() || !rows.getLast().getString().equals("\u2551")) rows.add(frame("\u2551"));
        return this;
    }

    List<Component> build() {
        var copy = new ArrayList<>(rows);
        while (copy.getLast().getString().equals("\u2551")) copy.removeLast();
        // Trailing gap rows were removed above, so the bottom border directly follows the last
        // content row.
        copy.add(frame("\u255a" + "\u2550".repeat(WIDTH - 21)));
        return List.copyOf(copy);
    }

    static List<Component> message(String title, Component content) {
        var text = content.getString();
        if (!text.contains("\n")
                && text.codePointCount(0, text.length()) <= CONTENT_WIDTH) {
            return List.of(content);
        }
        return new ChatTable(title).add(content).build();
    }

    private ChatTable append(Component content, boolean continuation) {
        var plain = new StringBuilder();
        var spans = new ArrayList<Span>();
        // Each non-empty text piece is recorded with its char offsets in the joined string and its
        // resolved style; returning empty keeps the visit going.
        content.visit((style, text) -> {
            if (!text.isEmpty()) {
                int start = plain.length();
                plain.append(text);
                spans.add(new Span(start, plain.length(), style));
            }
            return Optional.empty();
        }, Style.EMPTY);
        // Content with no text becomes a gap.
        if (plain.isEmpty()) return gap();
        var text = plain.toString();
        int start = 0;
        while (start < text.length()) {
            // A newline at a row start produces a gap row, and the rows after it use the
            // continuation marker.
            if (text.charAt(start) == '\n') {
                gap();
                start++;
                continuation = true;
                continue;
            }
            int next = text.indexOf('\n', start);
            if (next < 0) next = text.length();
            // Counts code points rather than chars, so a surrogate pair is never split. For
            // example, a 50-code-point line without newlines ends its first row at 40 code points.
            int end = text.offsetByCodePoints(start, Math.min(CONTENT_WIDTH, text.codePointCount(start, next)));
            // Prefer breaking at the last space within the row.
            if (end < next) {
                int space = text.lastIndexOf(' ', end);
                // Only a space after start is used, so a row is never empty; without one, the word
                // is cut at the width.
                if (space > start) end = space;
            }
            // The first row of an add starts with a branch marker; later rows and detail rows
            // start with a plain bar.
            var line = Component.empty().append(frame(continuation ? "\u2551 " : "\u2560 "));
            for (var span : spans) {
                // Clips each style span to the row, so every piece of text keeps its original
                // style.
                int from = Math.max(start, span.start()), to = Math.min(end, span.end());
                if (to > from) {
                    line.append(Component.literal(text.substring(from, to)).withStyle(span.style()));
                }
            }
            rows.add(line);
            continuation = true;
            start = end;
            // Skips the space the row broke at, or the newline ending the line, so neither one
            // starts the next row.
            if (start < next) {
                if (text.charAt(start) == ' ') start++;
            } else if (start < text.length() && text.charAt(start) == '\n') {
                start++;
            }
        }
        return this;
    }

    private static MutableComponent frame(String value) {
        return Component.literal(value)
                .withStyle(Style.EMPTY.withColor(ChatFormatting.GREEN).withBold(false));
    }

    private record Span(int start, int end, Style style) {}
}
