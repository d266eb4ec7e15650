// Stand-in for Minecraft 1.21.11's net.minecraft.network.chat.Style (immutable; unset values are null): only what HazaM Core and the start call.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Keeps only colour, bold, underline and click and hover events, and has no equals, so two styles
 * match only as the same object, while Minecraft's Style has more fields and compares by value.
 */
public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null);
    private final ChatFormatting color;
    private final Boolean bold;
    private final Boolean underlined;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, Boolean bold, Boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.underlined = underlined;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public Style withColor(ChatFormatting color) {
        return new Style(color, bold, underlined, clickEvent, hoverEvent);
    }

    public Style withBold(Boolean bold) {
        return new Style(color, bold, underlined, clickEvent, hoverEvent);
    }

    public Style withUnderlined(Boolean underlined) {
        return new Style(color, bold, underlined, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, bold, underlined, clickEvent, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, bold, underlined, clickEvent, hoverEvent);
    }

    /** This style's set values over the parent's. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, bold != null ? bold : parent.bold,
                underlined != null ? underlined : parent.underlined, clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }
}
