package unnamed;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * Custom InventoryHolder that carries a name, used to identify a menu.
 */
public class ReportMenuHolder implements InventoryHolder {
    /**
     * Stored only. getInventory returns null, so the holder serves to identify the menu.
     */
    private final String name;

    public ReportMenuHolder(String name) {
        this.name = name;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
