/*
 * Passes a legacy AsyncPlayerChatEvent through ChatProcessor. It prefers a message stored for this
 * event in the plugin's map over the event's current text, cancels the event as preProcess asks,
 * and then delivers to the event's recipient set.
 */
package net.ixlanor.quickchat.listeners;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;

public class LegacyChatListener implements Listener {

    private final Quickchat plugin;
    private final ChatProcessor chatProcessor;

    public LegacyChatListener(Quickchat plugin) {
        this.plugin = plugin;
        this.chatProcessor = new ChatProcessor(plugin);
    }

    // Sin @EventHandler: el evento no se escucha directamente
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        if (event.isCancelled()) return;

        Player player = event.getPlayer();
        // Recuperamos el mensaje original desde el mapa temporal
        String message = plugin.getEventMessages().remove(event);
        if (message == null) {
            message = event.getMessage();
        }

        ChatProcessor.PreProcessResult result = chatProcessor.preProcess(player, message);

        if (result.shouldCancel) {
            event.setCancelled(true);
        }

        if (!result.shouldProcess) return;

        // The event's own recipient set is passed, so world filtering removes players from it
        // directly.
        chatProcessor.processAndSend(player, message, event.getRecipients());
    }
}
