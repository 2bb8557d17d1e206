/*
 * Links this server's chat features to other servers over Redis publish/subscribe and keeps a
 * network-wide cache of which player is on which server. Settings are read from redis.yml when the
 * object is built. init opens a connection pool, checks it with a ping, then starts a subscriber
 * thread plus heartbeat and cleanup timers; shutdown stops these and tells the network that each
 * local player has left. Outgoing messages are built by RedisMessageData, carry this server's id,
 * and are sent off the calling thread through publishAsync. Each RedisSubscriber is given this
 * manager, and the concurrent player maps are shared with the async timers.
 */
package net.ixlanor.quickchat.redis;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import net.ixlanor.quickchat.Quickchat;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.exceptions.JedisException;
import net.ixlanor.quickchat.utils.ColorUtils;
import net.ixlanor.quickchat.utils.FoliaUtils;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Central manager for all Redis cross-server functionality.
 */
public class RedisManager {

    /**
     * Plugin handle used for the data folder, bundled resources, the logger, the debug setting and
     * task scheduling; it is also passed to every RedisSubscriber built here.
     */
    private final Quickchat plugin;

    // ── Configuration fields ──
    private FileConfiguration redisConfig;
    private File redisConfigFile;
    /**
     * Identifier of this server; it is passed into every message this class builds.
     */
    private String serverId;
    /**
     * Configured on/off switch; init also clears it when connecting fails, so reload treats a
     * failed start as if Redis had been disabled.
     */
    private boolean enabled;

    // Feature flags
    private boolean showServerTag;
    private String serverTagFormat;
    private boolean crossServerPm;
    private boolean crossServerTabComplete;
    private boolean crossServerStaffChat;
    private boolean crossServerChat;
    private boolean crossServerBroadcast;

    // Channel names
    private String channelPm;
    private String channelPlayers;
    private String channelHeartbeat;
    private String channelStaffChat;
    private String channelPublicChat;
    private String channelBroadcast;
    private String channelSnapshot;

    // ── Runtime state ──
    private JedisPool jedisPool;
    /**
     * Listener for incoming messages; the subscriber thread replaces it with a new instance after
     * each connection error, and shutdown unsubscribes whichever instance is current.
     */
    private RedisSubscriber subscriber;
    private Thread subscriberThread;
    /**
     * Gate checked by the subscriber loop, both timers and the publish methods; it becomes true in
     * init only after the ping succeeds, and false at the start of shutdown.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    // Player tracking: all players on ALL servers (lowercase -> server-id)
    private final ConcurrentHashMap<String, String> networkPlayers =
            new ConcurrentHashMap<>(512, 0.75f, 8);

    // Server -> set of lowercase player names
    private final ConcurrentHashMap<String, Set<String>> serverPlayerIndex =
            new ConcurrentHashMap<>(16, 0.75f, 4);

    // Server-id -> last heartbeat timestamp
    private final ConcurrentHashMap<String, Long> serverHeartbeats =
            new ConcurrentHashMap<>(16, 0.75f, 2);

    // Tasks
    private FoliaUtils.WrappedTask heartbeatTask = null;
    private FoliaUtils.WrappedTask cleanupTask = null;

    // Config values
    private int heartbeatIntervalSeconds;
    /**
     * Seconds without a heartbeat before the cleanup task drops a server and its players; the
     * default of 90 spans three default 30-second heartbeat intervals.
     */
    private int serverTimeoutSeconds;

    /**
     * Reads redis.yml right away but connects nothing; init must be called before anything is sent
     * or received.
     */
    public RedisManager(Quickchat plugin) {
        this.plugin = plugin;
        loadConfig();
    }

    // ════════════════════════════════════════════
    //  Configuration
    // ════════════════════════════════════════════

