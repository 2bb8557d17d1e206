// Stand-in for the game server's internal packet type (reached by plug-ins through reflection).
package net.minecraft.network.protocol;

public interface Packet {
}
