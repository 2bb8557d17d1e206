/*
 * Loads join/leave theme settings from a YAML file in the plugin's data folder, keeps each
 * player's chosen theme key in memory, and draws a paged chest GUI for choosing one.
 * reloadSettings turns the config into theme, decoration and button specs, indexed both by key and
 * by page and slot. openPage draws from those indexes, and getTheme plus the isXSlot helpers let a
 * click handler map a clicked slot back to the same specs. getJoinMessage and getLeaveMessage
 * resolve the player's key against the themes, fall back to configured defaults, then fill in
 * placeholders and colors. Choices are written through the plugin's storage provider, and
 * restoreTheme puts stored values back into memory.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.redis.RedisManager;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.CustomItemParser;
import com.cryptomorin.xseries.XMaterial;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Join/Leave theme management (configurable via joinmessages.yml)
 */
public class JoinMessageManager {

    private final Quickchat plugin;
    /**
     * Player UUID to chosen theme key. The sentinel "__DISABLED__" means no join/leave message at
     * all, and an absent entry means the defaults apply. It is a ConcurrentHashMap and survives
     * reload(), unlike the spec maps below, so a key whose design was removed from the config
     * stays here and simply resolves to no theme.
     */
    private final Map<UUID, String> selectedThemes = new ConcurrentHashMap<>();

    private boolean enabled;
    private boolean crossServer;
    private String guiTitle;
    private int guiSize;
    private String defaultJoinMessage;
    private String defaultLeaveMessage;
    private boolean defaultsEnabled;

    /**
     * Theme key to spec. It is rebuilt on every reloadSettings and read by the message lookups and
     * the permission checks.
     */
    private final Map<String, ThemeSpec> themes = new HashMap<>();
    // page -> slot -> theme
    private final Map<Integer, Map<Integer, ThemeSpec>> themesByPage = new HashMap<>();
    /**
     * Decorations keyed by slot. A later section with the same slot replaces an earlier one.
     */
    private final Map<Integer, DecorationSpec> decorations = new HashMap<>();
    /**
     * Decoration painted into every slot before anything else. Only one is kept: if several
     * sections are marked fill, the last one read wins.
     */
    private DecorationSpec fillDecoration = null;

    /**
     * The reset and disable buttons stay null when their config section is absent. Next/previous
     * are always set after reloadSettings, because they fall back to built-in defaults.
     */
    private ButtonSpec resetButton;
    private ButtonSpec disableButton;
    private ButtonSpec nextPageButton;
    private ButtonSpec previousPageButton;

    private File file;
    private FileConfiguration config;

    /**
     * Order matters here: reloadSettings reads the config field that loadConfig assigns.
     */
    public JoinMessageManager(Quickchat plugin) {
        this.plugin = plugin;
        loadConfig();
        reloadSettings();
    }

    private void loadConfig() {
        // Store join/leave theme config inside its own subfolder
        file = new File(plugin.getDataFolder() + "/joinmessages", "joinmessages.yml");
        if (!file.exists()) {
            // Copies the bundled default only when no file exists. The false flag means a server
            // owner's edited file is never overwritten.
            plugin.saveResource("joinmessages/joinmessages.yml", false);
        }
        config = YamlConfiguration.loadConfiguration(file);
    }

