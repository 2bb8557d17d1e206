// Stand-in for the game server's login packet: only the fields plug-ins read by reflection.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundLoginPacket(int playerId, boolean hardcore, boolean enforcesSecureChat) implements Packet {
}
