package net.ixlanor.quickchat.utils;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Utility class to manage cooldowns for various actions.
 * 
 * All timestamps are stored as {@link System#currentTimeMillis()} values
 * (millisecond-based) and reads use matching millisecond comparisons.
 */
public class CooldownUtils {

    /**
     * Action name to player to last accepted use time; both levels are concurrent maps, so calls
     * from several threads are fine.
     */
    private static final Map<String, Map<UUID, Long>> cooldowns = new ConcurrentHashMap<>();

    /**
     * Checks if a player is on cooldown for a specific action.
     *
     * @param playerId       The UUID of the player
     * @param action         The action identifier
     * @param cooldownMillis Cooldown duration in milliseconds
     * @return true if the player is still on cooldown, false otherwise
     */
    public static boolean isOnCooldown(UUID playerId, String action, long cooldownMillis) {
        // Checking also records the use: a false result stamps the current time, so the caller
        // should treat false as the action going ahead.
        Map<UUID, Long> actionCooldowns = cooldowns.computeIfAbsent(action, k -> new ConcurrentHashMap<>());
        long now = System.currentTimeMillis();
        // A player with no entry counts as last used at time 0, so the first check passes.
        long lastUse = actionCooldowns.getOrDefault(playerId, 0L);

        // Example: cooldown 3000, last use 1000, now 3500 gives 2500 < 3000, still on cooldown,
        // and the time stored is not changed.
        if (now - lastUse < cooldownMillis) {
            return true;
        }

        actionCooldowns.put(playerId, now);
        return false;
    }

    /**
     * Removes a player from all cooldown tracking.
     *
     * @param playerId The UUID of the player
     */
    public static void removePlayer(UUID playerId) {
        // Clears the player from every action but leaves the per-action maps in place.
        for (Map<UUID, Long> actionCooldowns : cooldowns.values()) {
            actionCooldowns.remove(playerId);
        }
    }
}
