// Stand-in for the game server's per-player packet listener (a player's "connection").
package net.minecraft.server.network;

import net.minecraft.network.Connection;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {

    public ServerGamePacketListenerImpl(Connection connection) { super(connection); }
}
