package unnamed;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Comando interno: pasa el id de instantánea indicado al gestor de ítems del chat
 * en la tarea del jugador y le avisa si no se pudo procesar.
 */
public class PlayerTaskCommand implements CommandExecutor {
    
    private final Quickchat plugin;
    
    /** Constructor: guarda la referencia al plugin. */
    public PlayerTaskCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-players and calls without a snapshot id are ignored silently.
        if (!(sender instanceof Player)) return true;
        
        if (args.length < 1) return true;
        
        Player player = (Player) sender;
        String snapshotId = args[0];
        
        // The handler runs on the player's own entity task, so the chat item manager works on that
        // player's thread.
        FoliaUtils.runEntityTask(plugin, player, () -> {
            // If no chat item manager exists, nothing happens and no message is sent.
            if (plugin.getChatItemManager() != null) {
                if (!plugin.getChatItemManager().openSnapshot(player, snapshotId)) {
                    player.sendMessage(plugin.getChatItemManager().getExpiredMessage());
                }
            }
        });
        
        return true;
    }
}
