/*
 * Turns placeholders in a chat message into interactive chat components. An item placeholder
 * becomes the held item's name with an item-style hover tooltip. Inventory and ender chest
 * placeholders become clickable links that run "/qcview <id>" and open a GUI built from a stored
 * snapshot. Settings come from chatitem.yml through loadConfig, and buildMessage is the
 * per-message entry point; it fills a shared concurrent snapshot map that openSnapshot later
 * reads. Snapshots are pruned after five minutes or beyond 200 entries, are published as JSON when
 * the plugin's Redis manager is enabled, and can be rebuilt through restoreSnapshot.
 */
package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.ixlanor.quickchat.Quickchat;
import org.json.JSONArray;
import org.json.JSONObject;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.CustomItemParser;
import com.cryptomorin.xseries.XMaterial;
import com.cryptomorin.xseries.profiles.builder.XSkull;
import com.cryptomorin.xseries.profiles.gameprofile.MojangGameProfile;
import com.cryptomorin.xseries.profiles.objects.Profileable;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ChatItemManager {

    private final Quickchat plugin;

    private FileConfiguration config;
    private File chatItemFile;

    private boolean chatItemEnabled;
    private List<String> itemPlaceholders;
    private String itemFormat;
    private String emptyItemMessage;
    private String itemPermission;

    private String fallbackDisplayName;
    private String fallbackLore;
    private String expiredMessage;

    private boolean inventoryEnabled;
    private List<String> inventoryPlaceholders;
    private String inventoryFormat;
    private List<String> inventoryHover;
    private String inventoryGuiTitle;
    private String inventoryPermission;

    private boolean enderChestEnabled;
    private List<String> enderChestPlaceholders;
    private String enderChestFormat;
    private List<String> enderChestHover;
    private String enderChestGuiTitle;
    private String enderChestPermission;

    private String itemNoPermissionMessage;
    private String inventoryNoPermissionMessage;
    private String enderChestNoPermissionMessage;

    private ItemStack fillerItem;

    /**
     * Maps each snapshot id, eight hex characters from a random UUID, to its captured contents.
     * The snapshot methods and restoreSnapshot write to it, and openSnapshot reads it. Entries are
     * removed only by pruneSnapshots, which runs when a new local snapshot is taken, or by
     * openSnapshot when it meets an expired or unknown id. ConcurrentHashMap iterators are weakly
     * consistent, so pruning does not throw while other calls write.
     */
    private final ConcurrentHashMap<String, InventorySnapshot> snapshots = new ConcurrentHashMap<>();

    /**
     * The static flags and Method handles below are resolved once, by probing the running server
     * API with reflection; a null handle or a false flag means the feature is absent, and callers
     * then take their older-API branch.
     */
    private static final boolean offHandSupported;
    /**
     * Matches only colour codes (0-9, a-f) written with either § or &; describeItemName uses it to
     * decide whether a custom name already carries its own colour, and format codes such as &l do
     * not count.
     */
    private static final Pattern legacyColorPattern = Pattern.compile("(?i)[§&][0-9a-f]");
    /**
     * Matches one colour or format code that sits directly before the literal {name} token, so
     * buildItemComponent can drop it and let the item's rarity colour apply; for "&8[&b{name}&8]"
     * it removes "&b", leaving "&8[{name}&8]".
     */
    private static final Pattern formatCodePattern = Pattern.compile("(?i)[§&][0-9a-fA-Fk-orK-OR](?=\\{name\\})");
    private static final Method appendArrayMethod;
    private static final Method appendSingleMethod;
    private static final Method getKeyMethod;
    private static final Method keyNameMethod;
    private static final boolean mainHandSupported;

    /**
     * Maps pre-namespaced Bukkit enchantment names, lowercased, to modern key names, so
     * enchantKeyName can feed both spellings into one display table; for example "damage_all"
     * becomes "sharpness".
     */
    private static final Map<String, String> legacyEnchantNames = new HashMap<>();
    /**
     * Display text keyed by modern key name; any key missing here is title-cased by
     * enchantDisplayName instead.
     */
    private static final Map<String, String> enchantDisplayNames = new HashMap<>();
    /**
     * Tooltip order for enchantments, compared by list index in sortedEnchantments; names that are
     * not in this list sort after all listed ones.
     */
    private static final List<String> enchantOrder;
    static {
        boolean supported;
        try {
            // getMethod throws NoSuchMethodException when the API has no off-hand accessor, so
            // reaching the next line proves the method exists.
            PlayerInventory.class.getMethod("getItemInOffHand");
            supported = true;
        } catch (Exception e) {
            supported = false;
        }
        offHandSupported = supported;

        Method arrayAppend = null;
        try {
            // Both append overloads are looked up here; appendComponents uses the array overload
            // first, then the single-component one, then a plain legacy-text append when neither
            // was found.
            arrayAppend = ComponentBuilder.class.getMethod("append", BaseComponent[].class);
        } catch (Exception ignored) {
        }
        appendArrayMethod = arrayAppend;

        Method singleAppend = null;
        try {
            singleAppend = ComponentBuilder.class.getMethod("append", BaseComponent.class);
        } catch (Exception ignored) {
        }
        appendSingleMethod = singleAppend;

        Method getKey = null;
        try {
            getKey = Enchantment.class.getMethod("getKey");
        } catch (Exception ignored) {
        }
        getKeyMethod = getKey;

        Method keyStrMethod = null;
        if (getKeyMethod != null) {
            try {
                // A sample key is taken from a concrete enchantment so that the key's runtime
                // class can be asked for its own getKey, which returns the key string without its
                // namespace; any failure leaves keyNameMethod null, and getEnchantName then falls
                // back to the legacy name.
                Object sampleKey = getKeyMethod.invoke(Enchantment.DURABILITY);
                keyStrMethod = sampleKey.getClass().getMethod("getKey");
            } catch (Exception ignored) {
            }
        }
        keyNameMethod = keyStrMethod;

        boolean mainHandExists;
        try {
            PlayerInventory.class.getMethod("getItemInMainHand");
            mainHandExists = true;
        } catch (Exception e) {
            mainHandExists = false;
        }
        mainHandSupported = mainHandExists;

        legacyEnchantNames.put("damage_all", "sharpness");
        legacyEnchantNames.put("damage_undead", "smite");
        legacyEnchantNames.put("damage_arthropods", "bane_of_arthropods");
        legacyEnchantNames.put("dig_speed", "efficiency");
        legacyEnchantNames.put("durability", "unbreaking");
        legacyEnchantNames.put("loot_bonus_mobs", "looting");
        legacyEnchantNames.put("loot_bonus_blocks", "fortune");
        legacyEnchantNames.put("protection_environmental", "protection");
        legacyEnchantNames.put("protection_explosions", "blast_protection");
        legacyEnchantNames.put("protection_fall", "feather_falling");
        legacyEnchantNames.put("protection_fire", "fire_protection");
        legacyEnchantNames.put("protection_projectile", "projectile_protection");
        legacyEnchantNames.put("oxygen", "respiration");
        legacyEnchantNames.put("water_worker", "aqua_affinity");
        legacyEnchantNames.put("arrow_damage", "power");
        legacyEnchantNames.put("arrow_knockback", "punch");
        legacyEnchantNames.put("arrow_fire", "flame");
        legacyEnchantNames.put("arrow_infinite", "infinity");
        legacyEnchantNames.put("luck", "luck_of_the_sea");
        legacyEnchantNames.put("silktouch", "silk_touch");
        legacyEnchantNames.put("sweeping", "sweeping_edge");

        enchantDisplayNames.put("sharpness", "Sharpness");
        enchantDisplayNames.put("smite", "Smite");
        enchantDisplayNames.put("bane_of_arthropods", "Bane of Arthropods");
        enchantDisplayNames.put("power", "Power");
        enchantDisplayNames.put("impaling", "Impaling");
        enchantDisplayNames.put("density", "Density");
        enchantDisplayNames.put("breach", "Breach");
        enchantDisplayNames.put("looting", "Looting");
        enchantDisplayNames.put("fire_aspect", "Fire Aspect");
        enchantDisplayNames.put("knockback", "Knockback");
        enchantDisplayNames.put("sweeping_edge", "Sweeping Edge");
        enchantDisplayNames.put("punch", "Punch");
        enchantDisplayNames.put("flame", "Flame");
        enchantDisplayNames.put("infinity", "Infinity");
        enchantDisplayNames.put("loyalty", "Loyalty");
        enchantDisplayNames.put("channeling", "Channeling");
        enchantDisplayNames.put("riptide", "Riptide");
        enchantDisplayNames.put("multishot", "Multishot");
        enchantDisplayNames.put("piercing", "Piercing");
        enchantDisplayNames.put("quick_charge", "Quick Charge");
        enchantDisplayNames.put("wind_burst", "Wind Burst");
        enchantDisplayNames.put("unbreaking", "Unbreaking");
        enchantDisplayNames.put("mending", "Mending");
        enchantDisplayNames.put("efficiency", "Efficiency");
        enchantDisplayNames.put("fortune", "Fortune");
        enchantDisplayNames.put("silk_touch", "Silk Touch");
        enchantDisplayNames.put("protection", "Protection");
        enchantDisplayNames.put("fire_protection", "Fire Protection");
        enchantDisplayNames.put("blast_protection", "Blast Protection");
        enchantDisplayNames.put("projectile_protection", "Projectile Protection");
        enchantDisplayNames.put("feather_falling", "Feather Falling");
        enchantDisplayNames.put("respiration", "Respiration");
        enchantDisplayNames.put("aqua_affinity", "Aqua Affinity");
        enchantDisplayNames.put("thorns", "Thorns");
        enchantDisplayNames.put("depth_strider", "Depth Strider");
        enchantDisplayNames.put("frost_walker", "Frost Walker");
        enchantDisplayNames.put("soul_speed", "Soul Speed");
        enchantDisplayNames.put("swift_sneak", "Swift Sneak");
        enchantDisplayNames.put("luck_of_the_sea", "Luck of the Sea");
        enchantDisplayNames.put("lure", "Lure");
        enchantDisplayNames.put("binding_curse", "Curse of Binding");
        enchantDisplayNames.put("vanishing_curse", "Curse of Vanishing");

        enchantOrder = Arrays.asList(
            "protection", "fire_protection", "feather_falling", "blast_protection", "projectile_protection",
            "respiration", "aqua_affinity", "thorns", "depth_strider", "frost_walker",
            "binding_curse", "soul_speed", "swift_sneak",
            "sharpness", "smite", "bane_of_arthropods", "knockback", "fire_aspect",
            "looting", "sweeping_edge",
            "efficiency", "silk_touch", "unbreaking", "fortune",
            "power", "punch", "flame", "infinity",
            "luck_of_the_sea", "lure",
            "loyalty", "impaling", "riptide", "channeling",
            "multishot", "quick_charge", "piercing",
            "density", "breach", "wind_burst",
            "mending", "vanishing_curse"
        );
    }

    public ChatItemManager(Quickchat plugin) {
        this.plugin = plugin;
        // Configuration is loaded in the constructor, so every setting field and the filler item
        // are set before buildMessage or openSnapshot can run.
        this.loadConfig();
    }

    public void loadConfig() {
        this.chatItemFile = new File(plugin.getDataFolder(), "chatitem.yml");
        // When the file is missing, the bundled default is written out first (false means an
        // existing file is never overwritten), so loadConfiguration below always reads a file from
        // disk.
        if (!this.chatItemFile.exists()) {
            plugin.saveResource("chatitem.yml", false);
        }

        this.config = YamlConfiguration.loadConfiguration(this.chatItemFile);

        // Every scalar setting has a default, so a missing key still yields a usable value.
        // getStringList returns an empty list for a missing key, and the empty checks below then
        // substitute the built-in placeholders and hover lines.
        this.chatItemEnabled = this.config.getBoolean("chat-item.enabled", true);
        this.itemPlaceholders = this.config.getStringList("chat-item.placeholders");
        if (this.itemPlaceholders.isEmpty()) {
            this.itemPlaceholders = Collections.singletonList("[item]");
        }
        this.itemFormat = this.config.getString("chat-item.format", "&8[&3{amount}x {name}&8]");
        this.emptyItemMessage = this.config.getString("chat-item.empty-message", "&cYou have nothing in your hand.");
        this.itemPermission = this.config.getString("chat-item.permission", "quickchat.item");

        this.fallbackDisplayName = this.config.getString("fallback.display-name", "&c[?] &f{material}");
        this.fallbackLore = this.config.getString("fallback.lore", "&7(Higher version item: &e{material}&7)");
        // Only the expired message is colourized once at load; the other messages are stored raw
        // and colourized each time they are used.
        this.expiredMessage = ColorUtils.colorize(this.config.getString("expired-message", "&cThis snapshot has expired or does not exist."));

        this.inventoryEnabled = this.config.getBoolean("inventory.enabled", true);
        this.inventoryPlaceholders = this.config.getStringList("inventory.placeholders");
        if (this.inventoryPlaceholders.isEmpty()) {
            this.inventoryPlaceholders = Arrays.asList("<inv>", "<inventory>");
        }
        this.inventoryFormat = this.config.getString("inventory.format", "&8[&b%player_name%'s Inventory&8]");
        this.inventoryHover = this.config.getStringList("inventory.hover");
        if (this.inventoryHover.isEmpty()) {
            this.inventoryHover = Collections.singletonList("&e» Click to view %player_name%'s inventory.");
        }
        this.inventoryGuiTitle = this.config.getString("inventory.gui-title", "&8%player_name%'s Inventory");
        this.inventoryPermission = this.config.getString("inventory.permission", "quickchat.inventory");

        this.enderChestEnabled = this.config.getBoolean("enderchest.enabled", true);
        this.enderChestPlaceholders = this.config.getStringList("enderchest.placeholders");
        if (this.enderChestPlaceholders.isEmpty()) {
            this.enderChestPlaceholders = Arrays.asList("<ec>", "<enderchest>");
        }
        this.enderChestFormat = this.config.getString("enderchest.format", "&8[&d%player_name%'s Ender Chest&8]");
        this.enderChestHover = this.config.getStringList("enderchest.hover");
        if (this.enderChestHover.isEmpty()) {
            this.enderChestHover = Collections.singletonList("&e» Click to view %player_name%'s Ender Chest.");
        }
        this.enderChestGuiTitle = this.config.getString("enderchest.gui-title", "&5%player_name%'s Ender Chest");
        this.enderChestPermission = this.config.getString("enderchest.permission", "quickchat.enderchest");

        this.itemNoPermissionMessage = this.config.getString("chat-item.no-permission-message", "&cYou don't have permission to show items in chat.");
        this.inventoryNoPermissionMessage = this.config.getString("inventory.no-permission-message", "&cYou don't have permission to show your inventory in chat.");
        this.enderChestNoPermissionMessage = this.config.getString("enderchest.no-permission-message", "&cYou don't have permission to show your ender chest in chat.");

        // The filler depends on config, so it is rebuilt on every load; openInventoryView and
        // createNamedPlaceholderItem clone it, so it must exist first.
        this.loadFillerItem();
    }

    private void loadFillerItem() {
        // The name is resolved in up to three steps: CustomItemParser, then XMaterial (which
        // substitutes a light blue stained glass pane for unknown names), then
        // Material.matchMaterial, ending at AIR when nothing matches.
        String materialName = config.getString("gui.filler-material", "LIGHT_BLUE_STAINED_GLASS_PANE");
        ItemStack filler = CustomItemParser.parseItem(materialName);
        if (filler == null) {
            try {
                filler = XMaterial.matchXMaterial(materialName).orElse(XMaterial.LIGHT_BLUE_STAINED_GLASS_PANE).parseItem();
            } catch (Throwable ignored) {}
        }
        if (filler == null) {
            Material mat = Material.matchMaterial(materialName);
            filler = (mat != null) ? new ItemStack(mat) : new ItemStack(Material.AIR);
        }
        
        // The default name is a single space, so hovering the filler shows a blank name rather
        // than the material name.
        String fillerName = config.getString("gui.filler-name", " ");
        ItemMeta meta = filler.getItemMeta();
        // Meta can be null, for example for AIR, and the filler then keeps no custom name.
        if (meta != null) {
            meta.setDisplayName(ColorUtils.colorize(fillerName));
            filler.setItemMeta(meta);
        }
        this.fillerItem = filler;
    }

    public void reload() {
        // Reloading only rereads the settings; snapshots already in the map stay and remain
        // openable until they expire.
        this.loadConfig();
    }

    public String getExpiredMessage() {
        return expiredMessage;
    }

    /**
     * Builds a fresh list on each call, holding the texts of every enabled type in item,
     * inventory, ender chest order; duplicates are kept, and disabled types contribute nothing.
     */
    public List<String> getPlaceholders() {
        List<String> all = new ArrayList<>();
        if (chatItemEnabled) {
            all.addAll(itemPlaceholders);
        }
        if (inventoryEnabled) {
            all.addAll(inventoryPlaceholders);
        }
        if (enderChestEnabled) {
            all.addAll(enderChestPlaceholders);
        }
        return all;
    }

    /**
     * Returns the message as a component tree, or null when the player typed a placeholder they
     * lack permission for, or used an item placeholder with an empty hand while an empty-hand
     * message is configured; the configured message is sent first if it is not empty. Matching
     * ignores case. Each call that contains an inventory or ender chest placeholder creates a new
     * snapshot.
     */
    public TextComponent buildMessage(Player player, String rawMessage) {
        // Each placeholder text is paired with its type and with the player's permission for that
        // type, so one permission check covers all aliases of a type.
        List<Placeholder> active = new ArrayList<>();
        if (chatItemEnabled) {
            boolean granted = hasPermission(player, itemPermission);
            for (String ph : itemPlaceholders) {
                active.add(new Placeholder(ph, PlaceholderType.ITEM, granted));
            }
        }
        if (inventoryEnabled) {
            boolean granted = hasPermission(player, inventoryPermission);
            for (String ph : inventoryPlaceholders) {
                active.add(new Placeholder(ph, PlaceholderType.INVENTORY, granted));
            }
        }
        if (enderChestEnabled) {
            boolean granted = hasPermission(player, enderChestPermission);
            for (String ph : enderChestPlaceholders) {
                active.add(new Placeholder(ph, PlaceholderType.ENDERCHEST, granted));
            }
        }

        if (active.isEmpty()) {
            return new TextComponent(TextComponent.fromLegacyText(rawMessage));
        }

        // Lowercasing both sides makes these substring checks case-insensitive, in line with the
        // (?i) flag on the regex built later; "[ITEM]" still counts as "[item]".
        String lowerMsg = rawMessage.toLowerCase();
        boolean anyPlaceholderFound = false;
        for (Placeholder ph : active) {
            if (lowerMsg.contains(ph.text.toLowerCase())) {
                anyPlaceholderFound = true;
                break;
            }
        }
        if (!anyPlaceholderFound) {
            return new TextComponent(TextComponent.fromLegacyText(rawMessage));
        }

        // Cancel the message if it contains a placeholder the player has no permission for
        for (Placeholder ph : active) {
            // permitted holds whether the permission was granted, so a false
            // value here means the player typed a placeholder they may not use; the whole message
            // is then cancelled by returning null.
            if (!ph.permitted && lowerMsg.contains(ph.text.toLowerCase())) {
                String noPermMsg = getNoPermissionMessage(ph.type);
                if (noPermMsg != null && !noPermMsg.isEmpty()) {
                    player.sendMessage(ColorUtils.colorize(noPermMsg));
                }
                return null;
            }
        }

        // Only permitted placeholders go into the regex; the loop above has already ruled out
        // unpermitted ones being present, so leaving them out loses nothing.
        List<Placeholder> granted = new ArrayList<>();
        for (Placeholder p : active) {
            if (p.permitted) {
                granted.add(p);
            }
        }
        if (granted.isEmpty()) {
            return new TextComponent(TextComponent.fromLegacyText(rawMessage));
        }

        // Builds one case-insensitive alternation of quoted texts, for example
        // "(?i)(\Q[item]\E|\Q<inv>\E)", so characters such as [ and < match literally. At a given
        // start position the alternatives are tried in list order, so an earlier text wins over a
        // later one that shares its prefix.
        StringBuilder sb = new StringBuilder("(?i)(");
        for (int i = 0; i < granted.size(); i++) {
            if (i > 0) sb.append("|");
            sb.append(Pattern.quote(granted.get(i).text));
        }
        sb.append(")");
        Pattern pattern = Pattern.compile(sb.toString());

        String invSnapshotId = null;
        String ecSnapshotId = null;

        // Each type gets at most one snapshot per message, taken before any output is built, so
        // typing "<inv>" twice links both occurrences to the same id.
        for (Placeholder ph : granted) {
            if (ph.type == PlaceholderType.INVENTORY && invSnapshotId == null && lowerMsg.contains(ph.text.toLowerCase())) {
                invSnapshotId = snapshotInventory(player);
            }
            if (ph.type == PlaceholderType.ENDERCHEST && ecSnapshotId == null && lowerMsg.contains(ph.text.toLowerCase())) {
                ecSnapshotId = snapshotEnderChest(player);
            }
        }

        // The held item is only read when an item placeholder actually appears in the message.
        boolean hasItem = false;
        for (Placeholder ph : granted) {
            if (ph.type == PlaceholderType.ITEM && lowerMsg.contains(ph.text.toLowerCase())) {
                hasItem = true;
                break;
            }
        }
        ItemStack itemStack = null;
        if (hasItem) {
            itemStack = getMainHandItem(player);
            // An empty hand returns null just as a denied permission does, but only when an
            // empty-hand message is configured; when that message is empty, itemStack stays null
            // and the placeholder later appears as plain text.
            if (itemStack == null || itemStack.getType() == Material.AIR) {
                String msg = emptyItemMessage;
                if (msg != null && !msg.isEmpty()) {
                    player.sendMessage(ColorUtils.colorize(msg));
                    return null;
                }
                itemStack = null;
            }
        }

        TextComponent result = new TextComponent("");
        // Matching runs on the original message, not the lowercased copy, so surrounding text
        // keeps its case; lastEnd marks where the previous match ended, so each stretch of text
        // between matches is emitted exactly once.
        Matcher matcher = pattern.matcher(rawMessage);
        int lastEnd = 0;

        while (matcher.find()) {
            if (matcher.start() > lastEnd) {
                // Text between placeholders goes through fromLegacyText, which turns legacy §
                // formatting codes into component styling.
                String segment = rawMessage.substring(lastEnd, matcher.start());
                for (BaseComponent comp : TextComponent.fromLegacyText(segment)) {
                    result.addExtra(comp);
                }
            }
            String matchedText = matcher.group();
            // The matched text keeps the player's casing, so its type is found by a
            // case-insensitive comparison against the granted list.
            PlaceholderType type = findPlaceholderType(granted, matchedText);

            switch (type) {
                case ITEM: {
                    if (itemStack != null) {
                        TextComponent itemComp = buildItemComponent(player, itemStack);
                        if (itemComp != null) {
                            result.addExtra(itemComp);
                        }
                    } else {
                        // With no usable item, the typed placeholder text is echoed as ordinary
                        // text.
                        for (BaseComponent comp : TextComponent.fromLegacyText(matchedText)) {
                            result.addExtra(comp);
                        }
                    }
                    break;
                }
                case INVENTORY:
                    if (invSnapshotId != null) {
                        result.addExtra(buildViewLink(player.getName(), invSnapshotId, false));
                    }
                    break;
                case ENDERCHEST:
                    if (ecSnapshotId != null) {
                        result.addExtra(buildViewLink(player.getName(), ecSnapshotId, true));
                    }
                    break;
            }
            lastEnd = matcher.end();
        }

        // Appends the text after the last match; for "hi [item]" the tail is empty and nothing is
        // added.
        if (lastEnd < rawMessage.length()) {
            String remaining = rawMessage.substring(lastEnd);
            for (BaseComponent comp : TextComponent.fromLegacyText(remaining)) {
                result.addExtra(comp);
            }
        }

        return result;
    }

    private boolean hasPermission(Player player, String permission) {
        // A null or empty permission string in config grants the placeholder to everyone.
        return permission == null || permission.isEmpty() || player.hasPermission(permission);
    }

    /**
     * Returns the raw configured text; buildMessage colourizes it and skips sending when it is
     * empty.
     */
    private String getNoPermissionMessage(PlaceholderType type) {
        switch (type) {
            case ITEM: return itemNoPermissionMessage;
            case INVENTORY: return inventoryNoPermissionMessage;
            case ENDERCHEST: return enderChestNoPermissionMessage;
            default: return "";
        }
    }

    /**
     * Returns the type of the first placeholder whose text equals the match ignoring case, and
     * falls back to ITEM when none does.
     */
    private PlaceholderType findPlaceholderType(List<Placeholder> placeholders, String text) {
        for (Placeholder p : placeholders) {
            if (p.text.equalsIgnoreCase(text)) {
                return p.type;
            }
        }
        return PlaceholderType.ITEM;
    }

    /**
     * Copies slots 0-35 by index (hotbar 0-8, main storage 9-35), plus armor and off-hand, and
     * clones every item so later changes to the player's inventory do not alter the snapshot. A
     * colliding eight-character id would replace the older map entry.
     */
    private String snapshotInventory(Player player) {
        // Pruning runs before the new entry is added, so the map can hold one entry over the 200
        // limit until the next snapshot is taken.
        pruneSnapshots();
        String id = UUID.randomUUID().toString().substring(0, 8);

        ItemStack[] contents = new ItemStack[36];
        for (int i = 0; i < 36; i++) {
            ItemStack item = player.getInventory().getItem(i);
            contents[i] = item != null ? item.clone() : null;
        }
        ItemStack[] armor = cloneItems(player.getInventory().getArmorContents());
        ItemStack offHand = null;

        // The off-hand is read only when the API has it; otherwise it stays null and the GUI shows
        // a labelled filler in slot 49.
        if (offHandSupported) {
            try {
                ItemStack oh = player.getInventory().getItemInOffHand();
                offHand = oh != null ? oh.clone() : null;
            } catch (Exception ignored) {}
        }

        InventorySnapshot snapshot = new InventorySnapshot(player.getName(), contents, armor, offHand, false);
        snapshots.put(id, snapshot);

        // When the Redis manager is present and enabled, the snapshot is published as JSON
        // together with its id, player name and ender chest flag, the same values restoreSnapshot
        // accepts.
        if (plugin.getRedisManager() != null && plugin.getRedisManager().isEnabled()) {
            String serialized = serializeSnapshot(snapshot);
            plugin.getRedisManager().publishSnapshot(id, player.getName(), false, serialized);
        }

        return id;
    }

    private String snapshotEnderChest(Player player) {
        pruneSnapshots();
        String id = UUID.randomUUID().toString().substring(0, 8);

        Inventory ec = player.getEnderChest();
        // The array is sized from the ender chest inventory itself rather than a fixed count, and
        // openEnderChestView rounds that size up to whole rows.
        ItemStack[] contents = new ItemStack[ec.getSize()];
        for (int i = 0; i < ec.getSize(); i++) {
            ItemStack item = ec.getItem(i);
            contents[i] = item != null ? item.clone() : null;
        }

        // Ender chest snapshots carry no armor or off-hand, and the true flag makes openSnapshot
        // pick the ender chest view.
        InventorySnapshot snapshot = new InventorySnapshot(player.getName(), contents, null, null, true);
        snapshots.put(id, snapshot);

        if (plugin.getRedisManager() != null && plugin.getRedisManager().isEnabled()) {
            String serialized = serializeSnapshot(snapshot);
            plugin.getRedisManager().publishSnapshot(id, player.getName(), true, serialized);
        }

        return id;
    }

    /**
     * First removes entries older than five minutes. Then, while more than 200 remain, it removes
     * the entry with the smallest timestamp, found by a full scan; trimming N excess entries
     * therefore takes N scans.
     */
    private void pruneSnapshots() {
        Iterator<Map.Entry<String, InventorySnapshot>> it = snapshots.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, InventorySnapshot> entry = it.next();
            if (entry.getValue().isExpired()) {
                it.remove();
            }
        }
        while (snapshots.size() > 200) {
            String oldestId = null;
            long oldestTime = Long.MAX_VALUE;
            for (Map.Entry<String, InventorySnapshot> entry : snapshots.entrySet()) {
                if (entry.getValue().timestamp < oldestTime) {
                    oldestTime = entry.getValue().timestamp;
                    oldestId = entry.getKey();
                }
            }
            if (oldestId != null) {
                snapshots.remove(oldestId);
            }
        }
    }

    /**
     * Returns a new array of clones with nulls kept in place; a null source yields null rather
     * than an empty array.
     */
    private ItemStack[] cloneItems(ItemStack[] source) {
        if (source == null) {
            return null;
        }
        ItemStack[] clone = new ItemStack[source.length];
        for (int i = 0; i < source.length; i++) {
            clone[i] = source[i] != null ? source[i].clone() : null;
        }
        return clone;
    }

    private TextComponent buildViewLink(String playerName, String snapshotId, boolean isEnderChest) {
        // %player_name% is replaced with the plain name before colour codes are processed, so a
        // name is never read as a colour code.
        String format = isEnderChest ? enderChestFormat : inventoryFormat;
        List<String> hoverLines = isEnderChest ? enderChestHover : inventoryHover;

        String replacedFormat = format.replace("%player_name%", playerName);
        TextComponent link = new TextComponent(TextComponent.fromLegacyText(ColorUtils.colorize(replacedFormat)));

        ComponentBuilder hoverBuilder = new ComponentBuilder("");
        for (int i = 0; i < hoverLines.size(); i++) {
            String line = hoverLines.get(i).replace("%player_name%", playerName);
            if (i > 0) {
                hoverBuilder.append("\n");
                hoverBuilder.bold(false).italic(false).underlined(false).strikethrough(false).obfuscated(false);
            }
            appendComponents(hoverBuilder, TextComponent.fromLegacyText(ColorUtils.colorize(line)));
        }
        link.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, hoverBuilder.create()));
        // RUN_COMMAND makes the client send "/qcview" followed by the snapshot id as the clicking
        // player.
        link.setClickEvent(new ClickEvent(ClickEvent.Action.RUN_COMMAND, "/qcview " + snapshotId));
        return link;
    }

    /**
     * Returns false when the id is unknown or older than five minutes, removing an expired entry
     * on the spot; otherwise it opens the matching view and returns true. The snapshot stays in
     * the map, so the link can be clicked again until it expires.
     */
    public boolean openSnapshot(Player player, String id) {
        InventorySnapshot snapshot = snapshots.get(id);
        if (snapshot == null || snapshot.isExpired()) {
            snapshots.remove(id);
            return false;
        }

        if (snapshot.enderChest) {
            openEnderChestView(player, snapshot, id);
        } else {
            openInventoryView(player, snapshot, id);
        }
        return true;
    }

    private void openInventoryView(Player player, InventorySnapshot snapshot, String snapshotId) {
        String rawTitle = inventoryGuiTitle.replace("%player_name%", snapshot.playerName);
        String title = ColorUtils.safeTruncateTitle(ColorUtils.colorize(rawTitle));
        // The 54 slots form six rows: rows one to three hold main storage, row four the hotbar,
        // row five stays filler, and row six holds armor in 45-48, the off-hand in 49 and filler
        // in 50-53.
        Inventory gui = Bukkit.createInventory(new ReportMenuHolder(snapshotId), 54, title);

        // Fill all 54 slots with filler in the background
        for (int i = 0; i < 54; i++) {
            // Each slot gets its own clone, so the GUI slots never share one ItemStack object.
            gui.setItem(i, fillerItem.clone());
        }

        // Map slots 9-35 (main inventory) to GUI slots 0-26
        for (int i = 9; i < 36; i++) {
            ItemStack item = snapshot.contents[i];
            if (item != null) {
                gui.setItem(i - 9, item.clone());
            } else {
                // Setting null clears the filler, so empty inventory slots show as empty rather
                // than as filler.
                gui.setItem(i - 9, null);
            }
        }

        // Map slots 0-8 (hotbar) to GUI slots 27-35
        for (int i = 0; i < 9; i++) {
            ItemStack item = snapshot.contents[i];
            if (item != null) {
                gui.setItem(i + 27, item.clone());
            } else {
                gui.setItem(i + 27, null);
            }
        }

        // Map armor slots to GUI slots 45, 46, 47, 48
        if (snapshot.armor != null) {
            // Bukkit orders armor contents as boots, leggings, chestplate, helmet, so index 3 is
            // the helmet; the length checks cover shorter arrays, such as an empty one rebuilt
            // from JSON.
            ItemStack helm = snapshot.armor.length > 3 ? snapshot.armor[3] : null;
            ItemStack chest = snapshot.armor.length > 2 ? snapshot.armor[2] : null;
            ItemStack pants = snapshot.armor.length > 1 ? snapshot.armor[1] : null;
            ItemStack boots = snapshot.armor.length > 0 ? snapshot.armor[0] : null;

            gui.setItem(45, helm != null ? helm.clone() : createNamedPlaceholderItem("&7Helmet"));
            gui.setItem(46, chest != null ? chest.clone() : createNamedPlaceholderItem("&7Chestplate"));
            gui.setItem(47, pants != null ? pants.clone() : createNamedPlaceholderItem("&7Leggings"));
            gui.setItem(48, boots != null ? boots.clone() : createNamedPlaceholderItem("&7Boots"));
        }

        // Map offhand slot 49
        if (snapshot.offHand != null && snapshot.offHand.getType() != Material.AIR) {
            gui.setItem(49, snapshot.offHand.clone());
        } else {
            gui.setItem(49, createNamedPlaceholderItem("&7Offhand"));
        }

        player.openInventory(gui);
    }

    private void openEnderChestView(Player player, InventorySnapshot snapshot, String snapshotId) {
        String rawTitle = enderChestGuiTitle.replace("%player_name%", snapshot.playerName);
        String title = ColorUtils.safeTruncateTitle(ColorUtils.colorize(rawTitle));
        int length = snapshot.contents.length;
        // Rounds the slot count up to whole rows and clamps it to 9..54; for example 27 gives
        // (35/9)*9 = 27, 30 gives (38/9)*9 = 36, and 0 is raised to 9.
        int gui_size = ((length + 8) / 9) * 9;
        if (gui_size < 9) gui_size = 9;
        if (gui_size > 54) gui_size = 54;
        Inventory gui = Bukkit.createInventory(new ColorMenuHolder(snapshotId), gui_size, title);

        // Items beyond the clamped size are skipped, and no filler is used here, so empty slots
        // stay empty.
        for (int i = 0; i < length && i < gui_size; i++) {
            ItemStack item = snapshot.contents[i];
            if (item != null) {
                gui.setItem(i, item.clone());
            }
        }

        player.openInventory(gui);
    }

    /**
     * Clones the filler and renames the clone, so the labelled armor and off-hand placeholders
     * share the filler's material.
     */
    private ItemStack createNamedPlaceholderItem(String name) {
        ItemStack clone = fillerItem.clone();
        ItemMeta meta = clone.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ColorUtils.colorize(name));
            clone.setItemMeta(meta);
        }
        return clone;
    }

    /**
     * Returns null for a null or AIR stack. Otherwise it returns a component showing the
     * configured format, with a tooltip made of the name, then enchantment lines unless
     * HIDE_ENCHANTS is set, then the lore lines.
     */
    private TextComponent buildItemComponent(Player player, ItemStack itemStack) {
        if (itemStack == null || itemStack.getType() == Material.AIR) {
            return null;
        }

        ItemMeta meta = itemStack.getItemMeta();
        String itemRawName = describeItemName(itemStack, meta);
        int amount = itemStack.getAmount();

        String rawText = itemFormat;
        // Amounts of 1 or less display as "1".
        String amountStr = amount > 1 ? String.valueOf(amount) : "1";
        // The code before {name} is stripped first, then {amount} and {name} are filled in. With
        // the format "&8[&3{amount}x {name}&8]" and 16 stone, nothing is stripped because "&3"
        // precedes {amount}, and the result is "&8[&316x &fStone&8]".
        String cleanedText = formatCodePattern.matcher(rawText).replaceAll("");
        String formattedName = cleanedText
                .replace("{amount}", amountStr)
                .replace("{name}", itemRawName);

        TextComponent display = new TextComponent(TextComponent.fromLegacyText(ColorUtils.colorize(formattedName)));

        ComponentBuilder tooltip = new ComponentBuilder("");
        appendComponents(tooltip, TextComponent.fromLegacyText(ColorUtils.colorize(itemRawName)));

        if (meta != null && meta.hasEnchants() && !meta.getItemFlags().contains(ItemFlag.HIDE_ENCHANTS)) {
            List<Enchantment> sorted = sortedEnchantments(meta.getEnchants().keySet());
            for (Enchantment ench : sorted) {
                tooltip.append("\n");
                tooltip.bold(false);
                tooltip.italic(false);
                tooltip.underlined(false);
                tooltip.strikethrough(false);
                tooltip.obfuscated(false);

                String enchKeyName = enchantDisplayName(ench);
                int lvl = meta.getEnchantLevel(ench);
                // Curses show in red and other enchantments in gray; the &r placed before the
                // colour clears any styling left from earlier parts.
                String col = isCursed(ench) ? "&c" : "&7";
                // The level is left out only when both the enchantment's maximum and the actual
                // level are at most 1. Mending at level 1 shows "Mending", Sharpness 5 shows
                // "Sharpness V", and a Mending forced to level 3 shows "Mending III".
                String levelStr = (ench.getMaxLevel() <= 1 && lvl <= 1) ? "" : " " + toRoman(lvl);

                appendComponents(tooltip, TextComponent.fromLegacyText(ColorUtils.colorize("&r" + col + enchKeyName + levelStr)));
            }
        }

        if (meta != null && meta.hasLore()) {
            for (String line : meta.getLore()) {
                tooltip.append("\n");
                tooltip.bold(false);
                tooltip.italic(false);
                tooltip.underlined(false);
                tooltip.strikethrough(false);
                tooltip.obfuscated(false);
                // Each lore line gets "&5&o" in front, so lines without their own colour show in
                // dark purple italic.
                appendComponents(tooltip, TextComponent.fromLegacyText(ColorUtils.colorize("&5&o" + line)));
            }
        }

        display.setHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT, tooltip.create()));
        return display;
    }

    /**
     * A custom name that already contains a colour code is returned unchanged. Any other name gets
     * the rarity colour from colorFor, plus &o when it is a custom name. An unnamed diamond sword
     * gives "&fDiamond Sword"; an enchanted one named "Blade" gives "&b&oBlade".
     */
    private String describeItemName(ItemStack itemStack, ItemMeta meta) {
        boolean hasLegacyColor = false;
        String baseName;
        if (meta != null && meta.hasDisplayName()) {
            baseName = meta.getDisplayName();
            hasLegacyColor = legacyColorPattern.matcher(baseName).find();
        } else {
            baseName = materialDisplayName(itemStack.getType());
        }

        if (hasLegacyColor) {
            return baseName;
        }

        String col = colorFor(itemStack);
        boolean hasCustom = meta != null && meta.hasDisplayName();
        if (hasCustom) {
            col += "&o";
        }
        return col + baseName;
    }

    /**
     * Branch order matters: a GOLDEN_APPLE with durability 1 hits the first branch (&d) before the
     * second branch names GOLDEN_APPLE (&b). Any enchanted item not named in the first two
     * branches gets &b, as do music discs under either naming scheme; everything else is white.
     */
    private String colorFor(ItemStack item) {
        Material type = item.getType();
        ItemMeta meta = item.getItemMeta();
        String name = type.name();

        if (name.equals("DRAGON_EGG")
                || name.equals("ENCHANTED_GOLDEN_APPLE")
                || (name.equals("GOLDEN_APPLE") && item.getDurability() == 1)
                || name.equals("NETHER_STAR")
                || name.equals("MACE")
                || name.equals("ELYTRA")
                || name.equals("TOTEM_OF_UNDYING")
                || name.equals("HEART_OF_THE_SEA")) {
            return "&d";
        } else if (name.equals("BEACON")
                || name.equals("CONDUIT")
                || name.equals("END_CRYSTAL")
                || name.equals("GOLDEN_APPLE")
                || name.equals("TRIDENT")) {
            return "&b";
        } else if (meta != null && meta.hasEnchants()) {
            return "&b";
        } else if (name.startsWith("RECORD") || name.startsWith("MUSIC_DISC")) {
            return "&b";
        } else {
            return "&f";
        }
    }

    /**
     * Sorts a copy of the set by position in enchantOrder; unlisted names come after listed ones
     * and are ordered alphabetically among themselves. The input set is left unchanged.
     */
    private List<Enchantment> sortedEnchantments(Set<Enchantment> enchants) {
        List<Enchantment> list = new ArrayList<>(enchants);
        list.sort((a, b) -> {
            String keyA = enchantKeyName(a);
            String keyB = enchantKeyName(b);
            int idxA = enchantOrder.indexOf(keyA);
            int idxB = enchantOrder.indexOf(keyB);
            if (idxA == -1 && idxB == -1) {
                return keyA.compareTo(keyB);
            }
            if (idxA == -1) return 1;
            if (idxB == -1) return -1;
            return Integer.compare(idxA, idxB);
        });
        return list;
    }

    /**
     * Normalises an enchantment to a modern lowercase key: "minecraft:sharpness" loses its
     * 10-character prefix to become "sharpness", and a legacy "DAMAGE_ALL" becomes "damage_all"
     * and then "sharpness" through legacyEnchantNames.
     */
    private String enchantKeyName(Enchantment ench) {
        String name = getEnchantName(ench).toLowerCase();
        if (name.startsWith("minecraft:")) {
            name = name.substring(10);
        }
        return legacyEnchantNames.getOrDefault(name, name);
    }

    private String enchantDisplayName(Enchantment ench) {
        String key = enchantKeyName(ench);
        String mapped = enchantDisplayNames.get(key.toLowerCase());
        // Keys without a mapped display name are title-cased, so "some_enchant" becomes "Some
        // Enchant".
        return mapped != null ? mapped : toTitleCase(key);
    }

    /**
     * Uses the namespaced key through the cached reflective handles when both exist; otherwise, or
     * when the reflective call throws, it uses the legacy getName, lowercased.
     */
    private String getEnchantName(Enchantment ench) {
        if (getKeyMethod != null && keyNameMethod != null) {
            try {
                Object key = getKeyMethod.invoke(ench);
                return (String) keyNameMethod.invoke(key);
            } catch (Exception ignored) {}
        }
        return ench.getName().toLowerCase(Locale.ROOT);
    }

    private boolean isCursed(Enchantment ench) {
        try {
            // isCursed is looked up on each call; when it is absent or fails, any key containing
            // "curse", such as "binding_curse", counts as cursed.
            Method m = ench.getClass().getMethod("isCursed");
            return (boolean) m.invoke(ench);
        } catch (Exception e) {
            return enchantKeyName(ench).contains("curse");
        }
    }

    private String materialDisplayName(Material mat) {
        return toTitleCase(mat.name());
    }

    /**
     * Lowercases the input, turns underscores into spaces and capitalises each word; runs of
     * underscores give empty parts, which are skipped, so "A__B" becomes "A B".
     */
    private String toTitleCase(String input) {
        String s = input.toLowerCase(Locale.ROOT).replace("_", " ");
        StringBuilder titleCase = new StringBuilder();
        for (String part : s.split(" ")) {
            if (!part.isEmpty()) {
                titleCase.append(Character.toUpperCase(part.charAt(0)))
                        .append(part.substring(1))
                        .append(" ");
            }
        }
        return titleCase.toString().trim();
    }

    /**
     * Greedy subtraction over the value table: 14 takes 10 ("X") and then 4 ("IV"), giving "XIV".
     * Values outside 1..3999, including 0 and negatives, are returned as plain digits.
     */
    private String toRoman(int num) {
        if (num < 1 || num > 3999) {
            return String.valueOf(num);
        }
        StringBuilder sb = new StringBuilder();
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] letters = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        for (int i = 0; i < values.length; i++) {
            while (num >= values[i]) {
                num -= values[i];
                sb.append(letters[i]);
            }
        }
        return sb.toString();
    }

    /**
     * Tries the array overload, then one single-component append per component, then appends each
     * component as legacy text; a reflective failure also switches to the legacy-text append. A
     * null array appends nothing.
     */
    private void appendComponents(ComponentBuilder builder, BaseComponent[] comps) {
        if (comps == null) {
            return;
        }
        try {
            if (appendArrayMethod != null) {
                appendArrayMethod.invoke(builder, (Object) comps);
            } else if (appendSingleMethod != null) {
                for (BaseComponent comp : comps) {
                    appendSingleMethod.invoke(builder, comp);
                }
            } else {
                for (BaseComponent comp : comps) {
                    builder.append(TextComponent.toLegacyText(new BaseComponent[]{comp}));
                }
            }
        } catch (Exception ex) {
            for (BaseComponent comp : comps) {
                builder.append(TextComponent.toLegacyText(new BaseComponent[]{comp}));
            }
        }
    }

    @SuppressWarnings("deprecation")
    private ItemStack getMainHandItem(Player player) {
        // getItemInHand is the older API and is used only when getItemInMainHand is absent.
        if (mainHandSupported) {
            return player.getInventory().getItemInMainHand();
        }
        return player.getInventory().getItemInHand();
    }

    /**
     * Rebuilds a snapshot from JSON and stores it under the given id, replacing any entry that
     * already has that id. The rebuilt snapshot's timestamp is the time of restore, so it stays
     * openable for five minutes from here; invalid JSON leaves the map unchanged.
     */
    public void restoreSnapshot(String snapshotId, String playerName, boolean isEnderChest, String serializedData) {
        InventorySnapshot snapshot = deserializeSnapshot(serializedData);
        if (snapshot != null) {
            snapshots.put(snapshotId, snapshot);
        }
    }

    /**
     * The JSON layout is: "p" the player name, "ec" the ender chest flag, "c" the contents and
     * "ar" the armor as arrays with JSON null for empty slots, and "oh" the off-hand, written only
     * when present. Slot positions are kept, so deserializeSnapshot rebuilds arrays of the same
     * length.
     */
    public String serializeSnapshot(InventorySnapshot snapshot) {
        JSONObject json = new JSONObject();
        json.put("p", snapshot.playerName);
        json.put("ec", snapshot.enderChest);

        JSONArray cArr = new JSONArray();
        if (snapshot.contents != null) {
            for (ItemStack item : snapshot.contents) {
                cArr.put(item != null ? serializeItem(item) : JSONObject.NULL);
            }
        }
        json.put("c", cArr);

        JSONArray arArr = new JSONArray();
        if (snapshot.armor != null) {
            for (ItemStack item : snapshot.armor) {
                arArr.put(item != null ? serializeItem(item) : JSONObject.NULL);
            }
        }
        json.put("ar", arArr);

        if (snapshot.offHand != null) {
            json.put("oh", serializeItem(snapshot.offHand));
        }
        return json.toString();
    }

    /**
     * The keys "p", "ec" and "c" are required, while "ar" and "oh" are optional; any exception is
     * logged as a warning and yields null.
     */
    public InventorySnapshot deserializeSnapshot(String serializedData) {
        try {
            JSONObject json = new JSONObject(serializedData);
            String playerName = json.getString("p");
            boolean enderChest = json.getBoolean("ec");

            JSONArray cArr = json.getJSONArray("c");
            ItemStack[] contents = new ItemStack[cArr.length()];
            for (int i = 0; i < cArr.length(); i++) {
                if (cArr.isNull(i)) {
                    contents[i] = null;
                } else {
                    contents[i] = deserializeItem(cArr.getJSONObject(i));
                }
            }

            JSONArray arArr = json.optJSONArray("ar");
            ItemStack[] armor = null;
            if (arArr != null) {
                armor = new ItemStack[arArr.length()];
                for (int i = 0; i < arArr.length(); i++) {
                    if (arArr.isNull(i)) {
                        armor[i] = null;
                    } else {
                        armor[i] = deserializeItem(arArr.getJSONObject(i));
                    }
                }
            }

            ItemStack offHand = null;
            JSONObject ohJson = json.optJSONObject("oh");
            if (ohJson != null) {
                offHand = deserializeItem(ohJson);
            }
            return new InventorySnapshot(playerName, contents, armor, offHand, enderChest);
        } catch (Exception ex) {
            plugin.getLogger().warning("Error al deserializar snapshot de inventario: " + ex.getMessage());
            return null;
        }
    }

    /**
     * Returns null for a null or AIR stack. The material is stored by its XMaterial name when
     * possible, so it can be mapped back on a different server version, and by the Bukkit enum
     * name otherwise.
     */
    private JSONObject serializeItem(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) {
            return null;
        }
        JSONObject json = new JSONObject();
        String matName = item.getType().name();
        try {
            matName = XMaterial.matchXMaterial(item).name();
        } catch (Throwable ignored) {}
        json.put("m", matName);
        json.put("a", item.getAmount());

        try {
            // Durability is written only when it is non-zero, and deserializeItem reads a missing
            // value as 0.
            short dura = item.getDurability();
            if (dura != 0) {
                json.put("du", dura);
            }
        } catch (Throwable ignored) {}

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) {
                json.put("d", meta.getDisplayName());
            }
            if (meta.hasLore()) {
                json.put("l", new JSONArray(meta.getLore()));
            }
            Map<Enchantment, Integer> ench = meta.getEnchants();
            if (!ench.isEmpty()) {
                JSONObject eJson = new JSONObject();
                for (Map.Entry<Enchantment, Integer> entry : ench.entrySet()) {
                    String idOrName;
                    try {
                        // The namespaced key's plain key, such as "sharpness", is preferred; on an
                        // API without getKey the thrown error is caught and the legacy name, such
                        // as "DAMAGE_ALL", is stored instead, and findEnchantment can resolve
                        // either form.
                        idOrName = entry.getKey().getKey().getKey();
                    } catch (Throwable ignored) {
                        idOrName = entry.getKey().getName();
                    }
                    eJson.put(idOrName, entry.getValue());
                }
                json.put("e", eJson);
            }

            if (meta instanceof SkullMeta) {
                SkullMeta skullMeta = (SkullMeta) meta;
                try {
                    // For heads, the texture value is stored along with the owner name and id when
                    // they are available; without a texture but with an owner, only the owner name
                    // is kept.
                    Profileable profileable = Profileable.of(skullMeta);
                    if (profileable != null) {
                        String textureValue = profileable.getProfileValue();
                        if (textureValue != null && !textureValue.isEmpty()) {
                            json.put("skTex", textureValue);
                            try {
                                MojangGameProfile prof = profileable.getProfile();
                                if (prof != null) {
                                    if (prof.name() != null) {
                                        json.put("skOwner", prof.name());
                                    }
                                    if (prof.id() != null) {
                                        json.put("skId", prof.id().toString());
                                    }
                                }
                            } catch (Throwable ignored) {}
                        } else if (skullMeta.hasOwner()) {
                            json.put("skOwner", skullMeta.getOwner());
                        }
                    }
                } catch (Throwable t) {
                    plugin.getLogger().warning("[Quickchat] Error al serializar GameProfile de la cabeza: " + t.getMessage());
                    try {
                        if (skullMeta.hasOwner()) {
                            json.put("skOwner", skullMeta.getOwner());
                        }
                    } catch (Throwable ignored) {}
                }
            }

            // When only an owner name was found and that player is online, the online player's
            // profile supplies the texture and id, so the head can be rebuilt without a name
            // lookup.
            if (!json.has("skTex") && json.has("skOwner")) {
                String ownerName = json.getString("skOwner");
                try {
                    Player onlinePlayer = Bukkit.getPlayerExact(ownerName);
                    if (onlinePlayer != null) {
                        Profileable profileable = Profileable.of(onlinePlayer);
                        if (profileable != null) {
                            String tex = profileable.getProfileValue();
                            if (tex != null && !tex.isEmpty()) {
                                json.put("skTex", tex);
                                try {
                                    MojangGameProfile prof = profileable.getProfile();
                                    if (prof != null && prof.id() != null) {
                                        json.put("skId", prof.id().toString());
                                    }
                                } catch (Throwable ignored) {}
                            }
                        }
                    }
                } catch (Throwable t) {
                    plugin.getLogger().warning("[Quickchat] Error al resolver skin del jugador online '" + ownerName + "': " + t.getMessage());
                }
            }
        }
        return json;
    }

    @SuppressWarnings("deprecation")
    private ItemStack deserializeItem(JSONObject json) {
        if (json == null) {
            return null;
        }
        // "m" and "a" are required and throw when missing; deserializeSnapshot catches that.
        String matName = json.getString("m");
        int amount = json.getInt("a");
        short dura = (short) json.optInt("du", 0);

        boolean isFallback = false;
        ItemStack itemStack = null;

        // XMaterial is tried first so that names from other versions map to this server's
        // material; amount and durability are applied here only on this path.
        try {
            XMaterial xMat = XMaterial.matchXMaterial(matName).orElse(null);
            if (xMat != null) {
                itemStack = xMat.parseItem();
                if (itemStack != null) {
                    itemStack.setAmount(amount);
                    if (dura != 0) {
                        itemStack.setDurability(dura);
                    }
                }
            }
        } catch (Throwable ignored) {}

        // The Bukkit enum is the second try. An unknown name marks the item as a fallback, maps a
        // NETHERITE_ item to its DIAMOND_ counterpart (NETHERITE_SWORD becomes DIAMOND_SWORD), and
        // otherwise uses STONE, or AIR if even STONE is missing.
        if (itemStack == null) {
            Material mat = null;
            try {
                mat = Material.valueOf(matName);
            } catch (IllegalArgumentException e) {
                isFallback = true;
                if (matName.startsWith("NETHERITE_")) {
                    try {
                        mat = Material.valueOf(matName.replace("NETHERITE_", "DIAMOND_"));
                    } catch (IllegalArgumentException ignored) {}
                }
                if (mat == null) {
                    try {
                        mat = Material.valueOf("STONE");
                    } catch (IllegalArgumentException ignored) {
                        mat = Material.AIR;
                    }
                }
            }
            // The deprecated constructor sets amount and durability together, which is why the
            // method suppresses deprecation warnings.
            itemStack = new ItemStack(mat, amount, dura);
        }

        // Legacy SKULL_ITEM: switch to the player-head variant when skull data is present
        if (itemStack != null && itemStack.getType().name().equals("SKULL_ITEM")) {
            if (json.has("skTex") || json.has("skOwner")) {
                itemStack.setDurability((short) 3);
            }
        }

        ItemMeta meta = itemStack.getItemMeta();
        if (meta != null) {
            // optString with a null default leaves display null when no name was stored, so the
            // meta's name is left untouched.
            String display = json.optString("d", null);

            List<String> lore = new ArrayList<>();
            JSONArray lArr = json.optJSONArray("l");
            if (lArr != null) {
                for (int i = 0; i < lArr.length(); i++) {
                    lore.add(lArr.getString(i));
                }
            }

            // Fallback items take the configured name, with underscores shown as spaces, plus a
            // first lore line naming the raw material, and any stored display name is replaced.
            // With the default settings NETHERITE_SWORD gets the name "&c[?] &fNETHERITE SWORD",
            // colourized, and the lore line "(Higher version item: NETHERITE_SWORD)" above the
            // stored lore.
            if (isFallback) {
                String cleanMatName = matName.replace("_", " ");
                display = ColorUtils.colorize(fallbackDisplayName.replace("{material}", cleanMatName));
                lore.add(0, ColorUtils.colorize(fallbackLore.replace("{material}", matName)));
            }

            if (display != null) {
                meta.setDisplayName(display);
            }
            if (!lore.isEmpty()) {
                meta.setLore(lore);
            }

            // Enchantments are added with the level restriction ignored (true), so levels above
            // the normal maximum survive; names that cannot be resolved are skipped.
            JSONObject eJson = json.optJSONObject("e");
            if (eJson != null) {
                for (String eKey : eJson.keySet()) {
                    int level = eJson.getInt(eKey);
                    Enchantment ench = findEnchantment(eKey);
                    if (ench != null) {
                        try {
                            meta.addEnchant(ench, level, true);
                        } catch (Exception ignored) {}
                    }
                }
            }

            if (meta instanceof SkullMeta) {
                SkullMeta skullMeta = (SkullMeta) meta;
                String ownerName = json.optString("skOwner", null);
                String textureValue = json.optString("skTex", null);
                String uuidStr = json.optString("skId", null);

                // Head data is applied in this order: the texture through XSkull; then the
                // reflective profile injection if XSkull throws; then, if no texture was applied,
                // the owner name through XSkull.
                boolean debug = plugin.getConfigManager().isDebugEnabled();
                if (debug) {
                    plugin.getLogger().info("[Quickchat Debug] Deserializando cabeza. Owner: " + ownerName + ", ID: " + uuidStr + ", ¿Tiene Textura Base64?: " + (textureValue != null));
                }

                boolean applied = false;
                
                // 1. Intentar con XSkull usando la textura base64
                if (textureValue != null) {
                    try {
                        if (debug) plugin.getLogger().info("[Quickchat Debug] Intentando aplicar textura base64 con XSkull...");
                        XSkull.of(skullMeta).profile(Profileable.detect(textureValue)).apply();
                        applied = true;
                        if (debug) plugin.getLogger().info("[Quickchat Debug] Textura aplicada exitosamente con XSkull.");
                    } catch (Throwable t) {
                        if (debug) plugin.getLogger().info("[Quickchat Debug] XSkull falló (" + t.getMessage() + "). Intentando fallback reflexivo...");

                        // Fallback por reflexión
                        try {
                            if (applySkullReflectively(skullMeta, textureValue, uuidStr, ownerName)) {
                                applied = true;
                                if (debug) plugin.getLogger().info("[Quickchat Debug] Textura aplicada exitosamente con el fallback de reflexión.");
                            } else {
                                plugin.getLogger().warning("[Quickchat] Error al aplicar textura de cabeza con XSkull y reflexión.");
                            }
                        } catch (Throwable t2) {
                            plugin.getLogger().warning("[Quickchat] Error crítico en fallback reflexivo: " + t2.getMessage());
                        }
                    }
                }
                
                // 2. Si no se aplicó o no había base64, intentar por nombre de jugador
                if (!applied && ownerName != null) {
                    try {
                        if (debug) plugin.getLogger().info("[Quickchat Debug] Intentando aplicar cabeza usando owner name: " + ownerName);
                        XSkull.of(skullMeta).profile(Profileable.detect(ownerName)).apply();
                    } catch (Throwable ignored) {}
                }
            }

            // The changes to the meta take effect only once it is written back here.
            itemStack.setItemMeta(meta);
        }
        return itemStack;
    }

    /**
     * Fallback cuando XSkull falla: inyecta un GameProfile de authlib
     * con la textura base64 mediante reflexión.
     */
    private boolean applySkullReflectively(SkullMeta meta, String textureValue, String uuidStr, String ownerName) {
        // Builds an authlib GameProfile through reflection, adds a "textures" property holding the
        // value, and writes it into the meta's "profile" field. The UUID comes from skId when it
        // parses and is random otherwise; the name defaults to "SkullTexture". Any failure returns
        // false.
        try {
            Class<?> gameProfileClass = Class.forName("com.mojang.authlib.GameProfile");
            Class<?> propertyClass = Class.forName("com.mojang.authlib.properties.Property");

            java.util.UUID uuid = null;
            if (uuidStr != null && !uuidStr.isEmpty()) {
                try {
                    uuid = java.util.UUID.fromString(uuidStr);
                } catch (IllegalArgumentException ignored) {}
            }
            if (uuid == null) {
                uuid = java.util.UUID.randomUUID();
            }

            String gpName = (ownerName != null && !ownerName.isEmpty()) ? ownerName : "SkullTexture";

            // new GameProfile(uuid, name)
            java.lang.reflect.Constructor<?> gpCons = gameProfileClass.getConstructor(java.util.UUID.class, String.class);
            Object gameProfile = gpCons.newInstance(uuid, gpName);

            // gameProfile.getProperties()
            Object properties = gameProfileClass.getMethod("getProperties").invoke(gameProfile);

            // Create Property
            Object property;
            // The three-argument Property constructor (name, value, a null signature) is tried
            // first, then the two-argument one.
            try {
                java.lang.reflect.Constructor<?> propCons = propertyClass.getConstructor(String.class, String.class, String.class);
                property = propCons.newInstance("textures", textureValue, null);
            } catch (NoSuchMethodException e) {
                java.lang.reflect.Constructor<?> propCons2 = propertyClass.getConstructor(String.class, String.class);
                property = propCons2.newInstance("textures", textureValue);
            }

            // properties.put("textures", property)
            properties.getClass().getMethod("put", Object.class, Object.class).invoke(properties, "textures", property);

            // Asignar el campo "profile" del SkullMeta
            Field field = findField(meta.getClass(), "profile");
            field.setAccessible(true);
            field.set(meta, gameProfile);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Lookup order: the namespaced key through reflection, so APIs without NamespacedKey fall
     * through; then getByName with the uppercased text; then getByName with the legacy name from
     * legacyEnchantName. "sharpness" on an API with neither a key lookup nor a SHARPNESS name
     * resolves through "DAMAGE_ALL". Returns null when every step fails.
     */
    private Enchantment findEnchantment(String name) {
        try {
            Class<?> namespacedKeyClass = Class.forName("org.bukkit.NamespacedKey");
            Object key = namespacedKeyClass.getMethod("minecraft", String.class).invoke(null, name.toLowerCase());
            Enchantment ench = (Enchantment) Enchantment.class.getMethod("getByKey", namespacedKeyClass).invoke(null, key);
            if (ench != null) {
                return ench;
            }
        } catch (Throwable ignored) {}

        try {
            Enchantment byName = Enchantment.getByName(name.toUpperCase(Locale.ROOT));
            if (byName != null) {
                return byName;
            }
        } catch (Throwable ignored) {}

        String legacy = legacyEnchantName(name.toUpperCase(Locale.ROOT));
        if (legacy != null) {
            try {
                return Enchantment.getByName(legacy);
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /**
     * Maps modern uppercase names to legacy Bukkit names; names that are not listed give null.
     */
    private String legacyEnchantName(String modern) {
        switch (modern) {
            case "SHARPNESS": return "DAMAGE_ALL";
            case "SMITE": return "DAMAGE_UNDEAD";
            case "BANE_OF_ARTHROPODS": return "DAMAGE_ARTHROPODS";
            case "POWER": return "ARROW_DAMAGE";
            case "PUNCH": return "ARROW_KNOCKBACK";
            case "FLAME": return "ARROW_FIRE";
            case "INFINITY": return "ARROW_INFINITE";
            case "LUCK_OF_THE_SEA": return "LUCK";
            case "UNBREAKING": return "DURABILITY";
            case "EFFICIENCY": return "DIG_SPEED";
            case "FORTUNE": return "LOOT_BONUS_BLOCKS";
            case "PROTECTION": return "PROTECTION_ENVIRONMENTAL";
            case "BLAST_PROTECTION": return "PROTECTION_EXPLOSIONS";
            case "FEATHER_FALLING": return "PROTECTION_FALL";
            case "FIRE_PROTECTION": return "PROTECTION_FIRE";
            case "PROJECTILE_PROTECTION": return "PROTECTION_PROJECTILE";
            case "RESPIRATION": return "OXYGEN";
            case "AQUA_AFFINITY": return "WATER_WORKER";
            case "LOOTING": return "LOOT_BONUS_MOBS";
            case "CURSE_OF_BINDING": return "BINDING_CURSE";
            case "CURSE_OF_VANISHING": return "VANISHING_CURSE";
            default: return null;
        }
    }

    /**
     * Walks from the given class up through its superclasses and returns the first declared field
     * with that name; it throws NoSuchFieldException once it has passed Object.
     */
    private static Field findField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        Class<?> current = clazz;
        while (current != null) {
            try {
                return current.getDeclaredField(fieldName);
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException("Field " + fieldName + " not found in hierarchy of " + clazz.getName());
    }

    private enum PlaceholderType {
        ITEM, INVENTORY, ENDERCHEST
    }

    /**
     * Holds one configured placeholder text with its type and with the permission result computed
     * once per message.
     */
    private static final class Placeholder {
        final String text;
        final PlaceholderType type;
        /**
         * True when the player has the permission for this placeholder.
         */
        final boolean permitted;

        Placeholder(String text, PlaceholderType type, boolean permitted) {
            this.text = text;
            this.type = type;
            this.permitted = permitted;
        }
    }

    /**
     * Holds captured contents plus their creation time; contents keep their original slot
     * positions, and armor and offHand are null for ender chest snapshots.
     */
    private static final class InventorySnapshot {
        final String playerName;
        final ItemStack[] contents;
        final ItemStack[] armor;
        final ItemStack offHand;
        final boolean enderChest;
        /**
         * Set at construction, including when a snapshot is rebuilt by deserializeSnapshot.
         */
        final long timestamp;

        InventorySnapshot(String playerName, ItemStack[] contents, ItemStack[] armor, ItemStack offHand, boolean enderChest) {
            this.playerName = playerName;
            this.contents = contents;
            this.armor = armor;
            this.offHand = offHand;
            this.enderChest = enderChest;
            this.timestamp = System.currentTimeMillis();
        }

        boolean isExpired() {
            // A snapshot expires 300000 ms, that is five minutes, after its creation.
            return System.currentTimeMillis() - timestamp > 300000L;
        }
    }
}
