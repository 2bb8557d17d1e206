// Stand-in for the Bukkit BlockState (named by library overloads only).
package org.bukkit.block;

public interface BlockState {
}
