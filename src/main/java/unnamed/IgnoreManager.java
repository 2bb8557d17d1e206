/*
 * Keeps in memory which players ignore which, in two indexes kept in step: who each player ignores
 * and, in reverse, who ignores each player. ignorePlayer and unignorePlayer update both indexes
 * and pass each actual change on to the storage provider. internalLoadData and internalUnloadData
 * fill and drop a player's entries without writing to storage.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.entity.Player;

public class IgnoreManager {
    private final Quickchat plugin;
    /**
     * Player to the set of players they ignore; every set is a concurrent key set.
     */
    private final Map<UUID, Set<UUID>> ignoredPlayers;
    /**
     * Reverse index: player to the set of players ignoring them, read by getWhoIgnores.
     */
    private final Map<UUID, Set<UUID>> ignoredBy;

    public IgnoreManager(Quickchat plugin) {
        this.plugin = plugin;
        // ConcurrentHashMap para seguridad básica en hilos del mapa exterior
        this.ignoredPlayers = new ConcurrentHashMap<>();
        this.ignoredBy = new ConcurrentHashMap<>();
    }

    public void reload() {
    }

    public void saveIgnoredPlayers() {
    }

    /**
     * Replaces any set already held for this player and adds the player to each target's reverse
     * set; a null or empty list returns early and leaves existing entries untouched. Nothing is
     * written to storage.
     */
    public void internalLoadData(UUID player, List<UUID> ignored) {
        if (ignored == null || ignored.isEmpty()) return;

        Set<UUID> ignoredSet = ConcurrentHashMap.newKeySet(ignored.size());
        ignoredSet.addAll(ignored);
        this.ignoredPlayers.put(player, ignoredSet);

        for (UUID ignoredUuid : ignored) {
            ignoredBy.computeIfAbsent(ignoredUuid, k -> ConcurrentHashMap.newKeySet()).add(player);
        }
    }

    /**
     * Drops the player's own ignore list and removes them from each target's reverse set, deleting
     * sets left empty; entries where this player is the one being ignored are kept.
     */
    public void internalUnloadData(UUID player) {
        Set<UUID> removedIgnored = ignoredPlayers.remove(player);

        if (removedIgnored != null) {
            for (UUID ignoredUuid : removedIgnored) {
                Set<UUID> ignoringSet = ignoredBy.get(ignoredUuid);
                if (ignoringSet != null) {
                    ignoringSet.remove(player);

                    // Limpiar conjunto vacío para evitar fuga de memoria
                    if (ignoringSet.isEmpty()) {
                        ignoredBy.remove(ignoredUuid);
                    }
                }
            }
        }
    }

    public boolean ignorePlayer(Player player, Player target) {
        return ignorePlayer(player.getUniqueId(), target.getUniqueId());
    }

    public boolean ignorePlayer(UUID playerUuid, UUID targetUuid) {
        // Ignoring oneself is refused with false.
        if (playerUuid.equals(targetUuid)) {
            return false;
        }

        // computeIfAbsent previene condiciones de carrera al crear el Set
        boolean added = ignoredPlayers.computeIfAbsent(playerUuid, k -> ConcurrentHashMap.newKeySet()).add(targetUuid);

        // A target already ignored returns false with no storage write, so repeating the call
        // changes nothing.
        if (!added) return false;

        ignoredBy.computeIfAbsent(targetUuid, k -> ConcurrentHashMap.newKeySet()).add(playerUuid);

        // Storage is written only after both in-memory indexes hold the new pair.
        plugin.getStorageProvider().addIgnoredPlayer(playerUuid, targetUuid);

        return true;
    }

    public boolean unignorePlayer(Player player, Player target) {
        return unignorePlayer(player.getUniqueId(), target.getUniqueId());
    }

    /**
     * Returns false when the player ignores nobody or does not ignore this target; on success both
     * indexes drop the pair, empty sets are removed, and storage is updated.
     */
    public boolean unignorePlayer(UUID playerUuid, UUID targetUuid) {
        Set<UUID> ignored = ignoredPlayers.get(playerUuid);

        if (ignored == null) {
            return false;
        }

        boolean removed = ignored.remove(targetUuid);

        if (!removed) return false;

        if (ignored.isEmpty()) {
            ignoredPlayers.remove(playerUuid);
        }

        Set<UUID> ignoring = ignoredBy.get(targetUuid);
        if (ignoring != null) {
            ignoring.remove(playerUuid);

            if (ignoring.isEmpty()) {
                ignoredBy.remove(targetUuid);
            }
        }

        plugin.getStorageProvider().removeIgnoredPlayer(playerUuid, targetUuid);

        return true;
    }

    public boolean isIgnored(Player player, Player target) {
        return isIgnored(player.getUniqueId(), target.getUniqueId());
    }

    public boolean isIgnored(UUID playerUuid, UUID targetUuid) {
        Set<UUID> ignored = ignoredPlayers.get(playerUuid);

        return ignored != null && ignored.contains(targetUuid);
    }

    public Set<UUID> getWhoIgnores(UUID player) {
        // Returns the live internal set, or null when nobody ignores this player; changes made to
        // it alter the index.
        return ignoredBy.get(player);
    }

    public List<UUID> getIgnoredPlayers(Player player) {
        Set<UUID> ignored = ignoredPlayers.get(player.getUniqueId());

        // Returns a copy that callers may modify freely; the list is empty when the player ignores
        // nobody.
        return ignored != null ? new ArrayList<>(ignored) : Collections.emptyList();
    }
}
