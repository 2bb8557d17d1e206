/*
 * Keeps each player's chat-mute and private-message-mute flags in two concurrent maps, where a
 * present entry means muted. The toggle methods flip one flag in memory and then write the new
 * value through the plugin's storage provider, while setMuteState and removePlayer touch memory
 * only. A YAML settings file under chat-mute is copied from the bundled resource on first use,
 * loaded, and exposed through getSettings.
 */
package unnamed;

import java.io.File;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class MuteManager {
    private final Quickchat plugin;
    /**
     * Only true is ever stored; a missing key reads as false through getOrDefault.
     */
    private final Map<UUID, Boolean> chatMuted = new ConcurrentHashMap<>();
    private final Map<UUID, Boolean> pmsMuted = new ConcurrentHashMap<>();
    private File settingsFile;
    private FileConfiguration settings;

    public MuteManager(Quickchat plugin) {
        this.plugin = plugin;
        loadSettingsFile();
    }

    public void loadSettingsFile() {
        // Reloading replaces the loaded configuration, but the mute maps stay as they are.
        settingsFile = new File(plugin.getDataFolder(), "chat-mute/player_settings.yml");
        if (!settingsFile.exists()) {
            settingsFile.getParentFile().mkdirs();
            plugin.saveResource("chat-mute/player_settings.yml", false);
        }
        settings = YamlConfiguration.loadConfiguration(settingsFile);
    }

    public void reloadSettings() {
        loadSettingsFile();
    }

    public FileConfiguration getSettings() {
        return settings;
    }

    /**
     * Clearing a flag removes the entry instead of storing false, so the maps hold only muted
     * players.
     */
    public void setMuteState(UUID uuid, boolean chatMute, boolean pmsMute) {
        if (chatMute) {
            chatMuted.put(uuid, true);
        } else {
            chatMuted.remove(uuid);
        }

        if (pmsMute) {
            pmsMuted.put(uuid, true);
        } else {
            pmsMuted.remove(uuid);
        }
    }

    /**
     * Drops only the in-memory entries; the stored values are left as they are.
     */
    public void removePlayer(UUID uuid) {
        chatMuted.remove(uuid);
        pmsMuted.remove(uuid);
    }

    public boolean isChatMuted(UUID uuid) {
        return chatMuted.getOrDefault(uuid, false);
    }

    public boolean isPmsMuted(UUID uuid) {
        return pmsMuted.getOrDefault(uuid, false);
    }

    public void toggleChatMute(UUID uuid) {
        boolean current = isChatMuted(uuid);
        // Passes the other flag's current value, so toggling chat mute leaves the private-message
        // state unchanged.
        setMuteState(uuid, !current, isPmsMuted(uuid));
        // Saves the new value, the opposite of what was read before the toggle.
        plugin.getStorageProvider().saveChatDisabled(uuid, !current);
    }

    public void togglePmsMute(UUID uuid) {
        boolean current = isPmsMuted(uuid);
        setMuteState(uuid, isChatMuted(uuid), !current);
        plugin.getStorageProvider().savePmsDisabled(uuid, !current);
    }
}
