/*
 * Keeps two mute flags (global chat and private messages), saves them to disk, and builds the
 * inventory menu used to toggle them or clear chat. The constructor first loads mutechat.yml and
 * clearchat.yml from the chat-mute folder, which hold the menu texts, slots and clear-chat
 * settings. It then creates storage/YML/chat_settings.yml if needed and reads the two flags from
 * it. Every toggle or set call writes both flags back at once. Clearing chat always runs locally
 * and, when enabled, is also published over Redis.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.CustomItemParser;
import net.ixlanor.quickchat.utils.FoliaUtils;
import com.cryptomorin.xseries.XMaterial;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ChatMuteManager {
    private final Quickchat plugin;
    /**
     * In-memory copy of the global mute state that callers read; chat_settings.yml is only written
     * from it, never read again after construction.
     */
    private boolean globalChatMuted;
    private boolean privateMessagesMuted;
    private final File chatSettingsFile;
    private FileConfiguration chatSettings;
    private File muteChatFile;
    private FileConfiguration muteChatConfig;
    private File clearChatFile;
    private FileConfiguration clearChatConfig;
    /**
     * Read from the "redis" key of clearchat.yml on every load, defaulting to true when the key is
     * absent.
     */
    private boolean redisEnabled;

    public ChatMuteManager(Quickchat plugin) {
        this.plugin = plugin;
        this.globalChatMuted = false;
        this.privateMessagesMuted = false;

        // Cargar configuraciones
        loadMuteConfig();
        // These two loads fill muteChatConfig and clearChatConfig, which getMessage, the slot
        // getters and the menu builders all read.
        loadClearChatConfig();

        // Cargar archivo de configuración para el estado de mute
        File dataDir = new File(plugin.getDataFolder(), "storage/YML");
        if (!dataDir.exists()) {
            // Creates the parent folders so that createNewFile below does not fail because a
            // directory is missing.
            dataDir.mkdirs();
        }

        this.chatSettingsFile = new File(dataDir, "chat_settings.yml");
        if (!chatSettingsFile.exists()) {
            try {
                // A new empty file loads as an empty configuration, so loadChatSettings falls back
                // to false for both flags.
                chatSettingsFile.createNewFile();
            } catch (IOException e) {
                plugin.getLogger().log(java.util.logging.Level.SEVERE, "No se pudo crear el archivo chat_settings.yml", e);
            }
        }

        this.chatSettings = YamlConfiguration.loadConfiguration(chatSettingsFile);
        loadChatSettings();
    }

    private void loadMuteConfig() {
        muteChatFile = new File(plugin.getDataFolder() + "/chat-mute", "mutechat.yml");
        if (!muteChatFile.exists()) {
            // Copies the bundled default only when no file exists; passing false means an edited
            // copy is never overwritten.
            plugin.saveResource("chat-mute/mutechat.yml", false);
        }
        muteChatConfig = YamlConfiguration.loadConfiguration(muteChatFile);
    }

    private void loadClearChatConfig() {
        clearChatFile = new File(plugin.getDataFolder() + "/chat-mute", "clearchat.yml");
        if (!clearChatFile.exists()) {
            plugin.saveResource("chat-mute/clearchat.yml", false);
        }
        clearChatConfig = YamlConfiguration.loadConfiguration(clearChatFile);
        redisEnabled = clearChatConfig.getBoolean("redis", true);
    }

    public String getMessage(String key, String def) {
        return muteChatConfig.getString(key, def);
    }

    private void loadChatSettings() {
        // Cargar el estado desde el archivo de configuración
        this.globalChatMuted = chatSettings.getBoolean("global-chat-muted", false);
        this.privateMessagesMuted = chatSettings.getBoolean("private-messages-muted", false);
    }

    public void saveChatSettings() {
        // Guardar el estado actual al archivo de configuración
        chatSettings.set("global-chat-muted", globalChatMuted);
        chatSettings.set("private-messages-muted", privateMessagesMuted);

        try {
            chatSettings.save(chatSettingsFile);
        } catch (IOException e) {
            plugin.getLogger().log(java.util.logging.Level.SEVERE, "No se pudo guardar el archivo chat_settings.yml", e);
        }
    }

    /**
     * Rereads only the menu and clear-chat files, so the mute flags keep their current in-memory
     * values.
     */
    public void reload() {
        loadMuteConfig();
        loadClearChatConfig();
    }

    public boolean toggleGlobalChatMute() {
        globalChatMuted = !globalChatMuted;
        // Saves on every toggle so the new state survives a restart; the new value is returned so
        // the caller can report it.
        saveChatSettings();
        return globalChatMuted;
    }

    public boolean togglePrivateMessagesMute() {
        privateMessagesMuted = !privateMessagesMuted;
        saveChatSettings();
        return privateMessagesMuted;
    }

    public void setGlobalChatMuted(boolean muted) {
        this.globalChatMuted = muted;
        saveChatSettings();
    }

    public boolean isGlobalChatMuted() {
        return globalChatMuted;
    }

    public boolean isPrivateMessagesMuted() {
        return privateMessagesMuted;
    }

    public boolean canPlayerChat(String playerName) {
        // Si el chat no está muteado, pueden chatear todos
        if (!globalChatMuted) {
            return true;
        }

        // Si el chat está muteado, verificar si el jugador tiene el permiso para bypassear
        Player player = plugin.getServer().getPlayer(playerName);
        // While chat is muted, a name with no matching online player gets false. Only holders of
        // the bypass permission may talk.
        return player != null && player.hasPermission("quickchat.bypass.mutechat");
    }

    public int getChatSlot() {
        return muteChatConfig.getInt("menus.chat.slot", 11);
    }

    public int getPmsSlot() {
        return muteChatConfig.getInt("menus.pms.slot", 15);
    }

    public int getClearChatSlot() {
        return clearChatConfig.getInt("menu.slot", 13);
    }

    public void openMuteGUI(Player player) {
        String title = getMessage("menus.title", "&8Chat Mute Control");
        int size = muteChatConfig.getInt("menus.size", 27);
        // A chest inventory needs whole rows of 9, up to 6 rows. For example, 45 is kept, but 30
        // or 63 becomes 27.
        if (size < 9 || size > 54 || size % 9 != 0) {
            size = 27; // valor seguro
        }
        Inventory gui = Bukkit.createInventory(new MuteMenuHolder(), size, ColorUtils.safeTruncateTitle(ColorUtils.colorize(title)));

        // Fill background with filler material
        String fillerName = getMessage("menus.filler.material", "GRAY_STAINED_GLASS_PANE");
        String fillerDisplay = getMessage("menus.filler.name", " ");
        // If the filler material cannot be resolved, the background slots simply stay empty.
        ItemStack filler = resolveItem(fillerName);
        if (filler != null) {
            ItemMeta fillerMeta = filler.getItemMeta();
            if (fillerMeta != null) {
                fillerMeta.setDisplayName(ColorUtils.colorize(fillerDisplay));
                filler.setItemMeta(fillerMeta);
            }
            for (int i = 0; i < size; i++) {
                gui.setItem(i, filler);
            }
        }

        // Toggle chat
        if (getChatSlot() < size) gui.setItem(getChatSlot(), createToggleItem("chat", globalChatMuted));
        // Toggle PMs
        if (getPmsSlot() < size) gui.setItem(getPmsSlot(), createToggleItem("pms", privateMessagesMuted));
        // Clear chat
        if (getClearChatSlot() < size) gui.setItem(getClearChatSlot(), createClearChatItem());
        player.openInventory(gui);
    }

    private ItemStack createToggleItem(String key, boolean muted) {
        // The path comes from key and state. For key "chat" with muted true it reads
        // "menus.chat.muted-material", defaulting to RED_WOOL; unmuted reads "enabled-material",
        // defaulting to GREEN_WOOL.
        String matName = getMessage("menus." + key + (muted ? ".muted-material" : ".enabled-material"), muted ? "RED_WOOL" : "GREEN_WOOL");
        ItemStack item = resolveItem(matName);
        if (item == null) {
            // Falls back to stone so the toggle button always appears, even with an unknown
            // material name.
            item = new ItemStack(Material.STONE);
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        // The name path uses "muted-name" or "unmuted-name". Its default text is the global-chat
        // wording only for key "chat"; any other key gets the private-message wording.
        String name = getMessage("menus." + key + (muted ? ".muted-name" : ".unmuted-name"), key.equals("chat") ? (muted ? "&cGlobal Chat: MUTED" : "&aGlobal Chat: ENABLED") : (muted ? "&cPrivate Messages: MUTED" : "&aPrivate Messages: ENABLED"));
        meta.setDisplayName(ColorUtils.colorize(name));
        List<String> lore = new ArrayList<>();
        // The default lore names the action a click would take: a muted button says "enable", an
        // unmuted one says "mute".
        lore.add(ColorUtils.colorize(getMessage("menus." + key + ".lore", "&7Click to " + (muted ? "enable" : "mute"))));
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    private ItemStack createClearChatItem() {
        String matName = clearChatConfig.getString("menu.material", "BARRIER");
        ItemStack item = resolveItem(matName);
        if (item == null) {
            item = new ItemStack(Material.BARRIER);
        }
        ItemMeta meta = item.getItemMeta();
        if (meta == null) return item;
        meta.setDisplayName(ColorUtils.colorize(clearChatConfig.getString("menu.name", "&c&lClear Chat")));
        List<String> lore = new ArrayList<>();
        lore.add(ColorUtils.colorize(clearChatConfig.getString("menu.lore", "&7Click to clear global chat")));
        meta.setLore(lore);
        item.setItemMeta(meta);
        return item;
    }

    public void clearGlobalChat(Player admin) {
        // The local clear is scheduled first; the Redis publish only happens when the
        // clearchat.yml flag is on and the plugin's Redis manager exists and reports itself
        // enabled.
        clearGlobalChatLocal();
        // Publicar mensaje de limpieza via Redis si está habilitado
        if (redisEnabled && plugin.getRedisManager() != null && plugin.getRedisManager().isEnabled()) {
            plugin.getRedisManager().publishClearChat();
        }
    }

    public void clearGlobalChatLocal() {
        // The config values are read inside the async task, so they reflect whatever clearchat.yml
        // holds when the task runs.
        FoliaUtils.runTaskAsynchronously(plugin, () -> {
            String message = clearChatConfig.getString("broadcast-cleared", "&a&l[CHAT] &aGlobal chat has been cleared by an administrator.");
            String bypassPerm = clearChatConfig.getString("bypass-permission", "quickchat.bypass.clearchat");
            String bypassMsg = clearChatConfig.getString("bypass-message", "&a&l[CHAT] &aGlobal chat was cleared, but you bypassed it.");
            int blankLines = clearChatConfig.getInt("blank-lines", 100);
            // Iterates over a copy of the online-player collection and skips players who are no
            // longer online by the time they are reached.
            for (Player player : new ArrayList<>(Bukkit.getOnlinePlayers())) {
                if (player != null && player.isOnline()) {
                    if (!player.hasPermission(bypassPerm)) {
                        // Players without the bypass permission get blankLines single-space
                        // messages (100 by default), pushing older chat out of view. Bypass
                        // holders get the bypass notice instead.
                        for (int i = 0; i < blankLines; i++) {
                            player.sendMessage(" ");
                        }
                    } else {
                        player.sendMessage(ColorUtils.colorize(bypassMsg));
                    }
                }
            }
            // The broadcast reaches every player after the loop, bypass holders included.
            Bukkit.broadcastMessage(ColorUtils.colorize(message));
        });
    }

    /**
     * Tries three resolvers in order: the custom item parser, then XMaterial name matching, then
     * Bukkit's Material.matchMaterial. An exception from either material lookup moves on or yields
     * null, and null is returned when nothing matches. Callers handle null themselves: stone or
     * barrier fallbacks, or no filler at all.
     */
    private ItemStack resolveItem(String materialName) {
        ItemStack custom = CustomItemParser.parseItem(materialName);
        if (custom != null) return custom;
        try {
            XMaterial xMaterial = XMaterial.matchXMaterial(materialName).orElse(null);
            if (xMaterial != null) {
                return xMaterial.parseItem();
            }
        } catch (Exception ex) {
            // Si XMaterial falla, se intenta con Material de Bukkit
        }
        try {
            Material mat = Material.matchMaterial(materialName);
            return mat != null ? new ItemStack(mat) : null;
        } catch (Exception ex) {
            return null;
        }
    }
}
