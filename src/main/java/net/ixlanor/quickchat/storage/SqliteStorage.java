package net.ixlanor.quickchat.storage;

import java.io.File;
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
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.ixlanor.quickchat.Quickchat;

/**
 * init must be called once before use and close once at shutdown. Until init succeeds, every load
 * returns empty defaults and every save returns without writing.
 */
public class SqliteStorage implements StorageProvider {

    private final Quickchat plugin;
    private final File dbFile;
    /**
     * Guards the connection and all fourteen prepared statements. The statements are shared, so
     * setting parameters and executing must happen under one hold of this lock, or another thread
     * could overwrite the parameters in between.
     */
    private final Object connectionLock = new Object();
    /**
     * Replaced by getConnection when it is found closed, and set to null by close.
     */
    private Connection connection;

    private ExecutorService writeExecutor;
    private ScheduledExecutorService maintenanceScheduler;
    /**
     * Kept so close can cancel the periodic checkpoint before the scheduler is stopped.
     */
    private ScheduledFuture<?> walCheckpointTask;

    /**
     * Each statement is bound to the current connection. prepareStatements recreates all of them
     * whenever the connection is reopened, so these fields must not be copied and kept elsewhere.
     */
    private PreparedStatement psLoadColor;
    private PreparedStatement psLoadStyles;
    private PreparedStatement psLoadIgnored;
    private PreparedStatement psInitUser;
    private PreparedStatement psSaveColor;
    private PreparedStatement psSaveStyles;
    private PreparedStatement psSaveColorAndStyles;
    private PreparedStatement psSaveChatDisabled;
    private PreparedStatement psSavePmsDisabled;
    private PreparedStatement psAddIgnored;
    private PreparedStatement psRemoveIgnored;
    private PreparedStatement psResetPlayer;
    private PreparedStatement psSaveJoinMessage;
    private PreparedStatement psSaveLeaveMessage;

    /**
     * Volatile, so a change made by init or close on one thread is seen by the server and writer
     * threads without extra locking; it stays false if init fails.
     */
    private volatile boolean ready = false;

    public SqliteStorage(Quickchat plugin) {
        this.plugin = plugin;
        // The folder is created at construction, before init, so the driver can create database.db
        // inside it; the file itself is made by the first connection.
        File storageDir = new File(plugin.getDataFolder(), "storage/SQLite");
        if (!storageDir.exists()) storageDir.mkdirs();
        this.dbFile = new File(storageDir, "database.db");
    }

    private boolean isReady() {
        return ready;
    }

