/*
 * Drives the join-message theme menu, recognised by a MutablePageHolder inventory holder. After
 * cancelling the click, it gives up on empty slots, a missing or disabled join-message manager and
 * rapid repeat clicks, and checks quickchat.joinmessage. The raw slot is then matched in order
 * against next page, previous page, reset, disable and theme slots. Every successful action
 * reopens the current page instead of closing the menu; only the missing-base-permission denial
 * closes it.
 */
package net.ixlanor.quickchat.listeners;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.CooldownUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

import unnamed.JoinMessageManager;
import unnamed.MutablePageHolder;

public class JoinMessageMenuClickListener implements Listener {

    private final Quickchat plugin;

    public JoinMessageMenuClickListener(Quickchat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        if (!(event.getInventory().getHolder() instanceof MutablePageHolder)) return;
        
        // Cancellation comes before the manager check, so with join messages disabled the menu
        // still cannot be looted but does nothing.
        event.setCancelled(true);
        if (event.getCurrentItem() == null) return;
        
        Player player = (Player) event.getWhoClicked();
        JoinMessageManager manager = plugin.getJoinMessageManager();
        
        if (manager == null || !manager.isEnabled()) return;
        
        if (CooldownUtils.isOnCooldown(player.getUniqueId(), "joinmsg_gui", 500L)) return;
        
        if (!player.hasPermission("quickchat.joinmessage")) {
            player.sendMessage(manager.getMessage("no-permission").replace("%permission%", "quickchat.joinmessage"));
            manager.playSound(player, "no-permission");
            player.closeInventory();
            return;
        }
        
        MutablePageHolder holder = (MutablePageHolder) event.getInventory().getHolder();
        int page = holder.getPage();
        int slot = event.getRawSlot();
        
        if (manager.isNextSlot(slot)) {
            if (manager.hasNextPage(page)) {
                manager.openPage(player, page + 1);
                manager.playSound(player, "click");
            }
            return;
        }
        
        if (manager.isPreviousSlot(slot)) {
            if (manager.hasPreviousPage(page)) {
                manager.openPage(player, page - 1);
                manager.playSound(player, "click");
            }
            return;
        }
        
        if (manager.isResetSlot(slot)) {
            manager.clearTheme(player);
            player.sendMessage(manager.getMessage("theme-reset"));
            manager.playSound(player, "success");
            manager.openPage(player, page);
            return;
        }
        
        // The disable slot toggles: "__DISABLED__" is stored as a theme key, and a second click
        // clears it back to no theme, with the reset message.
        if (manager.isDisableSlot(slot)) {
            if ("__DISABLED__".equals(manager.getSelectedTheme(player))) {
                manager.clearTheme(player);
                player.sendMessage(manager.getMessage("theme-reset"));
            } else {
                manager.setTheme(player, "__DISABLED__");
                player.sendMessage(manager.getMessage("theme-disabled"));
            }
            manager.playSound(player, "success");
            manager.openPage(player, page);
            return;
        }
        
        JoinMessageManager.ThemeSpec spec = manager.getTheme(page, slot);
        if (spec == null) return;
        
        // Either the join or the leave "all" permission unlocks every theme; without one, a theme
        // with a null permission is still free.
        boolean hasBase = player.hasPermission("quickchat.joinmsg.all") ||
                player.hasPermission("quickchat.leavemsg.all");
        
        if (!hasBase && spec.permission != null && !player.hasPermission(spec.permission)) {
            player.sendMessage(manager.getMessage("no-message-permission").replace("%permission%", spec.permission));
            manager.playSound(player, "no-permission");
            // Unlike the base-permission denial above, this one leaves the menu open so another
            // theme can be picked.
            return;
        }
        
        manager.setTheme(player, spec.key);
        player.sendMessage(ColorUtils.colorize(manager.getMessage("theme-selected").replace("%theme_name%", spec.name)));
        manager.playSound(player, "success");
        manager.openPage(player, page);
    }
}
