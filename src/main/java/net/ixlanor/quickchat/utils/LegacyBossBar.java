package net.ixlanor.quickchat.utils;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Boss bar for one player on servers before 1.9, which have no BossBar API. The bar is that of an
 * invisible wither which exists only in packets sent to this player, named with the title. The
 * server classes are reached by reflection under the version package of the running server
 * (net.minecraft.server.v1_8_R3 and the like). Every failure is ignored: the player simply gets no
 * bar.
 */
public class LegacyBossBar {

    /** The wither as a server entity; it is never added to the world. */
    private Object wither;

    /**
     * On any failure the wither is left null, and teleport and destroy then do nothing.
     */
    public void send(Player player, String title) {
        try {
            // getHandle gives the server world, which the wither's constructor takes.
            Object world = player.getWorld().getClass().getMethod("getHandle").invoke(player.getWorld());
            wither = nms("EntityWither").getConstructor(nms("World")).newInstance(world);
            wither.getClass().getMethod("setCustomName", String.class).invoke(wither, title);
            wither.getClass().getMethod("setInvisible", boolean.class).invoke(wither, true);
            moveToPlayer(player);
            sendPacket(player, nms("PacketPlayOutSpawnEntityLiving").getConstructor(nms("EntityLiving")).newInstance(wither));
        } catch (Exception ignored) {
            wither = null;
        }
    }

    /**
     * The client shows the bar only while the wither is within its view distance, so the wither is
     * moved along with the player.
     */
    public void teleport(Player player) {
        if (wither == null) return;
        try {
            moveToPlayer(player);
            sendPacket(player, nms("PacketPlayOutEntityTeleport").getConstructor(nms("Entity")).newInstance(wither));
        } catch (Exception ignored) {}
    }

    public void destroy(Player player) {
        if (wither == null) return;
        try {
            // The client knows the wither only by this entity id, so the destroy packet carries
            // it.
            int id = (Integer) wither.getClass().getMethod("getId").invoke(wither);
            sendPacket(player, nms("PacketPlayOutEntityDestroy").getConstructor(int[].class).newInstance((Object) new int[]{id}));
        } catch (Exception ignored) {}
        // The wither is cleared even when the packet fails, so later teleports do nothing.
        wither = null;
    }

    /**
     * Places the wither 32 blocks ahead of where the player faces, on the player's level, where the
     * client keeps it loaded.
     */
    private void moveToPlayer(Player player) throws Exception {
        // Yaw 0 faces +Z, which puts the wither at (x, y, z + 32). Yaw 90 puts it at (x - 32, y,
        // z).
        Location loc = player.getLocation();
        double yaw = Math.toRadians(loc.getYaw());
        wither.getClass().getMethod("setLocation", double.class, double.class, double.class, float.class, float.class)
                .invoke(wither, loc.getX() - Math.sin(yaw) * 32, loc.getY(), loc.getZ() + Math.cos(yaw) * 32, 0F, 0F);
    }

    private static void sendPacket(Player player, Object packet) throws Exception {
        Object handle = player.getClass().getMethod("getHandle").invoke(player);
        // playerConnection is the player's network connection, through which packets reach this
        // one client.
        Object connection = handle.getClass().getField("playerConnection").get(handle);
        connection.getClass().getMethod("sendPacket", nms("Packet")).invoke(connection, packet);
    }

    private static Class<?> nms(String name) throws ClassNotFoundException {
        // The CraftBukkit package ends in the version, e.g. org.bukkit.craftbukkit.v1_8_R3.
        String pkg = Bukkit.getServer().getClass().getPackage().getName();
        return Class.forName("net.minecraft.server." + pkg.substring(pkg.lastIndexOf('.') + 1) + "." + name);
    }
}
