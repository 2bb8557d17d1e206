/*
 * Keeps per-player chat data (color, styles, ignore list, chat and PM toggles, join and leave
 * messages) in four YAML files under the plugin data folder's storage/YML directory. init must run
 * first: it creates any missing file and loads each one into an in-memory config, which every
 * later read and write works on. Each write changes the in-memory config under this object's lock,
 * then queues a full-file save of the affected file on another thread through FoliaUtils. Values
 * are keyed by section plus the player UUID, for example players.<uuid> for the color in
 * colors.yml.
 */
package net.ixlanor.quickchat.storage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * YAML-based storage provider. Stores data in separate YAML files.
 */
public class YamlStorageProvider implements StorageProvider {

    /**
     * Supplies the data folder, the logger for failures and the owner of the asynchronous save
     * tasks.
     */
    private final Quickchat plugin;

    /**
     * colors.yml holds two sections: players for the color string and styles for the style list.
     */
    private File colorsFile;
    private FileConfiguration colorsConfig;

    /**
     * ignore.yml holds the ignored section, one list of UUID strings per player.
     */
    private File ignoreFile;
    private FileConfiguration ignoreConfig;

    /**
     * settings.yml holds the chat_disabled and pms_disabled boolean sections.
     */
    private File settingsFile;
    private FileConfiguration settingsConfig;

    /**
     * join_leave.yml holds the join_message and leave_message sections.
     */
    private File joinLeaveFile;
    private FileConfiguration joinLeaveConfig;

    public YamlStorageProvider(Quickchat plugin) {
        this.plugin = plugin;
    }

    @Override
    public void init() {
        // Every file lives in this folder, so it is created first; a failed createNewFile below is
        // logged and loading still goes ahead.
        File storageDir = new File(plugin.getDataFolder(), "storage/YML");
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        colorsFile = new File(storageDir, "colors.yml");
        if (!colorsFile.exists()) {
            try {
                colorsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create colors.yml", e);
            }
        }
        // From here on reads come from colorsConfig, not the file, so edits made to colors.yml by
        // hand while the server runs are not seen until init runs again.
        colorsConfig = YamlConfiguration.loadConfiguration(colorsFile);

        ignoreFile = new File(storageDir, "ignore.yml");
        if (!ignoreFile.exists()) {
            try {
                ignoreFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create ignore.yml", e);
            }
        }
        ignoreConfig = YamlConfiguration.loadConfiguration(ignoreFile);

        settingsFile = new File(storageDir, "settings.yml");
        if (!settingsFile.exists()) {
            try {
                settingsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create settings.yml", e);
            }
        }
        settingsConfig = YamlConfiguration.loadConfiguration(settingsFile);

        joinLeaveFile = new File(storageDir, "join_leave.yml");
        if (!joinLeaveFile.exists()) {
            try {
                joinLeaveFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not create join_leave.yml", e);
            }
        }
        joinLeaveConfig = YamlConfiguration.loadConfiguration(joinLeaveFile);
    }

    @Override
    public void close() {
        // Nothing to close for YAML files
    }

    private void saveColors() {
        // Each save writes the whole file on another thread; the in-memory config is already
        // updated, so reads right after a save see the new value even before the write finishes.
        // The write holds this provider's lock, as every method that reads or changes a config
        // does, so no config changes while it is written and two writes never overlap.
        FoliaUtils.runTaskAsynchronously(plugin, () -> {
            try {
                synchronized (YamlStorageProvider.this) {
                    colorsConfig.save(colorsFile);
                }
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save colors.yml", e);
            }
        });
    }

    /**
     * Same pattern as saveColors, applied to ignore.yml.
     */
    private void saveIgnore() {
        FoliaUtils.runTaskAsynchronously(plugin, () -> {
            try {
                synchronized (YamlStorageProvider.this) {
                    ignoreConfig.save(ignoreFile);
                }
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save ignore.yml", e);
            }
        });
    }

    private void saveSettings() {
        FoliaUtils.runTaskAsynchronously(plugin, () -> {
            try {
                synchronized (YamlStorageProvider.this) {
                    settingsConfig.save(settingsFile);
                }
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save settings.yml", e);
            }
        });
    }

    private void saveJoinLeave() {
        FoliaUtils.runTaskAsynchronously(plugin, () -> {
            try {
                synchronized (YamlStorageProvider.this) {
                    joinLeaveConfig.save(joinLeaveFile);
                }
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Could not save join_leave.yml", e);
            }
        });
    }

    /**
     * Java locks are reentrant, so the synchronized load methods below can be called from inside
     * this one, and the whole snapshot is read under a single hold of the lock.
     */
    @Override
    public synchronized PlayerData loadAllPlayerData(UUID playerId) {
        String color = loadPlayerColor(playerId);
        Set<String> styles = loadPlayerStyles(playerId);
        List<UUID> ignoredPlayers = loadIgnoredPlayers(playerId);
        // A missing key gives false, so a player who was never stored has chat and PMs enabled.
        boolean chatDisabled = settingsConfig.getBoolean("chat_disabled." + playerId.toString(), false);
        boolean pmsDisabled = settingsConfig.getBoolean("pms_disabled." + playerId.toString(), false);
        // getString gives null when the key is absent, and PlayerData keeps that null as is.
        String joinMessage = joinLeaveConfig.getString("join_message." + playerId.toString());
        String leaveMessage = joinLeaveConfig.getString("leave_message." + playerId.toString());
        return new PlayerData(color, styles, ignoredPlayers, chatDisabled, pmsDisabled,
                joinMessage, leaveMessage);
    }

