// Stand-in for Minecraft 1.21.11's net.minecraft.nbt.CompoundTag (string and int entries): only what HazaM Core and the start call.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Object> tags = new LinkedHashMap<>();

    public void putString(String key, String value) {
        tags.put(key, value);
    }

    public void putInt(String key, int value) {
        tags.put(key, value);
    }

    /** The string stored under key, or fallback when there is none. */
    public String getStringOr(String key, String fallback) {
        return tags.get(key) instanceof String value ? value : fallback;
    }

    /** The number stored under key, or fallback when there is none. */
    public int getIntOr(String key, int fallback) {
        return tags.get(key) instanceof Integer value ? value : fallback;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag that && tags.equals(that.tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }
}
