package unnamed;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Manages chat bubbles above players. Auto-detects whether the server supports
 * TextDisplay entities and disables the feature when they are missing.
 */
public class ChatBubbleManager implements Listener {

    private final Quickchat plugin;
    private final ChatConfig config;
    private final Map<UUID, ChatBubbleEntry> activeBubbles = new ConcurrentHashMap<>();
    private final boolean textDisplaySupported;

    // Ticker task to remove expired bubbles
    private FoliaUtils.WrappedTask tickTask;

    // Configurable fields
    private volatile boolean bubblesEnabled;
    private volatile int durationTicks;
    private volatile double heightOffset;
    private volatile int lineWidth;
    private volatile String backgroundColor;
    private volatile String format;
    private volatile float viewDistance;

    public ChatBubbleManager(Quickchat plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfigManager();
        // Support is checked once here. Reloads never re-check it.
        this.textDisplaySupported = hasTextDisplay();
        reloadSettings();
        Bukkit.getPluginManager().registerEvents(this, plugin);

        // Only start the ticker if the feature is supported
        if (textDisplaySupported) {
            startTicker();
        }
    }

    public void reloadSettings() {
        this.bubblesEnabled = config.isChatBubblesEnabled();
        // For example, 5 seconds gives 100 ticks.
        this.durationTicks = config.getChatBubbleDuration() * 20; // seconds → ticks
        this.heightOffset = config.getChatBubbleHeightOffset();
        this.lineWidth = config.getChatBubbleLineWidth();
        this.backgroundColor = config.getChatBubbleBackgroundColor();
        this.viewDistance = config.getChatBubbleViewDistance();
        this.format = config.getChatBubbleFormat();
        // A reload discards all current bubbles, including ones still in time.
        clearBubbles();
    }

    /**
     * Clears all active bubbles immediately (e.g., on reload).
     */
    public void clearBubbles() {
        if (activeBubbles == null || activeBubbles.isEmpty()) return;
        for (Map.Entry<UUID, ChatBubbleEntry> entry : activeBubbles.entrySet()) {
            ChatBubbleEntry be = entry.getValue();
            try {
                if (be != null && be.bubble != null) {
                    be.bubble.remove();
                }
            } catch (Exception ignored) {}
        }
        activeBubbles.clear();
    }

    private boolean hasTextDisplay() {
        try {
            Class.forName("org.bukkit.entity.TextDisplay");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    private void startTicker() {
        // Runs every 20 ticks after a 20-tick delay, so a bubble can outlive its expiry by up to
        // about a second.
        tickTask = FoliaUtils.runTaskTimer(plugin, () -> {
            if (activeBubbles.isEmpty()) return;
            long now = System.currentTimeMillis();
            Iterator<Map.Entry<UUID, ChatBubbleEntry>> it = activeBubbles.entrySet().iterator();
            while (it.hasNext()) {
                ChatBubbleEntry be = it.next().getValue();
                if (now >= be.expiresAt) {
                    // The entry leaves the map before its entity is removed.
                    it.remove();
                    be.bubble.remove();
                }
            }
        }, 20L, 20L);
    }

    // ─── Public API ───────────────────────────────────────────────────────────

    /**
     * Shows a chat bubble for the given player. The displayed text is the given message wrapped to the configured line width and formatted.
     * No-op if bubbles are disabled or unsupported.
     */
    public void showBubble(Player player, String message) {
        if (!bubblesEnabled || !textDisplaySupported) return;

        // Remove any previous bubble for this player
        removeBubble(player.getUniqueId());

        // Format text with color support
        String formatted = ColorUtils.colorize(format.replace("{message}", message));
        List<String> lines = ColorUtils.wrapText(formatted, lineWidth);

        // Snapshot values
        final double finalHeightOffset = this.heightOffset;
        final String finalBackground = this.backgroundColor;
        final float finalViewDist = this.viewDistance;
        final int finalDurationTicks = this.durationTicks;

        // The spawn runs later on the player's scheduler. A player who went offline in between
        // gets no bubble.
        FoliaUtils.runEntityTask(plugin, player, () -> {
            if (!player.isOnline()) return;

            Location playerLoc = player.getLocation();
            // Spawn the bubble just above the player's current head level
            Location spawnLoc = playerLoc.clone().add(0, 1.8 + finalHeightOffset, 0);

            ChatBubble bubble = new TextDisplayBubble(spawnLoc, lines, finalBackground, finalViewDist);
            bubble.mount(player, finalHeightOffset);

            // Expiry counts from the spawn, not from the chat. For example, 100 ticks × 50 ms
            // gives 5000 ms.
            long expiresAt = System.currentTimeMillis() + finalDurationTicks * 50L;
            ChatBubbleEntry entry = new ChatBubbleEntry(bubble, expiresAt);
            // Another task may have stored a bubble since the earlier removeBubble call, so any
            // displaced one is removed here.
            ChatBubbleEntry previous = activeBubbles.put(player.getUniqueId(), entry);
            if (previous != null) {
                previous.bubble.remove();
            }
        });
    }

    /**
     * Immediately removes any active bubble for the player.
     */
    public void removeBubble(UUID playerUuid) {
        // Removing the entry from the map first keeps the ticker from removing the same bubble
        // again.
        ChatBubbleEntry entry = activeBubbles.remove(playerUuid);
        if (entry != null) {
            entry.bubble.remove();
        }
    }

    /**
     * Cancels the ticker task and removes all active bubbles.
     */
    public void shutdown() {
        // The ticker is cancelled before the bubbles are cleared, so no tick runs against a
        // half-cleared map.
        if (tickTask != null) {
            tickTask.cancel();
            tickTask = null;
        }
        for (Map.Entry<UUID, ChatBubbleEntry> entry : activeBubbles.entrySet()) {
            ChatBubbleEntry be = entry.getValue();
            try {
                be.bubble.remove();
            } catch (Exception ignored) {}
        }
        activeBubbles.clear();
    }

    // ─── Event Handlers ───────────────────────────────────────────────────────

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // MONITOR priority runs after all other handlers of the quit event.
        removeBubble(event.getPlayer().getUniqueId());
    }

    // ─── Inner Types ──────────────────────────────────────────────────────────

    private static class ChatBubbleEntry {
        /**
         * Wall-clock milliseconds, compared against System.currentTimeMillis in the ticker.
         */
        final ChatBubble bubble;
        final long expiresAt;

        ChatBubbleEntry(ChatBubble bubble, long expiresAt) {
            this.bubble = bubble;
            this.expiresAt = expiresAt;
        }
    }
}
