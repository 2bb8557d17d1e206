/*
 * Clears global chat for senders with the clear-chat admin permission; console may run it too, in
 * which case the chat manager receives null instead of a player.
 */
package unnamed;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Comando para limpiar el chat global.
 */
public class ClearChatCommand implements CommandExecutor {
    
    private final Quickchat plugin;
    
    /** Constructor: guarda la referencia al plugin. */
    public ClearChatCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("quickchat.admin.clearchat")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
            return true;
        }
        
        // Only a Player sender is passed through; console and other senders are handed to
        // clearGlobalChat as null.
        Player admin = sender instanceof Player ? (Player) sender : null;
        plugin.getChatManager().clearGlobalChat(admin);
        
        return true;
    }
}
