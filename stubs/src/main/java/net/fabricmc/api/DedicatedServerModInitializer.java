// Stand-in for Fabric Loader's net.fabricmc.api.DedicatedServerModInitializer: only what HazaM Core and the start call.
package net.fabricmc.api;

@FunctionalInterface
public interface DedicatedServerModInitializer {
    void onInitializeServer();
}
