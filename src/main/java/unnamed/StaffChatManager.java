/*
 * Keeps a toggle set of players with staff chat mode on and broadcasts staff messages.
 * sendStaffChat fills the configured format, resolves PlaceholderAPI placeholders when that plugin
 * is enabled and colourizes the result. It then sends the message to the console and to each
 * online player with quickchat.staffchat, and publishes it through Redis when cross-server staff
 * chat is on.
 */
package unnamed;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import me.clip.placeholderapi.PlaceholderAPI;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.redis.RedisManager;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class StaffChatManager {

    private final Quickchat plugin;
    /**
     * Plain HashSet of toggled players; sendStaffChat itself never consults it.
     */
    private final Set<UUID> staffChatUsers;

    public StaffChatManager(Quickchat plugin) {
        this.plugin = plugin;
        this.staffChatUsers = new HashSet<>();
    }

    /**
     * Returns the new state: true means staff chat mode is now on.
     */
    public boolean toggleStaffChat(Player player) {
        if (staffChatUsers.contains(player.getUniqueId())) {
            staffChatUsers.remove(player.getUniqueId());
            return false;
        } else {
            staffChatUsers.add(player.getUniqueId());
            return true;
        }
    }

    public boolean hasStaffChat(Player player) {
        return staffChatUsers.contains(player.getUniqueId());
    }

    public void removePlayer(UUID playerUUID) {
        staffChatUsers.remove(playerUUID);
    }

    public void sendStaffChat(Player sender, String message) {
        if (!plugin.getConfig().getBoolean("staffchat.enabled", true)) {
            sender.sendMessage(ColorUtils.colorize("&cEl StaffChat está deshabilitado en la configuración."));
            return;
        }

        // {message} is filled before %player_name%, so a message containing "%player_name%" also
        // gets the sender's name and may be expanded by PlaceholderAPI.
        String format = plugin.getConfig().getString("staffchat.format", "&8[&cStaff&8] &c%player_name%: &f{message}");
        String formattedMessage = format
                .replace("{message}", message)
                .replace("%player_name%", sender.getName());

        if (plugin.isPlaceholderApiEnabled()) {
            formattedMessage = PlaceholderAPI.setPlaceholders(sender, formattedMessage);
        }

        String coloredMessage = ColorUtils.colorize(formattedMessage);

        // The console always gets a copy; the sender sees the message only if they hold the
        // permission.
        Bukkit.getConsoleSender().sendMessage(coloredMessage);

        for (Player player : Bukkit.getOnlinePlayers()) {
            if (player.hasPermission("quickchat.staffchat")) {
                player.sendMessage(coloredMessage);
            }
        }

        // Cross-server propagation
        RedisManager redis = plugin.getRedisManager();
        if (redis != null && redis.isEnabled() && redis.isCrossServerStaffChat()) {
            // Publishes the text with placeholders resolved but before colourizing.
            redis.publishStaffChat(sender.getName(), sender.getUniqueId().toString(), formattedMessage);
        }

        if (plugin.getConfigManager().isDebugEnabled()) {
            plugin.getLogger().info("[StaffChat Debug] " + sender.getName() + " envió: " + message);
        }
    }
}
