package pl.mc.hazam.core.modules.discovery;

import static org.junit.jupiter.api.Assertions.*;
import static pl.mc.hazam.core.modules.discovery.ReleaseVersion.Stage.*;

import java.util.*;

import org.junit.jupiter.api.Test;

class ReleaseVersionTest {
    @Test void parseForms() {
        assertEquals(Optional.of(new ReleaseVersion(BETA, 2)), ReleaseVersion.parse("1.0.0-BETA.2"));
        assertEquals(Optional.of(new ReleaseVersion(PRE_ALPHA, 12)), ReleaseVersion.parse("1.0.0-pre-alpha.12"));
        assertEquals(Optional.of(new ReleaseVersion(RELEASE, 3)), ReleaseVersion.parse("2.3-Release"));
        assertEquals(Optional.of(new ReleaseVersion(ALPHA, 7)), ReleaseVersion.parse("7-ALPHA"));
        for (var bad : List.of("1.0.0", "BETA.1", "1.0.0-GAMMA.1", "1.0.0-BETA.", "1.0.0-BETA.0", "0-BETA", "1.0.0-BETA.1-x", "1.0.0-BETA.99999999999"))
            assertEquals(Optional.empty(), ReleaseVersion.parse(bad), bad);
        assertThrows(IllegalArgumentException.class, () -> new ReleaseVersion(BETA, 0));
    }

    @Test void orderAndText() {
        var ordered = List.of(new ReleaseVersion(PRE_ALPHA, 9), new ReleaseVersion(ALPHA, 10), new ReleaseVersion(BETA, 1),
                new ReleaseVersion(BETA, 2), new ReleaseVersion(BETA, 11), new ReleaseVersion(RELEASE, 1));
        assertEquals(ordered, ordered.reversed().stream().sorted().toList());
        assertEquals(0, new ReleaseVersion(BETA, 2).compareTo(ReleaseVersion.parse("9.9-beta.2").orElseThrow()));
        assertEquals("PRE-ALPHA_007", new ReleaseVersion(PRE_ALPHA, 7).toString());
        assertEquals("BETA_1234", new ReleaseVersion(BETA, 1234).toString());
    }
}
