// Stand-in for the server's scheduler: one main thread ticking 20 times a second runs the sync
// tasks when due and hands the async ones to a thread pool.
package org.bukkit.craftbukkit.scheduler;

import java.util.Comparator;
import java.util.PriorityQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class CraftScheduler implements BukkitScheduler {
    private final AtomicInteger ids = new AtomicInteger();
    private final PriorityQueue<Task> queue = new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "Server async");
        t.setDaemon(true);
        return t;
    });
    private volatile Thread main;
    private volatile long tick;

    private final class Task implements BukkitTask {
        final int id = ids.incrementAndGet();
        final Plugin owner;
        final Runnable body;
        final boolean sync;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Plugin owner, Runnable body, boolean sync, long delay, long period) {
            this.owner = owner;
            this.body = body;
            this.sync = sync;
            this.period = period;
            this.due = tick + Math.max(1, delay);
        }

        public int getTaskId() { return id; }
        public Plugin getOwner() { return owner; }
        public boolean isSync() { return sync; }
        public boolean isCancelled() { return cancelled; }

        public void cancel() {
            cancelled = true;
            synchronized (queue) {
                queue.remove(this);
            }
        }

        void run() {
            try {
                body.run();
            } catch (Throwable t) {
                Bukkit.getLogger().log(Level.WARNING, "Task #" + id + " for " + owner.getName() + " generated an exception", t);
            }
        }
    }

    /** Starts the main thread. */
    public void start() {
        main = new Thread(() -> {
            long next = System.nanoTime();
            while (main != null) {
                next += 50_000_000L;
                long sleep = next - System.nanoTime();
                if (sleep > 0) {
                    try {
                        Thread.sleep(sleep / 1_000_000L, (int) (sleep % 1_000_000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                tick();
            }
        }, "Server thread");
        main.setDaemon(true);
        main.start();
    }

    public void stop() {
        Thread t = main;
        main = null;
        if (t != null) t.interrupt();
    }

    private void tick() {
        synchronized (this) {
            tick++;
            notifyAll();
        }
        while (true) {
            Task task;
            synchronized (queue) {
                task = queue.peek();
                if (task == null || task.due > tick) break;
                queue.poll();
            }
            if (task.cancelled) continue;
            if (task.sync) task.run();
            else async.execute(task::run);
            if (task.period > 0 && !task.cancelled) {
                task.due = tick + Math.max(1, task.period);
                synchronized (queue) {
                    queue.add(task);
                }
            }
        }
    }

    private BukkitTask schedule(Plugin plugin, Runnable body, boolean sync, long delay, long period) {
        // Bukkit throws IllegalPluginAccessException here, while this stub throws
        // IllegalStateException with the same message.
        if (!plugin.isEnabled()) throw new IllegalStateException("Plugin attempted to register task while disabled");
        Task task = new Task(plugin, body, sync, delay, period);
        synchronized (queue) {
            queue.add(task);
        }
        return task;
    }

    @Override public BukkitTask runTask(Plugin plugin, Runnable task) { return schedule(plugin, task, true, 0, 0); }
    @Override public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, true, delay, 0); }
    @Override public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, true, delay, Math.max(1, period)); }
    @Override public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) { return schedule(plugin, task, false, 0, 0); }
    @Override public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delay) { return schedule(plugin, task, false, delay, 0); }
    @Override public BukkitTask runTaskTimerAsynchronously(Plugin plugin, Runnable task, long delay, long period) { return schedule(plugin, task, false, delay, Math.max(1, period)); }

    @Override
    public void cancelTasks(Plugin plugin) {
        synchronized (queue) {
            queue.removeIf(t -> {
                if (t.owner != plugin) return false;
                t.cancelled = true;
                return true;
            });
        }
    }

    @Override
    public void cancelTask(int taskId) {
        synchronized (queue) {
            queue.removeIf(t -> t.id == taskId && (t.cancelled = true));
        }
    }

    /**
     * In this stub, every thread counts as primary before start and after stop, whereas in
     * CraftBukkit only the server thread does.
     */
    @Override public boolean isPrimaryThread() { return Thread.currentThread() == main || main == null; }
    @Override public boolean isRunning() { return main != null; }

    /** Runs the work on the main thread and waits for its result. */
    public <T> T callSync(Callable<T> work) throws Exception {
        // BukkitScheduler.callSyncMethod hands back a Future, but this blocks until a later tick
        // has run the work and rethrows the work's own exception unwrapped. Called on the main
        // thread, or while no main thread runs, the work runs at once.
        if (isPrimaryThread()) return work.call();
        FutureTask<T> future = new FutureTask<>(work);
        Task task = new Task(null, future, true, 0, 0);
        synchronized (queue) {
            queue.add(task);
        }
        try {
            return future.get();
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : new RuntimeException(e.getCause());
        }
    }

    /** Waits (off the main thread) until the given number of ticks have passed. */
    public void waitTicks(long ticks) throws InterruptedException {
        synchronized (this) {
            long until = tick + ticks;
            while (tick < until && main != null) wait(100);
        }
    }
}