    private void loadConfig() {
        redisConfigFile = new File(plugin.getDataFolder(), "redis.yml");
        if (!redisConfigFile.exists()) {
            // Copies the bundled redis.yml into the data folder on first run without overwriting
            // an existing file, so the load below has a file to read.
            plugin.saveResource("redis.yml", false);
        }
        redisConfig = YamlConfiguration.loadConfiguration(redisConfigFile);

        // Set defaults from bundled resource
        InputStream defConfigStream = plugin.getResource("redis.yml");
        if (defConfigStream != null) {
            redisConfig.setDefaults(YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defConfigStream, StandardCharsets.UTF_8)));
        }

        // Even with redis.enabled off, the rest is still loaded, so the getters and feature gates
        // work when init returns false.
        enabled = redisConfig.getBoolean("redis.enabled", false);
        serverId = redisConfig.getString("redis.server-id", "server1");

        // Feature flags
        showServerTag = redisConfig.getBoolean("redis.features.show-server-tag", true);
        serverTagFormat = redisConfig.getString("redis.features.server-tag-format", "&7[&b{server}&7] ");
        crossServerPm = redisConfig.getBoolean("redis.features.cross-server-pm", true);
        crossServerTabComplete = redisConfig.getBoolean("redis.features.cross-server-tab-complete", true);
        crossServerStaffChat = redisConfig.getBoolean("redis.features.cross-server-staffchat", true);
        crossServerChat = redisConfig.getBoolean("redis.features.cross-server-chat", false);
        crossServerBroadcast = redisConfig.getBoolean("redis.features.cross-server-broadcast", true);

        // Channels
        channelPm = redisConfig.getString("redis.channels.private-messages", "quickchat:pm");
        channelPlayers = redisConfig.getString("redis.channels.player-updates", "quickchat:players");
        channelHeartbeat = redisConfig.getString("redis.channels.heartbeat", "quickchat:heartbeat");
        channelStaffChat = redisConfig.getString("redis.channels.staff-chat", "quickchat:staffchat");
        channelPublicChat = redisConfig.getString("redis.channels.public-chat", "quickchat:publicchat");
        channelBroadcast = redisConfig.getString("redis.channels.server-broadcast", "quickchat:broadcast");
        channelSnapshot = redisConfig.getString("redis.channels.snapshot", "quickchat:snapshot");

        // Heartbeat
        heartbeatIntervalSeconds = redisConfig.getInt("redis.heartbeat.interval-seconds", 30);
        serverTimeoutSeconds = redisConfig.getInt("redis.heartbeat.server-timeout-seconds", 90);
    }

    // ════════════════════════════════════════════
    //  Lifecycle
    // ════════════════════════════════════════════

    /**
     * Initialize Redis connection and all systems.
     *
     * @return true if Redis is enabled and connected
     */
    public boolean init() {
        // Returns at once when disabled, leaving running false, so a later shutdown does nothing.
        if (!enabled) return false;

        try {
            JedisPoolConfig poolConfig = new JedisPoolConfig();
            poolConfig.setMaxTotal(redisConfig.getInt("redis.pool.max-total", 32));
            poolConfig.setMaxIdle(redisConfig.getInt("redis.pool.max-idle", 16));
            poolConfig.setMinIdle(redisConfig.getInt("redis.pool.min-idle", 4));
            poolConfig.setMaxWaitMillis(redisConfig.getInt("redis.pool.max-wait-ms", 3000));
            // Borrowed connections are validated before use and idle ones are tested on eviction
            // runs every 30 seconds, so connections the server has dropped are replaced rather
            // than handed to publish calls.
            poolConfig.setTestOnBorrow(true);
            poolConfig.setTestWhileIdle(true);
            poolConfig.setTimeBetweenEvictionRunsMillis(30000L);

            String host = redisConfig.getString("redis.connection.host", "localhost");
            int port = redisConfig.getInt("redis.connection.port", 6379);
            int timeout = redisConfig.getInt("redis.pool.timeout-ms", 3000);
            String password = redisConfig.getString("redis.connection.password", "");
            int database = redisConfig.getInt("redis.connection.database", 0);
            boolean ssl = redisConfig.getBoolean("redis.connection.ssl", false);

            // An empty password from the file becomes null, which the Jedis pool treats as no
            // authentication.
            if (password != null && password.isEmpty()) password = null;

            jedisPool = new JedisPool(poolConfig, host, port, timeout, password, database, ssl);

            // Verify connection
            try (Jedis conn = jedisPool.getResource()) {
                // The ping fails fast on a wrong host, password or database and throws into the
                // catch below before any thread or timer is started.
                conn.ping();
            }

            // running must be true before the subscriber and timers start, because each of them
            // exits or skips its work while it is false.
            running.set(true);
            startSubscriber();
            startHeartbeat();
            startCleanup();

            // Announce all currently online players
            announceCurrentPlayers();

            plugin.getLogger().info("[Redis] Connected to " + host + ":" + port + " (server-id: " + serverId + ")");
            return true;
        } catch (Exception e) {
            // On any failure the manager marks itself disabled and closes the pool if one was
            // already built, so isEnabled reports false.
            plugin.getLogger().log(Level.SEVERE, "[Redis] Failed to connect: " + e.getMessage(), e);
            enabled = false;
            if (jedisPool != null && !jedisPool.isClosed()) {
                jedisPool.close();
            }
            return false;
        }
    }

    /**
     * Gracefully shutdown all Redis threads and connections.
     */
    public void shutdown() {
        // compareAndSet lets only one caller through per successful init; a second call, or one
        // made after a failed or skipped init, returns immediately.
        if (!running.compareAndSet(true, false)) return;

        // Cancel tasks
        if (heartbeatTask != null) { heartbeatTask.cancel(); heartbeatTask = null; }
        if (cleanupTask != null) { cleanupTask.cancel(); cleanupTask = null; }

        // Announce all players going offline
        if (jedisPool != null && !jedisPool.isClosed()) {
            // Quit events are published here on one borrowed connection instead of through
            // publishDirect, because running is already false and publishDirect would drop them.
            try {
                Collection<? extends Player> onlinePlayers = Bukkit.getOnlinePlayers();
                if (!onlinePlayers.isEmpty()) {
                    try (Jedis conn = jedisPool.getResource()) {
                        for (Player p : onlinePlayers) {
                            // A null formatted message is passed, the same as in the startup
                            // announcement.
                            String json = RedisMessageData.playerQuit(serverId, p.getName(), null).toJson();
                            conn.publish(channelPlayers, json);
                        }
                    }
                }
            } catch (Exception e) {
                plugin.getLogger().warning("[Redis] Failed to send quit events during shutdown: " + e.getMessage());
            }
        }

        // Unsubscribe from channels
        if (subscriber != null) {
            // Unsubscribing makes the blocking subscribe call in the subscriber thread return;
            // with running now false, its loop then ends.
            try { subscriber.unsubscribe(); } catch (Exception ignored) {}
        }

        // Wait for subscriber thread
        if (subscriberThread != null) {
            // The interrupt cuts short a 5-second reconnect sleep, and join waits at most 3
            // seconds, so shutdown does not hang on a stuck thread.
            subscriberThread.interrupt();
            try {
                subscriberThread.join(3000L);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag of the calling thread instead of swallowing it.
                Thread.currentThread().interrupt();
            }
            subscriberThread = null;
        }

        // Close pool
        if (jedisPool != null && !jedisPool.isClosed()) {
            // The pool is closed only after the quit events are sent and the subscriber has been
            // asked to stop.
            jedisPool.close();
        }

        // Clear caches
        networkPlayers.clear();
        // Cached players and heartbeats are dropped so that a later init starts from an empty view
        // of the network.
        serverPlayerIndex.clear();
        serverHeartbeats.clear();
    }

    // ════════════════════════════════════════════
    //  Internal tasks
    // ════════════════════════════════════════════

    /**
     * Daemon thread: subscribes to all channels and auto-reconnects.
     */
    private void startSubscriber() {
        subscriber = new RedisSubscriber(plugin, this, serverId);
        subscriberThread = new Thread(() -> {
            // Each pass borrows a connection and blocks inside subscribe on all seven channels
            // until an unsubscribe or a connection error; the loop then repeats for as long as
            // running is true.
            while (running.get()) {
                try (Jedis conn = jedisPool.getResource()) {
                    conn.subscribe(subscriber,
                            channelPm,
                            channelPlayers,
                            channelHeartbeat,
                            channelStaffChat,
                            channelPublicChat,
                            channelBroadcast,
                            channelSnapshot
                    );
                } catch (JedisException e) {
                    // After a Redis error the thread waits 5 seconds and builds a new subscriber
                    // before subscribing again; an interrupt during the wait ends the thread.
                    if (running.get()) {
                        plugin.getLogger().warning("[Redis] Subscriber disconnected: " + e.getMessage());
                        plugin.getLogger().info("[Redis] Attempting reconnect in 5 seconds...");
                        try { Thread.sleep(5000L); } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                        subscriber = new RedisSubscriber(plugin, this, serverId);
                    }
                } catch (Exception e) {
                    // Other exceptions get the same 5-second wait and a new subscriber.
                    if (running.get()) {
                        plugin.getLogger().log(Level.WARNING, "[Redis] Subscriber error: " + e.getMessage());
                        try { Thread.sleep(5000L); } catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            return;
                        }
                        subscriber = new RedisSubscriber(plugin, this, serverId);
                    }
                }
            }
        }, "Quickchat-Redis-Subscriber");
        // A daemon thread, so this thread alone does not keep the JVM running.
        subscriberThread.setDaemon(true);
        subscriberThread.start();
    }

    /**
     * Start async heartbeat broadcasting our player list.
     */
    private void startHeartbeat() {
        // Converts seconds to server ticks at 20 per second: the default of 30 gives 600 ticks,
        // used both as the first delay and as the period.
        long intervalTicks = heartbeatIntervalSeconds * 20L;
        heartbeatTask = FoliaUtils.runTaskTimerAsync(plugin, () -> {
            // Checked on each run because the timer can still fire between running being cleared
            // and the task being cancelled.
            if (!running.get()) return;
            // The online list is copied to an array first, so the names always match it even if
            // a player joins or leaves meanwhile.
            Player[] players = Bukkit.getOnlinePlayers().toArray(new Player[0]);
            String[] names = new String[players.length];
            int i = 0;
            for (Player p : players) {
                names[i++] = p.getName();
            }
            // The heartbeat carries the full list of local names rather than changes, which
            // matches updateServerPlayers replacing a server's whole set.
            String json = RedisMessageData.heartbeat(serverId, names).toJson();
            publishDirect(channelHeartbeat, json);
        }, intervalTicks, intervalTicks);
    }

    /**
     * Start periodic cleanup of timed-out servers.
     */
    private void startCleanup() {
        cleanupTask = FoliaUtils.runTaskTimerAsync(plugin, () -> {
            if (!running.get()) return;
            long now = System.currentTimeMillis();
            // Example: with the default of 90 seconds, timeoutMs is 90000, so a server last heard
            // from 95000 ms ago is removed while one heard from 60000 ms ago stays.
            long timeoutMs = serverTimeoutSeconds * 1000L;

            // Removing through the iterator is allowed on a ConcurrentHashMap while other threads
            // update heartbeats; the iteration may or may not see those concurrent updates.
            Iterator<Map.Entry<String, Long>> it = serverHeartbeats.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, Long> entry = it.next();
                // Stored timestamps are compared with this server's own clock, so they must be
                // epoch milliseconds.
                if (now - entry.getValue() > timeoutMs) {
                    String deadServer = entry.getKey();
                    it.remove();
                    // The heartbeat entry is removed first and then the server's players, so a
                    // later heartbeat from the same server re-adds both.
                    removeAllPlayersFromServer(deadServer);
                    plugin.getLogger().info("[Redis] Server '" + deadServer + "' timed out, removed from network cache.");
                }
            }
        }, 1200L, 1200L); // every 60 seconds
    }

    /**
     * Announce all currently online players to the network on startup.
     */
    private void announceCurrentPlayers() {
        // Runs once after the subscriber starts. Each local player is sent as a separate join
        // message with no formatted text, through publishDirect, since this task already runs off
        // the main thread.
        FoliaUtils.runTaskAsynchronously(plugin, () -> {
            for (Player p : Bukkit.getOnlinePlayers()) {
                String json = RedisMessageData.playerJoin(serverId, p.getName(), null).toJson();
                publishDirect(channelPlayers, json);
            }
        });
    }

    // ════════════════════════════════════════════
    //  Public publishing API
    // ════════════════════════════════════════════

    /**
     * Publish a message to Redis asynchronously (will not block event thread).
     *
     * @param channel Redis channel name
     * @param json    JSON message string
     */
    public void publishAsync(String channel, String json) {
        // The message is dropped at once when not running; publishDirect checks again because the
        // task may run after shutdown has begun.
        if (!running.get()) return;
        FoliaUtils.runTaskAsynchronously(plugin, () -> publishDirect(channel, json));
    }

    /**
     * Publish chat snapshot to network.
     */
    public void publishSnapshot(String snapshotId, String playerName, boolean enderChest, String serializedItems) {
        // Checks enabled as well as running before building the JSON, so no message is built while
        // Redis is off.
        if (!enabled || !running.get()) return;
        String json = RedisMessageData.snapshot(serverId, snapshotId, playerName, enderChest, serializedItems).toJson();
        publishAsync(channelSnapshot, json);
    }

    /**
     * Publish clear chat signal to network.
     */
    public void publishClearChat() {
        if (!enabled || !running.get()) return;
        String json = RedisMessageData.clearChat(serverId).toJson();
        publishAsync(channelPublicChat, json);
    }

    /**
     * Publish to a Redis channel synchronously. Call from async context only.
     */
    private void publishDirect(String channel, String json) {
        // A null or closed pool, or a stopped manager, makes this a silent no-op.
        if (!running.get() || jedisPool == null || jedisPool.isClosed()) return;
        try (Jedis conn = jedisPool.getResource()) {
            conn.publish(channel, json);
        } catch (JedisException e) {
            // A failed publish is lost: it is not retried and is logged only when debug mode is
            // on. Exceptions other than JedisException pass on to the caller.
            if (plugin.getConfigManager().isDebugEnabled()) {
                plugin.getLogger().warning("[Redis] Publish failed on " + channel + ": " + e.getMessage());
            }
        }
    }

    // ════════════════════════════════════════════
    //  Player tracking (network-wide cache)
    // ════════════════════════════════════════════

    /**
     * Add a player to the network player cache.
     */
    public void addNetworkPlayer(String playerName, String serverId) {
        // Names are lowercased so that lookups ignore case, and serverPlayerIndex is kept as the
        // reverse of networkPlayers. Example: a player recorded on lobby and then added on
        // survival makes put return lobby, so the name leaves the lobby set and joins the survival
        // set; a repeat add on survival changes nothing.
        String lower = playerName.toLowerCase();
        String oldServer = networkPlayers.put(lower, serverId);
        // Update server index
        if (oldServer != null && !oldServer.equals(serverId)) {
            Set<String> oldSet = serverPlayerIndex.get(oldServer);
            if (oldSet != null) oldSet.remove(lower);
        }
        // Index sets are created on first use and are concurrent because the cleanup timer changes
        // them off the main thread.
        serverPlayerIndex.computeIfAbsent(serverId, k -> ConcurrentHashMap.newKeySet(64)).add(lower);
    }

    /**
     * Remove a player from the network player cache.
     */
    public void removeNetworkPlayer(String playerName) {
        // Unknown names do nothing; a known name is removed from both maps using the server
        // recorded for it.
        String lower = playerName.toLowerCase();
        String sid = networkPlayers.remove(lower);
        if (sid != null) {
            Set<String> set = serverPlayerIndex.get(sid);
            if (set != null) set.remove(lower);
        }
    }

    /**
     * Remove all players for a server (timeout cleanup).
     */
    private void removeAllPlayersFromServer(String serverId) {
        // The server's whole set is removed first, then each of its names is removed from
        // networkPlayers. A name already moved to another server by addNetworkPlayer is kept
        // there, as only entries still pointing at this server are removed.
        Set<String> players = serverPlayerIndex.remove(serverId);
        // Null when the server has no index entry, for example one never seen or already cleaned
        // up.
        if (players != null) {
            for (String p : players) {
                networkPlayers.remove(p, serverId);
            }
        }
    }

    /**
     * Check if a player is online anywhere on the network.
     */
    public boolean isPlayerOnlineNetwork(String playerName) {
        // A case-insensitive lookup in the network cache only; a local player counts only after
        // being added to it.
        return networkPlayers.containsKey(playerName.toLowerCase());
    }

    /**
     * Get the server-id a player is currently on.
     * @return server-id or null
     */
    public String getPlayerServer(String playerName) {
        return networkPlayers.get(playerName.toLowerCase());
    }

    /**
     * Get all known network player names (lowercase).
     */
    public Set<String> getNetworkPlayerNames() {
        // Read-only live view of the cache keys, so it changes as players come and go; callers
        // that need a stable list must copy it.
        return Collections.unmodifiableSet(networkPlayers.keySet());
    }

    /**
     * Replace all players for a server (heartbeat update).
     */
    public void updateServerPlayers(String serverId, String[] playerNames, long timestamp) {
        // The timestamp is stored first so that cleanup sees the server as alive, then its old
        // players are dropped and the list is rebuilt. Example: a heartbeat with names A and a
        // stores only one key, a, under this server.
        serverHeartbeats.put(serverId, timestamp);
        removeAllPlayersFromServer(serverId);
        Set<String> newSet = ConcurrentHashMap.newKeySet(playerNames.length);
        for (String name : playerNames) {
            String lower = name.toLowerCase();
            networkPlayers.put(lower, serverId);
            newSet.add(lower);
        }
        // The new set is put into the index only after every name is in networkPlayers.
        serverPlayerIndex.put(serverId, newSet);
    }

    // ════════════════════════════════════════════
    //  Convenience publish methods
    // ════════════════════════════════════════════

    /** Publish a private message to the network. */
    public void publishPrivateMessage(String senderName, String senderUuid, String targetName, String message) {
        // Skipped when cross-server private messages are off; like the other convenience methods,
        // it relies on publishAsync to drop the message while not running.
        if (!crossServerPm) return;
        String json = RedisMessageData.privateMessage(serverId, senderName, senderUuid, targetName, message).toJson();
        publishAsync(channelPm, json);
    }

    /** Publish a player join event. */
    public void publishPlayerJoin(String playerName, String formattedMessage) {
        // Join and quit events are not gated by any feature flag.
        String json = RedisMessageData.playerJoin(serverId, playerName, formattedMessage).toJson();
        publishAsync(channelPlayers, json);
    }

    /** Publish a player quit event. */
    public void publishPlayerQuit(String playerName, String formattedMessage) {
        String json = RedisMessageData.playerQuit(serverId, playerName, formattedMessage).toJson();
        publishAsync(channelPlayers, json);
    }

    /** Publish a staff chat message to the network. */
    public void publishStaffChat(String senderName, String senderUuid, String message) {
        if (!crossServerStaffChat) return;
        String json = RedisMessageData.staffChat(serverId, senderName, senderUuid, message).toJson();
        publishAsync(channelStaffChat, json);
    }

    /** Publish a public chat message to the network. */
    public void publishPublicChat(String senderName, String senderUuid, String formattedMessage, String rawMessage) {
        if (!crossServerChat) return;
        String json = RedisMessageData.publicChat(serverId, senderName, senderUuid, formattedMessage, rawMessage).toJson();
        publishAsync(channelPublicChat, json);
    }

    /** Publish a server broadcast to the entire network. */
    public void publishBroadcast(String message) {
        // The local broadcast happens first, whatever the Redis state; the network copy carries
        // the uncolored text.
        Bukkit.broadcastMessage(ColorUtils.colorize(message));
        if (crossServerBroadcast) {
            String json = RedisMessageData.broadcast(serverId, message).toJson();
            publishAsync(channelBroadcast, json);
        }
    }

    // ════════════════════════════════════════════
    //  Reload support
    // ════════════════════════════════════════════

    /**
     * Reload redis.yml configuration and restart the Redis connection if enabled.
     */
    public void reload() {
        // loadConfig replaces every setting before any shutdown here, so quit events sent during
        // shutdown use the newly loaded server-id and channels.
        boolean wasEnabled = enabled;
        loadConfig();
        // There are four cases: switching off shuts down, switching on starts, staying on restarts
        // to apply new connection settings, and staying off does nothing. A previous failed init
        // counts as off.
        if (wasEnabled && !enabled) {
            shutdown();
        } else if (!wasEnabled && enabled) {
            init();
        } else if (enabled) {
            shutdown();
            init();
        }
    }

    // ════════════════════════════════════════════
    //  Getters
    // ════════════════════════════════════════════

    public boolean isEnabled() { return enabled && running.get(); }
    public String getServerId() { return serverId; }
    public boolean isShowServerTag() { return showServerTag; }
    public String getServerTagFormat() { return serverTagFormat; }
    public boolean isCrossServerPm() { return crossServerPm; }
    public boolean isCrossServerTabComplete() { return crossServerTabComplete; }
    public boolean isCrossServerStaffChat() { return crossServerStaffChat; }
    public boolean isCrossServerChat() { return crossServerChat; }
    public boolean isCrossServerBroadcast() { return crossServerBroadcast; }

    public String getChannelPm() { return channelPm; }
    public String getChannelStaffChat() { return channelStaffChat; }
    public String getChannelPublicChat() { return channelPublicChat; }

    /**
     * Returns the loaded configuration itself. Feature flags and channels are cached in fields
     * when loaded, while init reads the pool and connection keys from it directly.
     */
    public FileConfiguration getRedisConfig() { return redisConfig; }

    /** Get the total number of network players. */
    public int getNetworkPlayerCount() { return networkPlayers.size(); }

    /** Get the number of active servers. */
    public int getActiveServerCount() { return serverHeartbeats.size() + 1; } // +1 for own server
}
