/*
 * Handles staff chat for players and console. The enabled flag is checked first, then the
 * staffchat permission. Console with text formats the message itself and sends it to the console
 * and to each online player holding the permission. A player with no text toggles their staff chat
 * mode, and a player with text hands it to the staff chat manager.
 */
package unnamed;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Comando para el chat de staff (/staffchat).
 * Permite a jugadores del staff comunicarse en privado.
 */
public class StaffChatCommand implements CommandExecutor {
    
    private final Quickchat plugin;
    
    /** Constructor: guarda la referencia al plugin. */
    public StaffChatCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!plugin.getConfig().getBoolean("staffchat.enabled", true)) {
            // The disabled notice reuses the no-permission text with that Spanish phrase swapped;
            // if the configured text lacks the phrase, it is shown unchanged.
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission")
                .replace("No tienes permiso", "El StaffChat está desactivado")); 
            return true;
        }

        if (!sender.hasPermission("quickchat.staffchat")) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-permission"));
            return true;
        }
        
        if (!(sender instanceof Player)) {
            if (args.length > 0) {
                String message = String.join(" ", args);
                String format = plugin.getConfig().getString("staffchat.format", "&8[&cStaff&8] &c%player_name%: &f{message}");
                // The sender name is filled in as Console, and colours are applied after
                // substitution, so colour codes typed in the message also take effect.
                format = format.replace("{message}", message).replace("%player_name%", "Console");
                String colored = ColorUtils.colorize(format);
                
                plugin.getServer().getConsoleSender().sendMessage(colored);
                
                // Receivers are filtered by the same permission the sender needed to use the
                // command.
                for (Player staff : plugin.getServer().getOnlinePlayers()) {
                    if (staff.hasPermission("quickchat.staffchat")) {
                        staff.sendMessage(colored);
                    }
                }
            } else {
                sender.sendMessage("Uso correcto: /staffchat <mensaje>");
            }
            return true;
        }
        
        Player player = (Player) sender;
        
        if (args.length == 0) {
            // The returned state after toggling picks the on or off notice.
            boolean enabled = plugin.getStaffChatManager().toggleStaffChat(player);
            if (enabled) {
                player.sendMessage(plugin.getMessageManager().getMessage("commands.staffchat.toggled-on"));
            } else {
                player.sendMessage(plugin.getMessageManager().getMessage("commands.staffchat.toggled-off"));
            }
            return true;
        }
        
        // Arguments are joined with single spaces, e.g. [hello, team] gives "hello team".
        String message = String.join(" ", args);
        plugin.getStaffChatManager().sendStaffChat(player, message);
        return true;
    }
}