    private void reloadSettings() {
        enabled = config.getBoolean("enabled", true);
        crossServer = config.getBoolean("redis.cross-server", false);
        guiTitle = ColorUtils.safeTruncateTitle(ColorUtils.colorize(config.getString("gui-title", "&8Select your Join/Leave Theme")));
        guiSize = config.getInt("gui-size", 27);
        defaultJoinMessage = config.getString("defaults.join", "&e%player_name% joined the game");
        defaultLeaveMessage = config.getString("defaults.leave", "&e%player_name% left the game");
        defaultsEnabled = config.getBoolean("defaults.enabled", true);

        // Clears every derived structure before reading, so designs, decorations or buttons
        // deleted from the YAML vanish on reload instead of lingering.
        themes.clear();
        themesByPage.clear();
        decorations.clear();
        fillDecoration = null;
        resetButton = null;
        disableButton = null;
        nextPageButton = null;
        previousPageButton = null;

        // Load decorations
        ConfigurationSection decoSection = config.getConfigurationSection("items.decorations");
        if (decoSection != null) {
            for (String key : decoSection.getKeys(false)) {
                ConfigurationSection sec = decoSection.getConfigurationSection(key);
                if (sec == null) continue;

                // Support "fill: true" or "slots: ALL"
                boolean isFill = sec.getBoolean("fill", false);
                // Case-insensitive, so "slots: all" and "slots: ALL" both turn the section into
                // the fill decoration, regardless of its fill flag.
                if ("all".equalsIgnoreCase(sec.getString("slots"))) {
                    isFill = true;
                }

                if (isFill) {
                    // Slot -1 marks this spec as the fill. openPage loops over every slot instead
                    // of reading the slot.
                    fillDecoration = new DecorationSpec(
                            sec.getString("name", " "), sec.getString("material", "STAINED_GLASS_PANE"),
                            sec.getInt("data", 0), -1, sec.getStringList("lore")
                    );
                } else {
                    int slot = sec.getInt("slot", -1);
                    // A non-fill decoration without a slot key gets -1 and is silently skipped.
                    if (slot != -1) {
                        DecorationSpec deco = new DecorationSpec(
                                sec.getString("name", " "), sec.getString("material", "STAINED_GLASS_PANE"),
                                sec.getInt("data", 0), slot, sec.getStringList("lore")
                        );
                        decorations.put(slot, deco);
                    }
                }
            }
        }

        // Load buttons
        ConfigurationSection resetSec = config.getConfigurationSection("items.reset");
        if (resetSec != null) {
            resetButton = new ButtonSpec(
                    resetSec.getString("name", "&cReset Theme"),
                    resetSec.getString("material", "BARRIER"),
                    resetSec.getInt("data", 0),
                    resetSec.getInt("slot", 21),
                    resetSec.getStringList("lore")
            );
        }

        ConfigurationSection disableSec = config.getConfigurationSection("items.disable");
        if (disableSec != null) {
            disableButton = new ButtonSpec(
                    disableSec.getString("name", "&4Disable Messages"),
                    disableSec.getString("material", "REDSTONE_BLOCK"),
                    disableSec.getInt("data", 0),
                    disableSec.getInt("slot", 23),
                    disableSec.getStringList("lore")
            );
        }

        ConfigurationSection nextSec = config.getConfigurationSection("items.next-page");
        if (nextSec != null) {
            nextPageButton = new ButtonSpec(
                    nextSec.getString("name", "&aNext Page"),
                    nextSec.getString("material", "ARROW"),
                    nextSec.getInt("data", 0),
                    nextSec.getInt("slot", 26),
                    nextSec.getStringList("lore")
            );
        } else {
            // The default sits in the last slot of the default 27-slot layout. It occupies that
            // slot only on pages where hasNextPage is true.
            nextPageButton = new ButtonSpec("&aNext Page", "ARROW", 0, 26, Collections.singletonList("&7Click to go to the next page."));
        }

        ConfigurationSection prevSec = config.getConfigurationSection("items.previous-page");
        if (prevSec != null) {
            previousPageButton = new ButtonSpec(
                    prevSec.getString("name", "&cPrevious Page"),
                    prevSec.getString("material", "ARROW"),
                    prevSec.getInt("data", 0),
                    prevSec.getInt("slot", 18),
                    prevSec.getStringList("lore")
            );
        } else {
            // The default sits in slot 18, the first slot of the third row of a 27-slot GUI.
            previousPageButton = new ButtonSpec("&cPrevious Page", "ARROW", 0, 18, Collections.singletonList("&7Click to go to the previous page."));
        }

        // Load designs (with page support)
        ConfigurationSection designSection = config.getConfigurationSection("items.designs");
        if (designSection != null) {
            for (String key : designSection.getKeys(false)) {
                ConfigurationSection sec = designSection.getConfigurationSection(key);
                if (sec != null) {
                    // name and the two messages may be null when absent. A null join-message or
                    // leave-message makes the lookups use the default text. Slot defaults to 0 and
                    // page to 1.
                    ThemeSpec spec = new ThemeSpec(
                            key,
                            sec.getString("name"),
                            sec.getString("join-message"),
                            sec.getString("leave-message"),
                            sec.getString("permission"),
                            sec.getString("material", "OAK_SIGN"),
                            sec.getInt("data", 0),
                            sec.getInt("slot"),
                            sec.getInt("page", 1),
                            sec.getStringList("lore"),
                            sec.getString("item-model", null)
                    );
                    themes.put(spec.key, spec);
                    // Example: designs on pages 1 and 3 give page keys {1, 3}. hasNextPage(1) is
                    // then true and page 2 opens with only decorations and buttons.
                    themesByPage.computeIfAbsent(spec.page, k -> new HashMap<>()).put(spec.slot, spec);
                }
            }
        }
    }

