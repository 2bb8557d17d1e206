/*
 * Rewrites outgoing server-data and join-game packets so that the secure-chat flag the client
 * receives is true. The constructor resolves the packet classes and their flag fields once.
 * injectServerChannels hooks the server's listening channels so each accepted connection gets a
 * duplex handler, and injectPlayer can attach the same handler to the channel of a player who is
 * already connected. That handler, named qchat_antipopup_handler, runs rewritePacket on every
 * write while the anti-popup manager is enabled. rewritePacket either sets the flag field in place
 * or rebuilds record packets through copyRecord, and reflection failures leave packets unchanged.
 */
package unnamed;

import io.netty.channel.Channel;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.ChannelPromise;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.logging.Level;

import net.ixlanor.quickchat.Quickchat;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class AntiPopupInjector {

    private final Quickchat plugin;

    /**
     * Both fields are resolved once by findPacketFields and reused for every packet. Either stays
     * null when no matching class or field exists, and then only record packets of that kind are
     * rewritten.
     */
    private Field serverDataSecureField;
    private Field joinGameSecureField;

    public AntiPopupInjector(Quickchat plugin) {
        this.plugin = plugin;
        findPacketFields();
    }

    /**
     * Returns the class for the first name that loads, so a name listed earlier wins over a later
     * one. Returns null when none of the names exist in this runtime.
     */
    private Class<?> findFirstClass(String... names) {
        for (String name : names) {
            try {
                return Class.forName(name);
            } catch (ClassNotFoundException ignored) {}
        }
        return null;
    }

    private void findPacketFields() {
        Class<?> serverDataClass = findFirstClass(
                "net.minecraft.network.protocol.game.ClientboundServerDataPacket",
                "net.minecraft.network.protocol.game.PacketPlayOutServerData"
        );

        if (serverDataClass != null) {
            // The secure-chat flag is the last boolean field
            for (Field f : serverDataClass.getDeclaredFields()) {
                // There is no break, so each boolean overwrites the one before it and the field
                // kept is the last boolean in the array that getDeclaredFields returns.
                if (f.getType() == boolean.class) {
                    f.setAccessible(true);
                    serverDataSecureField = f;
                }
            }
        }

        Class<?> joinGameClass = findFirstClass(
                "net.minecraft.network.protocol.game.ClientboundLoginPacket",
                "net.minecraft.network.protocol.game.ClientboundJoinGamePacket",
                "net.minecraft.network.protocol.game.PacketPlayOutLogin"
        );
        if (joinGameClass != null) {
            try {
                // Try the field named 'enforcesSecureChat' first
                joinGameSecureField = joinGameClass.getDeclaredField("enforcesSecureChat");
                joinGameSecureField.setAccessible(true);
            } catch (NoSuchFieldException e) {
                // Fallback to finding the first boolean field
                for (Field f : joinGameClass.getDeclaredFields()) {
                    if (f.getType() == boolean.class) {
                        f.setAccessible(true);
                        joinGameSecureField = f;
                        break;
                    }
                }
                // When the class has no boolean field at all, the first declared field of any type
                // becomes the marker, and setAccessible is not called on it here.
                if (joinGameSecureField == null && joinGameClass.getDeclaredFields().length > 0) {
                    joinGameSecureField = joinGameClass.getDeclaredFields()[0];
                }
            }
            // The debug line only reports which join-game field was chosen. It is not written when
            // no join-game class was found.
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[AntiPopup Debug] Found JoinGamePacket class! Marker field: " + (joinGameSecureField != null ? joinGameSecureField.getName() : "null"));
            }
        }
    }

    /**
     * Finds the server's listening channels via reflection and adds a handler
     * to each of them that hooks every newly accepted player channel, so that
     * the player's outgoing packets pass through rewritePacket.
     */
    public void injectServerChannels() {
        try {
            // ── 1. Reflectively reach: CraftServer → MinecraftServer → ServerConnection ──
            Object craftServer = Bukkit.getServer();

            // CraftServer has a no-arg getServer() returning net.minecraft.server.MinecraftServer
            Method getServerMethod = craftServer.getClass().getMethod("getServer");
            Object mcServer = getServerMethod.invoke(craftServer);

            // Search MinecraftServer's superclass for the ServerConnection field.
            Object serverConnection = null;
            // Only the direct superclass of the runtime server class is scanned, and the first
            // field whose type name contains ServerConnection is taken. A null value read from it
            // ends the injection just below.
            for (Field f : mcServer.getClass().getSuperclass().getDeclaredFields()) {
                if (f.getType().getName().contains("ServerConnection")) {
                    f.setAccessible(true);
                    serverConnection = f.get(mcServer);
                    break;
                }
            }
            if (serverConnection == null) {
                plugin.getLogger().warning("[AntiPopup] Could not find ServerConnection — Bootstrap injection failed.");
                return;
            }

            // ── 2. Grab the List<ChannelFuture> field ──────────────────────────────
            // The field name may be obfuscated; we search for a list of Netty objects.
            List<?> futures = null;
            // Only non-empty lists are considered, and a list is accepted when the class name of
            // its first element contains netty. A listener list that is empty at this moment is
            // therefore not found.
            for (Field f : serverConnection.getClass().getDeclaredFields()) {
                if (List.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    Object val = f.get(serverConnection);
                    if (val instanceof List && !((List<?>) val).isEmpty()) {
                        Object first = ((List<?>) val).get(0);
                        if (first != null && first.getClass().getName().contains("netty")) {
                            futures = (List<?>) val;
                            break;
                        }
                    }
                }
            }
            if (futures == null) {
                plugin.getLogger().warning("[AntiPopup] Could not find channel futures list — Bootstrap injection failed.");
                return;
            }

            // ── 3. Hook every existing server channel ──────────────────────────────
            for (Object future : futures) {
                Channel channel = null;
                try {
                    // A public channel() method on the future is preferred. If it is missing or
                    // throws, the first Channel-typed declared field is read instead, and a future
                    // with neither is skipped.
                    channel = (Channel) future.getClass().getMethod("channel").invoke(future);
                } catch (Exception e) {
                    // Fall back to a Channel field
                    for (Field f : future.getClass().getDeclaredFields()) {
                        if (Channel.class.isAssignableFrom(f.getType())) {
                            f.setAccessible(true);
                            channel = (Channel) f.get(future);
                            break;
                        }
                    }
                }
                if (channel == null) continue;

                ChannelPipeline p = channel.pipeline();

                // Remove a handler left by an earlier injection
                if (p.get("qchat_antipopup_init") != null) p.remove("qchat_antipopup_init");

                // Handler on the server channel that sees each newly accepted connection
                p.addFirst("qchat_antipopup_init", new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelRead(io.netty.channel.ChannelHandlerContext ctx, Object msg) throws Exception {
                        // On a server channel, the read message is the newly accepted player channel
                        if (msg instanceof Channel) {
                            Channel playerChannel = (Channel) msg;
                            // The initializer is appended to the accepted channel's pipeline, and
                            // Netty removes it once initChannel has run. The real handler is
                            // installed later, from a task queued on that channel's event loop.
                            playerChannel.pipeline().addLast(new ChannelInitializer<Channel>() {
                                @Override
                                protected void initChannel(Channel ch) throws Exception {
                                    // Defer injecting until Netty pipeline is fully initialized
                                    ch.eventLoop().execute(() -> {
                                        injectHandler(ch);
                                    });
                                }
                            });
                        }
                        // Passing the message on lets the server's own acceptor still set up the
                        // connection. Dropping it would leave the accepted channel unhandled.
                        super.channelRead(ctx, msg);
                    }
                });

                plugin.getLogger().info("[AntiPopup] Bootstrap injection successful on server channel: " + channel);
            }
        } catch (Throwable t) {
            // Any reflection or cast failure above aborts the rest of the loop and is logged with
            // its stack trace. Listening channels hooked before the failure keep their handler.
            plugin.getLogger().log(Level.SEVERE, "[AntiPopup] Bootstrap injection failed: " + t.getMessage(), t);
        }
    }

    private void injectHandler(Channel channel) {
        try {
            ChannelPipeline pipeline = channel.pipeline();
            // The name check makes injection idempotent, so the bootstrap path and injectPlayer
            // can both reach one channel without adding two handlers.
            if (pipeline.get("qchat_antipopup_handler") != null) return;

            ChannelDuplexHandler handler = new ChannelDuplexHandler() {
                @Override
                public void write(ChannelHandlerContext ctx, Object packet, ChannelPromise promise) throws Exception {
                    // isEnabled is read on each write, so turning the feature on or off takes
                    // effect for connected players without reinjecting.
                    super.write(ctx, plugin.getAntiPopupManager().isEnabled() ? rewritePacket(packet) : packet, promise);
                }
            };

            // Outbound writes travel from tail to head, so sitting directly before packet_handler
            // puts this handler in the path of everything that handler writes. Without
            // packet_handler, the handler is appended at the tail.
            if (pipeline.get("packet_handler") != null) {
                pipeline.addBefore("packet_handler", "qchat_antipopup_handler", handler);
            } else {
                pipeline.addLast("qchat_antipopup_handler", handler);
            }
        } catch (Throwable t) {
            // Failures are reported only with debug on, and the channel is then left without the
            // handler.
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().warning("[AntiPopup] Failed to inject channel: " + t.getMessage());
            }
        }
    }

    public void injectPlayer(Player player, String ip) {
        Channel channel = getPlayerChannel(player);
        // Nothing happens when the channel cannot be resolved. injectHandler returns early if the
        // handler is already present.
        if (channel != null) injectHandler(channel);
    }

    public void uninjectPlayer(Player player) {
        try {
            Channel channel = getPlayerChannel(player);
            if (channel == null) return;
            // The pipeline change is queued on the channel's own event loop, so it runs in order
            // with the writes passing through the handler. Exceptions inside the task are ignored.
            channel.eventLoop().submit(() -> {
                try {
                    ChannelPipeline pipeline = channel.pipeline();
                    if (pipeline.get("qchat_antipopup_handler") != null) {
                        pipeline.remove("qchat_antipopup_handler");
                    }
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }

    private Channel getPlayerChannel(Player player) {
        try {
            // A player that is not a CraftPlayer makes cast throw. The outer catch turns that, and
            // any missing method or field along the way, into a null result.
            Class<?> craftPlayerClass = Class.forName("org.bukkit.craftbukkit.entity.CraftPlayer");
            Object craftPlayer = craftPlayerClass.cast(player);
            Object serverPlayer = craftPlayer.getClass().getMethod("getHandle").invoke(craftPlayer);

            Field connectionField = null;
            for (Field f : serverPlayer.getClass().getDeclaredFields()) {
                // The field type is matched by either of two name fragments, and the first
                // matching declared field of the runtime player class is used.
                if (f.getType().getName().contains("ServerGamePacketListenerImpl")
                        || f.getType().getName().contains("PlayerConnection")) {
                    f.setAccessible(true);
                    connectionField = f;
                    break;
                }
            }
            if (connectionField == null) return null;

            Object connection = connectionField.get(serverPlayer);
            if (connection == null) return null;

            Field networkManagerField = null;
            // Only the superclass of the connection object is searched. Because Connection is a
            // loose fragment, the first field whose type name contains it is the one taken.
            for (Field f : connection.getClass().getSuperclass().getDeclaredFields()) {
                if (f.getType().getName().contains("Connection")
                        || f.getType().getName().contains("NetworkManager")) {
                    f.setAccessible(true);
                    networkManagerField = f;
                    break;
                }
            }
            if (networkManagerField == null) return null;

            Object netManager = networkManagerField.get(connection);
            if (netManager == null) return null;

            // Returns the first Channel-typed field; if none is found the loop ends and the method
            // returns null.
            for (Field f : netManager.getClass().getDeclaredFields()) {
                if (Channel.class.isAssignableFrom(f.getType())) {
                    f.setAccessible(true);
                    return (Channel) f.get(netManager);
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    private Object rewritePacket(Object packet) {
        try {
            Class<?> cls = packet.getClass();
            String className = cls.getName();

            // Packets are recognised by class-name suffix, so either naming of the same packet
            // matches. All other packets pass through untouched.
            if (className.endsWith("ClientboundServerDataPacket") || className.endsWith("PacketPlayOutServerData")) {
                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getLogger().info("[AntiPopup Debug] Intercepted ServerData packet. serverDataSecureField=" + (serverDataSecureField != null));
                }
                if (serverDataSecureField != null) {
                    // Record packets have final fields, so they are rebuilt rather than changed,
                    // whether or not a flag field was resolved. Only non-record packets use the
                    // cached field.
                    if (isRecordClass(cls)) {
                        return copyRecord(packet, cls);
                    }
                    // This changes the packet object in place, and the method then returns that
                    // same instance.
                    serverDataSecureField.set(packet, true);
                } else {
                    if (isRecordClass(cls)) {
                        return copyRecord(packet, cls);
                    }
                }
            } else if (className.endsWith("ClientboundJoinGamePacket") || className.endsWith("PacketPlayOutLogin") || className.endsWith("ClientboundLoginPacket")) {
                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getLogger().info("[AntiPopup Debug] Intercepted JoinGame/Login packet. joinGameSecureField=" + (joinGameSecureField != null));
                }
                if (joinGameSecureField != null) {
                    if (isRecordClass(cls)) {
                        return copyRecord(packet, cls);
                    }
                    joinGameSecureField.set(packet, true);
                } else if (isRecordClass(cls)) {
                    return copyRecord(packet, cls);
                }
            }
        } catch (Throwable t) {
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().warning("[AntiPopup] Error processing outgoing packet: " + t.getMessage());
            }
        }
        // This line is reached for unmatched packets, for non-record packets changed in place, and
        // after any exception, so a failure never blocks the write.
        return packet;
    }

    private boolean isRecordClass(Class<?> cls) {
        try {
            // Class.isRecord is called reflectively so the code still runs on runtimes that lack
            // it. There the lookup fails and the class counts as non-record.
            return (boolean) Class.class.getMethod("isRecord").invoke(cls);
        } catch (Throwable t) {
            return false;
        }
    }

    private Object copyRecord(Object packet, Class<?> cls) {
        try {
            // Record components come in the same order as the canonical constructor's parameters.
            // That is why values and types are filled by index and the constructor is looked up by
            // those types.
            Object[] components = (Object[]) Class.class.getMethod("getRecordComponents").invoke(cls);
            Object[] values = new Object[components.length];
            Class<?>[] types = new Class<?>[components.length];

            for (int i = 0; i < components.length; i++) {
                Object component = components[i];
                Method accessor = component.getClass().getMethod("getAccessor");
                // Each component's current value is read through its accessor method, with
                // primitive values arriving boxed.
                Object value = ((Method) accessor.invoke(component)).invoke(packet);

                Method getNameMethod = component.getClass().getMethod("getName");
                String name = (String) getNameMethod.invoke(component);

                Method getTypeMethod = component.getClass().getMethod("getType");
                Class<?> type = (Class<?>) getTypeMethod.invoke(component);

                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getLogger().info("[AntiPopup Debug] Record component: " + name + " (type: " + type.getSimpleName() + ")");
                }

                // Components named enforcesSecureChat or preventsChatReports are forced to true
                // whatever their type. Otherwise, a boolean whose name equals the join-game marker
                // field's name is forced too, and this check also applies to server-data records.
                if (name.equals("enforcesSecureChat") || name.equals("preventsChatReports")) {
                    value = true;
                    if (plugin.getConfigManager().isDebugEnabled()) {
                        plugin.getLogger().info("[AntiPopup Debug] -> Set " + name + " to true!");
                    }
                } else if (type == boolean.class && joinGameSecureField != null && name.equals(joinGameSecureField.getName())) {
                    value = true;
                    if (plugin.getConfigManager().isDebugEnabled()) {
                        plugin.getLogger().info("[AntiPopup Debug] -> Set marker field " + name + " to true!");
                    }
                }
                // For a record (int id, boolean enforcesSecureChat) holding 7 and false, values
                // ends as [7, true] and types as [int, boolean].
                values[i] = value;
                types[i] = type;
            }
            // newInstance unboxes the Boolean true into the boolean parameter. If no constructor
            // matches, the catch runs and the original packet is returned.
            Constructor<?> constructor = cls.getDeclaredConstructor(types);
            constructor.setAccessible(true);
            Object newPacket = constructor.newInstance(values);
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("[AntiPopup Debug] Successfully recreated record packet for: " + cls.getSimpleName());
            }
            return newPacket;
        } catch (Throwable t) {
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().warning("[AntiPopup] Failed to recreate record packet: " + t.getMessage());
            }
        }
        return packet;
    }
}
