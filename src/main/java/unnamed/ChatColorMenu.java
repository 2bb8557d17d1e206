/*
 * Builds a paged chest menu from colors/chatcolors.yml in which players pick one chat color and
 * toggle chat styles. Each player's choices are kept in memory, and every change is written to the
 * plugin's storage provider. The constructor and reload() read the file and rebuild the item
 * tables. openPage() draws those tables into an inventory, and the lookup methods answer which
 * item sits at a clicked page and slot. restorePlayerData() fills the memory maps from stored
 * data, and revalidatePermissions() removes choices whose configured permission the player has
 * lost.
 */
package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.ixlanor.quickchat.Quickchat;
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
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ChatColorMenu {

    private final Quickchat plugin;
    /**
     * Chosen color key per player; a missing entry means no color, which getColor() reports as an
     * empty string.
     */
    private final Map<UUID, String> playerColors = new ConcurrentHashMap<>();
    /**
     * Enabled style keys per player; getStyles() hands out the stored set itself, so changes to
     * that set land directly in this map.
     */
    private final Map<UUID, Set<String>> playerStyles = new ConcurrentHashMap<>();

    private String menuTitle;
    private int menuSize;
    /**
     * Page number to slot to item, holding both decorations and color entries; a later entry for
     * the same page and slot replaces the earlier one, so colors, read after decorations, win a
     * shared slot.
     */
    private Map<Integer, Map<Integer, MenuItem>> menuItems = new HashMap<>();
    private MenuItem resetItem;
    private MenuItem nextPageItem, prevPageItem;
    private MenuItem fillItem;

    private final Map<Integer, Map<Integer, StyleItem>> styleItems = new HashMap<>();
    /**
     * Styles with no page key, by slot; openPage() draws these on every page.
     */
    private final Map<Integer, StyleItem> unpagedStyleItems = new HashMap<>();

    private File colorsFile;
    private FileConfiguration config;

    public ChatColorMenu(Quickchat plugin) {
        this.plugin = plugin;
        loadConfigFile();
        loadItems();
    }

    private void loadConfigFile() {
        colorsFile = new File(plugin.getDataFolder() + "/colors", "chatcolors.yml");
        if (!colorsFile.exists()) {
            // Copies the bundled default out of the plugin jar on first run without overwriting,
            // so the load below has a file to read.
            plugin.saveResource("colors/chatcolors.yml", false);
        }
        config = YamlConfiguration.loadConfiguration(colorsFile);
    }

    private void loadItems() {
        FileConfiguration cfg = config;
        menuTitle = ColorUtils.safeTruncateTitle(ColorUtils.colorize(cfg.getString("gui-title", "§8Chat Colors")));
        // Size defaults to 45, five rows of nine slots.
        menuSize = cfg.getInt("gui-size", 45);

        // The tables are emptied so a reload does not keep entries that were removed from the
        // file.
        menuItems.clear();
        styleItems.clear();
        unpagedStyleItems.clear();

        ConfigurationSection decorations = cfg.getConfigurationSection("items.decorations");
        if (decorations != null) {
            for (String key : decorations.getKeys(false)) {
                ConfigurationSection sec = decorations.getConfigurationSection(key);
                if (sec == null) continue;

                // A decoration is the background fill when it sets fill: true or slots: all; each
                // such decoration replaces fillItem, so the last one read is used.
                boolean isFill = sec.getBoolean("fill", false);
                String slotsStr = sec.getString("slots");
                if ("all".equalsIgnoreCase(slotsStr)) {
                    isFill = true;
                }

                if (isFill) {
                    fillItem = new MenuItem(sec.getString("name"), null, null, sec.getString("material"), sec.getInt("data", 0), -1, -1, sec.getStringList("lore"));
                    continue;
                }

                // A slots list places the decoration in several spots, otherwise a single slot key
                // is used; with neither, the list stays empty and nothing is placed.
                List<Integer> slots = sec.getIntegerList("slots");
                if (slots == null || slots.isEmpty()) {
                    int singleSlot = sec.getInt("slot", -1);
                    if (singleSlot != -1) {
                        slots = Collections.singletonList(singleSlot);
                    }
                }

                int page = sec.getInt("page", 1);
                sec.getBoolean("all-pages", false);

                for (Integer slot : slots) {
                    MenuItem item = new MenuItem(sec.getString("name"), null, null, sec.getString("material"), sec.getInt("data", 0), slot, page, sec.getStringList("lore"));
                    menuItems.computeIfAbsent(page, k -> new HashMap<>()).put(item.slot, item);
                }
            }
        }

        ConfigurationSection colorsSec = cfg.getConfigurationSection("items.colors");
        if (colorsSec != null) {
            for (String code : colorsSec.getKeys(false)) {
                ConfigurationSection sec = colorsSec.getConfigurationSection(code);
                if (sec == null) continue;

                // Color entries take slot 0 and page 1 when those keys are missing; the color
                // string is what findColorPermission() compares stored color keys against.
                MenuItem item = new MenuItem(sec.getString("name"), sec.getString("color"), sec.getString("permission"), sec.getString("material"), sec.getInt("data", 0), sec.getInt("slot"), sec.getInt("page", 1), sec.getStringList("lore"));
                menuItems.computeIfAbsent(item.page, k -> new HashMap<>()).put(item.slot, item);
            }
        }

        ConfigurationSection stylesSec = cfg.getConfigurationSection("items.styles");
        if (stylesSec != null) {
            for (String code : stylesSec.getKeys(false)) {
                ConfigurationSection sec = stylesSec.getConfigurationSection(code);
                if (sec == null) continue;
                StyleItem si = new StyleItem(sec.getString("name"), sec.getString("style"), sec.getString("permission"), sec.getString("material"), sec.getInt("data", 0), sec.getInt("slot"), sec.getInt("page", 2), sec.getStringList("lore"));
                // The page default of 2 only fills the field; placement depends on whether the key
                // exists. Example: a style with slot 31 and no page key goes to unpagedStyleItems
                // and shows at slot 31 on page 1, page 2 and every other page.
                if (sec.contains("page")) {
                    styleItems.computeIfAbsent(si.page, k -> new HashMap<>()).put(si.slot, si);
                } else {
                    unpagedStyleItems.put(si.slot, si);
                }
            }
        }

        ConfigurationSection resetSec = cfg.getConfigurationSection("items.reset");
        if (resetSec != null) {
            // Reset is tagged page 1, but openPage() places it on every page.
            resetItem = new MenuItem(resetSec.getString("name"), null, null, resetSec.getString("material"), resetSec.getInt("data", 0), resetSec.getInt("slot"), 1, resetSec.getStringList("lore"));
        }

        ConfigurationSection nextSec = cfg.getConfigurationSection("items.next-page");
        if (nextSec != null) {
            // Page buttons carry page 0; only their slot is used, by openPage() and the slot
            // checks.
            nextPageItem = new MenuItem(nextSec.getString("name"), null, null, nextSec.getString("material"), nextSec.getInt("data", 0), nextSec.getInt("slot"), 0, nextSec.getStringList("lore"));
        }

        ConfigurationSection prevSec = cfg.getConfigurationSection("items.previous-page");
        if (prevSec != null) {
            prevPageItem = new MenuItem(prevSec.getString("name"), null, null, prevSec.getString("material"), prevSec.getInt("data", 0), prevSec.getInt("slot"), 0, prevSec.getStringList("lore"));
        }
    }

    public String getColor(Player player) {
        return playerColors.containsKey(player.getUniqueId()) ? playerColors.get(player.getUniqueId()) : "";
    }

    public void setColor(Player player, String colorKey) {
        // The memory map is updated first, then the choice is saved through the storage provider.
        playerColors.put(player.getUniqueId(), colorKey);
        plugin.getStorageProvider().savePlayerColor(player.getUniqueId(), colorKey);
    }

    public void resetPlayer(Player player) {
        playerColors.remove(player.getUniqueId());
        playerStyles.remove(player.getUniqueId());
        // Both choices are cleared in memory, and a null color and an empty style set are written
        // to storage.
        plugin.getStorageProvider().savePlayerColor(player.getUniqueId(), null);
        plugin.getStorageProvider().savePlayerStyles(player.getUniqueId(), new HashSet<>());
    }

    public Set<String> getStyles(Player player) {
        // For a player with no entry this returns a new empty set that is not yet in the map.
        return playerStyles.containsKey(player.getUniqueId()) ? playerStyles.get(player.getUniqueId()) : new HashSet<>();
    }

    public void toggleStyle(Player player, String styleKey) {
        Set<String> styles = getStyles(player);
        if (styles.contains(styleKey)) styles.remove(styleKey);
        else styles.add(styleKey);
        // The put matters only for the new set from getStyles(); an existing set is the same
        // object. Example: toggling a style twice adds then removes it, leaving an empty set that
        // stays stored.
        playerStyles.put(player.getUniqueId(), styles);
        plugin.getStorageProvider().savePlayerStyles(player.getUniqueId(), styles);
    }

    /**
     * Loads stored data without saving it back; a null argument leaves any existing entry for that
     * player untouched.
     */
    public void restorePlayerData(UUID uuid, String colorKey, Set<String> styles) {
        if (colorKey != null) {
            playerColors.put(uuid, colorKey);
        }
        if (styles != null) {
            playerStyles.put(uuid, styles);
        }
    }

    public void removePlayerData(UUID uuid) {
        // Only the memory entries are dropped; nothing is written to storage.
        playerColors.remove(uuid);
        playerStyles.remove(uuid);
    }

    public void openPage(Player player, int page) {
        // Without quickchat.menucolors the player gets the no-permission message and sound, and no
        // inventory opens.
        if (!player.hasPermission("quickchat.menucolors")) {
            player.sendMessage(getMessage("no-permission").replace("%permission%", "quickchat.menucolors"));
            playSound(player, "no-permission");
            return;
        }

        Inventory inv = Bukkit.createInventory(new PageHolder(page), menuSize, menuTitle);

        // Drawing order sets precedence: fill, then page items, unpaged styles, paged styles,
        // reset and the page buttons, each later setItem replacing whatever is in that slot.
        if (fillItem != null) {
            for (int i = 0; i < menuSize; i++) {
                inv.setItem(i, buildItem(fillItem));
            }
        }

        Map<Integer, MenuItem> pageItems = menuItems.getOrDefault(page, new HashMap<>());
        for (MenuItem it : pageItems.values()) {
            inv.setItem(it.slot, buildItem(it));
        }

        Map<Integer, StyleItem> pageStyles = styleItems.getOrDefault(page, new HashMap<>());
        // This local hides the field of the same name; it holds the viewer's enabled style keys,
        // which decide each style item's enabled look.
        Set<String> playerStyles = getStyles(player);

        for (StyleItem si : unpagedStyleItems.values()) {
            boolean enabled = playerStyles.contains(si.style);
            inv.setItem(si.slot, buildStyleItem(si, enabled));
        }

        for (StyleItem si : pageStyles.values()) {
            boolean enabled = playerStyles.contains(si.style);
            inv.setItem(si.slot, buildStyleItem(si, enabled));
        }

        if (resetItem != null) inv.setItem(resetItem.slot, buildItem(resetItem));
        // Next appears only when page + 1 has decorations, colors or paged styles; previous
        // appears from page 2 up.
        if (nextPageItem != null && hasPageAfter(page)) inv.setItem(nextPageItem.slot, buildItem(nextPageItem));
        if (prevPageItem != null && page > 1) inv.setItem(prevPageItem.slot, buildItem(prevPageItem));

        player.openInventory(inv);
        playSound(player, "open");
    }

    public void open(Player player) { openPage(player, 1); }

    public String getMessage(String key) {
        String msg = config.getString("messages." + key);
        // A missing message returns the key itself, colorized and without the prefix.
        if (msg == null) return ColorUtils.colorize(key);
        String prefix = config.getString("messages.prefix", "");
        // The prefix, empty if unset, is placed before the message, and the two are colorized
        // together.
        return ColorUtils.colorize(prefix + msg);
    }

    private ItemStack buildItem(MenuItem item) {
        ItemStack stack = CustomItemParser.parseItem(item.material);
        
        if (stack == null) {
            // If the custom parser gives nothing, a positive data value is tried as material:data
            // (material X with data 3 tries "X:3"). Next come the plain name and then STONE, and
            // finally a bare Material.STONE stack if XMaterial cannot build an item.
            XMaterial xmat = XMaterial.matchXMaterial(item.data > 0 ? item.material + ":" + item.data : item.material).orElse(null);
            if (xmat == null) xmat = XMaterial.matchXMaterial(item.material).orElse(XMaterial.STONE);
            stack = xmat.parseItem();
            if (stack == null) stack = new ItemStack(Material.STONE);
            stack.setAmount(1);
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtils.colorize(item.displayName));
            if (item.lore != null) meta.setLore(colorizeLines(item.lore));
            // Attribute lines are hidden so the tooltip shows only the configured name and lore.
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private ItemStack buildStyleItem(StyleItem si, boolean enabled) {
        // Same material fallback chain as buildItem().
        ItemStack stack = CustomItemParser.parseItem(si.material);
        
        if (stack == null) {
            XMaterial xmat = XMaterial.matchXMaterial(si.data > 0 ? si.material + ":" + si.data : si.material).orElse(null);
            if (xmat == null) xmat = XMaterial.matchXMaterial(si.material).orElse(XMaterial.STONE);
            stack = xmat.parseItem();
            if (stack == null) stack = new ItemStack(Material.STONE);
            stack.setAmount(1);
        }

        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            // The %status% placeholder in the lore is replaced by the "enabled" or "disabled"
            // message, without the chat prefix.
            String statusKey = enabled ? "enabled" : "disabled";
            String status = ColorUtils.colorize(config.getString("messages." + statusKey, statusKey));
            meta.setDisplayName(ColorUtils.colorize(si.displayName));
            if (si.lore != null) {
                List<String> lore = new ArrayList<>(si.lore);
                for (int i = 0; i < lore.size(); i++) lore.set(i, lore.get(i).replace("%status%", status));
                meta.setLore(colorizeLines(lore));
            }
            if (enabled) {
                // An enabled style gets this enchantment at level 1 with level limits ignored, and
                // HIDE_ENCHANTS hides its line, so the item glows without extra text.
                meta.addEnchant(Enchantment.DURABILITY, 1, true);
                meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
            }
            meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES);
            stack.setItemMeta(meta);
        }
        return stack;
    }

    private List<String> colorizeLines(List<String> lines) {
        List<String> out = new ArrayList<>();
        for (String s : lines) out.add(ColorUtils.colorize(s));
        return out;
    }

    public MenuItem getMenuItem(int page, int slot) {
        // A missing page yields an empty map and so null; decorations also come back from here,
        // with a null color.
        Map<Integer, MenuItem> pageItems = menuItems.getOrDefault(page, new HashMap<>());
        return pageItems.get(slot);
    }

    public StyleItem getStyleItem(int page, int slot) {
        Map<Integer, StyleItem> pageStyles = styleItems.getOrDefault(page, new HashMap<>());
        // A paged style at this slot wins over an unpaged one, matching openPage(), which draws
        // paged styles last.
        StyleItem item = pageStyles.get(slot);
        return item != null ? item : unpagedStyleItems.get(slot);
    }

    public boolean isNextPageSlot(int slot) { return nextPageItem != null && nextPageItem.slot == slot; }
    public boolean isPrevPageSlot(int slot) { return prevPageItem != null && prevPageItem.slot == slot; }
    public boolean isResetSlot(int slot) { return resetItem != null && resetItem.slot == slot; }

    public boolean hasPageAfter(int page) {
        // Only the very next page is checked, so with entries on pages 1 and 3 page 1 shows no
        // next button; unpaged styles never make a page count.
        return menuItems.containsKey(page + 1) || styleItems.containsKey(page + 1);
    }

    public void playSound(Player player, String soundKey) {
        String name = config.getString("sounds." + soundKey);
        // An unset or empty sounds.<key> means silence, and a name that is not a Sound constant is
        // swallowed by the catch below.
        if (name == null || name.isEmpty()) return;
        try {
            Sound sound = Sound.valueOf(name.toUpperCase(Locale.ROOT));
            player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
        } catch (IllegalArgumentException ignored) {}
    }

    public void revalidatePermissions(Player player) {
        UUID uuid = player.getUniqueId();
        
        String currentColor = playerColors.get(uuid);
        if (currentColor != null && !currentColor.isEmpty()) {
            // Holders of quickchat.menucolors.all keep any color, and a color with no
            // permission-bearing menu entry is kept too.
            if (!player.hasPermission("quickchat.menucolors.all")) {
                String requiredPerm = findColorPermission(currentColor);
                if (requiredPerm != null && !player.hasPermission(requiredPerm)) {
                    playerColors.remove(uuid);
                    // Only the saved color is cleared; the styles are checked below.
                    plugin.getStorageProvider().savePlayerColor(uuid, null);
                    plugin.getLogger().info("Reset chat color for " + player.getName() + " (lost permission: " + requiredPerm + ")");
                }
            }
        }
        
        Set<String> currentStyles = playerStyles.get(uuid);
        if (currentStyles != null && !currentStyles.isEmpty()) {
            if (!player.hasPermission("quickchat.styles.all")) {
                // Offending styles are collected first so the set is not changed while it is being
                // iterated; quickchat.styles.all skips the check.
                Set<String> stylesToRemove = new HashSet<>();
                for (String style : currentStyles) {
                    String requiredPerm = findStylePermission(style);
                    if (requiredPerm != null && !player.hasPermission(requiredPerm)) {
                        stylesToRemove.add(style);
                    }
                }
                if (!stylesToRemove.isEmpty()) {
                    // currentStyles is the stored set, so this edits the map entry in place; the
                    // put and save keep memory and storage in step.
                    currentStyles.removeAll(stylesToRemove);
                    playerStyles.put(uuid, currentStyles);
                    plugin.getStorageProvider().savePlayerStyles(uuid, currentStyles);
                    plugin.getLogger().info("Removed " + stylesToRemove.size() + " styles for " + player.getName() + " (lost permissions)");
                }
            }
        }
    }

    private String findColorPermission(String colorCode) {
        // Returns the permission of the first matching color item in HashMap iteration order, so
        // when two entries share a color with different permissions, either one may be returned.
        for (Map<Integer, MenuItem> pageItems : menuItems.values()) {
            for (MenuItem item : pageItems.values()) {
                if (item.color != null && item.color.equals(colorCode) && item.permission != null) {
                    return item.permission;
                }
            }
        }
        return null;
    }

    private String findStylePermission(String styleCode) {
        // Paged styles are searched before unpaged ones.
        for (Map<Integer, StyleItem> pageStyles : styleItems.values()) {
            for (StyleItem item : pageStyles.values()) {
                if (item.style != null && item.style.equals(styleCode) && item.permission != null) {
                    return item.permission;
                }
            }
        }
        for (StyleItem item : unpagedStyleItems.values()) {
            if (item.style != null && item.style.equals(styleCode) && item.permission != null) {
                return item.permission;
            }
        }
        return null;
    }

    /**
     * Re-reads the file from disk and rebuilds the tables; players' chosen colors and styles are
     * left as they are.
     */
    public void reload() { loadConfigFile(); loadItems(); }

    /**
     * Holder for one configured entry; color and permission are null for decorations, reset and
     * page buttons, page is -1 for the fill item and 0 for page buttons.
     */
    public static class MenuItem {
        public String displayName;
        public String color;
        public String permission;
        public String material;
        public int data;
        public int slot;
        public int page;
        public List<String> lore;
        public MenuItem(String displayName, String color, String permission, String material, int data, int slot, int page, List<String> lore) {
            this.displayName = displayName; this.color = color; this.permission = permission; this.material = material; this.data = data; this.slot = slot; this.page = page; this.lore = lore;
        }
    }
    public static class StyleItem {
        public String displayName;
        public String style;
        public String permission;
        public String material;
        public int data;
        public int slot;
        public int page;
        public List<String> lore;
        public StyleItem(String displayName, String style, String permission, String material, int data, int slot, int page, List<String> lore) {
            this.displayName = displayName; this.style = style; this.permission = permission; this.material = material; this.data = data; this.slot = slot; this.page = page; this.lore = lore;
        }
    }
}
