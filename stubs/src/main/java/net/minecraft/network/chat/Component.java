// Stand-in for Minecraft 1.21.11's net.minecraft.network.chat.Component: only what HazaM Core and the start call.
package net.minecraft.network.chat;

public interface Component extends FormattedText {
    Style getStyle();

    static MutableComponent literal(String text) {
        return new MutableComponent(text);
    }

    static MutableComponent empty() {
        return new MutableComponent("");
    }
}
