// Stand-in for the HazaM bug-report service (api.plugin-vendor.example), written for the project: signed report submissions numbered per product and stored as <data>/reports/<CODE>-00001.json.
package example.vendor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import example.vendor.VendorServer.Call;
import example.vendor.VendorServer.Refusal;
import example.vendor.VendorServer.Reply;

final class Reports implements VendorServer.Service {
    private record Stored(String number, String installation) {}

    private final Catalogue catalogue;
    private final Path root;
    private final Installations installations;
    private final Map<String, Stored> submissions = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    Reports(Catalogue catalogue, Path root) throws IOException {
        this.catalogue = catalogue;
        this.root = root;
        installations = new Installations(root.getParent().resolve("report-installations.json"));
        if (Files.isDirectory(root)) try (Stream<Path> files = Files.list(root)) {
            for (Path file : files.filter(file -> file.getFileName().toString().matches("[A-Z][A-Z0-9]{1,15}-[0-9]{5,}\\.json")).toList()) {
                JsonObject stored = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
                String number = stored.get("report_number").getAsString();
                JsonObject submission = stored.getAsJsonObject("submission");
                submissions.put(submission.get("submission_id").getAsString(), new Stored(number, submission.get("installation_id").getAsString()));
                counters.merge(number.substring(0, number.lastIndexOf('-')), Integer.parseInt(number.substring(number.lastIndexOf('-') + 1)), Math::max);
            }
        }
    }

    @Override public Reply handle(Call call) throws IOException {
        return switch (call.path()) {
            case "/v1/reports/challenge/" -> Reply.json(installations.challenge(call));
            case "/v1/reports/submit/" -> submit(installations.verify(call, "hazam-report-v1"));
            default -> throw new Refusal(404, "not_found");
        };
    }

    private synchronized Reply submit(JsonObject body) throws IOException {
        String submission = VendorServer.text(body, "submission_id", "invalid_report");
        if (!"hazam-report-v1".equals(VendorServer.text(body, "schema", "invalid_report")) || !Installations.uuid(submission)
                || !(body.get("report") instanceof JsonObject report) || !(body.get("diagnostics") instanceof JsonElement diagnostics)
                || !diagnostics.isJsonNull() && !diagnostics.isJsonObject())
            throw new Refusal(400, "invalid_report");
        for (String field : List.of("product", "player", "title", "description", "version", "engine", "minecraft"))
            if (VendorServer.text(report, field, "invalid_report").length() > 8_000) throw new Refusal(400, "invalid_report");
        if (report.get("title").getAsString().isBlank() || report.get("description").getAsString().isBlank()) throw new Refusal(400, "invalid_report");
        String code = report.get("product").getAsString(), installation = body.get("installation_id").getAsString();
        if (!catalogue.products.containsKey(code)) throw new Refusal(404, "unknown_product");
        Stored known = submissions.get(submission);
        if (known != null && !known.installation().equals(installation)) throw new Refusal(409, "submission_conflict");
        JsonObject answer = VendorServer.answer();
        if (known != null) {
            answer.addProperty("status", "already_received"); answer.addProperty("report_number", known.number());
            return Reply.json(answer);
        }
        int next = counters.merge(code, 1, Integer::sum);
        String number = code + "-" + String.format(Locale.ROOT, "%05d", next);
        JsonObject stored = new JsonObject();
        stored.addProperty("report_number", number); stored.addProperty("received", Instant.now().toString()); stored.add("submission", body);
        Files.createDirectories(root);
        Files.writeString(root.resolve(number + ".json"), VendorServer.GSON.newBuilder().setPrettyPrinting().create().toJson(stored));
        submissions.put(submission, new Stored(number, installation));
        answer.addProperty("status", "accepted"); answer.addProperty("report_number", number);
        return Reply.json(answer);
    }
}
