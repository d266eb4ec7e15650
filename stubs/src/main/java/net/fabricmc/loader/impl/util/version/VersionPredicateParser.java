// Stand-in for Fabric Loader's net.fabricmc.loader.impl.util.version.VersionPredicateParser: only what VersionPredicate.parse needs.
package net.fabricmc.loader.impl.util.version;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

public final class VersionPredicateParser {
    private static final List<String> OPERATORS = List.of(">=", "<=", ">", "<", "=", "~", "^");
    private static final Set<String> WILDCARDS = Set.of("x", "X", "*");

    private VersionPredicateParser() {
    }

    public static VersionPredicate parse(String text) throws VersionParsingException {
        if (text == null || text.isBlank()) {
            throw new VersionParsingException("Version predicate must be a non-empty string");
        }
        var terms = new ArrayList<Predicate<Version>>();
        for (var term : text.trim().split("\\s+")) {
            terms.add(term(term));
        }
        return new Terms(text, List.copyOf(terms));
    }

    private static Predicate<Version> term(String term) throws VersionParsingException {
        var operator = OPERATORS.stream().filter(term::startsWith).findFirst().orElse("");
        var rest = term.substring(operator.length());
        var parts = rest.split("\\.", -1);
        var wildcard = 0;
        while (wildcard < parts.length && !WILDCARDS.contains(parts[wildcard])) {
            wildcard++;
        }
        if (wildcard < parts.length) {
            // "*", "x", "1.21.x", "1.x.x": the leading numbers must match, the rest is free.
            if (!operator.isEmpty() && !operator.equals("=")) {
                throw new VersionParsingException("Wildcard with operator " + operator + " in " + term);
            }
            var prefix = new int[wildcard];
            for (var i = 0; i < parts.length; i++) {
                if (i < wildcard ? !parts[i].matches("\\d{1,9}") : !WILDCARDS.contains(parts[i])) {
                    throw new VersionParsingException("Invalid wildcard version " + term);
                }
                if (i < wildcard) {
                    prefix[i] = Integer.parseInt(parts[i]);
                }
            }
            return version -> prefix.length == 0 || samePrefix(VersionParser.semantic(version), prefix, prefix.length);
        }
        var base = VersionParser.semantic(rest);
        if (base == null) {
            if (rest.isEmpty() || !operator.isEmpty() && !operator.equals("=")) {
                throw new VersionParsingException("Invalid version predicate " + term);
            }
            return version -> version.getFriendlyString().equals(rest);
        }
        // "~1.2.3": same major and minor ("~1": same major); "^1.2.3": same major.
        var kept = operator.equals("~") ? Math.min(2, base.components.length) : operator.equals("^") ? 1 : 0;
        return version -> {
            var semantic = VersionParser.semantic(version);
            if (semantic == null) {
                return false;
            }
            var order = semantic.compareTo(base);
            return switch (operator) {
                case ">=", "~", "^" -> order >= 0;
                case "<=" -> order <= 0;
                case ">" -> order > 0;
                case "<" -> order < 0;
                default -> order == 0;
            } && samePrefix(semantic, base.components, kept);
        };
    }

    private static boolean samePrefix(VersionParser.Parsed version, int[] prefix, int length) {
        if (version == null) {
            return false;
        }
        for (var i = 0; i < length; i++) {
            if (version.component(i) != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Offers only test and the original text, while Fabric Loader's VersionPredicate also reports
     * its terms and the version interval it allows.
     */
    private record Terms(String text, List<Predicate<Version>> terms) implements VersionPredicate {
        @Override
        public boolean test(Version version) {
            return terms.stream().allMatch(term -> term.test(version));
        }

        @Override
        public String toString() {
            return text;
        }
    }
}
