/*
 * Checks files and mod metadata for the update module against the mods loaded in this session.
 * installed maps product codes to their jar files, verifyDependencies validates a planned install,
 * update or uninstall, and requireRemovable guards removals. verifyDependencies reports every
 * failure as an IllegalArgumentException.
 */
package pl.mc.hazam.core.platform.fabric;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

import pl.mc.hazam.core.modules.discovery.InstalledProduct;
import pl.mc.hazam.core.modules.discovery.ReleaseVersion;
import pl.mc.hazam.core.modules.updates.UpdateFiles;
import pl.mc.hazam.core.modules.updates.UpdateJournal;

final class FabricUpdateSupport {
    private FabricUpdateSupport() {
    }

    static Map<String, Path> installed(List<InstalledProduct> products) {
        var loader = FabricLoader.getInstance();
        // The mods folder is made absolute and normalized so that it compares equal to each origin
        // path's parent.
        var mods = loader.getGameDir().resolve("mods").toAbsolutePath().normalize();
        var result = new HashMap<String, Path>();
        for (var product : products) {
            // Every product must be a loaded mod; a missing one throws NoSuchElementException.
            var origin = loader.getModContainer(product.modId()).orElseThrow().getOrigin();
            // Only a single jar placed directly in the mods folder counts. A directory, symlink,
            // nested or multi-path origin, or a file in a subfolder gets no entry, and that
            // product is absent from the map.
            if (origin.getKind() == ModOrigin.Kind.PATH && origin.getPaths().size() == 1) {
                var path = origin.getPaths().getFirst().toAbsolutePath().normalize();
                if (mods.equals(path.getParent()) && path.getFileName().toString().endsWith(".jar")
                        && Files.isRegularFile(path) && !Files.isSymbolicLink(path)) {
                    result.put(product.code(), path);
                }
            }
        }
        return Map.copyOf(result);
    }

    static void verifyDependencies(UpdateJournal.Plan draft) {
        try {
            var loader = FabricLoader.getInstance();
            // An uninstall needs only the dependents check; no artifact is read.
            if (draft.operation().equals("uninstall")) {
                requireRemovable(draft.modId());
                return;
            }
            // A fresh install may not reuse a mod ID that is already loaded; updates continue past
            // this check.
            if (draft.operation().equals("install") && loader.isModLoaded(draft.modId())) {
                throw new IllegalArgumentException("Product mod ID is already installed");
            }
            // When a signed descriptor is present, its Minecraft version must equal the running
            // one exactly as a friendly string.
            if (draft.signed() != null && !draft.signed().minecraft().equals(loader.getModContainer("minecraft")
                    .orElseThrow().getMetadata().getVersion().getFriendlyString())) {
                throw new IllegalArgumentException("Prepared release targets another Minecraft version");
            }
            // The version the jar is checked against comes from the signed descriptor, or else
            // from parsing targetVersion; an unparsable target throws NoSuchElementException,
            // which is wrapped below.
            var version = draft.signed() != null ? draft.signed().version()
                    : ReleaseVersion.parse(draft.targetVersion()).orElseThrow();
            var metadata = UpdateFiles.jarMetadata(Path.of(draft.artifact()), draft.modId(), version);
            // Jars marked client-only are refused; a missing environment or any other value
            // passes.
            if (metadata.has("environment") && metadata.get("environment").getAsString().equals("client")) {
                throw new IllegalArgumentException("Client-only artifact");
            }
            var targetVersion = Version.parse(metadata.get("version").getAsString());
            // Checks installed mods' declarations about this ID against the new version: a depends
            // range that excludes it, or a breaks range that includes it, fails. The mod's own
            // declarations are skipped. For example, another mod depending on ">=2.0" rejects
            // target 1.5.
            for (var dependent : loader.getAllMods()) {
                for (var dependency : dependent.getMetadata().getDependencies()) {
                    if (!dependent.getMetadata().getId().equals(draft.modId())
                            && dependency.getModId().equals(draft.modId())
                            && ((dependency.getKind() == ModDependency.Kind.DEPENDS
                            && !dependency.matches(targetVersion))
                            || (dependency.getKind() == ModDependency.Kind.BREAKS
                            && dependency.matches(targetVersion)))) {
                        throw new IllegalArgumentException("Artifact conflicts with installed mod: "
                                + dependent.getMetadata().getId());
                    }
                }
            }
            // Checks the other direction: each breaks entry in the new jar is tested against the
            // installed mod of that ID, and entries for absent mods are ignored. A value may be a
            // single string or an array.
            if (metadata.has("breaks")) {
                for (var broken : metadata.getAsJsonObject("breaks").entrySet()) {
                    var present = loader.getModContainer(broken.getKey());
                    if (present.isEmpty()) {
                        continue;
                    }
                    for (var value : broken.getValue().isJsonArray()
                            ? broken.getValue().getAsJsonArray() : List.of(broken.getValue())) {
                        if (VersionPredicate.parse(value.getAsString())
                                .test(present.get().getMetadata().getVersion())) {
                            throw new IllegalArgumentException("Artifact declares an incompatibility with: "
                                    + broken.getKey());
                        }
                    }
                }
            }
            if (!metadata.has("depends")) {
                return;
            }
            var dependencies = metadata.getAsJsonObject("depends");
            if (dependencies.size() > 256) {
                throw new IllegalArgumentException("Too many dependency declarations");
            }
            for (var dependency : dependencies.entrySet()) {
                // Every declared dependency must already be loaded.
                var installed = loader.getModContainer(dependency.getKey())
                        .orElseThrow(() -> new IllegalArgumentException("Missing dependency: " + dependency.getKey()));
                var value = dependency.getValue();
                var choices = new ArrayList<String>();
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
                    choices.add(value.getAsString());
                } else if (value.isJsonArray() && value.getAsJsonArray().size() <= 32) {
                    for (var item : value.getAsJsonArray()) {
                        if (item.isJsonPrimitive() && item.getAsJsonPrimitive().isString()) {
                            choices.add(item.getAsString());
                        } else {
                            throw new IllegalArgumentException("Invalid dependency predicate");
                        }
                    }
                } else {
                    throw new IllegalArgumentException("Invalid dependency predicate");
                }
                // Alternatives are ORed, so one matching predicate is enough; for example, choices
                // "<1.0" and ">=3.0" accept an installed 3.1.
                var compatible = false;
                for (var predicate : choices) {
                    compatible |= VersionPredicate.parse(predicate).test(installed.getMetadata().getVersion());
                }
                if (!compatible) {
                    throw new IllegalArgumentException("Incompatible dependency: " + dependency.getKey());
                }
            }
        } catch (Exception failure) {
            throw new IllegalArgumentException("New JAR dependency validation failed: "
                    + failure.getMessage(), failure);
        }
    }

    /**
     * HC can never be removed. Any other mod that lists this ID as a DEPENDS dependency blocks the
     * removal, while other dependency kinds and the mod's own declarations do not.
     */
    static void requireRemovable(String modId) {
        if (modId.equals("hazam_core")) {
            throw new IllegalArgumentException("HC is required");
        }
        for (var dependent : FabricLoader.getInstance().getAllMods()) {
            for (var dependency : dependent.getMetadata().getDependencies()) {
                if (!dependent.getMetadata().getId().equals(modId)
                        && dependency.getKind() == ModDependency.Kind.DEPENDS
                        && dependency.getModId().equals(modId)) {
                    throw new IllegalArgumentException("Required by " + dependent.getMetadata().getId());
                }
            }
        }
    }
}
