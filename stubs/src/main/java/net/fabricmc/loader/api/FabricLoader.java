// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader: only the members HazaM Core and the start call.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.impl.FabricLoaderImpl;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return FabricLoaderImpl.instance();
    }

    /** Stand-in only: discovers the mods of gameDir/mods and of the class path, checks them and makes this the instance. */
    static FabricLoader boot(Path gameDir) {
        return FabricLoaderImpl.boot(gameDir);
    }

    <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type);

    Optional<ModContainer> getModContainer(String id);

    Collection<ModContainer> getAllMods();

    boolean isModLoaded(String id);

    Path getGameDir();

    Path getConfigDir();

    /** Stand-in only: the class loader over the jars of gameDir/mods (parent: the context class loader at boot). */
    ClassLoader classLoader();

    /** Stand-in only: the mixin config resource names of all mods, client-only ones left out. */
    List<String> mixinConfigs();
}
