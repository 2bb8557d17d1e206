/*
 * Handles the chat-moderation menu, recognised by a MuteMenuHolder inventory holder. Each click is
 * cancelled, empty slots and repeat clicks under the "mute_gui" cooldown are ignored, and the raw
 * slot is compared with three slot numbers read from the chat manager on every click. The
 * global-mute button broadcasts the new state to the whole server, the private-message button
 * tells only the clicker, and both reopen the menu; the clear-chat button clears chat and closes
 * it.
 */
package net.ixlanor.quickchat.listeners;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.CooldownUtils;

import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

import unnamed.MuteMenuHolder;

public class MuteMenuClickListener implements Listener {

    private final Quickchat plugin;

    public MuteMenuClickListener(Quickchat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        if (!(event.getInventory().getHolder() instanceof MuteMenuHolder)) return;

        event.setCancelled(true);

        if (event.getCurrentItem() == null) return;

        Player player = (Player) event.getWhoClicked();

        if (CooldownUtils.isOnCooldown(player.getUniqueId(), "mute_gui", 500L)) return;

        int slot = event.getRawSlot();
        int chatSlot = plugin.getChatManager().getChatSlot();
        int pmsSlot = plugin.getChatManager().getPmsSlot();
        int clearChatSlot = plugin.getChatManager().getClearChatSlot();

        // If two configured slots share a number, the earlier branch wins: global chat, then
        // private messages, then clear chat.
        if (slot == chatSlot) {
            // The toggle returns the new state, so true means chat is now muted and picks the
            // muted broadcast.
            boolean newMuteState = plugin.getChatManager().toggleGlobalChatMute();
            playClickSound(player);

            if (newMuteState) {
                String broadcastMsg = plugin.getChatManager().getMessage("broadcast-muted",
                        "&c&l[CHAT] &cGlobal chat has been muted by an administrator.");
                plugin.getServer().broadcastMessage(ColorUtils.colorize(broadcastMsg));
            } else {
                String broadcastMsg = plugin.getChatManager().getMessage("broadcast-unmuted",
                        "&a&l[CHAT] &aGlobal chat has been unmuted.");
                plugin.getServer().broadcastMessage(ColorUtils.colorize(broadcastMsg));
            }

            // Reopened so the menu is rebuilt after the toggle.
            plugin.getChatManager().openMuteGUI(player);

        } else if (slot == pmsSlot) {
            boolean newMuteState = plugin.getChatManager().togglePrivateMessagesMute();
            playClickSound(player);

            String msgKey = newMuteState ? "pms-muted" : "pms-unmuted";
            String defaultMsg = newMuteState
                    ? "&cPrivate messages have been disabled."
                    : "&aPrivate messages have been enabled.";
            String message = plugin.getChatManager().getMessage(msgKey, defaultMsg);
            player.sendMessage(ColorUtils.colorize(message));

            plugin.getChatManager().openMuteGUI(player);

        } else if (slot == clearChatSlot) {
            playClickSound(player);
            plugin.getChatManager().clearGlobalChat(player);
            player.closeInventory();
        }
    }

    /**
     * Any Exception from the first sound call leads to a lookup of "CLICK" by name; failures there
     * are swallowed, so a missing sound never breaks the click handling.
     */
    private void playClickSound(Player player) {
        try {
            player.playSound(player.getLocation(), Sound.UI_BUTTON_CLICK, 1.0f, 1.0f);
        } catch (Exception e) {
            try {
                Sound sound = Sound.valueOf("CLICK");
                player.playSound(player.getLocation(), sound, 1.0f, 1.0f);
            } catch (Exception ignored) {}
        }
    }
}
