// Stand-in for Minecraft 1.21.11's net.minecraft.world.entity.Entity: only what HazaM Core and the start call.
package net.minecraft.world.entity;

import java.util.UUID;

public abstract class Entity {
    private final UUID uuid;

    protected Entity(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }
}
