// Stand-in for Brigadier's com.mojang.brigadier.arguments.StringArgumentType: only what HazaM Core and the start call (greedy strings).
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

public final class StringArgumentType implements ArgumentType<String> {
    private StringArgumentType() {
    }

    /** Takes the rest of the line. */
    public static StringArgumentType greedyString() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) {
        var text = reader.getRemaining();
        reader.setCursor(reader.getTotalLength());
        return text;
    }
}
