// Stand-in for the HazaM usage-statistics service (api.usage-stats.example), written for the project: signed policy and hourly report receipts computed from the catalogue, reports stored under the data directory.
package example.vendor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import example.vendor.VendorServer.Call;
import example.vendor.VendorServer.Refusal;
import example.vendor.VendorServer.Reply;

final class Statistics implements VendorServer.Service {
    private final Catalogue catalogue;
    private final Path root;
    private final Installations installations;

    Statistics(Catalogue catalogue, Path root) throws IOException {
        this.catalogue = catalogue;
        this.root = root;
        installations = new Installations(root.resolve("installations.json"));
    }

    @Override public Reply handle(Call call) throws IOException {
        return switch (call.path()) {
            case "/v1/statistics/challenge/" -> Reply.json(installations.challenge(call));
            case "/v1/statistics/policy/" -> policy(installations.verify(call, "hazam-usage-v1"));
            case "/v1/statistics/report/" -> report(installations.verify(call, "hazam-usage-v1"), call);
            default -> throw new Refusal(404, "not_found");
        };
    }

    private Reply policy(JsonObject body) {
        List<String> codes = new ArrayList<>();
        if (!(body.get("products") instanceof JsonArray products) || products.size() > 32) throw new Refusal(400, "invalid_policy");
        for (JsonElement code : products) codes.add(code(code, "invalid_policy"));
        JsonObject answer = VendorServer.answer();
        List<JsonArray> lists = classify(codes, "invalid_policy");
        answer.add("allowed_products", lists.get(0)); answer.add("ignored_products", lists.get(1)); answer.add("excluded_products", lists.get(2));
        return Reply.json(answer);
    }

    private synchronized Reply report(JsonObject body, Call call) throws IOException {
        Instant hour;
        try { hour = Instant.parse(VendorServer.text(body, "hour_utc", "invalid_report")); }
        catch (DateTimeParseException invalid) { throw new Refusal(400, "invalid_report"); }
        if (!"hazam-usage-v1".equals(VendorServer.text(body, "schema", "invalid_report")) || !hour.truncatedTo(ChronoUnit.HOURS).equals(hour)
                || hour.isAfter(Instant.now().plus(1, ChronoUnit.HOURS)))
            throw new Refusal(400, "invalid_report");
        VendorServer.text(body, "minecraft", "invalid_report");
        List<String> codes = new ArrayList<>();
        if (!(body.get("products") instanceof JsonArray products) || products.size() > 32) throw new Refusal(400, "invalid_report");
        for (JsonElement product : products) {
            if (!(product instanceof JsonObject entry)) throw new Refusal(400, "invalid_report");
            VendorServer.text(entry, "version", "invalid_report");
            if (!List.of("BASIC", "PRO").contains(VendorServer.text(entry, "edition", "invalid_report"))) throw new Refusal(400, "invalid_report");
            codes.add(code(entry.get("code"), "invalid_report"));
        }
        List<JsonArray> lists = classify(codes, "invalid_report");
        Path record = root.resolve("usage").resolve(body.get("installation_id").getAsString())
                .resolve(hour.toString().substring(0, 13) + ".json");
        String status = Files.exists(record) ? "already_received" : lists.get(0).isEmpty() ? "excluded" : "accepted";
        if (status.equals("accepted")) {
            Files.createDirectories(record.getParent());
            Files.write(record, call.body());
        }
        JsonObject answer = VendorServer.answer();
        answer.addProperty("status", status); answer.addProperty("hour_utc", body.get("hour_utc").getAsString());
        answer.add("accepted_products", lists.get(0)); answer.add("ignored_products", lists.get(1)); answer.add("excluded_products", lists.get(2));
        return Reply.json(answer);
    }

    /** [accepted, ignored, excluded]: special products are excluded, products unknown to the catalogue ignored. */
    private List<JsonArray> classify(List<String> codes, String error) {
        List<JsonArray> lists = List.of(new JsonArray(), new JsonArray(), new JsonArray());
        if (codes.stream().distinct().count() != codes.size()) throw new Refusal(400, error);
        for (String code : codes) {
            Catalogue.Product product = catalogue.products.get(code);
            lists.get(product == null ? 1 : product.category().equals("special") ? 2 : 0).add(code);
        }
        return lists;
    }

    private static String code(JsonElement value, String error) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString() || !value.getAsString().matches("[A-Z][A-Z0-9]{1,15}"))
            throw new Refusal(400, error);
        return value.getAsString();
    }
}
