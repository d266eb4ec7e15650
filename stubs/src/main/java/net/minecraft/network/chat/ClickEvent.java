// Stand-in for Minecraft 1.21.11's net.minecraft.network.chat.ClickEvent: only the actions HazaM Core uses.
package net.minecraft.network.chat;

import java.net.URI;
import java.util.Optional;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

public sealed interface ClickEvent {
    record OpenUrl(URI uri) implements ClickEvent {
    }

    record SuggestCommand(String command) implements ClickEvent {
    }

    record CopyToClipboard(String value) implements ClickEvent {
    }

    /** Sent back to the server as a ServerboundCustomClickActionPacket when clicked. */
    record Custom(Identifier id, Optional<Tag> payload) implements ClickEvent {
    }
}
