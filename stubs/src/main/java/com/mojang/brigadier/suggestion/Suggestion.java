// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestion: only what the start calls (text and where it starts).
package com.mojang.brigadier.suggestion;

public class Suggestion {
    /**
     * Brigadier stores a StringRange instead.
     */
    private final int start;
    private final String text;

    public Suggestion(int start, String text) {
        this.start = start;
        this.text = text;
    }

    /** Offset in the input where the text replaces the rest of the line. */
    public int getStart() {
        return start;
    }

    public String getText() {
        return text;
    }
}
