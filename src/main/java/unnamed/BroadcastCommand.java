/*
 * Handles a broadcast command. It checks the config switch and the permission, then fills the
 * configured format with the sender name and the joined arguments. PlaceholderAPI placeholders are
 * expanded for player senders, and the result goes out through Redis when that is enabled, or to
 * this server's players otherwise.
 */
package unnamed;

import me.clip.placeholderapi.PlaceholderAPI;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.redis.RedisManager;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class BroadcastCommand implements CommandExecutor {

    private final Quickchat plugin;

    public BroadcastCommand(Quickchat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.getConfig().getBoolean("server-broadcast.enabled", true)) {
            // Reuses the no-permission message and swaps one phrase in it for a disabled-command
            // notice. If that phrase is absent, the message is shown unchanged.
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission")
                .replace("No tienes permiso", "El comando /say está desactivado"));
            return true;
        }
        if (!sender.hasPermission("quickchat.say")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
            return true;
        }

        if (args.length == 0) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.usage.say"));
            return true;
        }

        String message = String.join(" ", args);
        String format = plugin.getConfig().getString("server-broadcast.format", "&c&l[SERVER] &e{message}");
        String senderName = sender.getName();
        // The console's name is shown as SERVER in the format.
        if (senderName.equals("CONSOLE")) {
            senderName = "SERVER";
        }
        // For the arguments hi all with the default format, rawMsg becomes &c&l[SERVER] &ehi all.
        String rawMsg = format.replace("{sender}", senderName).replace("{message}", message);

        // Parse PAPI placeholders for the sender
        if (plugin.isPlaceholderApiEnabled() && sender instanceof Player) {
            rawMsg = PlaceholderAPI.setPlaceholders((Player) sender, rawMsg);
        }

        broadcast(rawMsg);
        return true;
    }

    private void broadcast(String rawMsg) {
        RedisManager redis = plugin.getRedisManager();
        if (redis != null && redis.isEnabled()) {
            // The raw text is published without colorizing, while the local path colorizes it
            // before broadcasting.
            redis.publishBroadcast(rawMsg);
        } else {
            Bukkit.broadcastMessage(ColorUtils.colorize(rawMsg));
        }
    }
}