    @Override
    public void init() {
        try {
            // Read before openConnection, because opening the connection creates the file; this
            // tells a fresh database apart from one left by an earlier run.
            boolean existing = dbFile.exists();
            // Loads the SQLite driver class so DriverManager can find it for the jdbc:sqlite URL.
            // If it is missing, the ClassNotFoundException branch below logs it and ready stays
            // false.
            Class.forName("org.sqlite.JDBC");

            openConnection();
            applyPragmas();
            createTables();
            prepareStatements();

            if (existing) {
                try (Statement st = connection.createStatement()) {
                    // Runs only on a database file that already existed, asking SQLite to release
                    // free pages back to the file.
                    st.execute("PRAGMA incremental_vacuum");
                }
            }

            // Daemon threads, so queued work never keeps the JVM alive. With a single thread,
            // writes apply in exactly the order they were submitted: addIgnoredPlayer then
            // removeIgnoredPlayer for the same pair leaves no row.
            writeExecutor = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "Quickchat-SQLite-Writer");
                t.setDaemon(true);
                return t;
            });

            maintenanceScheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "Quickchat-SQLite-Maintenance");
                t.setDaemon(true);
                return t;
            });

            // First run comes 30 minutes after init, then every 30 minutes measured from each
            // start.
            walCheckpointTask = maintenanceScheduler.scheduleAtFixedRate(
                    this::performWalCheckpoint, 30, 30, TimeUnit.MINUTES
            );

            // Set only after the writer executor exists, so during startup no save can reach
            // submitWrite with a null executor and run on the caller's thread.
            this.ready = true;

            // Runs after ready is set; its own failures are only logged and do not undo
            // initialization.
            logDatabaseStats();

            plugin.getLogger().info("SQLite database initialized successfully (WAL mode, optimized for 40K+ players).");

        } catch (ClassNotFoundException e) {
            plugin.getLogger().log(Level.SEVERE, "SQLite JDBC driver not found!", e);
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to initialize SQLite database", e);
        }
    }

    private void openConnection() throws SQLException {
        synchronized (connectionLock) {
            // Reuses a live connection, so calling this twice never opens a second one.
            if (connection != null && !connection.isClosed()) return;

            connection = DriverManager.getConnection(
                    "jdbc:sqlite:" + dbFile.getAbsolutePath()
            );
        }
    }

    private void applyPragmas() throws SQLException {
        // Most of these settings belong to the connection rather than the file, which is why
        // getConnection applies them again after a reconnect.
        synchronized (connectionLock) {
            try (Statement st = connection.createStatement()) {
                st.execute("PRAGMA journal_mode=WAL");
                st.execute("PRAGMA synchronous=NORMAL");
                // A statement that finds the database locked retries for up to 5000 ms before
                // failing with an SQLException.
                st.execute("PRAGMA busy_timeout=5000");
                // SQLite reads a negative cache_size as a size in KiB, so this is about 16000 KiB
                // of page cache rather than 16000 pages.
                st.execute("PRAGMA cache_size=-16000");
                st.execute("PRAGMA temp_store=MEMORY");
                // 268435456 bytes is 256 MiB (2 to the 28th) of the file that SQLite may
                // memory-map.
                st.execute("PRAGMA mmap_size=268435456");
                st.execute("PRAGMA page_size=4096");
            }
        }
    }

    private void createTables() throws SQLException {
        synchronized (connectionLock) {
            try (Statement st = connection.createStatement()) {
                // One row per player, keyed by the UUID's 36-character text form. The flags
                // default to 0, so a row made by psInitUser with only the uuid reads back as null
                // color, no styles and both toggles off.
                st.execute("CREATE TABLE IF NOT EXISTS quickchat_users (" +
                        "uuid VARCHAR(36) PRIMARY KEY, " +
                        "chat_color VARCHAR(32), " +
                        "chat_styles TEXT, " +
                        "chat_disabled BOOLEAN DEFAULT 0, " +
                        "pms_disabled BOOLEAN DEFAULT 0" +
                        ")");
                // Add columns missing from older tables; fails harmlessly if they already exist
                try { st.execute("ALTER TABLE quickchat_users ADD COLUMN chat_disabled BOOLEAN DEFAULT 0"); } catch (SQLException ignored) {}
                try { st.execute("ALTER TABLE quickchat_users ADD COLUMN pms_disabled BOOLEAN DEFAULT 0"); } catch (SQLException ignored) {}
                // join_message and leave_message appear only in these ALTER statements and not in
                // the CREATE above, so on a new database these statements are what add them.
                try { st.execute("ALTER TABLE quickchat_users ADD COLUMN join_message VARCHAR(64)"); } catch (SQLException ignored) {}
                try { st.execute("ALTER TABLE quickchat_users ADD COLUMN leave_message VARCHAR(64)"); } catch (SQLException ignored) {}

                // The composite key makes each (ignorer, ignored) pair unique, so with INSERT OR
                // IGNORE adding the same pair twice leaves one row.
                st.execute("CREATE TABLE IF NOT EXISTS quickchat_ignored (" +
                        "ignorer_uuid VARCHAR(36), " +
                        "ignored_uuid VARCHAR(36), " +
                        "PRIMARY KEY (ignorer_uuid, ignored_uuid)" +
                        ")");

                // Serves psLoadIgnored, which fetches every row for one ignorer.
                st.execute("CREATE INDEX IF NOT EXISTS idx_ignorer ON quickchat_ignored(ignorer_uuid)");
            }
        }
    }

    private void prepareStatements() throws SQLException {
        synchronized (connectionLock) {
            // This reads five columns despite its name: loadAllPlayerData uses all of them, while
            // loadPlayerColor uses only chat_color.
            psLoadColor = connection.prepareStatement("SELECT chat_color, chat_disabled, pms_disabled, join_message, leave_message FROM quickchat_users WHERE uuid = ?");
            psLoadStyles = connection.prepareStatement("SELECT chat_styles FROM quickchat_users WHERE uuid = ?");
            psLoadIgnored = connection.prepareStatement("SELECT ignored_uuid FROM quickchat_ignored WHERE ignorer_uuid = ?");

            // INSERT OR IGNORE adds a bare row for a new player and does nothing when the uuid
            // already exists, so every save below can follow it with a plain UPDATE.
            psInitUser = connection.prepareStatement("INSERT OR IGNORE INTO quickchat_users (uuid) VALUES (?)");
            psSaveColor = connection.prepareStatement("UPDATE quickchat_users SET chat_color = ? WHERE uuid = ?");
            psSaveStyles = connection.prepareStatement("UPDATE quickchat_users SET chat_styles = ? WHERE uuid = ?");
            psSaveColorAndStyles = connection.prepareStatement("UPDATE quickchat_users SET chat_color = ?, chat_styles = ? WHERE uuid = ?");
            psSaveChatDisabled = connection.prepareStatement("UPDATE quickchat_users SET chat_disabled = ? WHERE uuid = ?");
            psSavePmsDisabled = connection.prepareStatement("UPDATE quickchat_users SET pms_disabled = ? WHERE uuid = ?");
            psAddIgnored = connection.prepareStatement("INSERT OR IGNORE INTO quickchat_ignored (ignorer_uuid, ignored_uuid) VALUES (?, ?)");
            psRemoveIgnored = connection.prepareStatement("DELETE FROM quickchat_ignored WHERE ignorer_uuid = ? AND ignored_uuid = ?");
            // Deletes the whole settings row. A later load finds no row and returns the defaults,
            // and the next save recreates the row through psInitUser.
            psResetPlayer = connection.prepareStatement("DELETE FROM quickchat_users WHERE uuid = ?");
            psSaveJoinMessage = connection.prepareStatement("UPDATE quickchat_users SET join_message = ? WHERE uuid = ?");
            psSaveLeaveMessage = connection.prepareStatement("UPDATE quickchat_users SET leave_message = ? WHERE uuid = ?");
        }
    }

    /**
     * Each close error is swallowed so one failing statement does not stop the rest from closing.
     * Null entries are skipped because init may have failed before prepareStatements ran.
     */
    private void closeStatements() {
        for (PreparedStatement ps : new PreparedStatement[]{
                psLoadColor, psLoadStyles, psLoadIgnored,
                psSaveColor, psSaveStyles, psSaveColorAndStyles,
                psAddIgnored, psRemoveIgnored,
                psResetPlayer, psInitUser,
                psSaveChatDisabled, psSavePmsDisabled,
                psSaveJoinMessage, psSaveLeaveMessage
        }) {
            if (ps != null) {
                try { ps.close(); } catch (SQLException ignored) {}
            }
        }
    }

    /**
     * Java monitors are reentrant, so openConnection, applyPragmas and prepareStatements can take
     * connectionLock again while it is held here. createTables is not rerun because the tables
     * already live in the file. Callers ignore the returned connection and use the statement
     * fields, which have just been rebuilt on the new connection.
     */
    private Connection getConnection() throws SQLException {
        synchronized (connectionLock) {
            if (connection == null || connection.isClosed()) {
                plugin.getLogger().warning("SQLite connection was closed. Reconnecting...");
                openConnection();
                applyPragmas();
                prepareStatements();
            }
            return connection;
        }
    }

    @Override
    public void close() {
        // cancel(false) lets a checkpoint already running finish, and shutdownNow then stops the
        // scheduler so no new checkpoint starts while the connection is being closed.
        if (walCheckpointTask != null) walCheckpointTask.cancel(false);
        if (maintenanceScheduler != null && !maintenanceScheduler.isShutdown()) {
            maintenanceScheduler.shutdownNow();
        }

        if (writeExecutor != null && !writeExecutor.isShutdown()) {
            // shutdown refuses new submissions but still runs every queued save. awaitTermination
            // gives them up to 10 seconds; after that, shutdownNow interrupts the writer and drops
            // whatever is still queued.
            writeExecutor.shutdown();
            try {
                if (!writeExecutor.awaitTermination(10, TimeUnit.SECONDS)) {
                    plugin.getLogger().warning("SQLite write executor did not terminate in time. Forcing shutdown.");
                    writeExecutor.shutdownNow();
                }
            } catch (InterruptedException e) {
                writeExecutor.shutdownNow();
                // Restores the interrupt flag so the caller can still see it, then carries on
                // closing the connection.
                Thread.currentThread().interrupt();
            }
        }

        // From here on every method does nothing, so a save after close opens no new connection.
        ready = false;

        // Statements are closed only after the writer has been shut down, since queued saves use
        // them.
        closeStatements();

        synchronized (connectionLock) {
            if (connection != null) {
                try {
                    if (!connection.isClosed()) {
                        try (Statement st = connection.createStatement()) {
                            // optimize lets SQLite refresh its query planner statistics.
                            // wal_checkpoint(TRUNCATE) copies every logged page into the main file
                            // and empties the WAL file, so after shutdown the database file alone
                            // holds all the data.
                            st.execute("PRAGMA optimize");
                            st.execute("PRAGMA wal_checkpoint(TRUNCATE)");
                        }
                        connection.close();
                    }
                } catch (SQLException e) {
                    plugin.getLogger().log(Level.SEVERE, "Failed to close SQLite connection", e);
                } finally {
                    // Set to null even when closing failed, so no later call reuses a half-closed
                    // connection.
                    connection = null;
                }
            }
        }
    }

    @Override
    public StorageProvider.PlayerData loadAllPlayerData(UUID uuid) {
        // Defaults returned when the player has no row: null color and messages, an empty style
        // set and ignore list, and both toggles false.
        String color = null;
        Set<String> styles = new HashSet<>();
        List<UUID> ignored = new ArrayList<>();
        boolean chatDisabled = false;
        boolean pmsDisabled = false;
        String joinMessage = null;
        String leaveMessage = null;

        if (!isReady()) return new StorageProvider.PlayerData(color, styles, ignored, chatDisabled, pmsDisabled);

        try {
            // Reopens the connection first if it was closed. The three queries then run under one
            // hold of the lock, so no save can change rows between them.
            getConnection();
            synchronized (connectionLock) {
                psLoadColor.clearParameters();
                psLoadColor.setString(1, uuid.toString());
                // At most one row comes back, since uuid is the primary key.
                try (ResultSet rs = psLoadColor.executeQuery()) {
                    if (rs.next()) {
                        color = rs.getString("chat_color");
                        chatDisabled = rs.getBoolean("chat_disabled");
                        pmsDisabled = rs.getBoolean("pms_disabled");
                        joinMessage = rs.getString("join_message");
                        leaveMessage = rs.getString("leave_message");
                    }
                }

                psLoadStyles.clearParameters();
                psLoadStyles.setString(1, uuid.toString());
                try (ResultSet rs = psLoadStyles.executeQuery()) {
                    if (rs.next()) {
                        String stylesStr = rs.getString("chat_styles");
                        if (stylesStr != null && !stylesStr.isEmpty()) {
                            // Styles are stored as one comma-separated string. "bold,
                            // italic,,bold" splits into "bold", " italic", "" and "bold", and
                            // trimming, skipping empties and the set then give {bold, italic}.
                            for (String s : stylesStr.split(",")) {
                                String trimmed = s.trim();
                                if (!trimmed.isEmpty()) styles.add(trimmed);
                            }
                        }
                    }
                }

                psLoadIgnored.clearParameters();
                psLoadIgnored.setString(1, uuid.toString());
                try (ResultSet rs = psLoadIgnored.executeQuery()) {
                    while (rs.next()) {
                        try {
                            // A value that is not a valid UUID is logged and skipped, and the
                            // remaining rows are still read.
                            ignored.add(UUID.fromString(rs.getString("ignored_uuid")));
                        } catch (IllegalArgumentException ex) {
                            plugin.getLogger().warning("Invalid ignored UUID found in database");
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // On SQLException, the values already read are still returned and the rest keep their
            // defaults. A failure after the first query therefore gives a color but no styles or
            // ignores.
            plugin.getLogger().log(Level.SEVERE, "Failed to load all player data for " + uuid, e);
        }
        return new StorageProvider.PlayerData(color, styles, ignored, chatDisabled, pmsDisabled, joinMessage, leaveMessage);
    }

    @Override
    public String loadPlayerColor(UUID uuid) {
        // Returns null both when the player has no row and when the stored color is NULL, so
        // callers cannot tell the two apart.
        if (!isReady()) return null;
        try {
            getConnection();
            synchronized (connectionLock) {
                psLoadColor.clearParameters();
                psLoadColor.setString(1, uuid.toString());
                try (ResultSet rs = psLoadColor.executeQuery()) {
                    if (rs.next()) {
                        return rs.getString("chat_color");
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load player color for " + uuid, e);
        }
        return null;
    }

    @Override
    public Set<String> loadPlayerStyles(UUID uuid) {
        Set<String> styles = new HashSet<>();
        // Returns an empty mutable set, never null, when not ready, when no row exists or on
        // error.
        if (!isReady()) return styles;
        try {
            getConnection();
            synchronized (connectionLock) {
                psLoadStyles.clearParameters();
                psLoadStyles.setString(1, uuid.toString());
                try (ResultSet rs = psLoadStyles.executeQuery()) {
                    if (rs.next()) {
                        String stylesStr = rs.getString("chat_styles");
                        if (stylesStr != null && !stylesStr.isEmpty()) {
                            for (String s : stylesStr.split(",")) {
                                String trimmed = s.trim();
                                if (!trimmed.isEmpty()) styles.add(trimmed);
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load player styles for " + uuid, e);
        }
        return styles;
    }

    @Override
    public List<UUID> loadIgnoredPlayers(UUID uuid) {
        List<UUID> ignored = new ArrayList<>();
        // The list may be empty but is never null; its order is whatever SQLite returns.
        if (!isReady()) return ignored;
        try {
            getConnection();
            synchronized (connectionLock) {
                psLoadIgnored.clearParameters();
                psLoadIgnored.setString(1, uuid.toString());
                try (ResultSet rs = psLoadIgnored.executeQuery()) {
                    while (rs.next()) {
                        try {
                            ignored.add(UUID.fromString(rs.getString("ignored_uuid")));
                        } catch (IllegalArgumentException ex) {
                            plugin.getLogger().warning("Invalid ignored UUID found in database");
                        }
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to load ignored players for " + uuid, e);
        }
        return ignored;
    }

    @Override
    public void savePlayerColor(UUID uuid, String color) {
        // Returns at once and the row is written later on the writer thread, so a load made right
        // after may still see the old value. Both statements run under one lock hold, so no other
        // caller can reuse them in between.
        if (!isReady()) return;
        submitWrite(() -> {
            try {
                getConnection();
                synchronized (connectionLock) {
                    psInitUser.clearParameters();
                    psInitUser.setString(1, uuid.toString());
                    // Without this insert, the UPDATE below would match zero rows for a player
                    // never saved before and the color would be lost.
                    psInitUser.executeUpdate();

                    psSaveColor.clearParameters();
                    psSaveColor.setString(1, color);
                    psSaveColor.setString(2, uuid.toString());
                    psSaveColor.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save player color", e);
            }
        });
    }

    @Override
    public void savePlayerStyles(UUID uuid, Set<String> styles) {
        if (!isReady()) return;
        // Built on the caller's thread before queuing, so later changes to the caller's set do not
        // affect what is written. A style containing a comma comes back as two styles when loaded.
        // An empty set is stored as an empty string, which loading treats as no styles.
        final String stylesStr = String.join(",", styles);
        submitWrite(() -> {
            try {
                getConnection();
                synchronized (connectionLock) {
                    psInitUser.clearParameters();
                    psInitUser.setString(1, uuid.toString());
                    psInitUser.executeUpdate();

                    psSaveStyles.clearParameters();
                    psSaveStyles.setString(1, stylesStr);
                    psSaveStyles.setString(2, uuid.toString());
                    psSaveStyles.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save player styles", e);
            }
        });
    }

    @Override
    public void addIgnoredPlayer(UUID uuid, UUID ignoredUuid) {
        // No psInitUser here: ignore rows live in their own table and need no settings row.
        if (!isReady()) return;
        submitWrite(() -> {
            try {
                getConnection();
                synchronized (connectionLock) {
                    psAddIgnored.clearParameters();
                    psAddIgnored.setString(1, uuid.toString());
                    psAddIgnored.setString(2, ignoredUuid.toString());
                    psAddIgnored.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to add ignored player", e);
            }
        });
    }

    @Override
    public void removeIgnoredPlayer(UUID uuid, UUID ignoredUuid) {
        // Removing a pair that does not exist deletes nothing and raises no error.
        if (!isReady()) return;
        submitWrite(() -> {
            try {
                getConnection();
                synchronized (connectionLock) {
                    psRemoveIgnored.clearParameters();
                    psRemoveIgnored.setString(1, uuid.toString());
                    psRemoveIgnored.setString(2, ignoredUuid.toString());
                    psRemoveIgnored.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to remove ignored player", e);
            }
        });
    }

    @Override
    public void resetPlayerData(UUID uuid) {
        if (!isReady()) return;
        submitWrite(() -> {
            try {
                getConnection();
                synchronized (connectionLock) {
                    psResetPlayer.clearParameters();
                    psResetPlayer.setString(1, uuid.toString());
                    psResetPlayer.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to reset player data", e);
            }
        });
    }

    /**
     * Writes both columns in one UPDATE inside one queued task. No load can then see the new color
     * with the old styles, which two separate saves would allow between their tasks.
     */
    public void saveColorAndStyles(UUID uuid, String color, java.util.Set<String> styles) {
        if (!isReady()) return;
        final String stylesStr = String.join(",", styles);
        submitWrite(() -> {
            try {
                getConnection();
                synchronized (connectionLock) {
                    psInitUser.clearParameters();
                    psInitUser.setString(1, uuid.toString());
                    psInitUser.executeUpdate();

                    psSaveColorAndStyles.clearParameters();
                    psSaveColorAndStyles.setString(1, color);
                    psSaveColorAndStyles.setString(2, stylesStr);
                    psSaveColorAndStyles.setString(3, uuid.toString());
                    psSaveColorAndStyles.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save player color and styles", e);
            }
        });
    }

    @Override
    public void saveChatDisabled(UUID uuid, boolean disabled) {
        if (!isReady()) return;
        submitWrite(() -> {
            try {
                getConnection();
                synchronized (connectionLock) {
                    psInitUser.clearParameters();
                    psInitUser.setString(1, uuid.toString());
                    psInitUser.executeUpdate();

                    psSaveChatDisabled.clearParameters();
                    // setBoolean stores 1 or 0, which getBoolean in loadAllPlayerData reads back
                    // as true or false.
                    psSaveChatDisabled.setBoolean(1, disabled);
                    psSaveChatDisabled.setString(2, uuid.toString());
                    psSaveChatDisabled.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save chat disabled status", e);
            }
        });
    }

    @Override
    public void savePmsDisabled(UUID uuid, boolean disabled) {
        if (!isReady()) return;
        submitWrite(() -> {
            try {
                getConnection();
                synchronized (connectionLock) {
                    psInitUser.clearParameters();
                    psInitUser.setString(1, uuid.toString());
                    psInitUser.executeUpdate();

                    psSavePmsDisabled.clearParameters();
                    psSavePmsDisabled.setBoolean(1, disabled);
                    psSavePmsDisabled.setString(2, uuid.toString());
                    psSavePmsDisabled.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save pms disabled status", e);
            }
        });
    }

    @Override
    public void saveJoinMessage(UUID uuid, String message) {
        if (!isReady()) return;
        submitWrite(() -> {
            try {
                getConnection();
                synchronized (connectionLock) {
                    psInitUser.clearParameters();
                    psInitUser.setString(1, uuid.toString());
                    psInitUser.executeUpdate();

                    psSaveJoinMessage.clearParameters();
                    // The message is stored as given. SQLite does not enforce the VARCHAR(64)
                    // length, so longer text is kept whole.
                    psSaveJoinMessage.setString(1, message);
                    psSaveJoinMessage.setString(2, uuid.toString());
                    psSaveJoinMessage.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save join message", e);
            }
        });
    }

    @Override
    public void saveLeaveMessage(UUID uuid, String message) {
        if (!isReady()) return;
        submitWrite(() -> {
            try {
                getConnection();
                synchronized (connectionLock) {
                    psInitUser.clearParameters();
                    psInitUser.setString(1, uuid.toString());
                    psInitUser.executeUpdate();

                    psSaveLeaveMessage.clearParameters();
                    psSaveLeaveMessage.setString(1, message);
                    psSaveLeaveMessage.setString(2, uuid.toString());
                    psSaveLeaveMessage.executeUpdate();
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Failed to save leave message", e);
            }
        });
    }

    /**
     * Once the executor is shut down, while close waits for it, writes run synchronously on the
     * caller's thread and are not dropped. Before init creates the executor, and after close, the
     * ready checks in callers keep this from being reached.
     */
    private void submitWrite(Runnable task) {
        // A write run here still takes connectionLock, so it waits for any statement already in
        // use.
        if (writeExecutor == null || writeExecutor.isShutdown()) {
            task.run();
        } else {
            writeExecutor.submit(task);
        }
    }

    /**
     * PASSIVE copies as many WAL pages as it can without waiting on other readers or writers. A
     * closed connection is not reopened here. The SQLException is caught because
     * scheduleAtFixedRate stops all later runs once the task throws.
     */
    private void performWalCheckpoint() {
        try {
            synchronized (connectionLock) {
                if (connection != null && !connection.isClosed()) {
                    try (Statement st = connection.createStatement()) {
                        st.execute("PRAGMA wal_checkpoint(PASSIVE)");
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "WAL checkpoint failed (non-critical)", e);
        }
    }

    private void logDatabaseStats() {
        try {
            synchronized (connectionLock) {
                // One Statement serves both queries; each ResultSet is closed by its try block
                // before the next query runs.
                try (Statement st = connection.createStatement()) {
                    try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM quickchat_users")) {
                        if (rs.next()) {
                            plugin.getLogger().info("SQLite Stats: " + rs.getInt(1) + " registered users.");
                        }
                    }
                    try (ResultSet rs = st.executeQuery("SELECT COUNT(*) FROM quickchat_ignored")) {
                        if (rs.next()) {
                            plugin.getLogger().info("SQLite Stats: " + rs.getInt(1) + " ignore relations.");
                        }
                    }
                }
            }
        } catch (SQLException e) {
            plugin.getLogger().log(Level.WARNING, "Could not read database stats", e);
        }
    }
}
