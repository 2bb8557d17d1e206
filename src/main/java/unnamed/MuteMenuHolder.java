package unnamed;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Custom InventoryHolder used to identify our menu.
 */
public class MuteMenuHolder implements InventoryHolder {
    @Override
    public Inventory getInventory() {
        // Returns null: the menu is recognised by the holder's type, not by an inventory.
        return null;
    }
}
