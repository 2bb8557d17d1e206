/*
 * Lets a player with the mute-chat admin permission open the chat manager's mute GUI; the command
 * itself changes no mute state. Console is refused because a GUI needs a player to open it.
 */
package unnamed;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Comando para silenciar el chat global.
 */
public class MuteChatCommand implements CommandExecutor {
    
    private final Quickchat plugin;
    
    /** Constructor: guarda la referencia al plugin. */
    public MuteChatCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The player check runs before the permission check, so console always gets the
        // player-only message.
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.player-only"));
            return true;
        }
        
        Player player = (Player) sender;
        
        if (!player.hasPermission("quickchat.admin.mutechat")) {
            player.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
            return true;
        }
        
        plugin.getChatManager().openMuteGUI(player);
        
        return true;
    }
}