    // ==================== Public API ====================

    /**
     * Get join message for a player, or null if disabled.
     */
    public String getJoinMessage(Player player) {
        String selectedKey = selectedThemes.get(player.getUniqueId());
        // A player who chose to disable messages gets null even when defaults are on, so the
        // caller has nothing to broadcast.
        if ("__DISABLED__".equals(selectedKey)) return null;
        
        String message = null;
        // An empty key is treated like no selection and falls through to the default.
        if (selectedKey != null && !selectedKey.isEmpty()) {
            ThemeSpec theme = findThemeByKey(selectedKey);
            if (theme != null) {
                message = theme.joinMessage;
            }
        }
        
        // Reached when there is no selection, when the key matches no loaded theme, or when the
        // theme has no join-message. In each case the default is used only if defaults.enabled is
        // true.
        if (message == null) {
            if (!defaultsEnabled) return null;
            message = defaultJoinMessage;
        }
        
        return formatMessage(message, player);
    }

    /**
     * Get leave message for a player, or null if disabled.
     */
    public String getLeaveMessage(Player player) {
        String selectedKey = selectedThemes.get(player.getUniqueId());
        // Same resolution as getJoinMessage, but using leaveMessage and defaults.leave.
        if ("__DISABLED__".equals(selectedKey)) return null;
        
        String message = null;
        if (selectedKey != null && !selectedKey.isEmpty()) {
            ThemeSpec theme = findThemeByKey(selectedKey);
            if (theme != null) {
                message = theme.leaveMessage;
            }
        }
        
        if (message == null) {
            if (!defaultsEnabled) return null;
            message = defaultLeaveMessage;
        }
        
        return formatMessage(message, player);
    }
    
    /**
     * Linear scan by each spec's key. Since themes is keyed by the same string, the result matches
     * a direct lookup.
     */
    private ThemeSpec findThemeByKey(String key) {
        for (ThemeSpec t : themes.values()) {
            if (t.key.equals(key)) {
                return t;
            }
        }
        return null;
    }
    
    private String formatMessage(String message, Player player) {
        if (message == null) return null;
        // %player_name% is replaced before PlaceholderAPI runs, so it works even when that plugin
        // is absent.
        message = message.replace("%player_name%", player.getName());
        if (plugin.isPlaceholderApiEnabled()) {
            try {
                // Any exception from PlaceholderAPI is swallowed, leaving its placeholders
                // unreplaced while colors are still applied.
                message = me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(player, message);
            } catch (Exception ignored) {}
        }
        message = ColorUtils.colorize(message);
        return message;
    }

