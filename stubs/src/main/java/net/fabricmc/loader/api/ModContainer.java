// Stand-in for Fabric Loader's net.fabricmc.loader.api.ModContainer: only the members HazaM Core and the start call.
package net.fabricmc.loader.api;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

public interface ModContainer {
    ModMetadata getMetadata();

    ModOrigin getOrigin();
}
