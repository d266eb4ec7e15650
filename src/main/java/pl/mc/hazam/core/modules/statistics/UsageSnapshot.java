package pl.mc.hazam.core.modules.statistics;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import pl.mc.hazam.core.modules.discovery.InstalledProduct;

/** Anonymous hourly usage report: product codes, versions and editions, the Minecraft version and the UTC hour. */
public record UsageSnapshot(UUID installation, Instant instant, List<InstalledProduct> products, String minecraft) {
    public UsageSnapshot {
        Objects.requireNonNull(installation); Objects.requireNonNull(instant); Objects.requireNonNull(minecraft);
        products = List.copyOf(products);
    }

    public String json() {
        JsonObject root = new JsonObject();
        root.addProperty("schema", "hazam-usage-v1");
        root.addProperty("installation_id", installation.toString());
        root.addProperty("hour_utc", instant.truncatedTo(ChronoUnit.HOURS).toString());
        root.addProperty("minecraft", minecraft);
        JsonArray items = new JsonArray();
        for (InstalledProduct product : products) {
            JsonObject item = new JsonObject();
            item.addProperty("code", product.code());
            item.addProperty("version", product.version());
            item.addProperty("edition", product.edition());
            items.add(item);
        }
        root.add("products", items);
        return new Gson().toJson(root);
    }
}
