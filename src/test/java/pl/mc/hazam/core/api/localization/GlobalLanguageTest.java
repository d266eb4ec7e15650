package pl.mc.hazam.core.api.localization;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.Test;

class GlobalLanguageTest {
    @Test void publishValidatesAndTellsEveryListenerUntilUnsubscribed() throws Exception {
        var seen = new ArrayList<String>();
        var failures = new ArrayList<RuntimeException>();
        for (var bad : List.of("../EN_us.yml", "EN_us"))
            assertThrows(IllegalArgumentException.class, () -> GlobalLanguage.publish(bad, failures::add));
        assertEquals("PL_pl.yml", GlobalLanguage.selectedFile());
        var failing = GlobalLanguage.observe(file -> { throw new IllegalStateException(file); });
        var listening = GlobalLanguage.observe(seen::add);
        GlobalLanguage.publish("EN_us.yml", failures::add);
        GlobalLanguage.publish("EN_us.yml", failures::add);
        assertEquals("EN_us.yml", GlobalLanguage.selectedFile());
        assertEquals(List.of("EN_us.yml"), seen);
        assertEquals("EN_us.yml", failures.getFirst().getMessage());
        assertEquals(1, failures.size());
        failing.close();
        listening.close();
        GlobalLanguage.publish("PL_pl.yml", failures::add);
        assertEquals(List.of("EN_us.yml"), seen);
        assertEquals(1, failures.size());
        assertEquals("PL_pl.yml", GlobalLanguage.selectedFile());
    }
}
