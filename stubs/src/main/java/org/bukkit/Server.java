// Stand-in for the Bukkit Server: holds the players, worlds, plug-ins and scheduler of the stand-in
// server, and prints what players and the console receive.
package org.bukkit;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.SimpleFormatter;
import java.util.logging.Logger;

import io.papermc.paper.event.player.AsyncChatEvent;
import net.kyori.adventure.text.Component;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarFlag;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.craftbukkit.scheduler.CraftScheduler;

/**
 * A concrete class here, where Bukkit's Server is an interface implemented by the server software.
 */
public class Server {
    private final Map<UUID, Player> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, UUID> known = new java.util.concurrent.ConcurrentSkipListMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final Logger logger = Logger.getLogger("Minecraft");
    private final PluginManager pluginManager = new PluginManager(this);
    private final ServicesManager servicesManager = new ServicesManager();
    private final CraftScheduler scheduler = new CraftScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final PrintStream out;
    private final List<String> printed = Collections.synchronizedList(new ArrayList<>());

    public Server(PrintStream out) {
        this.out = out;
        logger.setUseParentHandlers(false);
        for (Handler old : logger.getHandlers()) logger.removeHandler(old);
        Handler handler = new Handler() {
            @Override public void publish(LogRecord r) {
                print("[log " + r.getLevel() + "] " + new SimpleFormatter().formatMessage(r) + (r.getThrown() != null ? " " + r.getThrown() : ""));
            }
            @Override public void flush() {}
            @Override public void close() {}
        };
        logger.addHandler(handler);
        worlds.put("world", new World("world"));
    }

    /** One output line, with the section sign shown as '&'. */
    public void print(String line) {
        line = line.replace('\u00A7', '&');
        printed.add(line);
        synchronized (out) {
            out.println(line);
        }
    }

    /** Every line printed so far. */
    public List<String> printed() {
        synchronized (printed) {
            return new ArrayList<>(printed);
        }
    }

    public Collection<? extends Player> getOnlinePlayers() {
        synchronized (online) {
            return Collections.unmodifiableList(new ArrayList<>(online.values()));
        }
    }

    public Player getPlayerExact(String name) {
        for (Player p : getOnlinePlayers()) if (p.getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    public Player getPlayer(String name) {
        Player exact = getPlayerExact(name);
        if (exact != null) return exact;
        // Returns the first prefix match in join order; Bukkit's server picks the prefix match
        // whose name is closest in length to the typed text.
        for (Player p : getOnlinePlayers()) if (p.getName().toLowerCase(Locale.ROOT).startsWith(name.toLowerCase(Locale.ROOT))) return p;
        return null;
    }

    public Player getPlayer(UUID id) { return online.get(id); }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        return new OfflinePlayer.Offline(name, known.getOrDefault(name, offlineUuid(name)), known.containsKey(name.toLowerCase(Locale.ROOT)));
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        if (p != null) return p;
        for (Map.Entry<String, UUID> e : known.entrySet()) {
            if (e.getValue().equals(id)) return new OfflinePlayer.Offline(e.getKey(), id, true);
        }
        return new OfflinePlayer.Offline(null, id, false);
    }

    /** The UUID of an offline-mode server: the same name gives the same UUID on every start. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inventory(holder, size, title); }
    public Logger getLogger() { return logger; }
    public ConsoleCommandSender getConsoleSender() { return console; }
    public PluginManager getPluginManager() { return pluginManager; }
    public ServicesManager getServicesManager() { return servicesManager; }
    public CraftScheduler getScheduler() { return scheduler; }
    public String getName() { return "Paper"; }
    public String getVersion() { return "git-Paper-496 (MC: 1.20.4)"; }
    public String getBukkitVersion() { return "1.20.4-R0.1-SNAPSHOT"; }
    /**
     * Fixed to false, as on a server with online mode off; a real server reports its configured
     * setting.
     */
    public boolean getOnlineMode() { return false; }
    public boolean isPrimaryThread() { return scheduler.isPrimaryThread(); }

    /**
     * Any name creates and keeps a new world, so this never gives null; Bukkit returns null for a
     * world that is not loaded.
     */
    public World getWorld(String name) { return worlds.computeIfAbsent(name, World::new); }

    /**
     * Sends to every online player and the console; Bukkit's broadcastMessage reaches only senders
     * holding the user broadcast permission.
     */
    public int broadcastMessage(String message) {
        Collection<? extends Player> players = getOnlinePlayers();
        for (Player p : players) p.sendMessage(message);
        console.sendMessage(message);
        return players.size();
    }

    /**
     * The flags are dropped here, while Bukkit applies them to the new bar.
     */
    public BossBar createBossBar(String title, BarColor color, BarStyle style, BarFlag... flags) { return new BossBar(this, title, color, style); }

    /** Runs a command line (without the slash) as the sender would type it. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().split(" ", -1);
        PluginCommand command = pluginManager.findCommand(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return false;
        }
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        return command.execute(sender, parts[0], args);
    }

    /** What the sender's tab key would offer for a partly typed command line (without the slash). */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.split(" ", -1);
        PluginCommand command = pluginManager.findCommand(parts[0]);
        if (command == null || parts.length < 2) return Collections.emptyList();
        String[] args = new String[parts.length - 1];
        System.arraycopy(parts, 1, args, 0, args.length);
        return command.tabComplete(sender, parts[0], args);
    }