    /**
     * Set player's theme and save to storage.
     */
    public void setTheme(Player player, String key) {
        // One key drives both messages: the same key is stored for join and for leave, and both
        // lookups read this single map.
        selectedThemes.put(player.getUniqueId(), key);
        plugin.getStorageProvider().saveJoinMessage(player.getUniqueId(), key);
        plugin.getStorageProvider().saveLeaveMessage(player.getUniqueId(), key);
    }

    /**
     * Clear player's theme and remove from storage.
     */
    public void clearTheme(Player player) {
        // Unlike forgetTheme, this also writes null to storage, so the player returns to the
        // defaults persistently.
        selectedThemes.remove(player.getUniqueId());
        plugin.getStorageProvider().saveJoinMessage(player.getUniqueId(), null);
        plugin.getStorageProvider().saveLeaveMessage(player.getUniqueId(), null);
    }

    /**
     * Restore player's theme in memory (only the join theme is used).
     */
    public void restoreTheme(UUID uuid, String joinTheme, String leaveTheme) {
        // A null or empty stored value leaves any existing in-memory entry untouched rather than
        // removing it.
        if (joinTheme != null && !joinTheme.isEmpty()) {
            selectedThemes.put(uuid, joinTheme);
        }
    }

    /**
     * Forget player's theme in memory.
     */
    public void forgetTheme(UUID uuid) {
        // Memory only; stored values are not touched.
        selectedThemes.remove(uuid);
    }

    /**
     * Check theme permissions.
     * Resets theme if they lost permission for it.
     */
    public void validatePermission(Player player) {
        UUID uuid = player.getUniqueId();
        String theme = selectedThemes.get(uuid);
        
        // No selection and the disabled sentinel need no permission, so they are never reset here.
        if (theme == null || theme.isEmpty() || "__DISABLED__".equals(theme)) return;
        // Holding either of the two catch-all permissions keeps any theme.
        if (player.hasPermission("quickchat.joinmsg.all") || player.hasPermission("quickchat.leavemsg.all")) return;
        
        String perm = getThemePermission(theme);
        // A theme without a permission, or a key that no longer matches a loaded theme, yields
        // null and is kept. Example: a key with permission "x.y", checked for a player lacking
        // "x.y" and both catch-alls, is removed from memory and storage.
        if (perm != null && !player.hasPermission(perm)) {
            selectedThemes.remove(uuid);
            plugin.getStorageProvider().saveJoinMessage(uuid, null);
            plugin.getStorageProvider().saveLeaveMessage(uuid, null);
            plugin.getLogger().info("Reset theme for " + player.getName() + " (lost permission: " + perm + ")");
        }
    }
    
    private String getThemePermission(String themeKey) {
        for (ThemeSpec t : themes.values()) {
            if (t.key.equals(themeKey) && t.permission != null) {
                return t.permission;
            }
        }
        return null;
    }

    // ==================== GUI ====================

    public void openFirstPage(Player player) {
        openPage(player, 1);
    }

