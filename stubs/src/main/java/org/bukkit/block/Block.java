// Stand-in for the Bukkit Block (named by library overloads only).
package org.bukkit.block;

public interface Block {
}
