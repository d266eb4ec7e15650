// Stand-in for Brigadier's com.mojang.brigadier.CommandDispatcher: only what HazaM Core and the start call (execute and suggestions of a typed line).
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    /**
     * Brigadier's own message here is "Unknown command"; this stub throws the text Minecraft shows
     * in chat.
     */
    private static final String UNKNOWN = "Unknown or incomplete command, see below for error";
    private final CommandNode<S> root = new CommandNode<>("", null, null, source -> true, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        var node = command.build();
        root.addChild(node);
        return node;
    }

    /** Runs a typed line (without the leading "/"); nodes whose requirement the source fails are not seen. */
    public int execute(String input, S source) throws CommandSyntaxException {
        var arguments = new HashMap<String, Object>();
        var node = root;
        int cursor = 0;
        while (cursor < input.length()) {
            int start = node == root ? cursor : cursor + 1;
            var next = start < input.length() ? step(node, input, start, source, arguments) : null;
            if (next == null) {
                throw new CommandSyntaxException(node == root ? UNKNOWN : "Incorrect argument for command", input, cursor);
            }
            node = next.node();
            cursor = next.end();
        }
        if (node.getCommand() == null) throw new CommandSyntaxException(UNKNOWN, input, input.length());
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /**
     * Suggestions for a partly typed line (without the leading "/"): the names of the usable literals that start with
     * the last word, and what the argument nodes' suggestion providers offer from the argument's start.
     */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        var arguments = new HashMap<String, Object>();
        var node = root;
        int start = 0;
        while (input.indexOf(' ', start) >= 0) {
            var next = step(node, input, start, source, arguments);
            if (next == null || next.end() >= input.length()) break;
            node = next.node();
            start = next.end() + 1;
        }
        var context = new CommandContext<>(source, arguments);
        var futures = new ArrayList<CompletableFuture<Suggestions>>();
        for (var child : node.getChildren()) {
            if (!child.canUse(source)) continue;
            var builder = new SuggestionsBuilder(input, start);
            if (child.isLiteral()) {
                if (child.getName().toLowerCase(Locale.ROOT).startsWith(builder.getRemaining().toLowerCase(Locale.ROOT))) {
                    futures.add(builder.suggest(child.getName()).buildFuture());
                }
            } else if (child.getCustomSuggestions() != null) {
                try {
                    futures.add(child.getCustomSuggestions().getSuggestions(context, builder));
                } catch (CommandSyntaxException ignored) {
                    // No suggestions from this argument.
                }
            }
        }
        return CompletableFuture.allOf(futures.toArray(CompletableFuture[]::new))
                .thenApply(ignored -> Suggestions.merge(futures.stream().map(CompletableFuture::join).toList()));
    }

    /** The usable child that the text at start selects: a literal naming the whole next word, else the first argument that parses. */
    private Step<S> step(CommandNode<S> node, String input, int start, S source, Map<String, Object> arguments) {
        int end = input.indexOf(' ', start);
        var word = input.substring(start, end < 0 ? input.length() : end);
        for (var child : node.getChildren()) {
            if (child.isLiteral() && child.getName().equals(word) && child.canUse(source)) {
                return new Step<>(child, start + word.length());
            }
        }
        for (var child : node.getChildren()) {
            if (child.isLiteral() || !child.canUse(source)) continue;
            var reader = new StringReader(input);
            reader.setCursor(start);
            try {
                var value = child.getType().parse(reader);
                if (reader.canRead() && reader.peek() != ' ') continue;
                arguments.put(child.getName(), value);
                return new Step<>(child, reader.getCursor());
            } catch (CommandSyntaxException ignored) {
                // Try the next argument node.
            }
        }
        return null;
    }

    private record Step<S>(CommandNode<S> node, int end) {
    }
}
