package pl.mc.hazam.core.modules.accounts;

import static java.util.concurrent.TimeUnit.*;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.*;

import java.io.IOException;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.helpers.NOPLogger;

import pl.mc.hazam.core.api.licensing.*;
import pl.mc.hazam.core.modules.accounts.AccountService.State;
import pl.mc.hazam.core.modules.accounts.LicenseMenuData.*;
import pl.mc.hazam.core.modules.discovery.InstalledProduct;
import pl.mc.hazam.core.modules.updates.SignedRelease;

class AccountsTest {
    static final String NUMBER = "HML-0123456789ABCDEF01234567", ID = "a".repeat(32), TOKEN = "b".repeat(64), SHOP = "'https://shop.example/hwe/'";
    static final Request LIST = new Request("list", "", "", 1);
    @TempDir Path dir;
    final List<String> calls = new CopyOnWriteArrayList<>();
    volatile LicensePermit permit;

    static JsonObject json(String text) { return JsonParser.parseString(text).getAsJsonObject(); }

    static String command(String action, String id, int lease) {
        return "{code:HWE,request_id:'" + id + "',action:" + action + ",license_number:" + NUMBER + ",lease_seconds:" + lease + "}";
    }

    static void accept(AccountProducts products, String commands, long ago) throws IOException {
        products.accept(json("{product_commands:[" + commands + "]}"), System.nanoTime() - MILLISECONDS.toNanos(ago));
    }

    AccountProducts products() {
        return new AccountProducts(List.of(new InstalledProduct("HWE", "hwe", "1.0.0-RELEASE.1", "PRO"), new InstalledProduct("HMM", "hmm", "1.0.0-BETA.1", "BASIC")),
                Map.of("HWE", new LicensedProduct() {
                    public String productCode() { return "HWE"; }
                    public void activate(LicensePermit given) { calls.add("activate"); permit = given; }
                    public void deactivate() { calls.add("deactivate"); }
                }), "1.0.0-BETA.1", Runnable::run, NOPLogger.NOP_LOGGER);
    }

    static String ack(AccountProducts products) { return products.inventory().getAsJsonArray("acks").get(0).getAsJsonObject().get("state").getAsString(); }

    static View menu(String menu, Request request) throws IOException { return LicenseMenuData.parse(json("{license_menu:{" + menu + "}}"), request); }

    @Test void menuParsingAndRequests() throws IOException {
        assertEquals(new View("list", "", "", 1, 2, List.of(new Item("HWE", "ACTIVE", NUMBER, "2030-01-01T00:00:00Z", SHOP.replace("'", ""), 0),
                new Item("HMM", "FREE", "", "", "", 0)), ""), menu("view:list,page:1,pages:2,items:[{code:HWE,state:ACTIVE,license_number:" + NUMBER
                + ",expires:'2030-01-01T00:00:00Z',url:" + SHOP + "},{code:HMM,state:FREE,license_number:'',expires:'',url:''}]", LIST));
        var choices = new Request("choices", "HWE", "", 1);
        var choice = "view:choices,page:1,pages:1,product:HWE,url:" + SHOP + ",items:[{license_number:" + NUMBER + ",days:30,expires:''}]";
        assertEquals(List.of(new Item("HWE", "CHOICE", NUMBER, "", SHOP.replace("'", ""), 30)), menu(choice, choices).items());
        assertEquals(View.error("license.product_unavailable"), menu("view:error,error:license.product_unavailable", LIST));
        assertEquals("unavailable", menu("view:error,error:secret.internal", LIST).error());
        var item = "{code:HWE,state:ACTIVE,license_number:'',expires:'',url:''}";
        for (var items : List.of(String.join(",", Collections.nCopies(6, item)).replace("HWE", "H%s"), item + "," + item, item.replace("ACTIVE", "GONE"),
                item.replace("number:''", "number:HML-123"), item.replace("url:''", "url:'http://shop.example/hwe/'"), item.replace("url:''", "url:'https://shop.evil/hwe/'")))
            assertThrows(IOException.class, () -> menu("view:list,page:1,pages:1,items:[" + items.formatted(0, 1, 2, 3, 4, 5) + "]", LIST), items);
        for (var bad : List.of(choice, "view:list,page:2,pages:1,items:[]")) assertThrows(IOException.class, () -> menu(bad, LIST), bad);
        assertThrows(IOException.class, () -> menu(choice.replace("product:HWE", "product:HMM"), choices));
        for (var bad : List.of("list HWE - 1", "choices - - 1", "activate HWE - 1", "list - - 41")) {
            var part = bad.replace("-", "").split(" ", -1);
            assertThrows(IllegalArgumentException.class, () -> new Request(part[0], part[1], part[2], Integer.parseInt(part[3])), bad);
        }
    }

