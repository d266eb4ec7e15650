// Stand-in for Minecraft 1.21.11's net.minecraft.nbt.Tag: only what HazaM Core and the start call.
package net.minecraft.nbt;

public interface Tag {
}
