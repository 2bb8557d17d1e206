/*
 * Adds or removes players from the sender's ignore list, or prints that list. The command label
 * picks the mode: "ignorar" or "ignore" ignores, any other label unignores. An online target is
 * handled on the calling thread with self and exempt checks, while a name with no online player is
 * resolved to a UUID on an async task and passed to the UUID-based manager methods. Tab completion
 * suggests online and network players when ignoring, and already ignored names when unignoring.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Comando para ignorar/no ignorar jugadores.
 */
public class IgnoreCommand implements CommandExecutor, TabCompleter {
    
    private final Quickchat plugin;
    
    /** Constructor: guarda la referencia al plugin. */
    public IgnoreCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.player-only"));
            return true;
        }
        
        Player player = (Player) sender;
        // The mode depends only on the label, so any alias of this command other than these two
        // names behaves as unignore.
        boolean isIgnore = label.equalsIgnoreCase("ignorar") || label.equalsIgnoreCase("ignore");
        
        // "lista" lists only as the sole argument; with more arguments after it, "lista" is taken
        // as a player name.
        if (args.length == 0 || (args.length == 1 && args[0].equalsIgnoreCase("lista"))) {
            showIgnoreList(player);
            return true;
        }
        
        String targetName = args[0];
        Player target = Bukkit.getPlayer(targetName);
        
        if (target == null) {
            // The name lookup for a player who is not online runs off the calling thread, and the
            // reply messages are sent from inside that task.
            FoliaUtils.runTaskAsynchronously(plugin, () -> {
                OfflinePlayer offline = Bukkit.getOfflinePlayer(targetName);
                UUID targetUUID = offline.getUniqueId();
                // Falls back to the typed name when the server has no stored name for the resolved
                // profile.
                String name = offline.getName() != null ? offline.getName() : targetName;
                
                if (isIgnore) {
                    // Without an online Player object, the self check compares UUIDs instead.
                    if (player.getUniqueId().equals(targetUUID)) {
                        player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.self-ignore"));
                        return;
                    }
                    // A false result from the manager selects the already-ignored message instead
                    // of the ignored one.
                    if (plugin.getIgnoreManager().ignorePlayer(player.getUniqueId(), targetUUID)) {
                        player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.ignored")
                            .replace("{player}", name));
                    } else {
                        player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.already-ignored")
                            .replace("{player}", name));
                    }
                } else {
                    if (plugin.getIgnoreManager().unignorePlayer(player.getUniqueId(), targetUUID)) {
                        player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.unignored")
                            .replace("{player}", name));
                    } else {
                        player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.not-ignored")
                            .replace("{player}", name));
                    }
                }
            });
            return true;
        }
        
        // Naming yourself is refused in both modes before the exempt check runs.
        if (player.equals(target)) {
            player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.self-ignore"));
            return true;
        }
        
        // Exemption only blocks ignoring; an exempt player who is already on the list can still be
        // removed.
        if (target.hasPermission("quickchat.ignore.exempt") && isIgnore) {
            player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.exempt"));
            return true;
        }
        
        if (isIgnore) {
            if (plugin.getIgnoreManager().ignorePlayer(player, target)) {
                player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.ignored")
                    .replace("{player}", target.getName()));
            } else {
                player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.already-ignored")
                    .replace("{player}", target.getName()));
            }
        } else {
            if (plugin.getIgnoreManager().unignorePlayer(player, target)) {
                player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.unignored")
                    .replace("{player}", target.getName()));
            } else {
                player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.not-ignored")
                    .replace("{player}", target.getName()));
            }
        }
        
        return true;
    }
    
    private void showIgnoreList(Player player) {
        List<UUID> ignored = plugin.getIgnoreManager().getIgnoredPlayers(player);
        
        if (ignored.isEmpty()) {
            player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.list-empty"));
            return;
        }
        
        player.sendMessage(plugin.getMessageManager().getMessage("commands.ignore.list-header"));
        
        // Cachear mensajes para mejor rendimiento
        String format = plugin.getMessageManager().getMessage("commands.ignore.list-format");
        String statusOnline = plugin.getMessageManager().getMessage("commands.ignore.status-online");
        String statusOffline = plugin.getMessageManager().getMessage("commands.ignore.status-offline");
        
        for (UUID uuid : ignored) {
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(uuid);
            String name = offlinePlayer.getName();
            // Ignored UUIDs with no known name are listed as "Desconocido" rather than skipped.
            if (name == null) name = "Desconocido";
            boolean isOnline = offlinePlayer.isOnline();
            String status = isOnline ? statusOnline : statusOffline;
            // Placeholders are filled before colorizing, so colour codes inside the status texts
            // are converted as well.
            String message = format
                .replace("{player}", name)
                .replace("{status}", status);
            player.sendMessage(ColorUtils.colorize(message));
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) return new ArrayList<>();
        
        Player player = (Player) sender;
        boolean isIgnore = label.equalsIgnoreCase("ignorar") || label.equalsIgnoreCase("ignore");
        
        // Only the first argument is completed; every other position gets an empty list.
        if (args.length == 1) {
            if (isIgnore) {
                List<UUID> ignored = plugin.getIgnoreManager().getIgnoredPlayers(player);
                // Combinar jugadores locales + red (Redis)
                List<String> names = Bukkit.getOnlinePlayers().stream()
                    .filter(p -> !p.equals(player))
                    .filter(p -> !ignored.contains(p.getUniqueId()))
                    .map(Player::getName)
                    .collect(Collectors.toList());
                // Agregar jugadores de la red
                if (plugin.getRedisManager() != null && plugin.getRedisManager().isEnabled()) {
                    // Network names are plain strings, so they are filtered against the sender's
                    // own name but not against the UUID-based ignore list.
                    for (String networkName : plugin.getRedisManager().getNetworkPlayerNames()) {
                        if (!networkName.equalsIgnoreCase(player.getName())) {
                            names.add(networkName);
                        }
                    }
                }
                // Prefix matching ignores case; distinct drops a name that appears both locally
                // and on the network with the same spelling, e.g. "Alex" twice, but keeps "alex"
                // and "Alex" as two entries.
                return names.stream()
                    .filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase()))
                    .distinct()
                    .collect(Collectors.toList());
            } else {
                List<UUID> ignored = plugin.getIgnoreManager().getIgnoredPlayers(player);
                List<String> ignoredNames = new ArrayList<>();
                for (UUID uuid : ignored) {
                    // Only ignored players whose name the server knows are suggested; others can
                    // still be typed by hand.
                    String name = Bukkit.getOfflinePlayer(uuid).getName();
                    if (name != null) ignoredNames.add(name);
                }
                return ignoredNames.stream()
                    .filter(n -> n.toLowerCase().startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
            }
        }
        
        return new ArrayList<>();
    }
}
