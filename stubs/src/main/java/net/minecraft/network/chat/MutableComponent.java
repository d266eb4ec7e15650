// Stand-in for Minecraft 1.21.11's net.minecraft.network.chat.MutableComponent (literal text and siblings): only what HazaM Core and the start call.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

/**
 * Without equals, components are equal only when identical. Minecraft's compare contents, style
 * and siblings.
 */
public class MutableComponent implements Component {
    private final String text;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(String text) {
        this.text = text;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    /** Sets the given style's values over this one's. */
    public MutableComponent withStyle(Style given) {
        style = given.applyTo(style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        style = style.withColor(format);
        return this;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    /** This text with this style over the parent style, then each sibling with the result as its parent style. */
    @Override
    public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        var combined = style.applyTo(parent);
        var result = consumer.accept(combined, text);
        for (int index = 0; result.isEmpty() && index < siblings.size(); index++) {
            result = siblings.get(index).visit(consumer, combined);
        }
        return result;
    }
}
