// Stand-in for the DiscordSRV plug-in: prints what it would post to the Discord channel.
package github.scarsz.discordsrv;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class DiscordSRV extends JavaPlugin {
    private static DiscordSRV plugin;

    public DiscordSRV() { plugin = this; }

    public static DiscordSRV getPlugin() { return plugin; }

    public void processChatMessage(Player player, String message, String channel, boolean cancelled) {
        if (cancelled) return;
        getServer().print("[discord #" + channel + "] " + player.getName() + ": " + ChatColor.stripColor(message));
    }
}
