// Stand-in for the HazaM accounts service (api.accounts.example), written for the project: device-code sign-in, sessions, the product library from the catalogue; licences are always refused.
package example.vendor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import example.vendor.VendorServer.Call;
import example.vendor.VendorServer.Refusal;
import example.vendor.VendorServer.Reply;

final class Accounts implements VendorServer.Service {
    private static final long CODE_SECONDS = 600, LEASE_MILLIS = 45_000;
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";

    private static final class Pending { String device, user, login; long expires; }
    private static final class Session { String login, instance = ""; long seen; Session(String login) { this.login = login; } }

    private final Catalogue catalogue;
    private final Path sessionsFile;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Pending> pending = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();

    Accounts(Catalogue catalogue, Path root) throws IOException {
        this.catalogue = catalogue;
        sessionsFile = root.resolve("sessions.json");
        if (Files.isRegularFile(sessionsFile))
            JsonParser.parseString(Files.readString(sessionsFile)).getAsJsonObject().entrySet()
                    .forEach(entry -> sessions.put(entry.getKey(), new Session(entry.getValue().getAsString())));
    }

    @Override public synchronized Reply handle(Call call) throws IOException {
        long now = System.currentTimeMillis();
        pending.values().removeIf(code -> code.expires + 3_600_000 < now);
        if (call.path().equals("/v1/account/verify/")) { call.require("GET"); return verify(call, now); }
        call.require("POST");
        return switch (call.path()) {
            case "/v1/account/device/" -> device(call.json(400, "invalid_request"), now);
            case "/v1/account/poll/" -> poll(call.json(400, "invalid_request"), now);
            case "/v1/account/cancel/" -> cancel(call);
            case "/v1/account/session/" -> session(call, now);
            case "/v1/library/" -> Reply.json(library(call.json(400, "invalid_query")));
            case "/v1/library/download/" -> download(call.json(400, "invalid_query"));
            default -> throw new Refusal(404, "not_found");
        };
    }

    private Reply device(JsonObject body, long now) {
        for (String name : new String[] {"name", "engine", "minecraft", "hc_version"}) VendorServer.text(body, name, "invalid_request");
        Pending code = new Pending();
        code.device = hex(32);
        do {
            StringBuilder user = new StringBuilder();
            for (int i = 0; i < 8; i++) user.append(i == 4 ? "-" : "").append(LETTERS.charAt(random.nextInt(LETTERS.length())));
            code.user = user.toString();
        } while (pending.values().stream().anyMatch(other -> other.user.equals(code.user)));
        code.expires = now + CODE_SECONDS * 1000;
        pending.put(code.device, code);
        JsonObject answer = VendorServer.answer();
        answer.addProperty("device_code", code.device); answer.addProperty("user_code", code.user);
        answer.addProperty("verification_uri", "https://api.accounts.example/v1/account/verify/?code=" + code.user);
        answer.addProperty("interval", 5); answer.addProperty("expires_in", CODE_SECONDS);
        return Reply.json(answer);
    }

    /** Opened by a person: approves the pending code with the login given (default "owner"). */
    private Reply verify(Call call, long now) {
        String user = call.query().getOrDefault("code", ""), login = call.query().getOrDefault("login", "owner");
        if (!login.matches("[A-Za-z0-9_.-]{1,32}")) return Reply.text(400, "Invalid login name.");
        Pending code = pending.values().stream().filter(value -> value.user.equalsIgnoreCase(user) && value.expires > now).findFirst().orElse(null);
        if (code == null) return Reply.text(404, "Unknown or expired code.");
        code.login = login;
        return Reply.text(200, "Approved " + code.user + " for " + login + ". Return to the Minecraft server.");
    }

    private Reply poll(JsonObject body, long now) throws IOException {
        Pending code = pending.get(VendorServer.text(body, "device_code", "invalid_request"));
        JsonObject answer = VendorServer.answer();
        if (code == null || code.expires <= now && code.login == null) {
            if (code != null) pending.remove(code.device);
            answer.addProperty("status", "expired");
        } else if (code.login == null) {
            answer.addProperty("status", "pending");
        } else {
            pending.remove(code.device);
            String token = hex(32);
            sessions.put(token, new Session(code.login)); save();
            answer.addProperty("status", "approved"); answer.addProperty("session_token", token); answer.addProperty("login", code.login);
        }
        return Reply.json(answer);
    }

    private Reply cancel(Call call) throws IOException {
        String token = token(call);
        if (token != null && sessions.remove(token) != null) save();
        if (call.body().length > 0 && call.json(400, "invalid_request").get("device_code") instanceof JsonElement device && device.isJsonPrimitive())
            pending.remove(device.getAsString());
        JsonObject answer = VendorServer.answer(); answer.addProperty("status", "signed_out");
        return Reply.json(answer);
    }

    private Reply session(Call call, long now) {
        JsonObject body = call.json(400, "invalid_session");
        String instance = VendorServer.text(body, "instance", "invalid_session");
        JsonArray products = body.get("products") instanceof JsonArray array && array.size() <= 32 ? array : null;
        if (products == null) throw new Refusal(400, "invalid_session");
        List<JsonObject> inventory = new ArrayList<>();
        for (JsonElement product : products) {
            if (!(product instanceof JsonObject entry)) throw new Refusal(400, "invalid_session");
            VendorServer.text(entry, "code", "invalid_session");
            inventory.add(entry);
        }
        Session session = sessions.get(token(call));
        JsonObject answer = VendorServer.answer();
        String status = session == null ? "revoked"
                : !session.instance.equals(instance) && now - session.seen < LEASE_MILLIS ? "duplicate" : "active";
        if (status.equals("active")) { session.instance = instance; session.seen = now; }
        answer.addProperty("status", status);
        if (session != null) answer.addProperty("login", session.login);
        answer.add("product_commands", new JsonArray());
        JsonArray required = new JsonArray();
        for (JsonObject entry : inventory) if (paid(entry) && capable(entry)) required.add(entry.get("code").getAsString());
        answer.add("activation_required", required);
        if (body.get("license_menu") instanceof JsonObject menu) answer.add("license_menu", status.equals("active") ? licenses(menu, inventory) : error("hc.connection_missing"));
        return Reply.json(answer);
    }

