// Stand-in for a Bukkit World: a name and the entities spawned in it.
package org.bukkit;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.TextDisplay;

public class World {
    private final String name;

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    /**
     * Only text displays can be spawned here; any other type throws, while Bukkit spawns any
     * spawnable entity type.
     */
    public Entity spawnEntity(Location location, EntityType type) {
        if (type != EntityType.TEXT_DISPLAY) throw new UnsupportedOperationException("stand-in spawns text displays only");
        return new TextDisplay(location);
    }
}
