// Stand-in for the HazaM publisher service (api.publisher.example), written for the project: newest signed release of a product and its jar, from the catalogue.
package example.vendor;

import com.google.gson.JsonObject;

import java.util.Optional;

import example.vendor.VendorServer.Call;
import example.vendor.VendorServer.Refusal;
import example.vendor.VendorServer.Reply;

final class Publisher implements VendorServer.Service {
    private final Catalogue catalogue;

    Publisher(Catalogue catalogue) { this.catalogue = catalogue; }

    @Override public Reply handle(Call call) {
        switch (call.path()) {
            case "/v1/releases/latest/" -> {
                call.require("GET");
                for (String name : new String[] {"product", "edition", "engine", "minecraft"})
                    if (!call.query().containsKey(name)) throw new Refusal(400, "invalid_query");
                Optional<Catalogue.Release> newest = Optional.ofNullable(catalogue.products.get(call.query().get("product")))
                        .filter(product -> product.edition().equals(call.query().get("edition")))
                        .flatMap(product -> product.newest(call.query().get("engine"), call.query().get("minecraft")));
                JsonObject answer = VendorServer.answer();
                answer.add("release", newest.map(release -> {
                    JsonObject json = release.json(); json.addProperty("changelog", release.changelog()); return json;
                }).orElse(null));
                return Reply.json(answer);
            }
            case "/v1/download/" -> {
                call.require("GET");
                String id = call.query().getOrDefault("id", "");
                Catalogue.Release release = id.matches("[0-9]{1,9}") ? catalogue.releases.get(Integer.parseInt(id)) : null;
                if (release == null) throw new Refusal(404, "unknown_release");
                return Reply.jar(release.jar());
            }
            default -> throw new Refusal(404, "not_found");
        }
    }
}
