// Stand-in for the Bukkit PlayerInventory: 41 slots, the held item in the first hotbar slot.
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {

    public PlayerInventory(InventoryHolder holder) { super(holder, 41, "Inventory"); }

    public ItemStack getItemInMainHand() {
        // Always reads slot 0; Bukkit reads whichever hotbar slot the player has selected.
        ItemStack item = getItem(0);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public void setItemInMainHand(ItemStack item) { setItem(0, item); }

    public ItemStack getItemInOffHand() {
        ItemStack item = getItem(40);
        return item == null ? new ItemStack(Material.AIR) : item;
    }

    public ItemStack getItemInHand() { return getItemInMainHand(); }

    public ItemStack[] getArmorContents() { return java.util.Arrays.copyOfRange(getContents(), 36, 40); }
}
