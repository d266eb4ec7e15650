/*
 * Checks how ChatTable wraps text into rows of at most forty code points, breaking at spaces or
 * newlines and keeping each piece's click style across a break. It also checks when message()
 * skips the table altogether.
 */
package pl.mc.hazam.core.platform.fabric;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import net.minecraft.network.chat.*;

import org.junit.jupiter.api.Test;

class ChatTableTest {
    /**
     * Drops the three leading components and the last one, leaving only the body rows.
     */
    static List<String> rows(List<Component> table) { return table.subList(3, table.size() - 1).stream().map(Component::getString).toList(); }

    static List<String> wrap(String text) { return rows(new ChatTable("T").add(Component.literal(text)).build()); }

    /**
     * Collects "command:text" for each styled piece that suggests a command.
     */
    static List<String> clicks(Component row) {
        var pieces = new ArrayList<String>();
        row.visit((style, text) -> {
            if (style.getClickEvent() instanceof ClickEvent.SuggestCommand command) pieces.add(command.command() + ":" + text);
            return Optional.empty();
        }, Style.EMPTY);
        return pieces;
    }

    @Test void wrapsAtFortyCodePointsKeepingStyles() {
        var a = "a".repeat(35);
        // 35 a's, a space and the 10 b's make 46 code points, which is over 40, so the row breaks
        // at that space.
        assertEquals(List.of("\u2560 " + a, "\u2551 bbbbbbbbbb cc"), wrap(a + " bbbbbbbbbb cc"));
        var faces = "\uD83D\uDE00".repeat(40);
        // Each face is two chars but one code point, so 40 faces fill one row and the x wraps.
        assertEquals(List.of("\u2560 " + faces, "\u2551 x"), wrap(faces + "x"));
        assertEquals(List.of("\u2560 ab", "\u2551 cd"), wrap("ab\ncd"));
        var styled = Component.empty().append(Component.literal("x".repeat(30) + " ").withStyle(style -> style.withClickEvent(new ClickEvent.SuggestCommand("A"))))
                .append(Component.literal("yyyyy zzzzzzzzzz").withStyle(style -> style.withClickEvent(new ClickEvent.SuggestCommand("B"))));
        var table = new ChatTable("T").add(styled).build();
        // 30 x's, a space and yyyyy make 36 code points; the z word would pass 40, so it moves to
        // the next row and keeps click B.
        assertEquals(List.of("A:" + "x".repeat(30) + " ", "B:yyyyy"), clicks(table.get(3)));
        assertEquals(List.of("B:zzzzzzzzzz"), clicks(table.get(4)));
        var shortLine = Component.literal("y".repeat(40));
        // A single line of at most 40 code points comes back as the same component; 41 is
        // hard-split even with no space.
        assertEquals(List.of(shortLine), ChatTable.message("T", shortLine));
        assertEquals(List.of("\u2560 " + "y".repeat(40), "\u2551 y"), rows(ChatTable.message("T", Component.literal("y".repeat(41)))));
        assertEquals(List.of("\u2560 a", "\u2551 b"), rows(ChatTable.message("T", Component.literal("a\nb"))));
    }
}
