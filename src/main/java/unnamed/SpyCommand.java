/*
 * Toggles private-message spying for a player with the spy permission and confirms the new state
 * with a text from the main config. The toggle state lives in the private message manager and is
 * keyed by the player's UUID; the command only reports the state it gets back. No tab completions
 * are offered.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Comando para espiar mensajes privados.
 */
public class SpyCommand implements CommandExecutor, TabCompleter {
    
    private final Quickchat plugin;
    
    /** Constructor: guarda la referencia al plugin. */
    public SpyCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.player-only"));
            return true;
        }
        
        Player player = (Player) sender;
        
        if (!player.hasPermission("quickchat.spy")) {
            player.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
            return true;
        }
        
        // The returned flag is the state after toggling, with true meaning spying is now on.
        boolean enabled = plugin.getPrivateMessageManager().toggleSpy(player.getUniqueId());
        
        if (enabled) {
            // Both texts come from the main plugin config rather than the message manager, and no
            // default text is given here.
            player.sendMessage(ColorUtils.colorize(plugin.getConfig().getString("spy.messages.enabled")));
        } else {
            player.sendMessage(ColorUtils.colorize(plugin.getConfig().getString("spy.messages.disabled")));
        }
        
        return true;
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Sin autocompletado
        return new ArrayList<>();
    }
}
