/*
 * Drives the chat-color menu, recognised by a PageHolder inventory holder. Every click in such an
 * inventory is cancelled before anything else so items cannot be moved, then empty-slot clicks,
 * rapid repeat clicks and players without quickchat.menucolors are turned away. The clicked raw
 * slot is matched in order against reset, next page, previous page, style items and color items; a
 * style click toggles the style and reopens the same page, while a color pick or a reset closes
 * the menu.
 */
package net.ixlanor.quickchat.listeners;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.CooldownUtils;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;

import unnamed.ChatColorMenu;
import unnamed.PageHolder;

public class ColorMenuClickListener implements Listener {

    private final Quickchat plugin;

    public ColorMenuClickListener(Quickchat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;

        ChatColorMenu menu = plugin.getChatColorsManager();

        // Only the holder type identifies the menu, and cancellation comes after this check, so
        // other inventories are left alone.
        if (!(event.getInventory().getHolder() instanceof PageHolder)) return;

        // Cancelled before the empty-item and cooldown checks, so even ignored clicks cannot take
        // or move items.
        event.setCancelled(true);

        if (event.getCurrentItem() == null) return;

        Player player = (Player) event.getWhoClicked();

        // Clicks while the "color_gui" cooldown is active for this player are dropped silently.
        if (CooldownUtils.isOnCooldown(player.getUniqueId(), "color_gui", 500L)) {
            return;
        }

        if (!player.hasPermission("quickchat.menucolors")) {
            player.sendMessage(menu.getMessage("no-permission").replace("%permission%", "quickchat.menucolors"));
            menu.playSound(player, "no-permission");
            player.closeInventory();
            return;
        }

        // Raw slots count the top inventory first, so a click in the player's own inventory gets a
        // number past the menu's slots and matches only if such a slot is configured.
        int currentSlot = event.getRawSlot();

        if (menu.isResetSlot(currentSlot)) {
            menu.resetPlayer(player);
            player.sendMessage(menu.getMessage("color-reset"));
            menu.playSound(player, "success");
            player.closeInventory();
            return;
        }

        int page = ((PageHolder) event.getInventory().getHolder()).getPage();

        if (menu.isNextPageSlot(currentSlot)) {
            if (menu.hasPageAfter(page)) {
                menu.openPage(player, page + 1);
                menu.playSound(player, "click");
            }
            return;
        }

        if (menu.isPrevPageSlot(currentSlot)) {
            // Previous page is refused on page 1, so pages are numbered from 1.
            if (page > 1) {
                menu.openPage(player, page - 1);
                menu.playSound(player, "click");
            }
            return;
        }

        // Style items are checked before color items, so a slot set up as both acts as a style. A
        // null item permission or quickchat.styles.all lets any menu user toggle it.
        ChatColorMenu.StyleItem styleItem = menu.getStyleItem(page, currentSlot);
        if (styleItem != null) {
            if (!player.hasPermission("quickchat.styles.all") &&
                    styleItem.permission != null &&
                    !player.hasPermission(styleItem.permission)) {

                player.sendMessage(menu.getMessage("no-styles-permission")
                        .replace("%permission%", styleItem.permission));
                menu.playSound(player, "no-permission");
                player.closeInventory();
                return;
            }

            menu.toggleStyle(player, styleItem.style);
            menu.playSound(player, "click");
            menu.openPage(player, page);
            return;
        }

        ChatColorMenu.MenuItem menuItem = menu.getMenuItem(page, currentSlot);
        // A slot with an item but no color falls through every branch and does nothing beyond the
        // cancelled click.
        if (menuItem != null && menuItem.color != null) {
            if (!player.hasPermission("quickchat.menucolors.all") &&
                    menuItem.permission != null &&
                    !player.hasPermission(menuItem.permission)) {

                player.sendMessage(menu.getMessage("no-colors-permission")
                        .replace("%permission%", menuItem.permission));
                menu.playSound(player, "no-permission");
                player.closeInventory();
                return;
            }

            menu.setColor(player, menuItem.color);
            player.sendMessage(ColorUtils.colorize(menu.getMessage("color-selected")
                    .replace("%color_name%", menuItem.displayName)));
            menu.playSound(player, "success");
            player.closeInventory();
        }
    }
}
