/*
 * Opens the chat colors menu for the player who runs the command. Console senders and players
 * without the menu permission are turned away with a message. Every path returns true, so the
 * server never prints the command's usage text.
 */
package unnamed;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command for opening the chat colors menu.
 */
public class ColorMenuCommand implements CommandExecutor {

    private final Quickchat plugin;

    public ColorMenuCommand(Quickchat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.player-only"));
            return true;
        }

        Player player = (Player) sender;

        if (!player.hasPermission("quickchat.menucolors")) {
            player.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
            return true;
        }

        // This text comes from the colors manager's own messages, not from the general message
        // manager.
        player.sendMessage(plugin.getChatColorsManager().getMessage("menu-opened"));

        plugin.getChatColorsManager().open(player);

        return true;
    }
}
