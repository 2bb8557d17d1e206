/*
 * Sends private messages, either to a named player (msg mode) or to whoever last messaged the
 * sender (reply mode); the label "r" or "reply" selects reply mode and any other label is msg
 * mode. Local targets go through sendPrivateMessage, and when Redis is enabled messages can go to
 * other servers through sendCrossServerMessage. A reply goes first to the last cross-server sender
 * if that name is still online on the network, and otherwise to the stored UUID of the last local
 * sender. Tab completion works only in msg mode and merges local and network names without
 * duplicates.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.redis.RedisManager;
import net.ixlanor.quickchat.utils.ColorUtils;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class ReplyCommand implements CommandExecutor, TabCompleter {
    
    private final Quickchat plugin;
    
    public ReplyCommand(Quickchat plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage(plugin.getMessageManager().getMessage("commands.errors.player-only"));
            return true;
        }
        
        Player player = (Player) sender;
        // Any label other than r or reply counts as msg mode, so a new alias sends to a named
        // player.
        boolean isMsg = !(label.equalsIgnoreCase("r") || label.equalsIgnoreCase("reply"));
        
        if (isMsg) {
            // Msg mode needs a target and at least one word, e.g. "/msg Alex hi"; "/msg Alex"
            // alone shows usage.
            if (args.length < 2) {
                player.sendMessage(plugin.getMessageManager().getMessage("commands.usage.msg"));
                return true;
            }
            
            Player target = Bukkit.getPlayer(args[0]);
            // A local player object that reports offline is treated the same as no player found.
            if (target == null || !target.isOnline()) {
                // cross-server message via Redis
                RedisManager rm = plugin.getRedisManager();
                // Cross-server delivery needs Redis enabled, cross-server PMs allowed and the name
                // online somewhere on the network; the name is sent as typed.
                if (rm != null && rm.isEnabled() && rm.isCrossServerPm() && rm.isPlayerOnlineNetwork(args[0])) {
                    StringBuilder message = new StringBuilder();
                    // Words after the target each get one trailing space and the result is
                    // trimmed, so [Alex, hi, there] gives "hi there".
                    for (int i = 1; i < args.length; i++) {
                        message.append(args[i]).append(" ");
                    }
                    String msg = message.toString().trim();
                    plugin.getPrivateMessageManager().sendCrossServerMessage(player, args[0], msg);
                    if (plugin.getConfigManager().isDebugEnabled()) {
                        plugin.getLogger().info("[Redis] Mensaje cross-server de " + player.getName() + " a " + args[0] + ": " + msg);
                    }
                    return true;
                }
                // network-aware not found message
                if (rm != null && rm.isEnabled()) {
                    player.sendMessage(ColorUtils.colorize(
                        rm.getRedisConfig().getString("messages.player-not-found-network", "&cPlayer '&e{player}&c' is not online on any server.")
                            .replace("{player}", args[0])));
                } else {
                    player.sendMessage(plugin.getMessageManager().getMessage("commands.errors.player-not-found")
                        .replace("{player}", args[0]));
                }
                return true;
            }
            
            // Naming yourself always resolves to your own local online player, so only this check
            // can catch self-messages.
            if (player.equals(target)) {
                player.sendMessage(plugin.getMessageManager().getMessage("commands.errors.self-message"));
                return true;
            }
            
            StringBuilder message = new StringBuilder();
            for (int i = 1; i < args.length; i++) {
                message.append(args[i]).append(" ");
            }
            
            String msg = message.toString().trim();
            plugin.getPrivateMessageManager().sendPrivateMessage(player, target, msg);
            
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("Mensaje privado enviado de " + player.getName() + " a " + target.getName() + ": " + msg);
            }
            
            return true;
        } else {
            // In reply mode every argument is message text, since the target is implicit.
            if (args.length == 0) {
                player.sendMessage(plugin.getMessageManager().getMessage("commands.usage.reply"));
                return true;
            }
            
            // try cross-server reply first
            String crossName = plugin.getPrivateMessageManager().getLastCrossServerSenderName(player.getUniqueId());
            // A stored cross-server sender takes priority over the local last sender, but only
            // while that name is online on the network; otherwise the local lookup runs.
            if (crossName != null) {
                RedisManager rm = plugin.getRedisManager();
                if (rm != null && rm.isEnabled() && rm.isPlayerOnlineNetwork(crossName)) {
                    StringBuilder message = new StringBuilder();
                    for (String arg : args) {
                        message.append(arg).append(" ");
                    }
                    String msg = message.toString().trim();
                    plugin.getPrivateMessageManager().sendCrossServerMessage(player, crossName, msg);
                    
                    if (plugin.getConfigManager().isDebugEnabled()) {
                        plugin.getLogger().info("[Redis] Reply cross-server de " + player.getName() + " a " + crossName + ": " + msg);
                    }
                    return true;
                }
            }
            
            Player target = null;
            // The last local sender is stored as a UUID and resolved to an online player; if that
            // player has since left, the no-reply-target error is shown.
            UUID lastSender = plugin.getPrivateMessageManager().getLastMessageSender(player.getUniqueId());
            
            if (lastSender != null) {
                target = Bukkit.getPlayer(lastSender);
            }
            
            if (target == null || !target.isOnline()) {
                player.sendMessage(plugin.getMessageManager().getMessage("commands.errors.no-reply-target"));
                return true;
            }
            
            StringBuilder message = new StringBuilder();
            for (String arg : args) {
                message.append(arg).append(" ");
            }
            
            String msg = message.toString().trim();
            plugin.getPrivateMessageManager().sendPrivateMessage(player, target, msg);
            
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("Mensaje privado enviado de " + player.getName() + " a " + target.getName() + ": " + msg);
            }
            
            return true;
        }
    }
    
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            return Collections.emptyList();
        }
        
        // Reply mode completes nothing because its arguments are only message text.
        boolean isReply = label.equalsIgnoreCase("r") || label.equalsIgnoreCase("reply");
        
        if (isReply) {
            return Collections.emptyList();
        }
        
        if (args.length == 1) {
            // The partial text and the sender's name are lowercased so local matching ignores
            // case, e.g. "al" matches "Alex".
            String partial = args[0].toLowerCase();
            String senderName = sender.getName().toLowerCase();
            
            List<String> results = new ArrayList<>(32);
            // lowercase names already added, to skip duplicates
            Set<String> seenLower = new HashSet<>(64);
            
            Collection<? extends Player> onlinePlayers = Bukkit.getOnlinePlayers();
            for (Iterator<? extends Player> iter = onlinePlayers.iterator(); iter.hasNext();) {
                Player onlinePlayer = iter.next();
                String playerName = onlinePlayer.getName();
                String playerNameLower = playerName.toLowerCase();
                if (!playerNameLower.equals(senderName) && playerNameLower.startsWith(partial)) {
                    results.add(playerName);
                    // Lowercased local names are recorded so that a network name equal to one of
                    // them is not added again.
                    seenLower.add(playerNameLower);
                }
            }
            
            RedisManager rm = plugin.getRedisManager();
            if (rm != null && rm.isEnabled() && rm.isCrossServerTabComplete()) {
                for (String networkName : rm.getNetworkPlayerNames()) {
                    // Network names are compared as given against the lowercased partial, the
                    // lowercased sender name and the lowercased local names.
                    if (networkName.startsWith(partial) 
                            && !networkName.equals(senderName)
                            && !seenLower.contains(networkName)) {
                        // Only the first letter is capitalised for display, so "alex" is suggested
                        // as "Alex".
                        results.add(networkName.substring(0, 1).toUpperCase() + networkName.substring(1));
                        seenLower.add(networkName);
                    }
                }
            }
            
            return results;
        }
        
        return Collections.emptyList();
    }
}
