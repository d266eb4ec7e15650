// Stand-in for Minecraft 1.21.11's net.minecraft.resources.Identifier: only what HazaM Core and the start call.
package net.minecraft.resources;

/**
 * Has no toString, so printing one gives Object's default text, while Minecraft's gives
 * "namespace:path".
 */
public final class Identifier {
    private final String namespace;
    private final String path;

    private Identifier(String namespace, String path) {
        this.namespace = namespace;
        this.path = path;
    }

    /** "namespace:path", or "path" in the minecraft namespace. */
    public static Identifier parse(String location) {
        int split = location.indexOf(':');
        var namespace = split < 0 ? "minecraft" : location.substring(0, split);
        var path = location.substring(split + 1);
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + location);
        }
        return new Identifier(namespace, path);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Identifier that && namespace.equals(that.namespace) && path.equals(that.path);
    }

    @Override
    public int hashCode() {
        return 31 * namespace.hashCode() + path.hashCode();
    }
}
