// Stand-in for the Bukkit PluginManager: plug-ins, their commands and permission defaults, and one
// priority-ordered event dispatch for @EventHandler methods and registered executors alike.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private final Server server;
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    public PluginManager(Server server) { this.server = server; }

    /** Adds a loaded plug-in with the commands and permissions of its description. */
    public synchronized void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(Locale.ROOT), plugin);
        PluginDescriptionFile d = plugin.getDescription();
        d.getCommands().forEach((name, spec) -> {
            Map<String, Object> s = spec == null ? Map.of() : spec;
            List<String> aliases = new ArrayList<>();
            Object a = s.get("aliases");
            if (a instanceof List) for (Object o : (List<?>) a) aliases.add(String.valueOf(o));
            else if (a != null) aliases.add(String.valueOf(a));
            PluginCommand command = new PluginCommand(name, aliases, (String) s.get("usage"), (String) s.get("permission"), plugin);
            commands.putIfAbsent(name.toLowerCase(Locale.ROOT), command);
            for (String alias : aliases) commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command);
        });
        d.getPermissions().forEach((node, spec) -> {
            if (spec != null && spec.get("default") != null) permissionDefaults.put(node, String.valueOf(spec.get("default")));
        });
    }

    public PluginCommand findCommand(String label) {
        String key = label.toLowerCase(Locale.ROOT);
        int colon = key.indexOf(':');
        // Whatever comes before the colon is dropped, so "other:label" reaches the plug-in that
        // claimed "label" first, not necessarily the named one, as Bukkit's prefixed lookup would.
        return commands.get(colon >= 0 ? key.substring(colon + 1) : key);
    }

    /** What a player without an explicit setting has: plugin.yml's default, else op only. */
    public boolean permissionDefault(String node, boolean op) {
        String d = permissionDefaults.getOrDefault(node, "op").toLowerCase(Locale.ROOT);
        switch (d) {
            case "true": return true;
            case "false": return false;
            // Only these two spellings mean "not op" here; Bukkit also accepts forms such as
            // "notop" and "not_op", which this switch sends to the op-only default.
            case "not op": case "!op": return !op;
            default: return op;
        }
    }

    public synchronized Plugin getPlugin(String name) { return plugins.get(name.toLowerCase(Locale.ROOT)); }
    public synchronized Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) return;
        server.getLogger().info("[" + plugin.getName() + "] Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) return;
        server.getLogger().info("[" + plugin.getName() + "] Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        server.getScheduler().cancelTasks(plugin);
        server.getServicesManager().unregisterAll(plugin);
        HandlerList.unregisterAll(plugin);
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        // Only methods declared on the listener's own class are scanned, and a disabled plug-in is
        // not refused. Bukkit also picks up inherited public handlers and throws when the plug-in
        // is not enabled.
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) continue;
            Class<? extends Event> type = method.getParameterTypes()[0].asSubclass(Event.class);
            method.setAccessible(true);
            EventExecutor executor = (l, event) -> {
                if (!type.isInstance(event)) return;
                try {
                    method.invoke(l, event);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new RuntimeException(e.getCause());
                }
            };
            registerEvent(type, listener, handler.priority(), executor, plugin, handler.ignoreCancelled());
        }
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin) {
        registerEvent(event, listener, priority, executor, plugin, false);
    }

    public void registerEvent(Class<? extends Event> event, Listener listener, EventPriority priority, EventExecutor executor, Plugin plugin, boolean ignoreCancelled) {
        handlerList(event).register(new RegisteredListener(listener, executor, priority, plugin, ignoreCancelled));
    }

    private static HandlerList handlerList(Class<?> type) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod("getHandlerList");
                m.setAccessible(true);
                return (HandlerList) m.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // look in the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No static getHandlerList in " + type.getName());
    }

    public void callEvent(Event event) {
        // Only a synchronous event on another thread is refused, and only while the scheduler
        // runs. Bukkit also refuses an asynchronous event fired from the main thread.
        if (!event.isAsynchronous() && !server.isPrimaryThread() && server.getScheduler().isRunning()) {
            throw new IllegalStateException(event.getEventName() + " may only be triggered synchronously.");
        }
        for (RegisteredListener r : event.getHandlers().getRegisteredListeners()) {
            if (!r.getPlugin().isEnabled()) continue;
            try {
                r.callEvent(event);
            } catch (Throwable t) {
                server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + r.getPlugin().getName(), t);
            }
        }
    }
}
