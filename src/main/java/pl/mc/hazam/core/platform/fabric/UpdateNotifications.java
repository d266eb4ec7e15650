/*
 * Tells operators about available updates without repeating the same news. For each player with
 * gamemaster permission, the AVAILABLE results are joined into a sorted "CODE latest" summary. The
 * summary is sent as a notice only when it is non-empty and differs from the last one stored for
 * that player. forget drops a player's stored summary so the next call announces again.
 */
package pl.mc.hazam.core.platform.fabric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import pl.mc.hazam.core.modules.localization.CoreMessages;
import pl.mc.hazam.core.modules.updates.UpdateService;

/** Shows an update notification to each operator once per distinct set of available versions. */
final class UpdateNotifications {
    private final CoreMessages messages;
    /**
     * Maps each player to the exact summary last sent to them. Entries are only removed by forget.
     */
    private final Map<UUID, String> announced = new HashMap<>();

    UpdateNotifications(CoreMessages messages) { this.messages = messages; }

    void forget(UUID player) { announced.remove(player); }

    void all(MinecraftServer server, List<UpdateService.Result> results) {
        for (var player : server.getPlayerList().getPlayers()) player(player, results);
    }

    void player(ServerPlayer player, List<UpdateService.Result> results) {
        if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)
                .test(player.createCommandSourceStack())) return;
        // Sorting makes the summary independent of result order. For example, results B 2.0 and A
        // 1.1 always become "A 1.1, B 2.0".
        var versions = results.stream()
                .filter(result -> result.status() == UpdateService.Status.AVAILABLE)
                .map(result -> result.product().code() + " " + result.latest()).sorted()
                .collect(Collectors.joining(", "));
        // An empty summary leaves the stored one in place. So if updates disappear and the same
        // set returns, it is not announced again.
        if (versions.isEmpty() || versions.equals(announced.get(player.getUUID()))) return;
        announced.put(player.getUUID(), versions);
        ChatTable.message(messages.text(false, "menu.updates"), new UpdateMenu(messages, false, false).notice(versions))
                .forEach(player::sendSystemMessage);
    }
}
