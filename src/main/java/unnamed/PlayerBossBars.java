/*
 * Gives each online player a personal boss bar whose title comes from the bossbar section of the
 * main config, with placeholders filled in for that player when PlaceholderAPI is present. The
 * constructor checks whether the server has the Bukkit BossBar API and uses it. Otherwise it falls
 * back to LegacyBossBar, with a repeating task that teleports each legacy bar to its player. Join
 * and quit events create and remove bars, and reload() rebuilds all of them. Two maps keyed by
 * player UUID track the bars so that removePlayer() and clearAll() can undo them.
 */
package unnamed;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;
import net.ixlanor.quickchat.utils.LegacyBossBar;

import org.bukkit.Bukkit;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PlayerBossBars implements Listener {

    private final Quickchat plugin;
    /**
     * Read once at construction; showFor() and removePlayer() do nothing when it is false.
     */
    private final boolean enabled;
    private boolean modernBossBar = false;
    private boolean legacy = false;

    private final Map<UUID, Object> bossBars = new ConcurrentHashMap<>();
    private final Map<UUID, LegacyBossBar> legacyBars = new ConcurrentHashMap<>();
    private FoliaUtils.WrappedTask refreshTask = null;

    private String title;
    private String color;
    private String style;
    private double progress;

    public PlayerBossBars(Quickchat plugin) {
        this.plugin = plugin;
        this.enabled = plugin.getConfig().getBoolean("bossbar.enabled", false);
        if (!enabled) return;

        int onlinePlayers = Bukkit.getOnlinePlayers().size();
        final int MAX_PLAYERS_FOR_BOSSBAR = 5000;

        // Above 5000 online players the constructor stops before loading settings, detecting the
        // API or registering events; with neither mode flag set, showFor() then creates nothing.
        if (onlinePlayers > MAX_PLAYERS_FOR_BOSSBAR) {
            plugin.getLogger().warning("BossBar desactivado automáticamente: " + onlinePlayers + 
                " jugadores online (límite: " + MAX_PLAYERS_FOR_BOSSBAR + ")");
            return;
        }

        loadConfig();
        // Servers without the BossBar API fall back to the legacy implementation
        try {
            // Finding the class selects modern bars; a missing class selects legacy bars plus the
            // refresh task.
            Class.forName("org.bukkit.boss.BossBar");
            modernBossBar = true;
        } catch (ClassNotFoundException e) {
            modernBossBar = false;
            legacy = true;
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("BossBar Legacy (1.8) activada. Usando Wither invisible.");
            }
            startRefreshTask();
        }

        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        for (Player p : Bukkit.getOnlinePlayers()) {
            showFor(p);
        }
    }

    private void loadConfig() {
        title = plugin.getConfig().getString("bossbar.title", "&eMi servidor");
        color = plugin.getConfig().getString("bossbar.color", "BLUE");
        style = plugin.getConfig().getString("bossbar.style", "SOLID");
        progress = plugin.getConfig().getDouble("bossbar.progress", 1.0);
    }

    private void startRefreshTask() {
        if (refreshTask != null) refreshTask.cancel();

        int playerCount = legacyBars.size();
        // Both callers start the task while legacyBars is empty, so the period comes out 100
        // there; 200 needs more than 1000 tracked bars.
        long interval = playerCount > 1000 ? 200L : 100L;

        // Legacy bars have to be moved along with their players periodically
        refreshTask = FoliaUtils.runTaskTimer(plugin, () -> {
            for (Map.Entry<UUID, LegacyBossBar> entry : legacyBars.entrySet()) {
                Player p = Bukkit.getPlayer(entry.getKey());
                if (p != null && p.isOnline()) {
                    entry.getValue().teleport(p);
                }
            }
        }, interval, interval);
    }

    public void reload() {
        clearAll();
        loadConfig();

        if (plugin.getConfig().getBoolean("bossbar.enabled", false)) {
            if (legacy) {
                startRefreshTask();
            }

            for (Player p : Bukkit.getOnlinePlayers()) {
                showFor(p);
            }
        }
    }

    public void clearAll() {
        if (refreshTask != null) {
            refreshTask.cancel();
            refreshTask = null;
        }

        // Online players go through removePlayer() first; destroyAll() then handles entries still
        // in the maps, skipping legacy bars of offline players.
        for (Player p : Bukkit.getOnlinePlayers()) {
            removePlayer(p);
        }

        destroyAll();

        bossBars.clear();
        legacyBars.clear();
    }

    private void destroyAll() {
        for (Object bar : bossBars.values()) {
            if (bar != null) {
                try {
                    ((BossBar)bar).removeAll();
                } catch (Exception ignored) {}
            }
        }
        for (Map.Entry<UUID, LegacyBossBar> entry : legacyBars.entrySet()) {
            Player p = Bukkit.getPlayer(entry.getKey());
            if (p != null && p.isOnline()) {
                try {
                    entry.getValue().destroy(p);
                } catch (Exception ignored) {}
            }
        }
    }

    public void showFor(Player player) {
        if (!enabled) return;

        final int MAX_BARS = 5000;
        // Creation stops once either map holds 5000 bars.
        if (legacyBars.size() >= MAX_BARS || bossBars.size() >= MAX_BARS) {
            return;
        }

        // Any bar the player already has is removed first, so a repeat call replaces the bar
        // instead of stacking a second one.
        removePlayer(player);

        String displayTitle = title;
        // Placeholders are resolved for this player before colorizing, which is why every player
        // gets a separate bar.
        if (plugin.isPlaceholderApiEnabled()) {
            displayTitle = me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(player, displayTitle);
        }
        final String finalTitle = ColorUtils.colorize(displayTitle);

        if (modernBossBar) {
            createModernBar(player, finalTitle);
        } else if (legacy) {
            createLegacyBar(player, finalTitle);
        }
    }

    private void createModernBar(Player player, String displayTitle) {
        try {
            org.bukkit.boss.BarColor c = org.bukkit.boss.BarColor.BLUE;
            try {
                // Color and style names that are not constants fall back to BLUE and SOLID.
                c = org.bukkit.boss.BarColor.valueOf(color.toUpperCase());
            } catch (Exception ignored) {}

            org.bukkit.boss.BarStyle s = org.bukkit.boss.BarStyle.SOLID;
            try {
                s = org.bukkit.boss.BarStyle.valueOf(style.toUpperCase());
            } catch (Exception ignored) {}

            org.bukkit.boss.BossBar bar = Bukkit.createBossBar(displayTitle, c, s);
            // If setProgress throws (Bukkit rejects values outside 0.0 to 1.0), the outer catch
            // logs it. The player then gets no bar, and nothing is stored.
            bar.setProgress(progress);
            bar.addPlayer(player);
            bar.setVisible(true);
            bossBars.put(player.getUniqueId(), bar);
        } catch (Exception e) {
            plugin.getLogger().warning("No se pudo crear la BossBar: " + e.getMessage());
        }
    }

    private void createLegacyBar(Player player, String displayTitle) {
        LegacyBossBar bar = new LegacyBossBar();
        bar.send(player, displayTitle);
        // Once stored, the legacy bar is moved along with its player by the refresh task.
        legacyBars.put(player.getUniqueId(), bar);
    }

    public void removePlayer(Player player) {
        if (!enabled) return;

        // Taking the entry out of the map first means the player is no longer tracked even if the
        // cleanup calls below throw.
        Object bar = bossBars.remove(player.getUniqueId());
        if (bar != null) {
            try {
                ((org.bukkit.boss.BossBar)bar).removePlayer(player);
                ((org.bukkit.boss.BossBar)bar).removeAll();
            } catch (Exception ignored) {}
        }
        LegacyBossBar legacyBar = legacyBars.remove(player.getUniqueId());
        if (legacyBar != null) {
            legacyBar.destroy(player);
        }
    }

    /**
     * Joining shows the player a fresh bar, and quitting removes it.
     */
    @EventHandler
    public void onPlayerJoin(org.bukkit.event.player.PlayerJoinEvent event) {
        showFor(event.getPlayer());
    }

    @EventHandler
    public void onPlayerQuit(org.bukkit.event.player.PlayerQuitEvent event) {
        removePlayer(event.getPlayer());
    }
}
