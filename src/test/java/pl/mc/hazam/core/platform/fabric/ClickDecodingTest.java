/*
 * Round-trips each menu's click payload through its encoder and decoder, and checks that malformed
 * payloads decode to null. It then tests the typed text parsers, which return a request or throw
 * IllegalArgumentException. Payloads are built by hand from key=value pairs separated by spaces,
 * so a single field can be made wrong.
 */
package pl.mc.hazam.core.platform.fabric;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.ClickEvent;

import org.junit.jupiter.api.Test;

import pl.mc.hazam.core.modules.accounts.LicenseMenuData;
import pl.mc.hazam.core.modules.configuration.CoreSetting;

class ClickDecodingTest {
    static final String TOKEN = UUID.randomUUID().toString(), NUMBER = "HML-0123456789ABCDEF01234567";

    /**
     * Assumes the event is a custom click that carries a payload.
     */
    static CompoundTag payload(ClickEvent event) { return (CompoundTag) ((ClickEvent.Custom) event).payload().orElseThrow(); }

    static CompoundTag tag(String fields) {
        var tag = new CompoundTag();
        for (var field : fields.split(" ")) {
            var pair = field.split("=", 2);
            // A value of an optional minus followed by digits is stored as an int, anything else
            // as a string; splitting at most once keeps any later = in the value.
            if (pair[1].matches("-?[0-9]+")) tag.putInt(pair[0], Integer.parseInt(pair[1]));
            else tag.putString(pair[0], pair[1]);
        }
        return tag;
    }

    @Test void menuClicksRoundTripAndRefuseInvalidPayloads() {
        assertEquals(new CoreMenuClicks.Request("products", 3), CoreMenuClicks.decode(payload(CoreMenuClicks.event("products", 3))));
        // A missing page decodes as page 1.
        assertEquals(new CoreMenuClicks.Request("main", 1), CoreMenuClicks.decode(tag("view=main")));
        // Refused: a page on the main view, an unknown view, and pages 0 and 1001.
        for (var bad : List.of("view=main page=2", "view=shop", "view=products page=0", "view=products page=1001"))
            assertNull(CoreMenuClicks.decode(tag(bad)), bad);
        assertEquals(new UpdateMenuClicks.Request("confirm", "HMM", "1.0.0-BETA.2", 2, TOKEN),
                UpdateMenuClicks.decode(payload(UpdateMenuClicks.event("confirm", "HMM", "1.0.0-BETA.2", 2, TOKEN))));
        // Refused: a confirm without version, build or token, a download with no product, the
        // unknown action fly, and a token that is not a UUID.
        for (var bad : List.of("action=confirm product=HMM", "action=download", "action=fly product=HMM", "action=confirm product=HMM token=XYZ"))
            assertNull(UpdateMenuClicks.decode(tag(bad)), bad);
        var library = new LibraryMenuClicks.Request("confirm", "paid", 4, "HMM", TOKEN, "products");
        assertEquals(library, LibraryMenuClicks.decode(payload(LibraryMenuClicks.event(library))));
        for (var bad : List.of("action=info", "action=info product=HMM origin=products", "action=list category=gold", "action=list token=nope"))
            assertNull(LibraryMenuClicks.decode(tag(bad)), bad);
        var license = new LicenseMenuData.Request("activate", "HWE", NUMBER, 3);
        assertEquals(license, LicenseMenuClicks.decode(payload(LicenseMenuClicks.event(license))));
        // A licence activation needs its licence number, and page 41 is refused.
        for (var bad : List.of("action=activate product=HWE", "action=list page=41"))
            assertNull(LicenseMenuClicks.decode(tag(bad)), bad);
        assertEquals(new ReportMenuClicks.Request("select", TOKEN, "HMM", 2), ReportMenuClicks.decode(payload(ReportMenuClicks.event("select", TOKEN, "HMM", 2))));
        assertNotNull(ReportMenuClicks.decode(tag("action=open")));
        // open accepts no token; send with an arbitrary UUID and the unknown action burn are also
        // refused.
        for (var bad : List.of("action=open token=" + TOKEN, "action=send token=" + new UUID(1, 2), "action=burn token=" + TOKEN))
            assertNull(ReportMenuClicks.decode(tag(bad)), bad);
        assertEquals(new SettingsMenuClicks.Request(CoreSetting.DEBUG, "true", "false"), SettingsMenuClicks.decode(payload(SettingsMenuClicks.event(CoreSetting.DEBUG, "true", "false"))));
        // Refused: a value equal to the expected one, a non-boolean debug value, and a
        // check-interval change from 5 to 10.
        for (var bad : List.of("setting=debug value=true expected=true", "setting=debug value=yes expected=false", "setting=check-interval-minutes value=10 expected=5"))
            assertNull(SettingsMenuClicks.decode(tag(bad)), bad);
    }

    @Test void typedFieldParsers() {
        // Extra spaces are ignored, and missing fields take defaults: category free, page 1 and an
        // empty token.
        assertEquals(new LibraryMenuClicks.Request("info", "free", 1, "HMM", ""), LibraryCommands.parse(" action:info   product:HMM "));
        assertEquals(new LicenseMenuData.Request("activate", "HWE", NUMBER, 1), LicenseCommands.parse("action:activate product:HWE license:" + NUMBER));
        // Field order does not matter.
        assertEquals(Map.of("parameter", "debug", "new", "true"), SettingsCommands.parse("new:true parameter:debug"));
        // Refused: a repeated field, an unknown field, long padded input, an empty product, a
        // missing new value, an interval of 2, and a repeated new.
        for (var bad : List.<Runnable>of(() -> LibraryCommands.parse("page:1 page:2"), () -> LibraryCommands.parse("foo:1"),
                () -> LicenseCommands.parse("action:list" + " ".repeat(240)),
                () -> LicenseCommands.parse("action:choices product:"), () -> SettingsCommands.parse("parameter:debug"), () -> SettingsCommands.parse("parameter:check-interval-minutes new:2"),
                () -> SettingsCommands.parse("parameter:debug new:true" + " ".repeat(160)), () -> SettingsCommands.parse("parameter:debug new:true new:false")))
            assertThrows(IllegalArgumentException.class, bad::run);
    }
}
