// Stand-in for the game server object behind CraftServer.getServer().
package net.minecraft.server;

import net.minecraft.server.network.ServerConnectionListener;

public abstract class MinecraftServer {
    private final ServerConnectionListener connection = new ServerConnectionListener();

    public ServerConnectionListener getConnection() { return connection; }
}
