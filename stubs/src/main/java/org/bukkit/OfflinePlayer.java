// Stand-in for the Bukkit OfflinePlayer: a name and UUID, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    String getName();
    UUID getUniqueId();
    boolean isOnline();
    boolean hasPlayedBefore();
    Player getPlayer();

    /** A player who is not online. */
    final class Offline implements OfflinePlayer {
        private final String name;
        private final UUID id;
        private final boolean playedBefore;

        public Offline(String name, UUID id, boolean playedBefore) {
            this.name = name;
            this.id = id;
            this.playedBefore = playedBefore;
        }

        public String getName() { return name; }
        public UUID getUniqueId() { return id; }
        public boolean isOnline() { return false; }
        public boolean hasPlayedBefore() { return playedBefore; }
        public Player getPlayer() { return null; }
    }
}
