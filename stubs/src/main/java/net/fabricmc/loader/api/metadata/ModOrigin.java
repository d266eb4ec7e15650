// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModOrigin: only the members HazaM Core and the start call.
package net.fabricmc.loader.api.metadata;

import java.nio.file.Path;
import java.util.List;

public interface ModOrigin {
    Kind getKind();

    /** The jar or class path directory the mod came from (kind PATH only). */
    List<Path> getPaths();

    /**
     * No NESTED kind here, unlike Fabric Loader.
     */
    enum Kind { PATH, UNKNOWN }
}
