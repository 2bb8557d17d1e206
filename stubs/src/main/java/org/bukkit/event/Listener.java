// Stand-in for the Bukkit Listener marker.
package org.bukkit.event;

public interface Listener {
}
