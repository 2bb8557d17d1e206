/*
 * Forwards a player's chat message to DiscordSRV on the channel set at discordsrv.channel in the
 * plugin config, defaulting to "global".
 */
package unnamed;

import github.scarsz.discordsrv.DiscordSRV;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.entity.Player;

public class DiscordChatBridge {

    public void sendToDiscord(Player player, String message) {
        String channel = Quickchat.getInstance().getConfig()
                .getString("discordsrv.channel", "global");
        DiscordSRV.getPlugin().processChatMessage(player, message, channel, false);
    }

}
