// Stand-in for the game server's server-data packet: only the fields plug-ins read by reflection.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundServerDataPacket(String motd, boolean enforcesSecureChat) implements Packet {
}
