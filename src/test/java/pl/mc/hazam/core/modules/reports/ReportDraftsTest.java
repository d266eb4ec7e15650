package pl.mc.hazam.core.modules.reports;

import static org.junit.jupiter.api.Assertions.*;

import java.time.*;
import java.util.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import pl.mc.hazam.core.modules.diagnostics.DiagnosticSnapshot;
import pl.mc.hazam.core.modules.discovery.InstalledProduct;

class ReportDraftsTest {
    Instant now = Instant.parse("2030-01-01T10:00:00Z");
    final Clock clock = new Clock() {
        public ZoneId getZone() { return ZoneOffset.UTC; }
        public Clock withZone(ZoneId zone) { return this; }
        public Instant instant() { return now; }
    };

    static void invalid(String key, Executable call) { assertEquals(key, assertThrows(ReportDrafts.Invalid.class, call).getMessage()); }

    @Test void draftRulesFreezingAndExpiry() {
        var products = List.of(new InstalledProduct("HMM", "hmm", "1.0.0-BETA.1", "BASIC"));
        var drafts = new ReportDrafts(products, "1.21.11", new DiagnosticSnapshot(products, "1.21.11", () -> "FABRIC", clock), clock);
        var owner = UUID.randomUUID();
        var token = drafts.open(owner, "Steve").token();
        assertEquals(token, drafts.open(owner, "Steve").token());
        invalid("report.expired", () -> drafts.view(owner, UUID.randomUUID()));
        drafts.edit(owner, "title", "  Crash ", false);
        for (var bad : List.of("a\nb", "x".repeat(121), "bell\u0007"))
            invalid("report.invalid_value", () -> drafts.edit(owner, "title", bad, false));
        invalid("report.invalid_value", () -> drafts.edit(owner, "title", "more", true));
        invalid("report.incomplete", () -> drafts.beginSend(owner, token));
        invalid("report.invalid_value", () -> drafts.product(owner, token, "HWE"));
        drafts.product(owner, token, "HMM");
        invalid("report.incomplete", () -> drafts.beginSend(owner, token));
        drafts.edit(owner, "description", "one", true);
        drafts.edit(owner, "description", "two", true);
        var pending = drafts.beginSend(owner, token);
        assertEquals(List.of(token, "HMM", "Crash", "one\ntwo", "1.0.0-BETA.1"), List.of(pending.request(), pending.product(), pending.title(), pending.description(), pending.version()));
        assertNotNull(pending.diagnosticsJson());
        var view = drafts.view(owner, token);
        assertTrue(view.busy() && view.frozen());
        invalid("report.locked", () -> drafts.edit(owner, "title", "Other", false));
        invalid("report.locked", () -> drafts.toggleDiagnostics(owner, token));
        invalid("report.busy", () -> drafts.beginSend(owner, token));
        invalid("report.busy", () -> drafts.cancel(owner, token));
        now = now.plusSeconds(3600);
        drafts.result(owner, token, "", "timeout");
        assertTrue(drafts.view(owner, token).frozen());
        invalid("report.locked", () -> drafts.edit(owner, "description", "three", true));
        assertSame(pending, drafts.beginSend(owner, token));
        drafts.result(owner, token, "R-1", "");
        invalid("report.busy", () -> drafts.beginSend(owner, token));
        assertNotEquals(token, drafts.open(owner, "Steve").token());

        var other = UUID.randomUUID();
        var otherToken = drafts.open(other, "Alex").token();
        now = now.plusSeconds(1800);
        assertEquals(otherToken, drafts.view(other, otherToken).token());
        now = now.plusSeconds(1801);
        invalid("report.expired", () -> drafts.view(other, otherToken));
        for (int index = 0; index < 32; index++) drafts.open(UUID.randomUUID(), "P" + index);
        invalid("report.too_many", () -> drafts.open(UUID.randomUUID(), "Late"));
        now = now.plusSeconds(1801);
        drafts.open(UUID.randomUUID(), "Later");
    }
}
