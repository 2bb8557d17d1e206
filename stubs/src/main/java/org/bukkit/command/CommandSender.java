// Stand-in for the Bukkit CommandSender: who runs a command and receives its answers.
package org.bukkit.command;

import net.md_5.bungee.api.chat.BaseComponent;

public interface CommandSender {
    void sendMessage(String message);

    default void sendMessage(String... messages) {
        for (String m : messages) sendMessage(m);
    }

    String getName();
    boolean hasPermission(String permission);
    boolean isOp();
    Spigot spigot();

    /** The component side of a sender. */
    interface Spigot {
        void sendMessage(BaseComponent... components);
    }
}