    @Override
    public synchronized String loadPlayerColor(UUID playerId) {
        return colorsConfig.getString("players." + playerId.toString());
    }

    @Override
    public synchronized Set<String> loadPlayerStyles(UUID playerId) {
        // An absent key yields an empty list, so a player with no styles gets an empty set;
        // copying into a HashSet drops duplicates, so [bold, bold] becomes {bold}.
        List<String> styleList = colorsConfig.getStringList("styles." + playerId.toString());
        return new HashSet<>(styleList);
    }

    @Override
    public synchronized List<UUID> loadIgnoredPlayers(UUID playerId) {
        List<UUID> ignored = new ArrayList<>();
        List<String> uuids = ignoreConfig.getStringList("ignored." + playerId.toString());
        if (uuids != null) {
            // Entries that are not valid UUIDs are dropped, so a stored list of "abc" plus one
            // valid UUID loads as a single UUID.
            for (String uuidStr : uuids) {
                try {
                    ignored.add(UUID.fromString(uuidStr));
                } catch (IllegalArgumentException ignored2) {
                    // Skip invalid UUIDs
                }
            }
        }
        return ignored;
    }

    @Override
    public synchronized void savePlayerColor(UUID playerId, String color) {
        // Passing null removes the key, so loadPlayerColor returns null again.
        colorsConfig.set("players." + playerId.toString(), color);
        saveColors();
    }

    @Override
    public synchronized void savePlayerStyles(UUID playerId, Set<String> styles) {
        // The set is stored as a list because YAML has no set type; the stored order follows the
        // set's iteration order.
        colorsConfig.set("styles." + playerId.toString(), new ArrayList<>(styles));
        saveColors();
    }

    @Override
    public synchronized void addIgnoredPlayer(UUID playerId, UUID ignoredId) {
        // The list is written back with set below, so changing it alone would not reach the
        // config.
        List<String> ignored = ignoreConfig.getStringList("ignored." + playerId.toString());
        if (ignored == null) {
            ignored = new ArrayList<>();
        }
        // Adding a UUID that is already ignored changes nothing and queues no save.
        if (!ignored.contains(ignoredId.toString())) {
            ignored.add(ignoredId.toString());
            ignoreConfig.set("ignored." + playerId.toString(), ignored);
            saveIgnore();
        }
    }

    @Override
    public synchronized void removeIgnoredPlayer(UUID playerId, UUID ignoredId) {
        List<String> ignored = ignoreConfig.getStringList("ignored." + playerId.toString());
        if (ignored != null && ignored.contains(ignoredId.toString())) {
            ignored.remove(ignoredId.toString());
            // Removing the last entry deletes the key rather than leaving an empty list;
            // loadIgnoredPlayers returns an empty list in both cases.
            if (ignored.isEmpty()) {
                ignoreConfig.set("ignored." + playerId.toString(), null);
            } else {
                ignoreConfig.set("ignored." + playerId.toString(), ignored);
            }
            saveIgnore();
        }
    }

    @Override
    public synchronized void savePmsDisabled(UUID playerId, boolean pmsDisabled) {
        settingsConfig.set("pms_disabled." + playerId.toString(), pmsDisabled);
        saveSettings();
    }

    @Override
    public synchronized void saveChatDisabled(UUID playerId, boolean chatDisabled) {
        settingsConfig.set("chat_disabled." + playerId.toString(), chatDisabled);
        saveSettings();
    }

    @Override
    public synchronized void resetPlayerData(UUID playerId) {
        // Clears color, styles, both toggles and both messages, and queues one save per file; the
        // ignore list in ignore.yml is not touched.
        colorsConfig.set("players." + playerId.toString(), null);
        colorsConfig.set("styles." + playerId.toString(), null);
        saveColors();

        settingsConfig.set("chat_disabled." + playerId.toString(), null);
        settingsConfig.set("pms_disabled." + playerId.toString(), null);
        saveSettings();

        joinLeaveConfig.set("join_message." + playerId.toString(), null);
        joinLeaveConfig.set("leave_message." + playerId.toString(), null);
        saveJoinLeave();
    }

    @Override
    public synchronized void saveJoinMessage(UUID playerId, String message) {
        // A null message removes the key, so the join message loads as null afterwards.
        joinLeaveConfig.set("join_message." + playerId.toString(), message);
        saveJoinLeave();
    }

    @Override
    public synchronized void saveLeaveMessage(UUID playerId, String message) {
        joinLeaveConfig.set("leave_message." + playerId.toString(), message);
        saveJoinLeave();
    }
}