    @Test void productCommandsGrantRenewAndRevokePermits() throws Exception {
        var products = products();
        accept(products, command("ACTIVATE", ID, 30), 0);
        var first = permit;
        assertTrue(first.valid());
        assertEquals(NUMBER, first.licenseNumber());
        assertEquals(json("{code:HWE,request_id:'" + ID + "',state:ACTIVE}"), products.inventory().getAsJsonArray("acks").get(0));
        accept(products, command("ACTIVATE", ID, 30), 0);
        assertEquals(List.of("deactivate", "activate"), calls);
        for (var bad : List.of(command("ACTIVATE", ID, 46), command("ENABLE", ID, 30), command("ACTIVATE", ID, 30) + "," + command("DEACTIVATE", ID, 30)))
            assertThrows(IOException.class, () -> accept(products, bad, 0), bad);
        assertTrue(first.valid());
        accept(products, command("ACTIVATE", "c".repeat(32), 30), 0);
        assertFalse(first.valid());
        assertTrue(permit.valid());
        accept(products, "", 0);
        assertFalse(permit.valid());
        assertEquals("INACTIVE", ack(products));
        accept(products, command("ACTIVATE", ID, 30), 0);
        accept(products, command("DEACTIVATE", ID, 30), 0);
        assertFalse(permit.valid());
        assertEquals("deactivate", calls.getLast());
        accept(products, command("ACTIVATE", "d".repeat(32), 2), 1500);
        assertTrue(permit.valid());
        Thread.sleep(700);
        products.expire();
        assertEquals("INACTIVE", ack(products));
        assertEquals("deactivate", calls.getLast());
    }

    volatile String session = "{status:active,login:Owner,product_commands:[" + command("ACTIVATE", ID, 30)
            + "],license_menu:{view:list,page:1,pages:1,items:[{code:HWE,state:ACTIVE,license_number:'',expires:'',url:''}]}}";

    AccountService service() {
        return new AccountService(dir, "FABRIC", "1.21.11", "1.0.0-BETA.1", new AccountService.Transport() {
            public JsonObject request(String operation, String token, JsonObject payload) {
                calls.add(operation + ":" + token + ":" + payload);
                return json(switch (operation) {
                    case "device" -> "{device_code:'" + "d".repeat(64) + "',user_code:ABCD-1234,verification_uri:'https://accounts.example/device',interval:1,expires_in:600}";
                    case "poll" -> "{status:approved,session_token:'" + TOKEN + "',login:Owner}";
                    case "session" -> session;
                    default -> "{}";
                });
            }
            public CompletableFuture<Void> download(String token, JsonObject payload, SignedRelease release, Path destination) { return null; }
        }, NOPLogger.NOP_LOGGER);
    }

    @Test void signInSessionActivationAndRevocation() throws Exception {
        try (var service = service()) {
            assertEquals(View.error("hc.connection_missing"), service.licenses(LIST).get(10, SECONDS));
            assertEquals(List.of(), calls);
            service.synchronizeProducts(products());
            service.login("Owner").get(10, SECONDS);
            assertEquals(new AccountService.View(State.PENDING, "", "ABCD-1234", "https://accounts.example/device"), service.view());
            for (long end = System.nanoTime() + SECONDS.toNanos(10); permit == null; Thread.sleep(20)) assertTrue(System.nanoTime() < end);
            assertTrue(permit.valid());
            var active = new AccountService.View(State.ACTIVE, "Owner", "", "");
            assertEquals(active, service.view());
            assertTrue(calls.stream().anyMatch(call -> call.startsWith("session:" + TOKEN + ":") && call.contains("\"code\":\"HWE\"")), calls::toString);
            try (var restarted = service()) { assertEquals(active, restarted.view()); }
            assertEquals("ACTIVE", service.licenses(LIST).get(10, SECONDS).items().getFirst().state());
            session = "{status:revoked}";
            assertEquals("hc.connection_missing", service.licenses(LIST).get(10, SECONDS).error());
            assertEquals(State.REVOKED, service.view().state());
            assertFalse(permit.valid());
            assertFalse(Files.exists(dir.resolve("session.json")));
            var count = calls.size();
            assertEquals("hc.connection_missing", service.licenses(LIST).get(10, SECONDS).error());
            assertEquals(count, calls.size());
        }
    }
}
