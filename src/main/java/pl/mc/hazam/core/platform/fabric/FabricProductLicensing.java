/*
 * Gathers the licensed-product entrypoints and hands them to AccountProducts together with a
 * scheduler that runs tasks on the server thread. A provider is kept only when its declaring mod
 * owns a discovered product with the same code. Each accepted provider is deactivated as it is
 * registered. A provider that throws or fails the ownership check is logged by exception class
 * only and left out.
 */
package pl.mc.hazam.core.platform.fabric;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;

import pl.mc.hazam.core.api.licensing.LicensedProduct;
import pl.mc.hazam.core.modules.accounts.AccountProducts;
import pl.mc.hazam.core.modules.discovery.InstalledProduct;

final class FabricProductLicensing {
    private FabricProductLicensing() {
    }

    static AccountProducts create(List<InstalledProduct> products, String version, MinecraftServer server, Logger logger) {
        var providers = new HashMap<String, LicensedProduct>();
        var conflicts = new HashSet<String>();
        for (var container : FabricLoader.getInstance().getEntrypointContainers("hazam_core:licensed_product", LicensedProduct.class)) {
            try {
                var provider = container.getEntrypoint();
                var code = provider.productCode();
                var mod = container.getProvider().getMetadata().getId();
                // Both the code and the mod ID must match, so a mod cannot supply activation for
                // another mod's product.
                if (products.stream().noneMatch(product -> product.code().equals(code) && product.modId().equals(mod))) {
                    throw new IllegalArgumentException("Activation provider does not own the product");
                }
                // Runs before registration, so it also reaches a duplicate provider that the
                // conflict pass later drops.
                provider.deactivate();
                // The first provider stays in the map only until the conflict pass below removes
                // it as well.
                if (providers.putIfAbsent(code, provider) != null) {
                    conflicts.add(code);
                }
            } catch (Exception failure) {
                logger.warn("HC product activation provider unavailable: cause={}", failure.getClass().getSimpleName());
            }
        }
        // Products claimed by more than one provider get none.
        conflicts.forEach(providers::remove);
        return new AccountProducts(products, providers, version, task -> {
            // Runs the task inline on the server thread, otherwise queues it there; once the
            // server has stopped, off-thread tasks are dropped.
            if (server.isSameThread()) {
                task.run();
            } else if (!server.isStopped()) {
                server.execute(task);
            }
        }, logger);
    }
}
