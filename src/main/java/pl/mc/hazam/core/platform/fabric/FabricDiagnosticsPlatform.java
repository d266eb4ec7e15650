/*
 * Reports the Fabric loader's engine name, version and installed mod list to diagnostics. The
 * version and mod list are gathered once in the constructor and then returned unchanged by the
 * accessors. Each lookup is guarded, so a loader failure leaves that value null instead of failing
 * construction.
 */
package pl.mc.hazam.core.platform.fabric;

import java.util.ArrayList;
import java.util.Comparator;

import net.fabricmc.loader.api.FabricLoader;

import pl.mc.hazam.core.modules.diagnostics.DiagnosticSnapshot;
import pl.mc.hazam.core.modules.diagnostics.DiagnosticsPlatform;

public final class FabricDiagnosticsPlatform implements DiagnosticsPlatform {
    private final String version;
    private final Extensions extensions;

    public FabricDiagnosticsPlatform() {
        String foundVersion = null;
        Extensions foundExtensions = null;
        try {
            var loader = FabricLoader.getInstance();
            // Null when there is no loader mod container.
            foundVersion = loader.getModContainer("fabricloader").map(
                    mod -> mod.getMetadata().getVersion().getFriendlyString()).orElse(null);
        } catch (RuntimeException | LinkageError ignored) {
        }
        try {
            var mods = FabricLoader.getInstance().getAllMods();
            var items = new ArrayList<Extension>();
            // Sorting by mod ID before the cap keeps the same subset across runs. The count passed
            // below is still the full mod total; if the cap were 200 with 300 mods loaded, the
            // count would be 300 with 200 items.
            mods.stream().sorted(Comparator.comparing(mod -> mod.getMetadata().getId()))
                    .limit(DiagnosticSnapshot.MAX_EXTENSIONS)
                    .forEach(mod -> {
                        // A mod whose metadata throws is skipped on its own, so items can be
                        // shorter than both the cap and the count.
                        try {
                            var metadata = mod.getMetadata();
                            items.add(new Extension(metadata.getId(),
                                    metadata.getVersion().getFriendlyString()));
                        } catch (RuntimeException | LinkageError ignored) {
                        }
                    });
            foundExtensions = new Extensions("mods", mods.size(), items);
        } catch (RuntimeException | LinkageError ignored) {
        }
        version = foundVersion;
        extensions = foundExtensions;
    }

    @Override
    public String engine() {
        return "FABRIC";
    }

    @Override
    public String name() {
        return "Fabric Loader";
    }

    @Override
    public String version() {
        return version;
    }

    @Override
    public Extensions extensions() {
        return extensions;
    }
}
