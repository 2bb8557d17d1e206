package unnamed;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/**
 * InventoryHolder that carries a page number.
 * Unlike PageHolder, the page can be updated in-place.
 */
public class MutablePageHolder implements InventoryHolder {
    private int page;

    /**
     * Page 1 is used when no page is given.
     */
    public MutablePageHolder() {
        this(1);
    }

    public MutablePageHolder(int page) {
        this.page = page;
    }

    public int getPage() {
        return page;
    }

    /**
     * There is no bounds check, so any int, including zero or a negative number, is stored.
     */
    public void setPage(int page) {
        this.page = page;
    }

    @Override
    public Inventory getInventory() {
        return null;
    }
}
