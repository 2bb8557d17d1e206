// Stand-in for a Bukkit Inventory: holder, title and slots.
package org.bukkit.inventory;

public class Inventory {
    private final InventoryHolder holder;
    private final String title;
    private final ItemStack[] slots;

    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.slots = new ItemStack[size];
    }

    public InventoryHolder getHolder() { return holder; }
    public String getTitle() { return title; }
    public int getSize() { return slots.length; }
    public ItemStack getItem(int slot) { return slots[slot]; }
    public void setItem(int slot, ItemStack item) { slots[slot] = item; }
    public ItemStack[] getContents() { return slots.clone(); }

    public void setContents(ItemStack[] items) {
        // A longer array has its extra items dropped, and a shorter one clears the remaining
        // slots; Bukkit rejects an array longer than the inventory.
        for (int i = 0; i < slots.length; i++) slots[i] = i < items.length ? items[i] : null;
    }

    public void clear() { java.util.Arrays.fill(slots, null); }

    /** The filled slots, one "slot: item" part each. */
    public String describe() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < slots.length; i++) {
            if (slots[i] != null && slots[i].getType() != org.bukkit.Material.AIR) b.append(" | ").append(i).append(": ").append(slots[i]);
        }
        return b.toString();
    }
}
