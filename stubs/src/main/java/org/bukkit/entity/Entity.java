// Stand-in for a Bukkit Entity: an id, a place in a world, passengers.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public class Entity {
    private final UUID uniqueId;
    protected Location location;
    private final List<Entity> passengers = new ArrayList<>();
    private Entity vehicle;
    private boolean valid = true;

    protected Entity(UUID uniqueId, Location location) {
        this.uniqueId = uniqueId;
        this.location = location;
    }

    public UUID getUniqueId() { return uniqueId; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public boolean isValid() { return valid; }

    public void remove() {
        valid = false;
        if (vehicle != null) vehicle.removePassenger(this);
    }

    /**
     * Unlike the server, which first dismounts the passenger from any earlier vehicle, here the
     * earlier vehicle keeps it in its list.
     */
    public boolean addPassenger(Entity passenger) {
        passenger.vehicle = this;
        return passengers.add(passenger);
    }

    public Entity getVehicle() { return vehicle; }

    public boolean removePassenger(Entity passenger) {
        passenger.vehicle = null;
        return passengers.remove(passenger);
    }
}
