/*
 * Opens a per-player settings inventory that shows whether that player's global chat and private
 * messages are currently on, built from the mute manager's settings file. onCommand checks the
 * sender type, the enabled flag and an optional permission, and reloads the settings once if the
 * menu title is missing. It then creates the inventory, lets addStatusItems fill it, opens it and
 * plays a sound. addStatusItems reads both mute states and passes each one to setMenuItem, which
 * builds one item per configured path and places it at its slot. Configuration is read from the
 * live settings object on every call.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.CustomItemParser;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

public class ChatSettingsCommand implements CommandExecutor {

    private final Quickchat plugin;

    public ChatSettingsCommand(Quickchat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(ColorUtils.colorize("&cSolo jugadores pueden usar este comando."));
            return true;
        }

        Player player = (Player) sender;
        
        // The enabled and permission checks use whatever settings object is loaded now, before any
        // reload for a missing menu title.
        FileConfiguration settings = plugin.getMuteManager().getSettings();
        if (!settings.getBoolean("enabled", true)) {
            player.sendMessage(ColorUtils.colorize("&cEste comando está desactivado."));
            return true;
        }

        // A missing or blank permission string means no permission is needed; only a non-blank one
        // is checked against the player.
        String permission = settings.getString("permission", "");
        if (permission != null && !permission.trim().isEmpty() && !player.hasPermission(permission)) {
            player.sendMessage(ColorUtils.colorize(settings.getString("messages.no-permission", "&cNo tienes permisos.")));
            return true;
        }

        // A missing menu title triggers one reload of the settings file, and the new object
        // replaces the local reference for the rest of the method.
        if (settings.getString("menu.title") == null) {
            plugin.getMuteManager().loadSettingsFile();
            settings = plugin.getMuteManager().getSettings();
        }

        String title = ColorUtils.safeTruncateTitle(ColorUtils.colorize(settings.getString("menu.title", "§8Ajustes de Chat")));
        int size = settings.getInt("menu.size", 27);
        // Sizes that are not multiples of nine, or that exceed 54, fall back to 27 (three rows),
        // so 30 or 63 both become 27.
        if (size % 9 != 0 || size > 54) size = 27;

        Inventory inv = Bukkit.createInventory(null, size, title);
        // Items are placed before the inventory is opened, so the player sees the status icons at
        // once.
        addStatusItems(player, inv);
        
        int bgSlot = settings.getInt("menu.background.slot", -1);
        if (bgSlot != -1) {
        }

        player.openInventory(inv);
        
        // The configured sound name is tried first, then CLICK; if neither constant exists, sound
        // stays null and nothing plays. Any other exception from playback is swallowed, so the
        // open menu is not affected.
        try {
            String soundName = settings.getString("menu.sound", "CLICK");
            org.bukkit.Sound sound = null;
            try {
                sound = org.bukkit.Sound.valueOf(soundName);
            } catch (IllegalArgumentException e) {
                try {
                    sound = org.bukkit.Sound.valueOf("CLICK");
                } catch (IllegalArgumentException e2) {}
            }
            if (sound != null) player.playSound(player.getLocation(), sound, 1f, 1f);
        } catch (Exception ignored) {}

        return true;
    }

    public void addStatusItems(Player player, Inventory inv) {
        FileConfiguration settings = plugin.getMuteManager().getSettings();
        java.util.UUID uuid = player.getUniqueId();

        // A muted channel is shown as disabled, so each flag passed to setMenuItem is the inverse
        // of the mute state.
        boolean chatMuted = plugin.getMuteManager().isChatMuted(uuid);
        boolean pmMuted = plugin.getMuteManager().isPmsMuted(uuid);
        boolean chatEnabled = !chatMuted;
        boolean pmEnabled = !pmMuted;
        setMenuItem(inv, settings, "menu.global-chat-item", chatEnabled);
        setMenuItem(inv, settings, "menu.pms-item", pmEnabled);
    }

    private void setMenuItem(Inventory inv, FileConfiguration settings, String path, boolean enabled) {
        int slot = settings.getInt(path + ".slot", -1);
        // A missing slot defaults to -1 and is skipped, as is any slot outside the inventory, e.g.
        // slot 40 in a 27-slot menu.
        if (slot < 0 || slot >= inv.getSize()) return;

        String matName = settings.getString(path + ".material", "GLASS");
        int data = settings.getInt(path + ".data", 0);
        String name = settings.getString(path + ".name", "&bÍtem");
        List<String> lore = settings.getStringList(path + ".lore");

        // The custom parser is tried first; only when it returns null is the name matched as a
        // plain material, with STONE as the last fallback and the data value used as the item's
        // damage.
        ItemStack item = CustomItemParser.parseItem(matName);
        if (item == null) {
            Material mat = Material.matchMaterial(matName);
            if (mat == null) {
                mat = Material.STONE;
            }
            item = new ItemStack(mat, 1, (short) data);
        }

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // The same status text fills all three placeholders in both name and lore, so either
            // item can use any of them.
            String status = enabled ? settings.getString("status-enabled", "&aActivado") : settings.getString("status-disabled", "&cDesactivado");
            meta.setDisplayName(ColorUtils.colorize(name
                .replace("%status%", status)
                .replace("%quickchat_chat_status%", status)
                .replace("%quickchat_msg_status%", status)));
            
            // An empty or missing lore list leaves the item's existing lore as the parser or
            // constructor produced it.
            if (lore != null && !lore.isEmpty()) {
                List<String> finalLore = new ArrayList<>();
                for (String line : lore) {
                    finalLore.add(ColorUtils.colorize(line
                        .replace("%status%", status)
                        .replace("%quickchat_chat_status%", status)
                        .replace("%quickchat_msg_status%", status)));
                }
                meta.setLore(finalLore);
            }
            item.setItemMeta(meta);
        }
        inv.setItem(slot, item);
    }
}
