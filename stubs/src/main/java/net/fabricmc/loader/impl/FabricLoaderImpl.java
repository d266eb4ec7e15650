// Stand-in for Fabric Loader's net.fabricmc.loader.impl.FabricLoaderImpl: only what HazaM Core and the start call.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.jar.JarFile;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.VersionParsingException;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.fabricmc.loader.api.metadata.ModDependency;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.fabricmc.loader.api.metadata.version.VersionPredicate;

public final class FabricLoaderImpl implements FabricLoader {
    /**
     * A fixed value: Fabric Loader reads the Minecraft version from the game jar instead of using
     * a constant.
     */
    public static final String MINECRAFT_VERSION = "1.21.11";
    public static final String VERSION = "0.17.3";
    private static volatile FabricLoaderImpl instance;
    private final Path gameDir;
    private final Map<String, Mod> mods;
    private final URLClassLoader classLoader;
    private final Map<String, Object> entrypoints = new HashMap<>();

    private FabricLoaderImpl(Path gameDir, Map<String, Mod> mods, URLClassLoader classLoader) {
        this.gameDir = gameDir;
        this.mods = mods;
        this.classLoader = classLoader;
    }

    public static FabricLoader instance() {
        var current = instance;
        if (current == null) {
            throw new IllegalStateException("Fabric Loader has not booted: call FabricLoader.boot(gameDir) first");
        }
        return current;
    }

