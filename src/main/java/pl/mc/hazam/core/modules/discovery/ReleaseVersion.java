package pl.mc.hazam.core.modules.discovery;

import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and orders published HazamCore release versions.
 */
public record ReleaseVersion(Stage stage, int build) implements Comparable<ReleaseVersion> {

    /** Supported release stages, ordered from least to most stable. */
    public enum Stage {
        PRE_ALPHA,
        ALPHA,
        BETA,
        RELEASE;

        /** Returns the canonical public stage label. */
        public String label() {
            return name().replace('_', '-');
        }

        /** Parses a case-insensitive stage literal. */
        public static Stage parse(String value) {
            // valueOf throws IllegalArgumentException for an unknown label, and
            // ReleaseVersion.parse relies on catching it.
            return Stage.valueOf(value.toUpperCase(Locale.ROOT).replace('-', '_'));
        }
    }

    /**
     * The leading dotted numbers are optional. The build is the number after the stage, or else
     * the last number before the hyphen: "1.4.7-beta.12" gives build 12, while "1.4.7-beta" gives
     * build 7.
     */
    private static final Pattern FORMAT = Pattern.compile(
            "^(?:[0-9]+\\.)*([0-9]+)-(PRE-ALPHA|ALPHA|BETA|RELEASE)(?:\\.([0-9]+))?$",
            Pattern.CASE_INSENSITIVE);

    public ReleaseVersion {
        Objects.requireNonNull(stage);
        if (build < 1) {
            throw new IllegalArgumentException("Invalid release build");
        }
    }

    /** Parses release metadata, optionally prefixed by dotted version numbers. */
    public static Optional<ReleaseVersion> parse(String value) {
        Matcher match = FORMAT.matcher(value);
        if (!match.matches()) {
            return Optional.empty();
        }
        try {
            Stage stage = Stage.parse(match.group(2));
            // A digit run too large for int makes parseInt throw, and a build of 0 fails the
            // constructor. Both cases return empty instead of an exception.
            int build = Integer.parseInt(match.group(3) == null ? match.group(1) : match.group(3));
            return Optional.of(new ReleaseVersion(stage, build));
        } catch (IllegalArgumentException invalid) {
            return Optional.empty();
        }
    }

    /** Orders releases primarily by stage, then by numeric build. */
    @Override
    public int compareTo(ReleaseVersion other) {
        // Stage order follows the order the enum constants are declared in, so reordering them
        // changes comparisons. BETA build 900 still sorts before RELEASE build 1.
        int stageOrder = stage.compareTo(other.stage);
        return stageOrder != 0 ? stageOrder : Integer.compare(build, other.build);
    }

    /** Returns the canonical published representation. */
    @Override
    public String toString() {
        // The build is padded to at least three digits, so RELEASE 7 prints as "RELEASE_007". This
        // underscore form does not match FORMAT and cannot be parsed back.
        return stage.label() + "_" + String.format(Locale.ROOT, "%03d", build);
    }
}
