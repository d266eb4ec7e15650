// Stand-in for Minecraft 1.21.11's net.minecraft.network.chat.HoverEvent: only the action HazaM Core uses.
package net.minecraft.network.chat;

public sealed interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
