// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: only what HazaM Core and the start call.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String message;
    private final String input;
    private final int cursor;

    /** A syntax error at cursor of input (input null and cursor -1 when it concerns no position). */
    public CommandSyntaxException(String message, String input, int cursor) {
        // getMessage() lacks Brigadier's position and context suffix here.
        super(message, null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public String getRawMessage() {
        return message;
    }

    public int getCursor() {
        return cursor;
    }

    /** Up to ten characters before the cursor, as Brigadier shows them. */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int end = Math.min(input.length(), cursor);
        return (end > 10 ? "..." : "") + input.substring(Math.max(0, end - 10), end) + "<--[HERE]";
    }
}
