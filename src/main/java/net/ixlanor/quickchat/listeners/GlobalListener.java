/*
 * Locks down the report and color menus, which it recognizes by inventory holder type rather than
 * by title. Clicks and drags in them are cancelled at LOWEST priority, and the player's inventory
 * is resent. With ignoreCancelled off, these handlers run even on events that are already
 * cancelled. On close, any item left on the cursor is removed.
 */
package net.ixlanor.quickchat.listeners;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

import unnamed.ColorMenuHolder;
import unnamed.ReportMenuHolder;

public class GlobalListener implements Listener {

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onInventoryClick(InventoryClickEvent event) {
        // getInventory is the top inventory of the view, so clicks in the player's own inventory
        // are also blocked while one of these menus is open.
        if (isChatMenuHolder(event.getInventory().getHolder())) {
            // Impedir completamente el movimiento de items
            event.setCancelled(true);

            // Si somos un jugador, resincronizar su inventario
            if (event.getWhoClicked() instanceof Player) {
                Player player = (Player) event.getWhoClicked();
                // Resending the inventory stops the client from showing an item as moved after the
                // cancel.
                player.updateInventory();
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = false)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (isChatMenuHolder(event.getInventory().getHolder())) {
            event.setCancelled(true);

            if (event.getWhoClicked() instanceof Player) {
                Player player = (Player) event.getWhoClicked();
                player.updateInventory();
            }
        }
    }

    /**
     * MONITOR runs after handlers of every other priority have handled the close.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryClose(InventoryCloseEvent event) {
        // Limpiar items del cursor cuando se cierra un menú
        if (isChatMenuHolder(event.getInventory().getHolder()) && event.getPlayer() instanceof Player) {
            Player player = (Player) event.getPlayer();
            ItemStack cursor = player.getItemOnCursor();

            if (cursor != null && cursor.getType() != Material.AIR) {
                // No devolver el item, simplemente limpiar el cursor
                player.setItemOnCursor(null);
            }

            player.updateInventory();
        }
    }

    private boolean isChatMenuHolder(InventoryHolder holder) {
        return holder instanceof ReportMenuHolder ||
                holder instanceof ColorMenuHolder;
    }
}
