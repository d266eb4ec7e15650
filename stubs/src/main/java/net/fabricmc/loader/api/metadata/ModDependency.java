// Stand-in for Fabric Loader's net.fabricmc.loader.api.metadata.ModDependency: only the members HazaM Core and the start call.
package net.fabricmc.loader.api.metadata;

import net.fabricmc.loader.api.Version;

public interface ModDependency {
    Kind getKind();

    String getModId();

    /** True when any of the declared version predicates matches. */
    boolean matches(Version version);

    enum Kind { DEPENDS, RECOMMENDS, SUGGESTS, CONFLICTS, BREAKS }
}
