/*
 * Drives the usage statistics service with a hand-set clock and a recording sender. It checks the
 * hourly JSON snapshot, the retry timing after failed sends, and how the sender's product policy
 * narrows or stops a report. It also checks the rules for parsing a policy reply. Time moves only
 * inside at(), which sets the shared now field and then waits for one tick.
 */
package pl.mc.hazam.core.modules.statistics;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.helpers.NOPLogger;

import pl.mc.hazam.core.modules.discovery.InstalledProduct;

class StatisticsTest {
    static final InstalledProduct HMM = new InstalledProduct("HMM", "hmm", "1.0.0-BETA.1", "BASIC"), HWE = new InstalledProduct("HWE", "hwe", "2.0-RELEASE.3", "PRO");
    @TempDir Path dir;
    Instant now;
    /**
     * Reads the mutable now field on every call, so the service sees whatever instant the last
     * at() set.
     */
    final Clock clock = new Clock() {
        public ZoneId getZone() { return ZoneOffset.UTC; }
        public Clock withZone(ZoneId zone) { return this; }
        public Instant instant() { return now; }
    };

    /**
     * The thread-safe list and volatile fields let the test thread read what a tick wrote once it
     * has waited on the tick's future.
     */
    static final class Sender implements StatisticsService.Sender {
        final List<UsageSnapshot> sent = new CopyOnWriteArrayList<>();
        volatile int attempts;
        volatile boolean fail;
        volatile List<InstalledProduct> policy;
        public List<InstalledProduct> reportableProducts(List<InstalledProduct> products, StatisticsCredentials credentials) {
            return policy == null ? products : policy;
        }
        public void send(UsageSnapshot snapshot, StatisticsCredentials credentials) throws IOException {
            attempts++;
            if (fail) throw new IOException("down");
            sent.add(snapshot);
        }
    }

    void at(StatisticsService service, String time) throws Exception {
        // Only the hour and minute vary, always on the same day; get() rethrows any failure raised
        // by the tick.
        now = Instant.parse("2030-01-01T" + time + ":00Z");
        service.tick().get();
    }

    StatisticsService service(List<InstalledProduct> products, Sender sender) {
        return new StatisticsService(false, dir, products, "1.21.11", NOPLogger.NOP_LOGGER, false, clock, sender);
    }

    @Test void hourlySendsBoundedRetriesAndPolicy() throws Exception {
        var sender = new Sender();
        try (var service = service(List.of(HMM, new InstalledProduct("HX", "hx", "dev", "BASIC"), HWE), sender)) {
            at(service, "10:05");
            // The HX product with version dev is absent from the snapshot, and hour_utc is 10:05
            // cut down to the hour.
            assertEquals("{\"schema\":\"hazam-usage-v1\",\"installation_id\":\"" + Files.readString(dir.resolve("installation-id.txt")).strip()
                    + "\",\"hour_utc\":\"2030-01-01T10:00:00Z\",\"minecraft\":\"1.21.11\",\"products\":[{\"code\":\"HMM\",\"version\":\"1.0.0-BETA.1\",\"edition\":\"BASIC\"},"
                    + "{\"code\":\"HWE\",\"version\":\"2.0-RELEASE.3\",\"edition\":\"PRO\"}]}", sender.sent.getFirst().json());
            sender.fail = true;
            // Pairs of time and expected total attempts. The 10:00 hour is already sent, so 10:59
            // adds none. 11:05 fails and 11:09 is too early. 11:10 retries five minutes later,
            // 11:25 retries fifteen minutes after that, and no attempt follows up to 11:59.
            var attempts = "10:59 1 11:05 2 11:09 2 11:10 3 11:24 3 11:25 4 11:59 4".split(" ");
            for (int index = 0; index < attempts.length; index += 2) {
                at(service, attempts[index]);
                assertEquals(Integer.parseInt(attempts[index + 1]), sender.attempts, attempts[index]);
            }
            sender.fail = false;
            at(service, "12:05");
            // The next hour succeeds on its first attempt, giving five attempts and two sent
            // snapshots.
            assertEquals(List.of(5, 2), List.of(sender.attempts, sender.sent.size()));
        }
        var policed = new Sender();
        // This policy names HH, which is not installed, and the checks below show that no send
        // attempt follows from it.
        policed.policy = List.of(HWE, new InstalledProduct("HH", "hh", "1.0.0-BETA.1", "BASIC"));
        try (var service = service(List.of(HMM, HWE), policed)) {
            at(service, "10:05");
            policed.policy = List.of(HWE);
            // Even with an acceptable policy the retry waits until 10:10, five minutes after the
            // refused tick.
            at(service, "10:09");
            assertEquals(0, policed.attempts);
            at(service, "10:10");
            assertEquals(List.of(HWE), policed.sent.getFirst().products());
            // An empty policy leaves nothing to report, so the 11:05 tick makes no attempt.
            policed.policy = List.of();
            at(service, "11:05");
            assertEquals(1, policed.attempts);
        }
    }

    @Test void policyListsMustCoverEachProductOnce() throws IOException {
        var valid = "{allowed_products:[HMM],ignored_products:[HWE],excluded_products:[HH]}";
        assertEquals(new StatisticsClient.Policy(List.of("HMM"), List.of("HWE"), List.of("HH")), StatisticsClient.parsePolicy(JsonParser.parseString(valid).getAsJsonObject(), Set.of("HMM", "HWE", "HH")));
        // The bad variants drop a list, put HMM in two lists, leave HH in none, and add HC, which
        // is not a known code.
        for (var bad : List.of(valid.replace(",excluded_products:[HH]", ""), valid.replace("[HH]", "[HH,HMM]"), valid.replace("[HH]", "[]"), valid.replace("[HH]", "[HH,HC]")))
            assertThrows(IOException.class, () -> StatisticsClient.parsePolicy(JsonParser.parseString(bad).getAsJsonObject(), Set.of("HMM", "HWE", "HH")), bad);
    }
}
