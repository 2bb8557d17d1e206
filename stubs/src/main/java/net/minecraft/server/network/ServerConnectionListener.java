// Stand-in for the game server's listening side: one server channel (a real EmbeddedChannel) that
// hands each accepted player channel down its pipeline, as the server's bootstrap does.
package net.minecraft.server.network;

import java.util.ArrayList;
import java.util.List;

import io.netty.channel.ChannelFuture;
import io.netty.channel.embedded.EmbeddedChannel;

public class ServerConnectionListener {
    private final EmbeddedChannel serverChannel = new EmbeddedChannel();
    private final List<ChannelFuture> channels = new ArrayList<>(List.of(serverChannel.newPromise().setSuccess()));

    public void accept(EmbeddedChannel player) {
        serverChannel.pipeline().fireChannelRead(player);
        serverChannel.runPendingTasks();
        player.runPendingTasks();
    }
}
