/*
 * Marks an inventory as a paged menu with a fixed page number.
 */
package unnamed;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * InventoryHolder that carries a page number.
 */
public class PageHolder implements InventoryHolder {
    private final int page;

    public PageHolder(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    @Override
    public Inventory getInventory() {
        // No inventory is stored; the holder only serves as a tag.
        return null;
    }
}
