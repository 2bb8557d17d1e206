/*
 * Loads world-isolation.yml from the plugin data folder, copying the bundled default when the file
 * is missing. It exposes the isolation settings: the enabled flag, whether PMs are blocked,
 * one-way or two-way mode and a lowercase set of isolated world names. reload re-reads the file,
 * and getString lets callers read message text from the same file.
 */
package unnamed;

import java.io.File;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class WorldIsolationManager {

    private final Quickchat plugin;
    private boolean enabled;
    private final Set<String> isolatedWorlds;
    private boolean blockPrivateMessages;
    /**
     * Any value other than "one-way" in any case, including a missing or misspelled one, gives
     * TWO_WAY.
     */
    private IsolationMode isolationMode;

    private File configFile;
    private FileConfiguration config;

    public enum IsolationMode {
        TWO_WAY,
        ONE_WAY
    }

    public WorldIsolationManager(Quickchat plugin) {
        this.plugin = plugin;
        this.isolatedWorlds = new HashSet<>();
        loadConfigFile();
    }

    private void loadConfigFile() {
        configFile = new File(plugin.getDataFolder(), "world-isolation.yml");
        if (!configFile.exists()) {
            // The false argument means an existing file is never overwritten.
            plugin.saveResource("world-isolation.yml", false);
        }
        config = YamlConfiguration.loadConfiguration(configFile);
        readSettings();
    }

    private void readSettings() {
        enabled = config.getBoolean("enabled", false);
        blockPrivateMessages = config.getBoolean("block-private-messages", true);

        String modeStr = config.getString("isolation-mode", "two-way");
        if ("one-way".equalsIgnoreCase(modeStr)) {
            isolationMode = IsolationMode.ONE_WAY;
        } else {
            isolationMode = IsolationMode.TWO_WAY;
        }

        // The set is cleared and refilled only when isolation is enabled, so a disabled config
        // reports zero worlds and isIsolated is false for every name. Names are stored lowercase,
        // e.g. "Arena_Nether" becomes "arena_nether".
        isolatedWorlds.clear();
        if (enabled) {
            for (String world : config.getStringList("isolated-worlds")) {
                if (world != null && !world.isEmpty()) {
                    isolatedWorlds.add(world.toLowerCase(Locale.ROOT));
                }
            }
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[WorldIsolation] Habilitado con " + isolatedWorlds.size()
                        + " mundos aislados (modo: " + isolationMode + "): " + isolatedWorlds);
            }
        }
    }

    public void reload() {
        loadConfigFile();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Case-insensitive, because both the stored names and the argument are lowercased.
     */
    public boolean isIsolated(String worldName) {
        return isolatedWorlds.contains(worldName.toLowerCase(Locale.ROOT));
    }

    public boolean blocksPrivateMessages() {
        return blockPrivateMessages;
    }

    public boolean isOneWay() {
        return isolationMode == IsolationMode.ONE_WAY;
    }

    public int getIsolatedWorldCount() {
        return isolatedWorlds.size();
    }

    /**
     * Falls back to the default when no configuration has been loaded.
     */
    public String getString(String path, String defaultValue) {
        if (config == null) return defaultValue;
        return config.getString(path, defaultValue);
    }
}
