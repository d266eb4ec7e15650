// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModMetadata: only the members HazaM Core and the start call.
package net.fabricmc.loader.api.metadata;

import java.util.Collection;

import net.fabricmc.loader.api.Version;

public interface ModMetadata {
    String getId();

    Version getVersion();

    Collection<ModDependency> getDependencies();

    /** The "custom" entry of that key, or null. */
    CustomValue getCustomValue(String key);
}
