package net.ixlanor.quickchat.storage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Abstract interface for storage operations.
 * Implementations provide persistence for player data including
 * colors, styles, ignores, and settings.
 */
public interface StorageProvider {

    /**
     * Initialize the storage provider.
     */
    void init();

    /**
     * Close the storage provider and release any resources.
     */
    void close();

    /**
     * Load all data for a player in a single call.
     *
     * @param playerId The player's UUID
     * @return A {@link PlayerData} object containing all stored fields
     */
    PlayerData loadAllPlayerData(UUID playerId);

    /**
     * Load a player's color from storage.
     *
     * @param playerId The player's UUID
     * @return The color string, or null if not stored
     */
    String loadPlayerColor(UUID playerId);

    /**
     * Load a player's styles from storage.
     *
     * @param playerId The player's UUID
     * @return Set of style keys
     */
    Set<String> loadPlayerStyles(UUID playerId);

    /**
     * Load a player's ignored players from storage.
     *
     * @param playerId The player's UUID
     * @return List of UUIDs of ignored players
     */
    List<UUID> loadIgnoredPlayers(UUID playerId);

    /**
     * Save a player's color to storage.
     *
     * @param playerId The player's UUID
     * @param color    The color string
     */
    void savePlayerColor(UUID playerId, String color);

    /**
     * Save a player's styles to storage.
     *
     * @param playerId The player's UUID
     * @param styles   Set of style keys
     */
    void savePlayerStyles(UUID playerId, Set<String> styles);

    /**
     * Save a player's chat disabled setting.
     *
     * @param playerId     The player's UUID
     * @param chatDisabled Whether chat is disabled
     */
    void saveChatDisabled(UUID playerId, boolean chatDisabled);

    /**
     * Save a player's PMs disabled setting.
     *
     * @param playerId    The player's UUID
     * @param pmsDisabled Whether PMs are disabled
     */
    void savePmsDisabled(UUID playerId, boolean pmsDisabled);

    /**
     * Add an ignored player.
     *
     * @param playerId    The player's UUID
     * @param ignoredId   The UUID of the player to ignore
     */
    void addIgnoredPlayer(UUID playerId, UUID ignoredId);

    /**
     * Remove an ignored player.
     *
     * @param playerId    The player's UUID
     * @param ignoredId   The UUID of the player to unignore
     */
    void removeIgnoredPlayer(UUID playerId, UUID ignoredId);

    /**
     * Reset all data for a player.
     *
     * @param playerId The player's UUID
     */
    void resetPlayerData(UUID playerId);

    /**
     * Save a player's custom join message.
     *
     * @param playerId The player's UUID
     * @param message  The join message (or null to clear)
     */
    void saveJoinMessage(UUID playerId, String message);

    /**
     * Save a player's custom leave message.
     *
     * @param playerId The player's UUID
     * @param message  The leave message (or null to clear)
     */
    void saveLeaveMessage(UUID playerId, String message);

    /**
     * Holder for a player's full stored state. Returned from
     * {@link #loadAllPlayerData(UUID)}.
     */
    class PlayerData {
        /**
         * Null means no stored color.
         */
        private final String color;
        private final Set<String> styles;
        private final List<UUID> ignoredPlayers;
        private final boolean chatDisabled;
        private final boolean pmsDisabled;
        private final String joinMessage;
        private final String leaveMessage;

        /** Convenience constructor for storage callers that don't track join/leave messages. */
        public PlayerData(String color, Set<String> styles, List<UUID> ignoredPlayers,
                          boolean chatDisabled, boolean pmsDisabled) {
            // Join and leave messages stay null, which reads the same as a player who never set
            // one.
            this(color, styles, ignoredPlayers, chatDisabled, pmsDisabled, null, null);
        }

        /**
         * Color, join message and leave message may be null and are kept as given; only the
         * collections are defaulted.
         */
        public PlayerData(String color, Set<String> styles, List<UUID> ignoredPlayers,
                          boolean chatDisabled, boolean pmsDisabled,
                          String joinMessage, String leaveMessage) {
            this.color = color;
            // A null styles set becomes an empty mutable set, so getStyles never returns null.
            this.styles = styles != null ? styles : new HashSet<>();
            // A null ignore list becomes an empty mutable list, so getIgnoredPlayers never returns
            // null.
            this.ignoredPlayers = ignoredPlayers != null ? ignoredPlayers : new ArrayList<>();
            this.chatDisabled = chatDisabled;
            this.pmsDisabled = pmsDisabled;
            this.joinMessage = joinMessage;
            this.leaveMessage = leaveMessage;
        }

        public String getColor() { return color; }
        /**
         * Returns the held set itself, so a caller's changes show up in this holder.
         */
        public Set<String> getStyles() { return styles; }
        public List<UUID> getIgnoredPlayers() { return ignoredPlayers; }
        public boolean isChatDisabled() { return chatDisabled; }
        public boolean isPmsDisabled() { return pmsDisabled; }
        public String getJoinMessage() { return joinMessage; }
        public String getLeaveMessage() { return leaveMessage; }
    }
}
