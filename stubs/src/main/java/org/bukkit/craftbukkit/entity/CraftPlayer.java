// Stand-in for the server's own player class (the one plug-ins reach by reflection): behind it the
// game's player object, its connection and a netty channel whose outgoing packets are printed.
package org.bukkit.craftbukkit.entity;

import java.util.UUID;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundLoginPacket;
import net.minecraft.network.protocol.game.ClientboundServerDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.Player;

public class CraftPlayer extends Player {
    private static int ids;
    private final EmbeddedChannel channel = new EmbeddedChannel();
    private final ServerPlayer handle;

    public CraftPlayer(Server server, String name, UUID id, World world) {
        super(server, name, id, world);
        channel.pipeline().addLast("packet_handler", new ChannelDuplexHandler());
        handle = new ServerPlayer(new ServerGamePacketListenerImpl(new Connection(channel, packet -> receive("packet " + packet))));
        ((CraftServer) server).getServer().getConnection().accept(channel);
    }

    public ServerPlayer getHandle() { return handle; }

    /** The player's connection opens: the login and server-data packets go out. */
    public void connect() {
        handle.connection.send(new ClientboundLoginPacket(++ids, false, false));
        handle.connection.send(new ClientboundServerDataPacket("A Minecraft Server", false));
    }

    /** The player's connection closes. */
    public void disconnect() {
        setOnline(false);
        channel.close();
    }
}