    // ---- what the stand-in's console and tests do ----

    public Player join(String name, boolean op) {
        CraftPlayer player = new CraftPlayer(this, name, offlineUuid(name), getWorld("world"));
        player.setOp(op);
        PlayerLoginEvent login = new PlayerLoginEvent(player);
        pluginManager.callEvent(login);
        if (login.getResult() != PlayerLoginEvent.Result.ALLOWED) {
            print("[console] " + name + " could not log in: " + login.getKickMessage());
            return null;
        }
        boolean before = known.containsKey(name.toLowerCase(Locale.ROOT));
        player.setPlayedBefore(before);
        known.put(name, player.getUniqueId());
        online.put(player.getUniqueId(), player);
        player.connect();
        PlayerJoinEvent join = new PlayerJoinEvent(player, "\u00A7e" + name + " joined the game");
        pluginManager.callEvent(join);
        if (join.getJoinMessage() != null && !join.getJoinMessage().isEmpty()) broadcastMessage(join.getJoinMessage());
        return player;
    }

    public void quit(Player player) {
        if (player.getOpenInventory() != null) player.closeInventory();
        PlayerQuitEvent quit = new PlayerQuitEvent(player, "\u00A7e" + player.getName() + " left the game");
        pluginManager.callEvent(quit);
        online.remove(player.getUniqueId());
        ((CraftPlayer) player).disconnect();
        if (quit.getQuitMessage() != null && !quit.getQuitMessage().isEmpty()) broadcastMessage(quit.getQuitMessage());
    }

    /** A typed chat line: the chat event is fired off the main thread, as the server does. */
    public void chat(Player player, String text) {
        AsyncPlayerChatEvent legacy = new AsyncPlayerChatEvent(true, player, text, new HashSet<>(getOnlinePlayers()));
        pluginManager.callEvent(legacy);
        java.util.Set<net.kyori.adventure.audience.Audience> viewers = new HashSet<>(legacy.getRecipients());
        viewers.add(console);
        AsyncChatEvent paper = new AsyncChatEvent(true, player, viewers, Component.text(legacy.getMessage()));
        paper.setCancelled(legacy.isCancelled());
        pluginManager.callEvent(paper);
        if (paper.isCancelled()) return;
        String line = String.format(legacy.getFormat(), player.getDisplayName(), legacy.getMessage());
        for (Player p : legacy.getRecipients()) p.sendMessage(line);
        console.sendMessage(line);
    }
}