    public void openPage(Player player, int pageNumber) {
        // The base GUI permission is checked on every page change, not only on first open.
        if (!player.hasPermission("quickchat.joinmessage")) {
            player.sendMessage(getMessage("no-permission").replace("%permission%", "quickchat.joinmessage"));
            playSound(player, "no-permission");
            return;
        }

        Inventory inv = null;
        boolean isUpdate = false;
        InventoryView openView = player.getOpenInventory();
        // When the player already has one of these GUIs open, it is cleared and refilled in place
        // with the new page number. The title stays as it was, no open sound plays, and
        // updateInventory is used instead of opening a new window.
        if (openView != null && openView.getTopInventory() != null &&
            openView.getTopInventory().getHolder() instanceof MutablePageHolder) {
            inv = openView.getTopInventory();
            ((MutablePageHolder) inv.getHolder()).setPage(pageNumber);
            isUpdate = true;
            inv.clear();
        } else {
            MutablePageHolder holder = new MutablePageHolder(pageNumber);
            inv = Bukkit.createInventory(holder, guiSize, guiTitle);
        }

        // Paint order sets precedence, since setItem overwrites: fill, then fixed decorations,
        // then themes, then reset/disable, then the page arrows. A button sharing a slot with a
        // theme therefore hides it.
        if (fillDecoration != null) {
            ItemStack fill = buildItem(player, fillDecoration.material, fillDecoration.data, fillDecoration.name, fillDecoration.lore);
            // Fills slots 0 to guiSize-1, so guiSize must not exceed the inventory's real size. It
            // matches because both come from the same value.
            for (int i = 0; i < guiSize; i++) {
                inv.setItem(i, fill);
            }
        }

        for (DecorationSpec deco : decorations.values()) {
            inv.setItem(deco.slot, buildItem(player, deco.material, deco.data, deco.name, deco.lore));
        }

        String selected = selectedThemes.get(player.getUniqueId());

        Map<Integer, ThemeSpec> pageThemes = themesByPage.get(pageNumber);
        if (pageThemes != null) {
            for (ThemeSpec spec : pageThemes.values()) {
                // A null selection never equals a key, so no theme is marked when the player has
                // no choice.
                boolean isSelected = spec.key.equals(selected);
                inv.setItem(spec.slot, buildThemeItem(player, spec, isSelected));
            }
        }

        if (resetButton != null) {
            // The reset button shows as selected when the player uses defaults, meaning no entry
            // or an empty key.
            boolean isSelected = selected == null || selected.isEmpty();
            inv.setItem(resetButton.slot, buildButton(player, resetButton, isSelected, "reset"));
        }

        if (disableButton != null) {
            boolean isDisabled = "__DISABLED__".equals(selected);
            inv.setItem(disableButton.slot, buildDisableItem(player, disableButton, isDisabled));
        }

        // Shown on every page above 1, even if the pages below it hold no themes.
        if (hasPreviousPage(pageNumber)) {
            ButtonSpec prevBtn = previousPageButton;
            if (prevBtn != null) {
                inv.setItem(prevBtn.slot, buildItem(player, prevBtn.material, prevBtn.data, prevBtn.name, prevBtn.lore));
            }
        }

        if (hasNextPage(pageNumber)) {
            ButtonSpec nextBtn = nextPageButton;
            if (nextBtn != null) {
                inv.setItem(nextBtn.slot, buildItem(player, nextBtn.material, nextBtn.data, nextBtn.name, nextBtn.lore));
            }
        }

        if (!isUpdate) {
            player.openInventory(inv);
            playSound(player, "open");
        } else {
            player.updateInventory();
        }
    }

    /**
     * Same placeholder and color steps as formatMessage, applied to item names and lore.
     */
    private String formatText(Player player, String text) {
        if (text == null) return null;
        text = text.replace("%player_name%", player.getName());
        if (plugin.isPlaceholderApiEnabled()) {
            try {
                text = me.clip.placeholderapi.PlaceholderAPI.setPlaceholders(player, text);
            } catch (Exception ignored) {}
        }
        return ColorUtils.colorize(text);
    }

    public boolean canSelect(Player player, ThemeSpec spec) {
        // A theme with a null or empty permission is open to everyone. Otherwise either catch-all
        // permission, or the theme's own permission, allows selection.
        if (spec.permission == null || spec.permission.isEmpty()) return true;
        // Check for generic permission
        if (player.hasPermission("quickchat.joinmsg.all") || player.hasPermission("quickchat.leavemsg.all")) return true;
        // Check for specific permission
        return player.hasPermission(spec.permission);
    }

