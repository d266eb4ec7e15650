/*
 * Finds the recognised products among the loaded mods and returns them sorted by product code. A
 * mod counts when its ID is in the built-in table or when it declares a "hazam_product" custom
 * value. The declaration replaces the table's code and supplies the edition, which otherwise stays
 * BASIC. A malformed declaration or two mods with the same code throws, so one bad mod fails the
 * whole discovery instead of being skipped.
 */
package pl.mc.hazam.core.platform.fabric;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.metadata.CustomValue;

import pl.mc.hazam.core.modules.discovery.InstalledProduct;

final class FabricProductDiscovery {
    /**
     * Default codes by mod ID, used when a mod declares no product object.
     */
    private static final Map<String, String> PRODUCTS = Map.of(
            "hazam_core", "HC",
            "multiworld_hazam_manager", "HMM",
            "hazam_web_editor", "HWE",
            "hazam_home", "HH"
    );

    private FabricProductDiscovery() {
    }

    static List<InstalledProduct> discover() {
        var loader = FabricLoader.getInstance();
        var found = new HashMap<String, InstalledProduct>();
        for (var container : loader.getAllMods()) {
            var metadata = container.getMetadata();
            var code = PRODUCTS.get(metadata.getId());
            var edition = "BASIC";
            var declaration = metadata.getCustomValue("hazam_product");
            // A declared value must be an object with string code and edition fields; any other
            // shape throws rather than falling back to the table.
            if (declaration != null) {
                if (declaration.getType() != CustomValue.CvType.OBJECT) {
                    throw new IllegalArgumentException("Invalid HazaM product declaration");
                }
                var value = declaration.getAsObject();
                if (!value.containsKey("code") || !value.containsKey("edition")
                        || value.get("code").getType() != CustomValue.CvType.STRING
                        || value.get("edition").getType() != CustomValue.CvType.STRING) {
                    throw new IllegalArgumentException("Invalid HazaM product identity");
                }
                code = value.get("code").getAsString();
                edition = value.get("edition").getAsString();
            }
            // Mods that are neither in the table nor declaring a product are ignored.
            if (code == null) {
                continue;
            }
            var product = new InstalledProduct(code, metadata.getId(),
                    metadata.getVersion().getFriendlyString(), edition);
            // putIfAbsent keeps the first product and reports the clash; for example, another mod
            // declaring code "HC" alongside hazam_core aborts discovery.
            if (found.putIfAbsent(code, product) != null) {
                throw new IllegalArgumentException("Duplicate HazaM product code");
            }
        }
        // HashMap order is arbitrary, so sorting by code gives a stable list.
        return found.values().stream().sorted(Comparator.comparing(InstalledProduct::code)).toList();
    }
}
