/*
 * Keeps per-player chat settings and ignore lists in two MySQL tables through the MariaDB JDBC
 * driver. init must run first: it creates the tables and the writer thread and then sets ready,
 * which every read and write checks before touching the database. All database access goes through
 * one shared Connection guarded by connectionLock, so a read on the caller's thread and a write on
 * the writer thread never use it at the same time. Each setter becomes a single-column upsert
 * queued by write, and close drains that queue, clears ready and closes the connection.
 */
package net.ixlanor.quickchat.storage;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.ixlanor.quickchat.Quickchat;

/**
 * Storage on a MySQL/MariaDB server, with the same tables and columns as {@link SqliteStorage}.
 * The connection settings are read from storage.mysql in config.yml. Reads run on the caller's
 * thread; writes run on one writer thread, in the order they were submitted.
 */
public class MysqlStorage implements StorageProvider {

    private final Quickchat plugin;
    /**
     * Guards connection and every statement run on it; getConnection relies on its callers already
     * holding it.
     */
    private final Object connectionLock = new Object();
    /**
     * Opened lazily by getConnection and replaced when it fails the validity check; null before
     * init and after close.
     */
    private Connection connection;
    /**
     * Set only after both tables exist, and ready is set after it, so write never sees it null
     * while ready is true.
     */
    private ExecutorService writeExecutor;
    /**
     * volatile because close clears it on one thread while reads and write check it on others; it
     * stays false before init, after a failed init and after close.
     */
    private volatile boolean ready = false;

    public MysqlStorage(Quickchat plugin) {
        this.plugin = plugin;
    }

