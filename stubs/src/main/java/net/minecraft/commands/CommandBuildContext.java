// Stand-in for Minecraft 1.21.11's net.minecraft.commands.CommandBuildContext: HazaM Core only receives it.
package net.minecraft.commands;

public interface CommandBuildContext {
}
