/*
 * Blocks the client's chat-reporting popup by sending players a server-data packet built by
 * reflection over the server's internal classes. The constructor reads the config, resolves the
 * four cached reflection members through up to three lookup strategies, sets up an injector when
 * that works, and registers the event handlers. Login and join hand each player to the injector.
 * Join then schedules a delayed task that builds and sends the packet once per player name. Quit
 * and kick clear that name and release the player from the injector, and a failed lookup at
 * startup is retried on the next join, when an online player can be inspected.
 */
package unnamed;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import net.ixlanor.quickchat.Quickchat;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Event listener whose state is the config flag, the compatibility flag and the reflection cache;
 * that state is shared by the startup code, the event handlers and the delayed join tasks.
 */
public class AntiPopup implements Listener {

    private final Quickchat plugin;
    /**
     * Names of players who have already been sent the packet in this session. It is a concurrent
     * set because the delayed task adds names from the player's scheduler while the event handlers
     * read and remove them.
     */
    private final Set<String> processedPlayers = ConcurrentHashMap.newKeySet();
    
    /**
     * Mirrors "anti-popup.enabled" (default true); every handler except quit and kick returns
     * early when it is false.
     */
    private boolean enabled;
    /**
     * True only after one of the reflection paths resolved its members; join, isEnabled and reload
     * all depend on it.
     */
    private boolean compatible;
    /**
     * Either the craftbukkit package suffix (e.g. "v1_20_R3"), "" for an unversioned package, a
     * "v"-prefixed game version, "unknown", or null if detection never ran.
     */
    private String serverVersion;
    /**
     * Created only in the constructor, so it stays null when reflection fails at startup, even if
     * a later join makes reflection succeed.
     */
    private AntiPopupInjector injector;
    
    // Reflection cache
    private Method getHandleMethod;
    /**
     * The field on the internal player object that holds its connection; the four cached members
     * are set by whichever init path succeeds, and reinitialize clears them first.
     */
    private Field connectionField;
    /**
     * Method invoked on the connection object with the packet as its only argument.
     */
    private Method sendPacketMethod;
    /**
     * May be null after the fallback paths; the constructor lookup then fails inside its catch,
     * and no server-data packet is sent.
     */
    private Class<?> serverDataPacketClass;

