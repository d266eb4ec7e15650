// Stand-in for Brigadier's com.mojang.brigadier.suggestion.Suggestions: only what HazaM Core and the start call.
package com.mojang.brigadier.suggestion;

import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

public class Suggestions {
    private final List<Suggestion> suggestions;

    public Suggestions(List<Suggestion> suggestions) {
        this.suggestions = List.copyOf(suggestions);
    }

    public List<Suggestion> getList() {
        return suggestions;
    }

    /** All suggestions, sorted by text ignoring case, each (start, text) pair once. */
    public static Suggestions merge(Collection<Suggestions> input) {
        var unique = new LinkedHashMap<String, Suggestion>();
        // Unlike Brigadier, texts are not widened to one shared range.
        input.stream().flatMap(suggestions -> suggestions.getList().stream())
                .sorted(Comparator.comparing(Suggestion::getText, String.CASE_INSENSITIVE_ORDER))
                .forEach(suggestion -> unique.putIfAbsent(suggestion.getStart() + ":" + suggestion.getText(), suggestion));
        return new Suggestions(List.copyOf(unique.values()));
    }
}
