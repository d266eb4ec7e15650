// Stand-in for Minecraft 1.21.11's net.minecraft.ChatFormatting: only the colours HazaM Core uses.
package net.minecraft;

public enum ChatFormatting {
    GOLD, GRAY, DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW
}