    /**
     * Nothing is set up or registered when the config flag is off; reload can turn the feature on
     * later, but only if compatible was already true.
     */
    public AntiPopup(Quickchat plugin) {
        this.plugin = plugin;
        this.enabled = plugin.getConfig().getBoolean("anti-popup.enabled", true);
        
        if (enabled) {
            initReflection();
            
            if (compatible) {
                // Сначала инжектим Netty, потом регистрируем события
                try {
                    // Runs only after reflection succeeded. Any Throwable from the injector leaves
                    // it as it is and is logged, but the packet-sending part still works.
                    injector = new AntiPopupInjector(plugin);
                    // Called before the listener is registered below, so the injector is set up
                    // before the first login or join handler runs.
                    injector.injectServerChannels();
                } catch (Throwable t) {
                    plugin.getLogger().warning("Could not initialize NettyInjector: " + t.getMessage());
                }
                
                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getLogger().info("AntiPopup system enabled - Chat reporting blocked!");
                }
            }
            
            // Registered even when reflection failed, so the join handler can retry it with an
            // online player.
            Bukkit.getPluginManager().registerEvents(this, plugin);
        }
    }


    /**
     * Sets compatible from the three strategies, tried in order: the detected version, the
     * fallback class list, then the unversioned legacy lookup. Failure is reported through an
     * exception that this method catches itself, so the constructor never sees it.
     */
    private void initReflection() {
        try {
            serverVersion = detectServerVersion();
            
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().info("Detected server version: " + serverVersion);
            }
            
            // Short-circuit: initFallback runs only when the version-specific lookup returns
            // false.
            boolean initialized = initWithVersion(serverVersion) || initFallback();
            
            // initLegacy needs an online player, so at plugin start it usually returns false, and
            // the retry on join does the real work.
            if (!initialized) {
                // Try last resort - look for any recognizable structures
                initialized = initLegacy();
            }
            
            if (initialized) {
                compatible = true;
                if (plugin.getConfigManager().isDebugEnabled()) {
                    plugin.getLogger().info("AntiPopup reflection initialized successfully!");
                }
            } else {
                // Thrown only to reach the shared catch below, which sets compatible to false and
                // prints diagnostics in debug mode.
                throw new Exception("All initialization methods failed");
            }
            
        } catch (Exception e) {
            // Leaving compatible false makes onPlayerJoin call reinitialize for the next player
            // who joins.
            compatible = false;
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().log(Level.WARNING, "Failed to initialize AntiPopup reflection: " + e.getMessage());
                plugin.getLogger().log(Level.INFO, "Server version detected: " + serverVersion);
                plugin.getLogger().log(Level.INFO, "Bukkit version: " + Bukkit.getVersion());
                plugin.getLogger().log(Level.INFO, "Server implementation: " + Bukkit.getServer().getClass().getName());
                e.printStackTrace();
            }
        }
    }

    /**
     * Tries three sources in order: the server class's package name, the "MC: " part of the
     * version string, then probing a fixed list of versioned CraftPlayer classes. Any exception
     * gives "unknown".
     */
    private String detectServerVersion() {
        try {
            String packageName = Bukkit.getServer().getClass().getPackage().getName();
            // Example: "org.bukkit.craftbukkit.v1_20_R3" loses the prefix
            // "org.bukkit.craftbukkit." and yields "v1_20_R3".
            if (packageName.contains("craftbukkit")) {
                // The replace target has a trailing dot, so the plain package
                // "org.bukkit.craftbukkit" comes back unchanged and is caught by the check below.
                String version = packageName.replace("org.bukkit.craftbukkit.", "");
                // Unversioned package: modern server
                if (version.equals("org.bukkit.craftbukkit") || version.equals("craftbukkit")) {
                    // The empty string marks an unversioned package; later steps treat it as the
                    // newest layout.
                    return "";
                }
                if (!version.isEmpty()) {
                    return version;
                }
            }
            
            // Reached when the server class is not in a craftbukkit package.
            String bukkitVersion = Bukkit.getServer().getVersion();
            if (bukkitVersion.contains("MC: ")) {
                // Takes the text after "MC: " up to the next space; if no space follows, indexOf
                // returns -1, substring throws, and the outer catch gives "unknown".
                String mcVersion = bukkitVersion.substring(bukkitVersion.indexOf("MC: ") + 4);
                mcVersion = mcVersion.substring(0, mcVersion.indexOf(" "));
                // Example: "1.20.4" becomes "v1_20_4". This is not a package suffix, so the
                // versioned package lookups that follow may fail, and initFallback then takes
                // over.
                return "v" + mcVersion.replace(".", "_");
            }
            
            // Ordered newest first, so the first CraftPlayer class that loads decides the version.
            String[] possibleVersions = {
                "v1_21_R1", "v1_20_R4", "v1_20_R3", "v1_20_R2", "v1_20_R1",
                "v1_19_R3", "v1_19_R2", "v1_19_R1", "v1_18_R2", "v1_18_R1",
                "v1_17_R1", "v1_16_R3", "v1_16_R2", "v1_16_R1", "v1_15_R1",
                "v1_14_R1", "v1_13_R2", "v1_13_R1", "v1_12_R1", "v1_11_R1",
                "v1_10_R1", "v1_9_R2", "v1_9_R1", "v1_8_R3", "v1_8_R2", "v1_8_R1"
            };
            
            // Each candidate costs one Class.forName attempt; ClassNotFoundException just moves on
            // to the next name.
            for (String version : possibleVersions) {
                try {
                    Class.forName("org.bukkit.craftbukkit." + version + ".entity.CraftPlayer");
                    return version;
                } catch (ClassNotFoundException ignored) {}
            }
            
            return "unknown";
        } catch (Exception e) {
            // Any failure during detection, including the substring case above, collapses to
            // "unknown", which makes initWithVersion return false at once.
            return "unknown";
        }
    }

    /**
     * Resolves all four members from the version string alone, without needing a player. Example:
     * "" loads org.bukkit.craftbukkit.entity.CraftPlayer, then ServerPlayer, its "connection"
     * field, ServerGamePacketListenerImpl.send(Packet) and ClientboundServerDataPacket. Any
     * missing piece throws, is caught, and returns false.
     */
    private boolean initWithVersion(String version) {
        try {
            if (version.equals("unknown")) {
                return false;
            }
            
            // An empty version drops the package segment entirely instead of leaving a double dot.
            String basePackage = version.isEmpty() ? "" : version + ".";
            
            Class<?> craftPlayerClass = Class.forName("org.bukkit.craftbukkit." + basePackage + "entity.CraftPlayer");
            getHandleMethod = craftPlayerClass.getMethod("getHandle");
            
            // The class name comes from the version rules in getEntityPlayerClassName, not from
            // the CraftPlayer handle.
            Class<?> entityPlayerClass = Class.forName(getEntityPlayerClassName(version));
            connectionField = getConnectionField(entityPlayerClass, version);
            
            Class<?> playerConnectionClass = Class.forName(getPlayerConnectionClassName(version));
            sendPacketMethod = getSendPacketMethod(playerConnectionClass, version);
            
            // Unlike the fallback paths, this one fails outright when the packet class cannot be
            // loaded.
            serverDataPacketClass = getServerDataPacketClass(version);
            
            return true;
            
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().log(Level.WARNING, "Failed to initialize with version " + (version.isEmpty() ? "modern" : version) + ": " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Finds CraftPlayer from a short list, then inspects a live player's handle when one is
     * online. With nobody online, it delegates to initFromClasses for a purely static lookup.
     */
    private boolean initFallback() {
        try {
            Class<?> craftPlayerClass = null;
            
            // The unversioned name comes first, so newer servers match without scanning the
            // versioned names.
            String[] possibleClassNames = {
                "org.bukkit.craftbukkit.entity.CraftPlayer",
                "org.bukkit.craftbukkit.v1_21_R1.entity.CraftPlayer",
                "org.bukkit.craftbukkit.v1_20_R4.entity.CraftPlayer",
                "org.bukkit.craftbukkit.v1_20_R3.entity.CraftPlayer",
                "org.bukkit.craftbukkit.v1_19_R3.entity.CraftPlayer",
                "org.bukkit.craftbukkit.v1_18_R2.entity.CraftPlayer"
            };
            
            // Stops at the first class that loads; if none loads, craftPlayerClass stays null.
            for (String className : possibleClassNames) {
                try {
                    craftPlayerClass = Class.forName(className);
                    break;
                } catch (ClassNotFoundException ignored) {}
            }
            
            if (craftPlayerClass == null) {
                return false;
            }
            
            getHandleMethod = craftPlayerClass.getMethod("getHandle");
            
            // At plugin start the server usually has nobody online, so this is null and the static
            // path is used.
            Object playerInstance = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (playerInstance == null) {
                return initFromClasses(craftPlayerClass);
            }
            
            // Uses the runtime class of the actual handle, so names come from the loaded
            // implementation rather than a guessed class name.
            Object entityPlayer = getHandleMethod.invoke(playerInstance);
            Class<?> entityPlayerClass = entityPlayer.getClass();
            
            // Searches only the runtime class's own declared fields, not inherited ones.
            connectionField = findConnectionField(entityPlayerClass);
            
            if (connectionField == null) {
                return false;
            }
            
            // The runtime class of the connection object is then searched for a send method.
            Object playerConnection = connectionField.get(entityPlayer);
            Class<?> playerConnectionClass = playerConnection.getClass();
            
            sendPacketMethod = findSendMethod(playerConnectionClass);
            
            if (sendPacketMethod == null) {
                return false;
            }
            
            // Null here is not a failure; this method still returns true.
            serverDataPacketClass = findServerDataPacketClass();
            
            return true;
            
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().log(Level.WARNING, "Fallback initialization failed: " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Static counterpart of initFallback: it picks the first loadable player class and connection
     * class from fixed lists, then searches them the same way. The craftPlayerClass parameter is
     * not read here.
     */
    private boolean initFromClasses(Class<?> craftPlayerClass) {
        
        try {
            // Mojang-mapped name first, then versioned names from newest to oldest, then the
            // unversioned legacy name.
            String[] possibleEntityPlayerClasses = {
                "net.minecraft.server.level.ServerPlayer",
                "net.minecraft.server.v1_21_R1.EntityPlayer",
                "net.minecraft.server.v1_20_R4.EntityPlayer",
                "net.minecraft.server.v1_20_R3.EntityPlayer",
                "net.minecraft.server.v1_19_R3.EntityPlayer",
                "net.minecraft.server.v1_18_R2.EntityPlayer",
                "net.minecraft.server.v1_17_R1.EntityPlayer",
                "net.minecraft.server.v1_16_R3.EntityPlayer",
                "net.minecraft.server.v1_15_R1.EntityPlayer",
                "net.minecraft.server.v1_14_R1.EntityPlayer",
                "net.minecraft.server.v1_13_R2.EntityPlayer",
                "net.minecraft.server.v1_12_R1.EntityPlayer",
                "net.minecraft.server.v1_11_R1.EntityPlayer",
                "net.minecraft.server.v1_10_R1.EntityPlayer",
                "net.minecraft.server.v1_9_R2.EntityPlayer",
                "net.minecraft.server.v1_8_R3.EntityPlayer",
                "net.minecraft.server.EntityPlayer"
            };
            
            Class<?> entityPlayerClass = null;
            // The first name that loads wins, even if a later name would fit the running server
            // better.
            for (String className : possibleEntityPlayerClasses) {
                try {
                    entityPlayerClass = Class.forName(className);
                    break;
                } catch (ClassNotFoundException ignored) {}
            }
            
            if (entityPlayerClass == null) {
                return false;
            }
            
            // When this fails, the whole static path returns false, even if a connection class
            // could still be found.
            connectionField = findConnectionField(entityPlayerClass);
            if (connectionField == null) {
                return false;
            }
            
            // Same order as the player-class list, so both lists usually pick from the same naming
            // scheme.
            String[] possiblePlayerConnectionClasses = {
                "net.minecraft.server.network.ServerGamePacketListenerImpl",
                "net.minecraft.server.v1_21_R1.PlayerConnection",
                "net.minecraft.server.v1_20_R4.PlayerConnection",
                "net.minecraft.server.v1_20_R3.PlayerConnection",
                "net.minecraft.server.v1_19_R3.PlayerConnection",
                "net.minecraft.server.v1_18_R2.PlayerConnection",
                "net.minecraft.server.v1_17_R1.PlayerConnection",
                "net.minecraft.server.v1_16_R3.PlayerConnection",
                "net.minecraft.server.v1_15_R1.PlayerConnection",
                "net.minecraft.server.v1_14_R1.PlayerConnection",
                "net.minecraft.server.v1_13_R2.PlayerConnection",
                "net.minecraft.server.v1_12_R1.PlayerConnection",
                "net.minecraft.server.v1_11_R1.PlayerConnection",
                "net.minecraft.server.v1_10_R1.PlayerConnection",
                "net.minecraft.server.v1_9_R2.PlayerConnection",
                "net.minecraft.server.v1_8_R3.PlayerConnection",
                "net.minecraft.server.PlayerConnection"
            };
            
            Class<?> playerConnectionClass = null;
            for (String className : possiblePlayerConnectionClasses) {
                try {
                    playerConnectionClass = Class.forName(className);
                    break;
                } catch (ClassNotFoundException ignored) {}
            }
            
            if (playerConnectionClass == null) {
                return false;
            }
            
            // The send method is searched on the declared class, not on an instance's runtime
            // class.
            sendPacketMethod = findSendMethod(playerConnectionClass);
            if (sendPacketMethod == null) {
                return false;
            }
            
            // As in initFallback, a missing packet class still counts as success.
            serverDataPacketClass = findServerDataPacketClass();
            return true;
            
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().log(Level.WARNING, "Static initialization failed: " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Works only with a player online and the unversioned CraftPlayer; both the connection field
     * and the send method are found by name.
     */
    private boolean initLegacy() {
        try {
            Class<?> craftPlayerClass = Class.forName("org.bukkit.craftbukkit.entity.CraftPlayer");
            getHandleMethod = craftPlayerClass.getMethod("getHandle");
            
            // At startup this usually returns false; from reinitialize, the joining player is
            // online.
            Object playerInstance = Bukkit.getOnlinePlayers().stream().findFirst().orElse(null);
            if (playerInstance == null) {
                return false;
            }
            
            Object entityPlayer = getHandleMethod.invoke(playerInstance);
            Class<?> entityPlayerClass = entityPlayer.getClass();
            
            // Matching uses the lowercased field name, so "playerConnection" matches through
            // "connection". The first such declared field wins.
            for (Field field : entityPlayerClass.getDeclaredFields()) {
                String fieldName = field.getName().toLowerCase();
                // The second test is already covered by the first, since "playerconnection"
                // contains "connection".
                if (fieldName.contains("connection") || fieldName.contains("playerconnection")) {
                    connectionField = field;
                    connectionField.setAccessible(true);
                    break;
                }
            }
            
            if (connectionField == null) {
                return false;
            }
            
            Object playerConnection = connectionField.get(entityPlayer);
            Class<?> playerConnectionClass = playerConnection.getClass();
            
            // Takes the first declared method named exactly "sendPacket" or "send", whatever its
            // parameters are.
            for (Method method : playerConnectionClass.getDeclaredMethods()) {
                if (method.getName().equals("sendPacket") || method.getName().equals("send")) {
                    sendPacketMethod = method;
                    sendPacketMethod.setAccessible(true);
                    break;
                }
            }
            
            // serverDataPacketClass is not set by this path, so after reinitialize it stays null
            // when this path is used.
            return sendPacketMethod != null;
            
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().log(Level.WARNING, "Legacy initialization failed: " + e.getMessage());
            }
            return false;
        }
    }

    /**
     * Tries known field names first, then any declared field whose type name matches a connection
     * class. It returns null when neither matches.
     */
    private Field findConnectionField(Class<?> entityPlayerClass) {
        String[] possibleFieldNames = {"connection", "playerConnection", "b", "c"};
        
        // getDeclaredField looks only at the class itself, so a field declared in a superclass is
        // not found here.
        for (String fieldName : possibleFieldNames) {
            try {
                Field field = entityPlayerClass.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {}
        }
        
        // The type-name test is a substring match, so any field type whose name contains
        // "PlayerConnection" qualifies.
        for (Field field : entityPlayerClass.getDeclaredFields()) {
            String typeName = field.getType().getName();
            if (typeName.contains("PlayerConnection") || typeName.contains("ServerGamePacketListenerImpl")) {
                field.setAccessible(true);
                return field;
            }
        }
        
        return null;
    }

    /**
     * Named candidates match only a declared method whose single parameter is exactly Object.
     * Otherwise the first declared one-parameter method whose name contains "send" or "packet" is
     * used; the match is case-sensitive.
     */
    private Method findSendMethod(Class<?> playerConnectionClass) {
        String[] possibleMethodNames = {"sendPacket", "send", "a", "b"};
        
        for (String methodName : possibleMethodNames) {
            try {
                // With this exact parameter type, a method declared as send(Packet) does not
                // match, and the loop below handles it.
                Method method = playerConnectionClass.getDeclaredMethod(methodName, Object.class);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {}
        }
        
        // Declared-method order is not fixed by the JVM, so when several methods qualify, which
        // one is picked is not specified.
        for (Method method : playerConnectionClass.getDeclaredMethods()) {
            if (method.getParameterCount() == 1 && 
                (method.getName().contains("send") || method.getName().contains("packet"))) {
                method.setAccessible(true);
                return method;
            }
        }
        
        return null;
    }

    /**
     * Tries both naming schemes for the server-data packet, then versioned legacy names; returns
     * the first class that loads.
     */
    private Class<?> findServerDataPacketClass() {
        String[] possibleNames = {
            "net.minecraft.network.protocol.game.ClientboundServerDataPacket",
            "net.minecraft.network.protocol.game.PacketPlayOutServerData",
            "net.minecraft.server.v1_21_R1.PacketPlayOutServerData",
            "net.minecraft.server.v1_20_R4.PacketPlayOutServerData",
            "net.minecraft.server.v1_20_R3.PacketPlayOutServerData",
            "net.minecraft.server.v1_19_R3.PacketPlayOutServerData",
            "net.minecraft.server.v1_18_R2.PacketPlayOutServerData"
        };
        
        // One Class.forName attempt per name; the first success returns straight away.
        for (String className : possibleNames) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException ignored) {}
        }
        
        // The caller stores null, and sendServerDataPacket then sends nothing.
        return null;
    }

    /**
     * Three layouts: 1.17 or newer (including "") uses ServerPlayer; a "v1_" or "1_" version uses
     * the versioned package; anything else uses the unversioned legacy package.
     */
    private String getEntityPlayerClassName(String version) {
        if (isVersionAtLeast(version, 1, 17)) {
            return "net.minecraft.server.level.ServerPlayer";
        } else if (version.startsWith("v1_") || version.startsWith("1_")) {
            return "net.minecraft.server." + version + ".EntityPlayer";
        } else {
            return "net.minecraft.server.EntityPlayer";
        }
    }

    /**
     * Uses "connection" from 1.17 and "playerConnection" before that. getField finds public
     * fields, including inherited ones; getDeclaredField finds non-public fields declared on the
     * class itself.
     */
    private Field getConnectionField(Class<?> entityPlayerClass, String version) throws NoSuchFieldException {
        if (isVersionAtLeast(version, 1, 17)) {
            try {
                return entityPlayerClass.getField("connection");
            } catch (NoSuchFieldException e) {
                return entityPlayerClass.getDeclaredField("connection");
            }
        } else {
            try {
                return entityPlayerClass.getField("playerConnection");
            } catch (NoSuchFieldException e) {
                return entityPlayerClass.getDeclaredField("playerConnection");
            }
        }
    }

    /**
     * Same three-way split as getEntityPlayerClassName, for the connection class.
     */
    private String getPlayerConnectionClassName(String version) {
        if (isVersionAtLeast(version, 1, 17)) {
            return "net.minecraft.server.network.ServerGamePacketListenerImpl";
        } else if (version.startsWith("v1_") || version.startsWith("1_")) {
            return "net.minecraft.server." + version + ".PlayerConnection";
        } else {
            return "net.minecraft.server.PlayerConnection";
        }
    }

    /**
     * The method is looked up with the version's Packet base type as its parameter, since
     * getMethod needs exact parameter types.
     */
    private Method getSendPacketMethod(Class<?> playerConnectionClass, String version) throws NoSuchMethodException, ClassNotFoundException {
        Class<?> packetClass = getPacketClass(version);
        
        // The split for the method name is at 1.18, not at 1.17 as for the class names.
        if (isVersionAtLeast(version, 1, 18)) {
            return playerConnectionClass.getMethod("send", packetClass);
        } else {
            return playerConnectionClass.getMethod("sendPacket", packetClass);
        }
    }

    /**
     * Base packet type used as the parameter type of the send lookup.
     */
    private Class<?> getPacketClass(String version) throws ClassNotFoundException {
        if (isVersionAtLeast(version, 1, 17)) {
            return Class.forName("net.minecraft.network.protocol.Packet");
        } else if (version.startsWith("v1_") || version.startsWith("1_")) {
            return Class.forName("net.minecraft.server." + version + ".Packet");
        } else {
            return Class.forName("net.minecraft.server.Packet");
        }
    }

    /**
     * Four layouts: ClientboundServerDataPacket from 1.19, PacketPlayOutServerData in the protocol
     * package for 1.17–1.18, the versioned package for older "v1_" versions, and otherwise the
     * unversioned legacy package.
     */
    private Class<?> getServerDataPacketClass(String version) throws ClassNotFoundException {
        if (isVersionAtLeast(version, 1, 19)) {
            return Class.forName("net.minecraft.network.protocol.game.ClientboundServerDataPacket");
        } else if (isVersionAtLeast(version, 1, 17)) {
            return Class.forName("net.minecraft.network.protocol.game.PacketPlayOutServerData");
        } else if (version.startsWith("v1_") || version.startsWith("1_")) {
            return Class.forName("net.minecraft.server." + version + ".PacketPlayOutServerData");
        } else {
            return Class.forName("net.minecraft.server.PacketPlayOutServerData");
        }
    }

    /**
     * Compares the first two numbers of the version against major.minor. Example: "v1_20_R3"
     * splits into ["v1","20","R3"], giving 1.20, so (1,17) is true; "v1_16_R3" against (1,17) is
     * false.
     */
    private boolean isVersionAtLeast(String serverVersion, int major, int minor) {
        // An empty version means an unversioned package, which is treated as newer than any
        // threshold.
        if (serverVersion.isEmpty()) {
            return true;
        }
        
        try {
            // Handles both package suffixes and the "v1_20_4" form built from the MC version
            // string.
            if (serverVersion.startsWith("v") && serverVersion.contains("_")) {
                String[] parts = serverVersion.split("_");
                if (parts.length >= 2) {
                    // A non-numeric part throws NumberFormatException, which falls through to the
                    // substring check in the catch.
                    int serverMajor = Integer.parseInt(parts[0].replace("v", ""));
                    int serverMinor = Integer.parseInt(parts[1]);
                    
                    return serverMajor > major || (serverMajor == major && serverMinor >= minor);
                }
            }
            
            // Dotted form, e.g. "1.19.4" gives 1.19.
            if (serverVersion.contains(".")) {
                String[] parts = serverVersion.split("\\.");
                if (parts.length >= 2) {
                    int serverMajor = Integer.parseInt(parts[0]);
                    int serverMinor = Integer.parseInt(parts[1]);
                    
                    return serverMajor > major || (serverMajor == major && serverMinor >= minor);
                }
            }
            
            // Last resort: finds the target in the known list and answers true if the version text
            // contains that entry or any later one. Example: for (1,17), "x1.20y" contains "1.20"
            // and gives true.
            String targetVersion = major + "." + minor;
            String[] versions = {
                "1.8", "1.9", "1.10", "1.11", "1.12", "1.13", "1.14", "1.15", "1.16", "1.17", "1.18", "1.19", "1.20", "1.21"
            };
            
            int targetIndex = -1;
            for (int i = 0; i < versions.length; i++) {
                if (versions[i].equals(targetVersion)) {
                    targetIndex = i;
                    break;
                }
            }
            
            // A target outside the list (e.g. 1.7) finds no index and returns false.
            if (targetIndex >= 0) {
                for (int i = targetIndex; i < versions.length; i++) {
                    if (serverVersion.contains(versions[i])) {
                        return true;
                    }
                }
            }
            
            return false;
            
        } catch (Exception e) {
            // Checks only the minor number and the next three after it, ignoring major. Example:
            // minor 17 accepts text containing "1.17", "1.18", "1.19" or "1.20".
            return serverVersion.contains("1." + minor) || 
                   serverVersion.contains("1." + (minor + 1)) ||
                   serverVersion.contains("1." + (minor + 2)) ||
                   serverVersion.contains("1." + (minor + 3));
        }
    }

    /**
     * HIGHEST priority runs after lower-priority handlers. It retries reflection if it failed
     * earlier, hands the player to the injector, then schedules the packet once per name.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        if (!enabled) return;
        
        // The joining player is already online, so the live-handle paths in reinitialize can now
        // succeed.
        if (!compatible) {
            try {
                plugin.getLogger().info("Attempting to reinitialize AntiPopup with connected player...");
                // An unsuccessful retry returns false without throwing; the compatible check below
                // then stops the handler.
                if (reinitialize()) {
                    plugin.getLogger().info("AntiPopup reinitialized successfully!");
                }
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to reinitialize AntiPopup: " + e.getMessage());
                return;
            }
        }
        
        // Stops here when the retry also failed; the next join tries again.
        if (!compatible) return;
        
        Player player = event.getPlayer();
        String playerName = player.getName();
        
        // Инжектим handler через Netty для приоритетной блокировки пакетов
        if (injector != null) {
            // Null when the player has no socket address or the address is unresolved; in that
            // case the injector receives null.
            String ip = player.getAddress() != null && player.getAddress().getAddress() != null 
                ? player.getAddress().getAddress().getHostAddress() : null;
            // Called on every join, even for a name already in the set, because quit and kick
            // release the player from the injector.
            injector.injectPlayer(player, ip);
        }
        
        // A name recorded earlier in this session is skipped unless quit, kick, removePlayer or
        // clearCache removed it.
        if (processedPlayers.contains(playerName)) {
            return;
        }
        
        // Delay in ticks from "anti-popup.advanced.process-delay", default 20.
        long delay = plugin.getConfig().getLong("anti-popup.advanced.process-delay", 20L);

        // The task runs on the player's own scheduler. The name is recorded only after a send
        // attempt without an exception, so a failure lets the next join try again; a player who
        // left before the task ran got nothing and is not recorded either.
        FoliaUtils.runEntityTaskLater(plugin, player, () -> {
            try {
                applyPacketsToPlayer(player);
                // Checked after sending, since applyPacketsToPlayer itself returns silently for an
                // offline player.
                if (!player.isOnline()) return;
                processedPlayers.add(playerName);

                if (plugin.getConfig().getBoolean("settings.debug", false)) {
                    plugin.getLogger().info("AntiPopup packets applied to player: " + playerName + " (delay: " + delay + " ticks)");
                }

            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to apply AntiPopup packets to player " + playerName + ": " + e.getMessage());
                if (plugin.getConfig().getBoolean("settings.debug", false)) {
                    e.printStackTrace();
                }
            }
        }, delay);
    }
    
    /**
     * Clears all cached members, then tries the fallback path followed by the legacy path. The
     * version-specific path is not retried, and serverVersion is left unchanged.
     */
    private boolean reinitialize() {
        try {
            // Cleared so that a path that fails halfway cannot leave a member from an earlier
            // attempt behind.
            getHandleMethod = null;
            connectionField = null;
            sendPacketMethod = null;
            serverDataPacketClass = null;
            
            // compatible is set only on success; on failure it keeps its previous value, which is
            // false when called from onPlayerJoin.
            if (initFallback() || initLegacy()) {
                compatible = true;
                return true;
            }
            
            return false;
        } catch (Exception e) {
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().log(Level.WARNING, "Reinitialization failed: " + e.getMessage());
                e.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Применяет AntiPopup пакеты к конкретному игроку
     * @param player игрок для применения пакетов
     * @throws Exception если произошла ошибка при применении
     */
    private void applyPacketsToPlayer(Player player) throws Exception {
        // A player who left before the delayed task ran is skipped without an exception.
        if (!player.isOnline()) return;
        
        // Gets the internal handle and its connection each time through the cached reflection
        // members; nothing per player is cached.
        Object entityPlayer = getHandleMethod.invoke(player);
        Object playerConnection = connectionField.get(entityPlayer);
        
        // Passes the connection on; the Player argument is carried along but not used by the
        // senders.
        applyPacketsToConnection(playerConnection, player);
    }
    
    /**
     * Применяет на конкретное соединение
     */
    private void applyPacketsToConnection(Object playerConnection, Player player) throws Exception {
        // Each send is isolated, so a failure in the first does not stop the second. Each failure
        // is logged here only in debug mode; the first one is thrown afterwards, so the caller
        // does not record the player and the next join tries again.
        Exception failure = null;
        try {
            sendServerDataPacket(playerConnection, player);
        } catch (Exception e) {
            failure = e;
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().log(Level.WARNING, "Failed to send ServerData packet: " + e.getMessage());
            }
        }
        
        try {
            sendChatConfigPacket(playerConnection, player);
        } catch (Exception e) {
            if (failure == null) failure = e;
            if (plugin.getConfig().getBoolean("settings.debug", false)) {
                plugin.getLogger().log(Level.WARNING, "Failed to send chat config packet: " + e.getMessage());
            }
        }
        if (failure != null) throw failure;
    }

    /**
     * Builds the server-data packet from the first suitable constructor and sends it through the
     * cached send method. It returns without sending when the version is null or "", when no
     * constructor is found, or when construction fails.
     */
    private void sendServerDataPacket(Object playerConnection, Player player) throws Exception {
        // The unversioned case ("") also returns here, so such servers get no server-data packet
        // from this method.
        if (serverVersion == null || serverVersion.isEmpty()) {
            return;
        }
        
        // Null also covers a null serverDataPacketClass, since the resulting exception is caught
        // inside the finder.
        Constructor<?> constructor = findServerDataConstructor();
        if (constructor == null) {
            return;
        }
        
        // Construction failures return null instead of throwing, so they are not reported to
        // applyPacketsToConnection.
        Object packet = createServerDataPacket(constructor);
        
        if (packet != null) {
            // Exceptions from invoke are passed on, so applyPacketsToConnection records them and
            // the player is not marked as processed.
            sendPacketMethod.invoke(playerConnection, packet);
        }
    }

    /**
     * Returns the first public constructor with at least one parameter. getConstructors gives no
     * fixed order, so with several candidates the choice is not specified.
     */
    private Constructor<?> findServerDataConstructor() {
        try {
            Constructor<?>[] constructors = serverDataPacketClass.getConstructors();
            
            for (Constructor<?> constructor : constructors) {
                Class<?>[] paramTypes = constructor.getParameterTypes();

                // No-argument constructors are skipped.
                if (paramTypes.length >= 1) {
                    return constructor;
                }
            }
            
            return null;
        } catch (Exception e) {
            // Catches the NullPointerException raised when serverDataPacketClass is null.
            return null;
        }
    }

    /**
     * Fills each constructor parameter by its type and calls the constructor; any exception,
     * including one from the constructor, gives null.
     */
    private Object createServerDataPacket(Constructor<?> constructor) {
        try {
            Class<?>[] paramTypes = constructor.getParameterTypes();
            Object[] params = new Object[paramTypes.length];
            
            for (int i = 0; i < paramTypes.length; i++) {
                Class<?> paramType = paramTypes[i];
                
                // Every argument gets a neutral value: false, "", or whatever
                // createDefaultArgument gives, which may be null; only the last boolean, the
                // secure-chat flag, gets true.
                if (paramType == boolean.class || paramType == Boolean.class) {
                    // lastIndexOf compares the exact class, so boolean and Boolean are counted
                    // separately. Example: parameters (Component, Optional, boolean, boolean) give
                    // false at index 2 and true at index 3.
                    params[i] = Arrays.asList(paramTypes).lastIndexOf(paramType) == i;
                } else if (paramType == String.class) {
                    params[i] = "";
                } else {
                    params[i] = createDefaultArgument(paramType);
                }
            }
            
            // A null argument for a primitive parameter makes newInstance throw, which the catch
            // turns into null.
            return constructor.newInstance(params);
            
        } catch (Exception e) {
            // Null makes the caller skip sending, without any log entry.
            return null;
        }
    }

    /**
     * Passes only the connection on; the player argument is dropped.
     */
    private void sendChatConfigPacket(Object playerConnection, Player player) throws Exception {
        sendChatConfig(playerConnection);
    }


    private void sendChatConfig(Object playerConnection) throws Exception {
    }


    /**
     * Neutral value per type: zero or false for primitives and their wrappers, "",
     * Optional.empty(), or an empty chat component. Any other type gives null.
     */
    private Object createDefaultArgument(Class<?> paramType) {
        if (paramType == boolean.class || paramType == Boolean.class) return false;
        if (paramType == int.class || paramType == Integer.class) return 0;
        if (paramType == long.class || paramType == Long.class) return 0L;
        if (paramType == float.class || paramType == Float.class) return 0.0f;
        if (paramType == double.class || paramType == Double.class) return 0.0;
        if (paramType == String.class) return "";
        // Exact class match only; a subtype or another optional type falls through to null.
        if (paramType == Optional.class) return Optional.empty();
        
        // Matches the Mojang-mapped component type or any class name ending in
        // ".IChatBaseComponent".
        if (paramType.getName().equals("net.minecraft.network.chat.Component") || 
            paramType.getName().endsWith(".IChatBaseComponent")) {
            try {
                // First choice is the static empty() factory, invoked with a null receiver as
                // static methods require.
                Method emptyMethod = paramType.getMethod("empty");
                return emptyMethod != null ? emptyMethod.invoke(null) : null;
            } catch (Exception e1) {
                try {
                    // Reached only if looking up or calling empty() throws.
                    Method literalMethod = paramType.getMethod("literal", String.class);
                    return literalMethod != null ? literalMethod.invoke(null, "") : null;
                } catch (Exception e2) {
                    try {
                        // Last resort: a nested class named "Serializer" or ending in
                        // "$ChatSerializer" whose static "a(String)" parses JSON text.
                        Class<?>[] innerClasses = paramType.getDeclaredClasses();
                        for (Class<?> innerClass : innerClasses) {
                            if (innerClass.getSimpleName().equals("Serializer") || innerClass.getName().endsWith("$ChatSerializer")) {
                                Method serializeMethod = innerClass.getMethod("a", String.class);
                                return serializeMethod != null ? serializeMethod.invoke(null, "{\"text\":\"\"}") : null;
                            }
                        }
                    } catch (Exception e3) {
                    }
                }
            }
        }
        
        // Also reached when every component strategy failed, since the innermost catch swallows
        // its error.
        return null;
    }

    /**
     * Removing a name lets that player be sent the packet again on their next join.
     */
    public void removePlayer(String playerName) {
        processedPlayers.remove(playerName);
    }

    /**
     * LOWEST priority runs before other login handlers. The IP comes from the login event, which
     * the join handler cannot reuse.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerLogin(PlayerLoginEvent event) {
        if (!enabled) return;
        
        Player player = event.getPlayer();
        if (injector != null) {
            // A null event address passes a null IP to the injector.
            String ip = event.getAddress() != null ? event.getAddress().getHostAddress() : null;
            injector.injectPlayer(player, ip);
        }
    }

    /**
     * MONITOR priority runs after all other handlers. It runs even when the feature is disabled,
     * so names are still removed and the injector, if any, is released.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clearing the name makes the next session receive the packet again.
        removePlayer(event.getPlayer().getName());
        if (injector != null) {
            injector.uninjectPlayer(event.getPlayer());
        }
    }

    /**
     * Same cleanup as quit, for players removed by a kick.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerKick(PlayerKickEvent event) {
        removePlayer(event.getPlayer().getName());
        if (injector != null) {
            injector.uninjectPlayer(event.getPlayer());
        }
    }


    /**
     * Applies a changed "anti-popup.enabled" value. Turning it on re-registers every handler if
     * reflection had succeeded; turning it off unregisters only the join handler and empties the
     * name set. Whichever branch runs, enabled ends up equal to the config value.
     */
    public void reload() {
        boolean newEnabled = plugin.getConfig().getBoolean("anti-popup.enabled", true);
        
        // Enabling is allowed only when reflection succeeded earlier. Enabling drops the handlers
        // that stayed registered and registers every handler in this class again.
        if (newEnabled && !enabled && compatible) {
            // Включаем функцию
            enabled = true;
            // Unregistering first keeps the handlers that stayed registered from being added
            // twice.
            HandlerList.unregisterAll(this);
            Bukkit.getPluginManager().registerEvents(this, plugin);
            plugin.getLogger().info("AntiPopup system enabled!");
        } else if (!newEnabled && enabled) {
            // Выключаем функцию
            enabled = false;
            // Login, quit and kick remain registered; login returns early on the false flag, while
            // quit and kick keep cleaning up.
            PlayerJoinEvent.getHandlerList().unregister(this);
            // Emptying the set means every player gets the packet again after the feature is
            // re-enabled.
            processedPlayers.clear();
            plugin.getLogger().info("AntiPopup system disabled!");
        }
        
        // Обновляем состояние
        enabled = newEnabled;
    }


    /**
     * True only when the config allows the feature and reflection succeeded; the enabled field
     * alone may be true without compatibility.
     */
    public boolean isEnabled() {
        return enabled && compatible;
    }


    /**
     * Reports only whether reflection resolved its members, regardless of the config flag.
     */
    public boolean isCompatibleVersion() {
        return compatible;
    }


    /**
     * One-line status; the version shows as "null" when detection never ran, and the count is the
     * size of the processed-name set.
     */
    public String getSystemInfo() {
        return String.format(
            "Enabled: %s | Compatible: %s | Version: %s | Players Processed: %d",
            enabled, compatible, serverVersion, processedPlayers.size()
        );
    }


    /**
     * Players already online are not resent anything; each name only becomes eligible again on its
     * next join.
     */
    public void clearCache() {
        processedPlayers.clear();
        plugin.getLogger().info("AntiPopup player cache cleared!");
    }
}
