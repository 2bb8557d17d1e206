// Stand-in for the Bukkit SkullMeta: the head's owner.
package org.bukkit.inventory.meta;

import org.bukkit.OfflinePlayer;

public class SkullMeta extends ItemMeta {
    private OfflinePlayer owner;

    public boolean hasOwner() { return owner != null; }
    public OfflinePlayer getOwningPlayer() { return owner; }
    public String getOwner() { return owner == null ? null : owner.getName(); }

    public boolean setOwningPlayer(OfflinePlayer owner) {
        this.owner = owner;
        return true;
    }
}