    public static synchronized FabricLoader boot(Path gameDir) {
        var root = gameDir.toAbsolutePath().normalize();
        var parent = Thread.currentThread().getContextClassLoader();
        parent = parent != null ? parent : FabricLoaderImpl.class.getClassLoader();
        var found = new ArrayList<Mod>();
        found.add(builtin("minecraft", MINECRAFT_VERSION));
        found.add(builtin("fabricloader", VERSION));
        found.add(builtin("java", Integer.toString(Runtime.version().feature())));
        var jars = new ArrayList<URL>();
        try {
            // Development-environment mods: every fabric.mod.json on the class path, from a directory or a jar.
            for (var url : Collections.list(parent.getResources("fabric.mod.json"))) {
                var connection = url.openConnection();
                connection.setUseCaches(false);
                var entry = connection instanceof JarURLConnection jar ? Path.of(jar.getJarFileURL().toURI())
                        : url.getProtocol().equals("file") ? Path.of(url.toURI()).getParent() : null;
                try (var in = connection.getInputStream()) {
                    read(in, entry, url.toString()).ifPresent(found::add);
                }
            }
            // Nested jars listed under "jars" and extra ids under "provides" are never read here,
            // while Fabric Loader loads the nested jars and counts provided ids as present.
            var folder = root.resolve("mods");
            if (Files.isDirectory(folder)) {
                try (var files = Files.list(folder)) {
                    for (var file : files.filter(path -> path.getFileName().toString().endsWith(".jar")
                            && Files.isRegularFile(path)).sorted().toList()) {
                        try (var jar = new JarFile(file.toFile())) {
                            var descriptor = jar.getEntry("fabric.mod.json");
                            if (descriptor == null) {
                                System.err.println("[Fabric Loader] Skipping " + file + ": no fabric.mod.json");
                                continue;
                            }
                            try (var in = jar.getInputStream(descriptor)) {
                                read(in, file, file.toString()).ifPresent(found::add);
                            }
                        }
                        jars.add(file.toUri().toURL());
                    }
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException("Mod discovery failed: " + failure.getMessage(), failure);
        } catch (URISyntaxException failure) {
            throw new IllegalStateException("Mod discovery failed: " + failure.getMessage(), failure);
        }
        var mods = new LinkedHashMap<String, Mod>();
        for (var mod : found) {
            var other = mods.putIfAbsent(mod.id, mod);
            if (other != null) {
                throw new IllegalStateException("Duplicate mod id " + mod.id + ": " + other.where() + " and " + mod.where());
            }
        }
        // Only DEPENDS and BREAKS are checked; CONFLICTS and RECOMMENDS pass silently here, where
        // Fabric Loader warns about them.
        var problems = new ArrayList<String>();
        for (var mod : mods.values()) {
            for (var dependency : mod.dependencies) {
                var present = mods.get(dependency.modId);
                if (dependency.kind == ModDependency.Kind.DEPENDS && present == null) {
                    problems.add("Mod " + mod + " requires " + dependency.modId + " " + dependency.predicates + ", which is missing");
                } else if (dependency.kind == ModDependency.Kind.DEPENDS && !dependency.matches(present.version)) {
                    problems.add("Mod " + mod + " requires " + dependency.modId + " " + dependency.predicates
                            + ", but " + present + " is present");
                } else if (dependency.kind == ModDependency.Kind.BREAKS && present != null && dependency.matches(present.version)) {
                    problems.add("Mod " + mod + " is incompatible with " + present + " (breaks " + dependency.predicates + ")");
                }
            }
        }
        if (!problems.isEmpty()) {
            throw new IllegalStateException("Incompatible mod set:\n - " + String.join("\n - ", problems));
        }
        var loader = new FabricLoaderImpl(root, Collections.unmodifiableMap(mods),
                new URLClassLoader("mods", jars.toArray(URL[]::new), parent));
        instance = loader;
        return loader;
    }

    private static Mod builtin(String id, String version) {
        try {
            return new Mod(id, Version.parse(version), new JsonObject(), new Origin(ModOrigin.Kind.UNKNOWN, List.of()), List.of());
        } catch (VersionParsingException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /** The mod a fabric.mod.json declares, or empty for a client-only mod (not loaded on a dedicated server). */
    private static Optional<Mod> read(InputStream in, Path path, String where) {
        try {
            var json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            if (json.has("environment") && json.get("environment").getAsString().equals("client")) {
                return Optional.empty();
            }
            if (!json.has("id") || !json.has("version")) {
                throw new IllegalArgumentException("\"id\" and \"version\" are required");
            }
            var id = json.get("id").getAsString();
            var dependencies = new ArrayList<Dependency>();
            for (var kind : ModDependency.Kind.values()) {
                var key = kind.name().toLowerCase(Locale.ROOT);
                if (!json.has(key)) {
                    continue;
                }
                for (var entry : json.getAsJsonObject(key).entrySet()) {
                    var predicates = new ArrayList<VersionPredicate>();
                    for (var value : entry.getValue().isJsonArray() ? entry.getValue().getAsJsonArray() : List.of(entry.getValue())) {
                        predicates.add(VersionPredicate.parse(((JsonPrimitive) value).getAsString()));
                    }
                    dependencies.add(new Dependency(entry.getKey(), kind, List.copyOf(predicates)));
                }
            }
            var origin = path == null ? new Origin(ModOrigin.Kind.UNKNOWN, List.of()) : new Origin(ModOrigin.Kind.PATH, List.of(path));
            return Optional.of(new Mod(id, Version.parse(json.get("version").getAsString()), json, origin, List.copyOf(dependencies)));
        } catch (RuntimeException | VersionParsingException failure) {
            throw new IllegalStateException("Invalid fabric.mod.json in " + where + ": " + failure.getMessage(), failure);
        }
    }

    @Override
    public synchronized <T> List<EntrypointContainer<T>> getEntrypointContainers(String key, Class<T> type) {
        var result = new ArrayList<EntrypointContainer<T>>();
        for (var mod : mods.values()) {
            var declared = mod.json.getAsJsonObject("entrypoints");
            if (declared == null || !declared.has(key)) {
                continue;
            }
            var values = declared.get(key);
            for (var value : values.isJsonArray() ? values.getAsJsonArray() : List.of(values)) {
                // An object entry's "adapter" key is ignored, while Fabric Loader uses it to
                // choose the language adapter that creates the entrypoint.
                var name = value.isJsonObject() ? value.getAsJsonObject().get("value").getAsString() : value.getAsString();
                result.add(new Entrypoint<>(this, mod, key, name, type));
            }
        }
        return result;
    }

    private synchronized <T> T create(Mod mod, String key, String name, Class<T> type) {
        var cached = entrypoints.get(key + "\n" + mod.id + "\n" + name);
        if (cached != null) {
            return type.cast(cached);
        }
        try {
            // Only a plain class name works: Fabric Loader's default adapter also accepts
            // Class::field and Class::method references, which fail here as unknown classes.
            var created = type.cast(Class.forName(name, true, classLoader).getDeclaredConstructor().newInstance());
            entrypoints.put(key + "\n" + mod.id + "\n" + name, created);
            return created;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            throw new IllegalStateException("Could not create entrypoint " + name + " (" + key + ") of mod " + mod.id, failure);
        }
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public Collection<ModContainer> getAllMods() {
        return Collections.unmodifiableCollection(mods.values());
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public Path getConfigDir() {
        // This only resolves the path, while Fabric Loader's getConfigDir also creates the
        // directory when it is missing.
        return gameDir.resolve("config");
    }

    @Override
    public ClassLoader classLoader() {
        return classLoader;
    }

    @Override
    public List<String> mixinConfigs() {
        var result = new ArrayList<String>();
        for (var mod : mods.values()) {
            for (var value : mod.json.has("mixins") ? mod.json.getAsJsonArray("mixins") : new JsonArray()) {
                if (!value.isJsonObject()) {
                    result.add(value.getAsString());
                } else if (!value.getAsJsonObject().has("environment")
                        || !value.getAsJsonObject().get("environment").getAsString().equals("client")) {
                    result.add(value.getAsJsonObject().get("config").getAsString());
                }
            }
        }
        return List.copyOf(result);
    }

    private record Mod(String id, Version version, JsonObject json, Origin origin, List<Dependency> dependencies)
            implements ModContainer, ModMetadata {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public ModOrigin getOrigin() {
            return origin;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Version getVersion() {
            return version;
        }

        @Override
        public Collection<ModDependency> getDependencies() {
            return Collections.unmodifiableList(dependencies);
        }

        @Override
        public CustomValue getCustomValue(String key) {
            var custom = json.getAsJsonObject("custom");
            return custom != null && custom.has(key) ? new Custom(custom.get(key)) : null;
        }

        String where() {
            return origin.paths.isEmpty() ? "built-in" : origin.paths.getFirst().toString();
        }

        @Override
        public String toString() {
            return id + " " + version.getFriendlyString();
        }
    }

    private record Origin(ModOrigin.Kind kind, List<Path> paths) implements ModOrigin {
        @Override
        public ModOrigin.Kind getKind() {
            return kind;
        }

        @Override
        public List<Path> getPaths() {
            return paths;
        }
    }

    private record Dependency(String modId, ModDependency.Kind kind, List<VersionPredicate> predicates) implements ModDependency {
        @Override
        public ModDependency.Kind getKind() {
            return kind;
        }

        @Override
        public String getModId() {
            return modId;
        }

        @Override
        public boolean matches(Version version) {
            return predicates.stream().anyMatch(predicate -> predicate.test(version));
        }
    }

    private record Custom(JsonElement json) implements CustomValue.CvObject {
        @Override
        public CvType getType() {
            if (json.isJsonObject()) {
                return CvType.OBJECT;
            } else if (json.isJsonArray()) {
                return CvType.ARRAY;
            } else if (json.isJsonNull()) {
                return CvType.NULL;
            }
            var primitive = json.getAsJsonPrimitive();
            return primitive.isString() ? CvType.STRING : primitive.isNumber() ? CvType.NUMBER : CvType.BOOLEAN;
        }

        @Override
        public CvObject getAsObject() {
            if (!json.isJsonObject()) {
                throw new ClassCastException("Custom value is not an object: " + getType());
            }
            return this;
        }

        @Override
        public String getAsString() {
            if (getType() != CvType.STRING) {
                throw new ClassCastException("Custom value is not a string: " + getType());
            }
            return json.getAsString();
        }

        @Override
        public boolean containsKey(String key) {
            getAsObject();
            return json.getAsJsonObject().has(key);
        }

        @Override
        public CustomValue get(String key) {
            getAsObject();
            var value = json.getAsJsonObject().get(key);
            return value == null ? null : new Custom(value);
        }
    }

    private record Entrypoint<T>(FabricLoaderImpl loader, Mod mod, String key, String name, Class<T> type)
            implements EntrypointContainer<T> {
        @Override
        public T getEntrypoint() {
            return loader.create(mod, key, name, type);
        }

        @Override
        public ModContainer getProvider() {
            return mod;
        }
    }
}
