// Stand-in for the server itself: loads the stand-in plug-ins and the plug-in jar as a server does,
// and carries out the console lines of the stand-in (join, chat, click, ... see README).
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.Callable;

import github.scarsz.discordsrv.DiscordSRV;
import net.minecraft.server.dedicated.DedicatedServer;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import standin.LuckPermsPlugin;
import standin.PlaceholderApiPlugin;

public class CraftServer extends Server {
    private final File pluginsFolder;
    private final DedicatedServer console = new DedicatedServer();

    public CraftServer(File root, PrintStream out) {
        super(out);
        this.pluginsFolder = new File(root, "plugins");
        Bukkit.setServer(this);
    }

    /** The game server behind this one. */
    public DedicatedServer getServer() { return console; }

    /** Loads the stand-in LuckPerms, PlaceholderAPI and DiscordSRV, less those named in without. */
    public void loadStandIns(Set<String> without) {
        if (!without.contains("LuckPerms")) add(new LuckPermsPlugin(), "LuckPerms", "5.4");
        if (!without.contains("PlaceholderAPI")) add(new PlaceholderApiPlugin(), "PlaceholderAPI", "2.11.5");
        if (!without.contains("DiscordSRV")) add(new DiscordSRV(), "DiscordSRV", "1.27.0");
    }

    private void add(JavaPlugin plugin, String name, String version) {
        plugin.init(this, new PluginDescriptionFile(name, version, plugin.getClass().getName()), new File(pluginsFolder, name));
        getPluginManager().addPlugin(plugin);
    }

    /** Loads a plug-in from its jar (or classes folder) in a class loader of its own. */
    public Plugin loadPlugin(File location) throws Exception {
        // This loader sees only its own jar and the server's class path, while Bukkit's plugin
        // class loaders can also find classes of other plugins.
        URLClassLoader loader = new URLClassLoader(new URL[] {location.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalArgumentException(location + " holds no plugin.yml");
            description = new PluginDescriptionFile(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        // The constructor runs before init, so the plugin's description and data folder are not
        // yet set inside its constructor; Bukkit sets them during JavaPlugin's own constructor.
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()));
        getPluginManager().addPlugin(plugin);
        return plugin;
    }

    /** Enables every loaded plug-in in load order, then starts the ticking main thread. */
    public void start() throws java.io.IOException {
        // The stand-in has no network: metrics are switched off as a server owner would.
        File metrics = new File(pluginsFolder, "bStats/config.yml");
        if (metrics.getParentFile().mkdirs() || !metrics.exists()) java.nio.file.Files.writeString(metrics.toPath(), "enabled: false\n");
        for (Plugin plugin : getPluginManager().getPlugins()) getPluginManager().enablePlugin(plugin);
        getScheduler().start();
    }

    /** Disables the plug-ins in reverse order, then lets the players go, and stops the main thread. */
    public void shutdown() throws Exception {
        sync(() -> {
            Plugin[] plugins = getPluginManager().getPlugins();
            for (int i = plugins.length - 1; i >= 0; i--) getPluginManager().disablePlugin(plugins[i]);
            for (Player p : getOnlinePlayers()) quit(p);
            return null;
        });
        getScheduler().stop();
    }

    public <T> T sync(Callable<T> work) throws Exception { return getScheduler().callSync(work); }

    /** A left click on a raw slot of the player's open view; an item not protected is taken onto the cursor. */
    public void click(Player player, int rawSlot) {
        InventoryView view = player.getOpenInventory();
        if (view == null) {
            print("[" + player.getName() + "] has no inventory open");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(view, rawSlot);
        getPluginManager().callEvent(event);
        ItemStack item = event.getCurrentItem();
        if (!event.isCancelled() && item != null && item.getType() != Material.AIR) {
            event.getClickedInventory().setItem(event.getSlot(), null);
            player.setItemOnCursor(item);
            print("[" + player.getName() + "] took " + item + " from slot " + rawSlot);
        }
    }

    /** Carries out one console line of the stand-in; the answer goes to the output. */
    public void runLine(String line) throws Exception {
        String[] w = line.trim().split(" +", 3);
        if (w[0].isEmpty() || w[0].startsWith("#")) return;
        String cmd = w[0].toLowerCase();
        if (cmd.equals("wait")) {
            getScheduler().waitTicks(w.length > 1 ? Long.parseLong(w[1]) : 20);
            return;
        }
        if (cmd.equals("console")) {
            String command = line.trim().substring(7).trim();
            sync(() -> dispatchCommand(getConsoleSender(), command.startsWith("/") ? command.substring(1) : command));
            getScheduler().waitTicks(2);
            return;
        }
        if (w.length < 2) {
            print("[console] usage: join|quit|perm|group|world|hold|chat|click|close <player> ..., console <command>, wait <ticks>, stop");
            return;
        }
        String rest = w.length > 2 ? w[2] : "";
        if (cmd.equals("join")) {
            sync(() -> join(w[1], rest.equalsIgnoreCase("op")));
            getScheduler().waitTicks(2);
            return;
        }
        Player player = getPlayerExact(w[1]);
        if (player == null) {
            print("[console] " + w[1] + " is not online");
            return;
        }
        switch (cmd) {
            case "quit": sync(() -> { quit(player); return null; }); break;
            case "perm": {
                String[] p = rest.split(" ");
                player.setPermission(p[0], p.length < 2 || !p[1].equalsIgnoreCase("false"));
                break;
            }
            case "group": {
                String[] g = rest.split(" ", 2);
                ((LuckPermsPlugin) getPluginManager().getPlugin("LuckPerms")).setGroup(player.getUniqueId(), g[0], g.length > 1 ? ChatColor.translateAlternateColorCodes('&', g[1]) : null);
                break;
            }
            case "world": player.setLocation(new Location(getWorld(rest), 0, 64, 0)); break;
            case "hold": {
                String[] h = rest.split(" ", 3);
                ItemStack item = new ItemStack(Material.valueOf(h[0].toUpperCase()), h.length > 1 ? Integer.parseInt(h[1]) : 1);
                if (h.length > 2) {
                    ItemMeta meta = item.getItemMeta();
                    meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', h[2]));
                    item.setItemMeta(meta);
                }
                player.getInventory().setItemInMainHand(item);
                break;
            }
            case "chat":
                if (rest.startsWith("/")) sync(() -> dispatchCommand(player, rest.substring(1)));
                else chat(player, rest);
                break;
            case "click": sync(() -> { click(player, Integer.parseInt(rest.trim())); return null; }); break;
            case "close": sync(() -> { player.closeInventory(); return null; }); break;
            default: print("[console] unknown line: " + line);
        }
        getScheduler().waitTicks(2);
    }
}
