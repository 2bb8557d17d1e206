package net.ixlanor.quickchat.utils;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Schedules tasks on Folia's global region, async and entity schedulers when the server is Folia,
 * and on the Bukkit scheduler otherwise. Folia's schedulers are reached by reflection, since the
 * API compiled against has no Folia types. Delays and periods are in ticks.
 */
public final class FoliaUtils {

    /**
     * Checked once, when the class loads. This class exists only on Folia servers.
     */
    private static final boolean FOLIA = hasClass("io.papermc.paper.threadedregions.RegionizedServer");

    private FoliaUtils() {}

    private static boolean hasClass(String name) {
        try {
            Class.forName(name);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isFolia() {
        return FOLIA;
    }

    public static WrappedTask runTask(Plugin plugin, Runnable task) {
        if (!FOLIA) return new WrappedTask(Bukkit.getScheduler().runTask(plugin, task));
        return folia(Bukkit.getServer(), "getGlobalRegionScheduler", "run", plugin, consumer(task));
    }

    public static WrappedTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        if (!FOLIA) return new WrappedTask(Bukkit.getScheduler().runTaskAsynchronously(plugin, task));
        return folia(Bukkit.getServer(), "getAsyncScheduler", "runNow", plugin, consumer(task));
    }

    // Folia's region and entity schedulers refuse delays and periods below one tick.
    public static WrappedTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        if (!FOLIA) return new WrappedTask(Bukkit.getScheduler().runTaskLater(plugin, task, delay));
        return folia(Bukkit.getServer(), "getGlobalRegionScheduler", "runDelayed", plugin, consumer(task),
                Math.max(1L, delay));
    }

    public static WrappedTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        if (!FOLIA) return new WrappedTask(Bukkit.getScheduler().runTaskTimer(plugin, task, delay, period));
        return folia(Bukkit.getServer(), "getGlobalRegionScheduler", "runAtFixedRate", plugin, consumer(task),
                Math.max(1L, delay), Math.max(1L, period));
    }

    public static WrappedTask runTaskTimerAsync(Plugin plugin, Runnable task, long delay, long period) {
        // Here the delay may be 0, while the period is raised to at least one tick. Example: delay
        // 0 and period 20 ticks give 0 ms, then every 1000 ms.
        if (!FOLIA) return new WrappedTask(Bukkit.getScheduler().runTaskTimerAsynchronously(plugin, task, delay, period));
        // The async scheduler counts time, not ticks: one tick is 50 ms.
        return folia(Bukkit.getServer(), "getAsyncScheduler", "runAtFixedRate", plugin, consumer(task),
                Math.max(0L, delay) * 50, Math.max(1L, period) * 50, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs the task on the thread owning the entity. On Folia the retired callback is null, so the
     * task is dropped if the entity is removed first.
     */
    public static WrappedTask runEntityTask(Plugin plugin, Entity entity, Runnable task) {
        // Without Folia every entity belongs to the main thread, so a plain runTask is enough.
        if (!FOLIA) return new WrappedTask(Bukkit.getScheduler().runTask(plugin, task));
        return folia(entity, "getScheduler", "run", plugin, consumer(task), null);
    }

    public static WrappedTask runEntityTaskLater(Plugin plugin, Entity entity, Runnable task, long delay) {
        if (!FOLIA) return new WrappedTask(Bukkit.getScheduler().runTaskLater(plugin, task, delay));
        return folia(entity, "getScheduler", "runDelayed", plugin, consumer(task), null, Math.max(1L, delay));
    }

    /**
     * Folia's schedulers pass their ScheduledTask to a Consumer. The wrapper ignores it and just
     * runs the task.
     */
    private static Consumer<Object> consumer(Runnable task) {
        return scheduledTask -> task.run();
    }

    /**
     * The owner is first asked for the scheduler by name, then the named method is called on that
     * scheduler. Any reflective failure, including an exception thrown by that method, becomes an
     * IllegalStateException naming the method.
     */
    private static WrappedTask folia(Object owner, String scheduler, String method, Object... args) {
        try {
            return new WrappedTask(call(call(owner, scheduler), method, args));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Folia scheduler call failed: " + method, e);
        }
    }

    /**
     * The scheduler methods used here are told apart by name and parameter count alone. Folia's
     * implementing classes are not all public, hence setAccessible.
     */
    private static Object call(Object target, String name, Object... args) throws ReflectiveOperationException {
        // getMethods lists only public methods, inherited ones included. The first match by name
        // and count is used, and argument types are never checked, so a null argument matches any
        // parameter.
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(target.getClass().getName() + "." + name);
    }

    /**
     * A task from either scheduler (a BukkitTask or a Folia ScheduledTask); cancel stops it.
     */
    public static final class WrappedTask {
        private final Object task;

        private WrappedTask(Object task) {
            this.task = task;
        }

        /**
         * cancel never throws: a failing reflective cancel on a Folia task is ignored.
         */
        public void cancel() {
            if (task instanceof BukkitTask) {
                ((BukkitTask) task).cancel();
            } else if (task != null) {
                // Folia returns no task for an entity that is already removed.
                try {
                    call(task, "cancel");
                } catch (ReflectiveOperationException ignored) {}
            }
        }
    }
}
