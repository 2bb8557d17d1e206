/*
 * Checks sharing of items, inventory and ender chest in chat. The tests cover the held item's
 * count, name, enchantment and lore in the hover, snapshots opened by id that refuse clicks and
 * drags, and the refusals for missing permissions or an empty hand.
 */
package net.ixlanor.quickchat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.enchantments.Enchantment;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class ChatItemTest extends ServerTest {

    @Test
    void heldItemShowsOnHover() throws Exception {
        start();
        run("join Alice op", "join Bob", "hold Alice DIAMOND_SWORD 2 Blade");
        // Lore and enchantment are set on the held stack after hold, so the hover must describe
        // the item as it is when the line is chatted.
        ItemStack sword = player("Alice").getInventory().getItemInMainHand();
        ItemMeta meta = sword.getItemMeta();
        meta.setLore(List.of("Sharp"));
        meta.addEnchant(Enchantment.DAMAGE_ALL, 5, true);
        sword.setItemMeta(meta);
        run("chat Alice look [item]");
        String bob = joined(received("Bob"));
        // A count of 2 shows as 2x before the name, and the hover lists the name, the enchantment
        // as Sharpness V, then the lore.
        assertTrue(bob.contains("look &f&8[&32x &b&oBlade&8]") && bob.contains("{hover: &f&b&oBlade&b / &7Sharpness V&7 / &5&oSharp}"), bob);
    }

    @Test
    void snapshotOpensByIdReadOnly() throws Exception {
        start();
        run("join Alice op", "join Bob", "hold Alice DIAMOND_SWORD", "chat Alice my <inv> and <ec>");
        // The two ids are read in message order, the inventory one first and the ender chest one
        // second.
        Matcher id = Pattern.compile("qcview (\\w+).*qcview (\\w+)").matcher(joined(received("Bob")));
        assertTrue(id.find(), joined(received("Bob")));
        // Slot 27 of the 54-slot view holds the sword; clicking it must not take it, so no "took"
        // line is printed.
        run("chat Bob /qcview " + id.group(1), "click Bob 27");
        String out = joined(server.printed());
        assertTrue(out.contains("[Bob] opened inventory \"&8Alice's Inventory\" (54 slots) | 27: DIAMOND_SWORD"), out);
        assertFalse(out.contains("took"), out);
        // A drag over slot 27 is fired directly on the server thread, and the snapshot view must
        // cancel it.
        InventoryDragEvent drag = new InventoryDragEvent(player("Bob").getOpenInventory(), Set.of(27));
        server.sync(() -> { server.getPluginManager().callEvent(drag); return null; });
        assertTrue(drag.isCancelled());
        // viewec opens the second id as a 27-slot ender chest, and an unknown id gets the expired
        // reply as Bob's last line.
        run("chat Bob /quickchat viewec " + id.group(2), "chat Bob /qcview nope");
        assertTrue(joined(server.printed()).contains("[Bob] opened inventory \"&5Alice's Ender Chest\" (27 slots)"));
        assertEquals("&cThis snapshot has expired or does not exist.", received("Bob").get(received("Bob").size() - 1));
    }

    @Test
    void refusesWithoutPermissionOrItem() throws Exception {
        start();
        // Each refused tag names its own permission; once item permission is given back, the empty
        // hand is the remaining refusal.
        run("join Alice", "join Bob", "perm Alice quickchat.item false", "perm Alice quickchat.inventory false",
                "perm Alice quickchat.enderchest false", "chat Alice [item]", "chat Alice <inv>", "chat Alice <ec>",
                "perm Alice quickchat.item", "chat Alice [item]");
        String alice = joined(received("Alice"));
        for (String refusal : new String[] {"permission to show items", "permission to show your inventory",
                "permission to show your ender chest", "You have nothing in your hand."}) {
            assertTrue(alice.contains(refusal), alice);
        }
        // A refused line must reach no other player.
        assertFalse(joined(received("Bob")).contains("Alice"), joined(received("Bob")));
        assertFalse(joined(server.printed()).contains("[display]"), "a refused line shows no bubble");
    }
}
