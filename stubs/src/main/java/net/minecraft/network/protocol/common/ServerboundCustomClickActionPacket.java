// Stand-in for Minecraft 1.21.11's net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket: only what HazaM Core and the start call.
package net.minecraft.network.protocol.common;

import java.util.Optional;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

/** What a client sends when its player clicks a ClickEvent.Custom. */
public record ServerboundCustomClickActionPacket(Identifier id, Optional<Tag> payload) {
}
