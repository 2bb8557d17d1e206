// Stand-in for the game server's network connection: a player's netty channel (a real
// EmbeddedChannel); each packet that leaves it is handed to the output.
package net.minecraft.network;

import java.util.function.Consumer;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;
import net.minecraft.network.protocol.Packet;

public class Connection {
    private final Channel channel;
    private final Consumer<Object> sent;

    public Connection(EmbeddedChannel channel, Consumer<Object> sent) {
        this.channel = channel;
        this.sent = sent;
    }

    public void send(Packet packet) {
        EmbeddedChannel ch = (EmbeddedChannel) channel;
        ch.writeAndFlush(packet);
        ch.runPendingTasks();
        for (Object out; (out = ch.readOutbound()) != null; ) sent.accept(out);
    }
}
