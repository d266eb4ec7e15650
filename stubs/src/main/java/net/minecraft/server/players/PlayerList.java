// Stand-in for Minecraft 1.21.11's net.minecraft.server.players.PlayerList: only what HazaM Core and the start call.
package net.minecraft.server.players;

import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return Collections.unmodifiableList(players);
    }

    /** Null when no such player is online. */
    public ServerPlayer getPlayer(UUID uuid) {
        return players.stream().filter(player -> player.getUUID().equals(uuid)).findFirst().orElse(null);
    }

    /** Null when no such player is online. */
    public ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(player -> player.getName().getString().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    /**
     * Vanilla also announces the join; this stub only adds.
     */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }
}
