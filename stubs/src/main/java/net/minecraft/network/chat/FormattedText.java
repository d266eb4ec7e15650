// Stand-in for Minecraft 1.21.11's net.minecraft.network.chat.FormattedText: only what HazaM Core and the start call.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    /** Visits each piece of text with its full style; stops at the first present result. */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    default String getString() {
        var text = new StringBuilder();
        visit((style, piece) -> {
            text.append(piece);
            return Optional.empty();
        }, Style.EMPTY);
        return text.toString();
    }

    @FunctionalInterface
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
