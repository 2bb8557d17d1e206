/*
 * Lets a player with the join-message permission open the first page of the join-message menu,
 * after a notice from the join-message manager. Console gets the player-only error, and a player
 * gets the no-permission message when that manager is absent or disabled.
 */
package unnamed;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class JoinMessageMenuCommand implements CommandExecutor {

    private final Quickchat plugin;

    public JoinMessageMenuCommand(Quickchat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.player-only"));
            return true;
        }

        Player player = (Player) sender;

        if (!player.hasPermission("quickchat.joinmessage")) {
            player.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
            return true;
        }

        // When the feature is unavailable, the player sees the same message as for a missing
        // permission.
        if (plugin.getJoinMessageManager() != null && plugin.getJoinMessageManager().isEnabled()) {
            player.sendMessage(plugin.getJoinMessageManager().getMessage("menu-opened"));
            plugin.getJoinMessageManager().openFirstPage(player);
            return true;
        }

        player.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
        return true;
    }
}
