/*
 * Writes each private message to the plugin logger when debug is enabled in the config manager;
 * onEvent just forwards to logPrivateMessage.
 */
package net.ixlanor.quickchat.listeners;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.events.PrivateMessageEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.Listener;

public class PrivateMessageListener implements Listener {
    private final Quickchat plugin;

    public PrivateMessageListener(Quickchat plugin) {
        this.plugin = plugin;
    }

    public void onEvent(PrivateMessageEvent event) {
        logPrivateMessage(event);
    }

    public void logPrivateMessage(PrivateMessageEvent event) {
        // Cancelled messages are never logged, even with debug on.
        if (event.isCancelled()) return;

        if (plugin.getConfigManager().isDebugEnabled()) {
            Player sender = event.getSender();
            Player receiver = event.getReceiver();
            String message = event.getMessage();

            plugin.getLogger().info("[PM Debug] " + sender.getName() + " -> " + receiver.getName() + ": " + message);
        }
    }
}
