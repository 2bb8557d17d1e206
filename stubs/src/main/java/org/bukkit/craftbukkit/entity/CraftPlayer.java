// Stand-in for the server's own player class (the one plug-ins reach by reflection).
package org.bukkit.craftbukkit.entity;

import java.util.UUID;

import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Player;

public class CraftPlayer extends Player {

    public CraftPlayer(Server server, String name, UUID id, World world) {
        super(server, name, id, world);
    }

    /** The player's connection opens. */
    public void connect() {}

    /** The player's connection closes. */
    public void disconnect() { setOnline(false); }
}
