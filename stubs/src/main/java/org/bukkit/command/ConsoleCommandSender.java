// Stand-in for the Bukkit ConsoleCommandSender: prints what it receives as [console] lines.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;
import net.md_5.bungee.api.chat.BaseComponent;
import org.bukkit.Server;

public class ConsoleCommandSender implements CommandSender, Audience {
    private final Server server;

    public ConsoleCommandSender(Server server) { this.server = server; }

    @Override public void sendMessage(String message) { server.print("[console] " + message); }
    @Override public String getName() { return "CONSOLE"; }
    /**
     * Any permission is granted here, whereas Bukkit's console is refused permissions that default
     * to false.
     */
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public boolean isOp() { return true; }
    @Override public Spigot spigot() { return components -> sendMessage(BaseComponent.toLegacyText(components)); }
}
