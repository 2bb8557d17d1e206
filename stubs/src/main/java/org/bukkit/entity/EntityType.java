// Stand-in for the Bukkit EntityType enum: the types Quickchat and XSeries name.
package org.bukkit.entity;

/**
 * Any other Bukkit type name makes valueOf throw.
 */
public enum EntityType {
    PLAYER, TEXT_DISPLAY, ZOMBIE, WITHER
}
