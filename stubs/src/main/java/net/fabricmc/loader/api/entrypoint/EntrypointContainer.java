// Stand-in for Fabric Loader's net.fabricmc.loader.api.entrypoint.EntrypointContainer: only the members HazaM Core and the start call.
package net.fabricmc.loader.api.entrypoint;

import net.fabricmc.loader.api.ModContainer;

public interface EntrypointContainer<T> {
    /** Creates the entrypoint on first use; a failure is thrown as an unchecked exception. */
    T getEntrypoint();

    ModContainer getProvider();
}
