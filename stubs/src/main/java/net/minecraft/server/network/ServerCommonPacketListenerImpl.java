// Stand-in for the game server's packet listener base: holds the connection.
package net.minecraft.server.network;

import net.minecraft.network.Connection;

public class ServerCommonPacketListenerImpl {
    protected final Connection connection;

    public ServerCommonPacketListenerImpl(Connection connection) { this.connection = connection; }

    public void send(net.minecraft.network.protocol.Packet packet) { connection.send(packet); }
}
