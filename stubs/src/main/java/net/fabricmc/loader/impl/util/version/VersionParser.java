// Stand-in for Fabric Loader's net.fabricmc.loader.impl.util.version.VersionParser: only what Version.parse needs.
package net.fabricmc.loader.impl.util.version;

import java.math.BigInteger;
import java.util.regex.Pattern;

import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;

public final class VersionParser {
    private static final Pattern IDENTIFIERS = Pattern.compile("[0-9A-Za-z-]+(\\.[0-9A-Za-z-]+)*");
    private static final Pattern NUMBERS = Pattern.compile("\\d+(\\.\\d+)*");

    private VersionParser() {
    }

    public static Version parse(String text) throws VersionParsingException {
        if (text == null || text.isEmpty()) {
            throw new VersionParsingException("Version must be a non-empty string");
        }
        var semantic = semantic(text);
        return semantic != null ? semantic : new Parsed(text, null, null);
    }

    /** The semantic form of the text (build metadata kept in the text only), or null when it is not semantic. */
    static Parsed semantic(String text) {
        var plus = text.indexOf('+');
        var core = plus < 0 ? text : text.substring(0, plus);
        if (plus >= 0 && !IDENTIFIERS.matcher(text.substring(plus + 1)).matches()) {
            return null;
        }
        var dash = core.indexOf('-');
        var numbers = dash < 0 ? core : core.substring(0, dash);
        var prerelease = dash < 0 ? null : core.substring(dash + 1);
        if (!NUMBERS.matcher(numbers).matches() || prerelease != null && !IDENTIFIERS.matcher(prerelease).matches()) {
            return null;
        }
        var parts = numbers.split("\\.");
        var components = new int[parts.length];
        try {
            for (var i = 0; i < parts.length; i++) {
                components[i] = Integer.parseInt(parts[i]);
            }
        } catch (NumberFormatException tooLarge) {
            return null;
        }
        return new Parsed(text, components, prerelease == null ? null : prerelease.split("\\."));
    }

    /** The semantic form of any version, or null. */
    static Parsed semantic(Version version) {
        return version instanceof Parsed parsed ? (parsed.components == null ? null : parsed)
                : semantic(version.getFriendlyString());
    }

    /** A parsed version: components null for a plain (non-semantic) one, prerelease null when there is none. */
    static final class Parsed implements Version {
        private final String text;
        final int[] components;
        private final String[] prerelease;

        private Parsed(String text, int[] components, String[] prerelease) {
            this.text = text;
            this.components = components;
            this.prerelease = prerelease;
        }

        int component(int index) {
            return index < components.length ? components[index] : 0;
        }

        @Override
        public String getFriendlyString() {
            return text;
        }

        @Override
        public int compareTo(Version other) {
            var that = semantic(other);
            if (components == null || that == null) {
                return text.compareTo(other.getFriendlyString());
            }
            for (var i = 0; i < Math.max(components.length, that.components.length); i++) {
                var order = Integer.compare(component(i), that.component(i));
                if (order != 0) {
                    return order;
                }
            }
            if (prerelease == null || that.prerelease == null) {
                return prerelease == that.prerelease ? 0 : prerelease == null ? 1 : -1;
            }
            for (var i = 0; i < Math.min(prerelease.length, that.prerelease.length); i++) {
                var left = prerelease[i];
                var right = that.prerelease[i];
                var leftNumber = NUMBERS.matcher(left).matches();
                var rightNumber = NUMBERS.matcher(right).matches();
                var order = leftNumber && rightNumber ? new BigInteger(left).compareTo(new BigInteger(right))
                        : leftNumber != rightNumber ? (leftNumber ? -1 : 1) : left.compareTo(right);
                if (order != 0) {
                    return order;
                }
            }
            return Integer.compare(prerelease.length, that.prerelease.length);
        }
    }
}