    /** The licence part always refuses: only the list of states is shown; choices, activation and deactivation are unavailable. */
    private JsonObject licenses(JsonObject menu, List<JsonObject> inventory) {
        if (!(menu.get("action") instanceof JsonElement action) || !action.isJsonPrimitive() || !action.getAsString().equals("list")) return error("license.unavailable");
        List<JsonObject> sorted = new ArrayList<>(inventory);
        sorted.sort(Comparator.comparing(entry -> entry.get("code").getAsString()));
        int pages = Math.max(1, (sorted.size() + 4) / 5);
        int page = Math.min(pages, Math.max(1, menu.get("page") instanceof JsonElement value && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsInt() : 1));
        JsonArray items = new JsonArray();
        for (JsonObject entry : sorted.subList((page - 1) * 5, Math.min(sorted.size(), page * 5))) {
            Catalogue.Product product = catalogue.products.get(entry.get("code").getAsString());
            JsonObject item = new JsonObject();
            item.addProperty("code", entry.get("code").getAsString());
            item.addProperty("state", product == null ? "UNAVAILABLE" : !product.category().equals("paid") ? "FREE" : capable(entry) ? "INACTIVE" : "UNSUPPORTED");
            item.addProperty("license_number", ""); item.addProperty("expires", "");
            item.addProperty("url", product != null && product.category().equals("paid") ? "https://shop.example/" + product.slug() + "/" : "");
            items.add(item);
        }
        JsonObject list = new JsonObject();
        list.addProperty("view", "list"); list.addProperty("page", page); list.addProperty("pages", pages); list.add("items", items);
        return list;
    }

    private JsonObject library(JsonObject body) {
        String category = VendorServer.text(body, "category", "invalid_query"), engine = VendorServer.text(body, "engine", "invalid_query");
        String minecraft = VendorServer.text(body, "minecraft", "invalid_query"), code = body.has("product") ? VendorServer.text(body, "product", "invalid_query") : "";
        int requested = VendorServer.integer(body, "page", "invalid_query");
        if (!List.of("free", "paid", "special", "demo").contains(category) || requested < 1) throw new Refusal(400, "invalid_query");
        Map<String, Integer> counts = new HashMap<>(Map.of("free", 0, "paid", 0, "special", 0, "demo", 0));
        List<JsonObject> listed = new ArrayList<>();
        for (Catalogue.Product product : catalogue.products.values()) {
            Catalogue.Release release = product.newest(engine, minecraft).orElse(null);
            if (release == null || product.category().equals("demo")) continue;
            counts.merge(product.category(), 1, Integer::sum);
            if (!product.category().equals(category) || !code.isEmpty() && !code.equals(product.code())) continue;
            JsonObject item = new JsonObject();
            item.addProperty("code", product.code()); item.addProperty("name", product.name());
            item.addProperty("category", product.category()); item.addProperty("description", product.description());
            item.addProperty("url", "https://catalog.example/" + product.slug() + "/"); item.add("release", release.json());
            listed.add(item);
        }
        int pages = Math.max(1, (counts.get(category) + 14) / 15), page = code.isEmpty() ? Math.min(requested, pages) : 1;
        JsonArray items = new JsonArray();
        listed.stream().skip(code.isEmpty() ? (page - 1) * 15L : 0).limit(15).forEach(items::add);
        JsonObject answer = VendorServer.answer(), totals = new JsonObject();
        answer.addProperty("engine", engine); answer.addProperty("minecraft", minecraft); answer.addProperty("category", category);
        for (String name : List.of("free", "paid", "special", "demo")) totals.addProperty(name, counts.get(name));
        answer.add("counts", totals); answer.addProperty("page", page); answer.addProperty("pages", pages); answer.add("items", items);
        return answer;
    }

    private Reply download(JsonObject body) {
        Catalogue.Release release = catalogue.releases.get(VendorServer.integer(body, "id", "invalid_query"));
        if (release == null) throw new Refusal(404, "unknown_release");
        if (release.category().equals("paid")) throw new Refusal(402, "payment_required");
        return Reply.jar(release.jar());
    }

    private boolean paid(JsonObject entry) {
        Catalogue.Product product = catalogue.products.get(entry.get("code").getAsString());
        return product != null && product.category().equals("paid");
    }

    private static boolean capable(JsonObject entry) { return entry.get("capable") instanceof JsonElement value && value.isJsonPrimitive() && value.getAsBoolean(); }

    private static JsonObject error(String key) {
        JsonObject view = new JsonObject(); view.addProperty("view", "error"); view.addProperty("error", key);
        return view;
    }

    private static String token(Call call) {
        String header = call.header("Authorization");
        return header.matches("Bearer [a-f0-9]{64}") ? header.substring(7) : null;
    }

    private String hex(int bytes) { byte[] value = new byte[bytes]; random.nextBytes(value); return HexFormat.of().formatHex(value); }

    private void save() throws IOException {
        JsonObject saved = new JsonObject();
        sessions.forEach((token, session) -> saved.addProperty(token, session.login));
        Files.createDirectories(sessionsFile.getParent());
        Path temporary = sessionsFile.resolveSibling("sessions.json.tmp");
        Files.writeString(temporary, VendorServer.GSON.toJson(saved));
        Files.move(temporary, sessionsFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