    @Override
    public void init() {
        try {
            // When the driver is not on the classpath, this throws ClassNotFoundException, which
            // is logged below, and ready stays false.
            Class.forName("org.mariadb.jdbc.Driver");
            synchronized (connectionLock) {
                // This first call opens the connection, so a wrong host or wrong credentials show
                // up here as an SQLException and also leave ready false.
                try (Statement st = getConnection().createStatement()) {
                    // uuid is the primary key, which saveColumn's ON DUPLICATE KEY UPDATE needs in
                    // order to turn a second save into an update; both flags default to 0, so a
                    // row created by another column's save reads as not disabled.
                    st.execute("CREATE TABLE IF NOT EXISTS quickchat_users (" +
                            "uuid VARCHAR(36) PRIMARY KEY, " +
                            "chat_color VARCHAR(32), " +
                            "chat_styles TEXT, " +
                            "chat_disabled BOOLEAN DEFAULT 0, " +
                            "pms_disabled BOOLEAN DEFAULT 0, " +
                            "join_message VARCHAR(64), " +
                            "leave_message VARCHAR(64)" +
                            ")");
                    // The composite primary key makes each pair unique, so the INSERT IGNORE in
                    // addIgnoredPlayer skips a repeated pair instead of failing.
                    st.execute("CREATE TABLE IF NOT EXISTS quickchat_ignored (" +
                            "ignorer_uuid VARCHAR(36), " +
                            "ignored_uuid VARCHAR(36), " +
                            "PRIMARY KEY (ignorer_uuid, ignored_uuid)" +
                            ")");
                }
            }
            // A single thread runs tasks in submission order, so two saves of the same column land
            // in the order they were made; as a daemon it does not keep the JVM alive if close is
            // never called.
            writeExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Quickchat-MySQL-Writer");
                t.setDaemon(true);
                return t;
            });
            // As in SqliteStorage, a failed init leaves ready false, and every method then returns
            // a default or does nothing.
            this.ready = true;
            plugin.getLogger().info("MySQL database initialized successfully.");
        } catch (ClassNotFoundException e) {
            plugin.getLogger().log(Level.SEVERE, "MySQL JDBC driver not found!", e);
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize MySQL database", e);
        }
    }

    /**
     * Opens the connection, and opens it again when the server has dropped it (for example after
     * wait_timeout). Callers hold connectionLock.
     */
    private Connection getConnection() throws SQLException {
        // isValid waits up to 2 seconds for the server; a dropped connection is closed quietly and
        // replaced, so each caller gets a working connection or an SQLException.
        if (connection == null || !connection.isValid(2)) {
            if (connection != null) {
                try { connection.close(); } catch (SQLException ignored) {}
            }
            String host = plugin.getConfig().getString("storage.mysql.host", "localhost");
            int port = plugin.getConfig().getInt("storage.mysql.port", 3306);
            String database = plugin.getConfig().getString("storage.mysql.database", "quickchat");
            connection = DriverManager.getConnection("jdbc:mariadb://" + host + ":" + port + "/" + database,
                    plugin.getConfig().getString("storage.mysql.username", "root"),
                    plugin.getConfig().getString("storage.mysql.password", ""));
        }
        return connection;
    }

    @Override
    public void close() {
        // Pending writes get up to 10 seconds to finish before the connection is closed.
        if (writeExecutor != null && !writeExecutor.isShutdown()) {
            // shutdown refuses new submissions but lets the queued writes run, and write sees
            // isShutdown and runs any later write inline.
            writeExecutor.shutdown();
            try {
                if (!writeExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                    plugin.getLogger().warning("MySQL write executor did not terminate in time. Forcing shutdown.");
                    writeExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see it after the forced
                // shutdown.
                writeExecutor.shutdownNow();
                Thread.currentThread().interrupt();
            }
        }
        // From here on every method does nothing, so a save after close opens no new connection.
        ready = false;
        // Taking the lock waits for any read or write still using the connection, including a task
        // still running after shutdownNow.
        synchronized (connectionLock) {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    plugin.getLogger().log(Level.SEVERE, "Failed to close MySQL connection", e);
                }
                connection = null;
            }
        }
    }

    /**
     * Reads the user row and then the ignore rows under one hold of the lock. Every value starts
     * at its default, so a player with no row, or storage that is not ready, gets null color and
     * messages, empty styles and ignore list and both flags false. If the second query fails, the
     * values already read by the first are kept.
     */
    @Override
    public StorageProvider.PlayerData loadAllPlayerData(UUID uuid) {
        String color = null;
        Set<String> styles = new HashSet<>();
        List<UUID> ignored = new ArrayList<>();
        boolean chatDisabled = false;
        boolean pmsDisabled = false;
        String joinMessage = null;
        String leaveMessage = null;

        if (ready) {
            try {
                synchronized (connectionLock) {
                    try (PreparedStatement ps = getConnection().prepareStatement("SELECT chat_color, chat_styles, chat_disabled, pms_disabled, join_message, leave_message FROM quickchat_users WHERE uuid = ?")) {
                        ps.setString(1, uuid.toString());
                        try (ResultSet rs = ps.executeQuery()) {
                            if (rs.next()) {
                                color = rs.getString("chat_color");
                                chatDisabled = rs.getBoolean("chat_disabled");
                                pmsDisabled = rs.getBoolean("pms_disabled");
                                joinMessage = rs.getString("join_message");
                                leaveMessage = rs.getString("leave_message");
                                // savePlayerStyles stores the styles comma-joined; for example
                                // "bold, ,italic" yields {bold, italic}, because each part is
                                // trimmed and blank parts are dropped.
                                String stylesStr = rs.getString("chat_styles");
                                if (stylesStr != null) {
                                    for (String s : stylesStr.split(",")) {
                                        if (!s.trim().isEmpty()) styles.add(s.trim());
                                    }
                                }
                            }
                        }
                    }
                    try (PreparedStatement ps = getConnection().prepareStatement("SELECT ignored_uuid FROM quickchat_ignored WHERE ignorer_uuid = ?")) {
                        ps.setString(1, uuid.toString());
                        try (ResultSet rs = ps.executeQuery()) {
                            while (rs.next()) {
                                // A malformed entry is skipped with a warning, so one bad row does
                                // not lose the rest of the list.
                                try {
                                    ignored.add(UUID.fromString(rs.getString("ignored_uuid")));
                                } catch (IllegalArgumentException ex) {
                                    plugin.getLogger().warning("Invalid ignored UUID found in database");
                                }
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to load all player data for " + uuid, e);
            }
        }
        return new StorageProvider.PlayerData(color, styles, ignored, chatDisabled, pmsDisabled, joinMessage, leaveMessage);
    }

    /**
     * Each single-field loader runs both queries through loadAllPlayerData and keeps only one
     * field.
     */
    @Override
    public String loadPlayerColor(UUID uuid) {
        return loadAllPlayerData(uuid).getColor();
    }

    @Override
    public Set<String> loadPlayerStyles(UUID uuid) {
        return loadAllPlayerData(uuid).getStyles();
    }

    @Override
    public List<UUID> loadIgnoredPlayers(UUID uuid) {
        return loadAllPlayerData(uuid).getIgnoredPlayers();
    }

    @Override
    public void savePlayerColor(UUID uuid, String color) {
        saveColumn(uuid, "chat_color", color);
    }

    @Override
    public void savePlayerStyles(UUID uuid, Set<String> styles) {
        // Joined on the caller's thread, as the set may change after this call.
        saveColumn(uuid, "chat_styles", String.join(",", styles));
    }

    @Override
    public void saveChatDisabled(UUID uuid, boolean disabled) {
        saveColumn(uuid, "chat_disabled", disabled);
    }

    @Override
    public void savePmsDisabled(UUID uuid, boolean disabled) {
        saveColumn(uuid, "pms_disabled", disabled);
    }

    @Override
    public void saveJoinMessage(UUID uuid, String message) {
        saveColumn(uuid, "join_message", message);
    }

    @Override
    public void saveLeaveMessage(UUID uuid, String message) {
        saveColumn(uuid, "leave_message", message);
    }

    @Override
    public void addIgnoredPlayer(UUID uuid, UUID ignoredUuid) {
        // Like every write, this is queued, so a load on another thread right after may not see it
        // yet.
        write("INSERT IGNORE INTO quickchat_ignored (ignorer_uuid, ignored_uuid) VALUES (?, ?)",
                uuid.toString(), ignoredUuid.toString());
    }

    @Override
    public void removeIgnoredPlayer(UUID uuid, UUID ignoredUuid) {
        write("DELETE FROM quickchat_ignored WHERE ignorer_uuid = ? AND ignored_uuid = ?",
                uuid.toString(), ignoredUuid.toString());
    }

    /**
     * Deleting the row makes the next load return the defaults for every settings column.
     */
    @Override
    public void resetPlayerData(UUID uuid) {
        // As in SqliteStorage, the player's ignore list stays.
        write("DELETE FROM quickchat_users WHERE uuid = ?", uuid.toString());
    }

    /**
     * Creates the player's row with the one column set, or sets that column on the existing row.
     * The column name is one of this class's constants, never user input.
     */
    private void saveColumn(UUID uuid, String column, Object value) {
        // value is bound twice, once for the insert and once for the update. For
        // savePlayerColor(u, "&a") this runs INSERT INTO quickchat_users (uuid, chat_color) VALUES
        // (?, ?) ON DUPLICATE KEY UPDATE chat_color = ? with u, "&a", "&a"; a new row gets the
        // column defaults elsewhere.
        write("INSERT INTO quickchat_users (uuid, " + column + ") VALUES (?, ?) ON DUPLICATE KEY UPDATE " + column + " = ?",
                uuid.toString(), value, value);
    }

    /**
     * Once the executor is shut down (while close waits for it), writes run on the caller's
     * thread instead of being dropped; after close they do nothing.
     */
    private void write(String sql, Object... params) {
        // Checked on the caller's thread, so a write made before init or after close is dropped
        // without touching the executor.
        if (!ready) return;
        // The task captures params and binds them in order with setObject when it runs; an
        // SQLException is logged and the write is lost, with no retry.
        Runnable task = () -> {
            try {
                synchronized (connectionLock) {
                    try (PreparedStatement ps = getConnection().prepareStatement(sql)) {
                        for (int i = 0; i < params.length; i++) {
                            ps.setObject(i + 1, params[i]);
                        }
                        ps.executeUpdate();
                    }
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save player data", e);
            }
        };
        // When run inline, the task takes connectionLock just as the writer thread does, so it
        // never shares the connection with a queued write that is still draining.
        if (writeExecutor.isShutdown()) {
            task.run();
        } else {
            // The returned Future is not kept, so a failure shows only through the log inside the
            // task.
            writeExecutor.submit(task);
        }
    }
}