    private ItemStack buildItem(Player player, String material, int data, String name, List<String> lore) {
        // A custom item from CustomItemParser takes priority. Only when it returns null is the
        // name resolved through XMaterial.
        ItemStack parsedItem = CustomItemParser.parseItem(material);

        ItemStack item;
        if (parsedItem != null) {
            item = parsedItem;
        } else {
            // With data > 0 it first tries "material:data", for example "STAINED_GLASS_PANE:7". If
            // that fails it retries the bare name, and an unknown name ends up as STONE.
            java.util.Optional<XMaterial> optType = XMaterial.matchXMaterial(data > 0 ? material + ":" + data : material);
            XMaterial xMat = optType.orElse(null);
            if (xMat == null) {
                xMat = XMaterial.matchXMaterial(material).orElse(XMaterial.STONE);
            }
            item = xMat.parseItem();
            if (item == null) {
                item = new ItemStack(Material.STONE);
            }
            // The amount is forced to 1 only on the XMaterial path. A parsed custom item keeps
            // whatever amount the parser gave it.
            item.setAmount(1);
        }

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Lore is replaced only when the list is non-empty, so a configured-but-empty lore
            // keeps the item's existing lore.
            meta.setDisplayName(formatText(player, name));
            if (lore != null && !lore.isEmpty()) {
                List<String> formatted = new ArrayList<>();
                for (String line : lore) {
                    formatted.add(formatText(player, line));
                }
                meta.setLore(formatted);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Built the same way as buildItem, but the name and lore reflect selection state and
     * permission for this player.
     */
    private ItemStack buildThemeItem(Player player, ThemeSpec spec, boolean isSelected) {
        ItemStack parsedItem = CustomItemParser.parseItem(spec.material);

        ItemStack item;
        if (parsedItem != null) {
            item = parsedItem;
        } else {
            java.util.Optional<XMaterial> optType = XMaterial.matchXMaterial(spec.data > 0 ? spec.material + ":" + spec.data : spec.material);
            XMaterial xMat = optType.orElse(null);
            if (xMat == null) {
                xMat = XMaterial.matchXMaterial(spec.material).orElse(XMaterial.STONE);
            }
            item = xMat.parseItem();
            if (item == null) {
                item = new ItemStack(Material.STONE);
            }
            item.setAmount(1);
        }

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String name = spec.name;
            boolean canSelect = canSelect(player, spec);
            
            // Selected takes precedence over locked, so a theme the player can no longer use still
            // shows a check mark while it remains selected.
            if (isSelected) {
                name = "&a✔ " + name;
            } else if (!canSelect) {
                name = "&c❌ " + name;
            }
            
            meta.setDisplayName(formatText(player, name));
            
            // Rebuild lore with selection status
            List<String> loreList = new ArrayList<>();
            if (spec.lore != null) {
                for (String line : spec.lore) {
                    loreList.add(formatText(player, line));
                }
            }
            
            // Add status line
            if (isSelected) {
                String status = config.getString("messages.status-selected", "&a&l✔ SELECTED");
                loreList.add(formatText(player, status));
            } else {
                if (canSelect) {
                    String status = config.getString("messages.status-click-to-select", "&a⚡ Click to select");
                    loreList.add(formatText(player, status));
                } else {
                    String status = config.getString("messages.status-locked", "&c❌ Locked");
                    loreList.add(formatText(player, status));
                }
            }
            
            meta.setLore(loreList);
            
            // Apply custom item model if specified
            if (spec.itemModel != null) {
                CustomItemParser.applyItemModel(meta, spec.itemModel);
            }
            
            if (isSelected) {
                // A hidden enchantment gives the selected item a glow without showing enchantment
                // text.
                meta.addEnchant(Enchantment.DURABILITY, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The type chooses the unselected status line: "reset" and "disable" each have one, and any
     * other type gets none.
     */
    private ItemStack buildButton(Player player, ButtonSpec spec, boolean isSelected, String type) {
        ItemStack parsedItem = CustomItemParser.parseItem(spec.material);

        ItemStack item;
        if (parsedItem != null) {
            item = parsedItem;
        } else {
            java.util.Optional<XMaterial> optType = XMaterial.matchXMaterial(spec.data > 0 ? spec.material + ":" + spec.data : spec.material);
            XMaterial xMat = optType.orElse(null);
            if (xMat == null) {
                xMat = XMaterial.matchXMaterial(spec.material).orElse(XMaterial.STONE);
            }
            item = xMat.parseItem();
            if (item == null) {
                item = new ItemStack(Material.STONE);
            }
            item.setAmount(1);
        }

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String displayName = spec.name;
            if (isSelected) {
                displayName = "&a✔ " + displayName;
            }
            meta.setDisplayName(formatText(player, displayName));
            
            // Rebuild lore with selection status
            List<String> loreList = new ArrayList<>();
            if (spec.lore != null) {
                for (String line : spec.lore) {
                    loreList.add(formatText(player, line));
                }
            }
            
            // Add status line
            if (isSelected) {
                String status = config.getString("messages.status-selected", "&a&l✔ SELECTED");
                loreList.add(formatText(player, status));
            } else {
                // Only "reset" is passed here; the disable button is drawn by buildDisableItem
                // instead.
                if ("reset".equals(type)) {
                    String status = config.getString("messages.status-click-to-reset", "&a⚡ Click to reset");
                    loreList.add(formatText(player, status));
                } else if ("disable".equals(type)) {
                    String status = config.getString("messages.status-click-to-disable", "&a⚡ Click to disable");
                    loreList.add(formatText(player, status));
                }
            }
            
            meta.setLore(loreList);
            if (isSelected) {
                meta.addEnchant(Enchantment.DURABILITY, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    // ==================== Click Handling ====================

    public ThemeSpec getTheme(int page, int slot) {
        // Returns null for empty pages and for slots holding no theme, which is also the case for
        // decoration and button slots.
        Map<Integer, ThemeSpec> pageThemes = themesByPage.get(page);
        return pageThemes != null ? pageThemes.get(slot) : null;
    }

    public boolean isResetSlot(int slot) {
        return resetButton != null && resetButton.slot == slot;
    }

    public boolean isDisableSlot(int slot) {
        return disableButton != null && disableButton.slot == slot;
    }

    public boolean isNextSlot(int slot) {
        return nextPageButton != null && nextPageButton.slot == slot;
    }

    public boolean isPreviousSlot(int slot) {
        return previousPageButton != null && previousPageButton.slot == slot;
    }

    public boolean hasPreviousPage(int currentPage) {
        // Page 1 is the first page; pages are 1-based.
        return currentPage > 1;
    }

    public boolean hasNextPage(int currentPage) {
        // True when any page number above the current one has at least one design, even if pages
        // in between are empty.
        for (Integer page : themesByPage.keySet()) {
            if (page > currentPage) {
                return true;
            }
        }
        return false;
    }

    // ==================== Utility ====================

    public void playSound(Player player, String type) {
        // Reads sounds.<type>. A missing or empty entry plays nothing.
        String soundName = config.getString("sounds." + type);
        if (soundName == null || soundName.isEmpty()) return;
        try {
            // Upper-cased to match enum constant names. An unknown name throws
            // IllegalArgumentException, which is caught, so nothing plays.
            Sound sound = Sound.valueOf(soundName.toUpperCase());
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (IllegalArgumentException ignored) {}
    }

    public String getMessage(String key) {
        String message = config.getString("messages." + key);
        // When messages.<key> is missing, the key itself is returned colorized, with no prefix.
        if (message == null) return ColorUtils.colorize(key);
        // The prefix defaults to empty, so an unset prefix adds nothing.
        String prefix = config.getString("messages.prefix", "");
        return ColorUtils.colorize(prefix + message);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isCrossServerActive() {
        // Needs the manager enabled, the redis.cross-server flag, and a non-null, enabled Redis
        // manager from the plugin.
        if (!enabled || !crossServer) return false;
        RedisManager rm = plugin.getRedisManager();
        return rm != null && rm.isEnabled();
    }

    public boolean isCrossServer() {
        return isCrossServerActive();
    }


    public String getSelectedTheme(Player player) {
        return selectedThemes.get(player.getUniqueId());
    }

    private ItemStack buildDisableItem(Player player, ButtonSpec spec, boolean isDisabled) {
        // isDisabled picks the inactive-* settings. These show the state the player is in now, not
        // the action a click would take.
        String materialKey = isDisabled
                ? config.getString("items.disable.inactive-material", "REDSTONE_BLOCK")
                : config.getString("items.disable.active-material", "EMERALD_BLOCK");
        int data = isDisabled
                ? config.getInt("items.disable.inactive-data", 0)
                : config.getInt("items.disable.active-data", 0);
        String name = isDisabled
                ? config.getString("items.disable.inactive-name", "&c&lMessages: Disabled")
                : config.getString("items.disable.active-name", "&a&lMessages: Enabled");
        List<String> lore = isDisabled
                ? config.getStringList("items.disable.inactive-lore")
                : config.getStringList("items.disable.active-lore");
        // Falls back to the lore from the disable button's own section when the state-specific
        // lore is empty. Apart from this lore, the spec passed in is not used for the item.
        if (lore == null || lore.isEmpty()) {
            lore = spec.lore;
        }

        ItemStack parsedItem = CustomItemParser.parseItem(materialKey);
        ItemStack item;
        if (parsedItem != null) {
            item = parsedItem;
        } else {
            java.util.Optional<XMaterial> optType = XMaterial.matchXMaterial(data > 0 ? materialKey + ":" + data : materialKey);
            XMaterial xMat = optType.orElse(null);
            if (xMat == null) {
                xMat = XMaterial.matchXMaterial(materialKey).orElse(XMaterial.STONE);
            }
            item = xMat.parseItem();
            if (item == null) {
                item = new ItemStack(Material.STONE);
            }
            item.setAmount(1);
        }

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(formatText(player, name));
            List<String> formatted = new ArrayList<>();
            if (lore != null) {
                for (String line : lore) {
                    formatted.add(formatText(player, line));
                }
            }
            // Lore is always set, even empty, replacing whatever lore a parsed custom item
            // carried.
            meta.setLore(formatted);
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * Re-reads the file from disk and rebuilds every spec. Player selections in memory are kept.
     */
    public void reload() {
        loadConfig();
        reloadSettings();
    }

    // ==================== Data Records ====================

    public static class ThemeSpec {
        /**
         * Public because getTheme hands specs to click handling. key is the YAML section name
         * under items.designs.
         */
        public final String key, name, joinMessage, leaveMessage, permission, material;
        public final int data, slot, page;
        public final List<String> lore;
        public final String itemModel;

        public ThemeSpec(String key, String name, String joinMessage, String leaveMessage, String permission, String material,
                         int data, int slot, int page, List<String> lore, String itemModel) {
            this.key = key;
            this.name = name;
            this.joinMessage = joinMessage;
            this.leaveMessage = leaveMessage;
            this.permission = permission;
            this.material = material;
            this.data = data;
            this.slot = slot;
            this.page = page;
            this.lore = lore;
            this.itemModel = itemModel;
        }
    }

    /**
     * Used for the reset, disable and page buttons; slot decides both where the button is drawn
     * and which click the isXSlot methods match.
     */
    static class ButtonSpec {
        final String name, material;
        final int data, slot;
        final List<String> lore;

        ButtonSpec(String name, String material, int data, int slot, List<String> lore) {
            this.name = name;
            this.material = material;
            this.data = data;
            this.slot = slot;
            this.lore = lore;
        }
    }

    /**
     * Slot -1 marks the fill decoration; any other value is a fixed slot.
     */
    static class DecorationSpec {
        final String name, material;
        final int data, slot;
        final List<String> lore;

        DecorationSpec(String name, String material, int data, int slot, List<String> lore) {
            this.name = name;
            this.material = material;
            this.data = data;
            this.slot = slot;
            this.lore = lore;
        }
    }
}
