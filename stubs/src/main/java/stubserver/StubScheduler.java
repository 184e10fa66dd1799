/*
 * Stand-in for the server API, for running and testing the plug-in without a real server.
 * StubScheduler: tasks run on the caller's thread when the console advances ticks; a delay of
 * 0 (or less) runs on the next tick. A task that throws is logged and the rest go on.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StubScheduler implements BukkitScheduler {
    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;
    private int nextId = 1;

    StubScheduler(StubServer server) {
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        return schedule(plugin, task, delay, 0);
    }

    @Override
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        return schedule(plugin, task, delay, Math.max(1, period));
    }

    private synchronized Task schedule(Plugin plugin, Runnable runnable, long delay, long period) {
        if (plugin == null || runnable == null) {
            throw new IllegalArgumentException("Plugin and task cannot be null");
        }
        Task task = new Task(nextId++, plugin, runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    /** Advances the clock tick by tick, running every task that comes due. */
    public void advance(long ticks) {
        for (long i = 0; i < ticks; i++) {
            List<Task> due;
            synchronized (this) {
                currentTick++;
                tasks.removeIf(task -> task.cancelled);
                due = new ArrayList<>();
                for (Task task : tasks) {
                    if (task.nextTick <= currentTick) {
                        due.add(task);
                    }
                }
                due.sort(Comparator.comparingLong((Task task) -> task.nextTick).thenComparingInt(task -> task.id));
            }
            for (Task task : due) {
                if (task.cancelled) {
                    continue;
                }
                synchronized (this) {
                    if (task.period > 0) {
                        task.nextTick = currentTick + task.period;
                    } else {
                        task.cancelled = true;
                    }
                }
                try {
                    task.runnable.run();
                } catch (RuntimeException | LinkageError exception) {
                    task.plugin.getLogger().log(Level.WARNING, "Task #" + task.id + " for "
                            + task.plugin.getName() + " generated an exception", exception);
                }
            }
        }
    }

    /** Cancels every task of the plug-in (done when it is disabled). */
    public synchronized void cancelTasks(Plugin plugin) {
        for (Task task : tasks) {
            if (task.plugin == plugin) {
                task.cancelled = true;
            }
        }
    }

    private static final class Task implements BukkitTask {
        private final int id;
        private final Plugin plugin;
        private final Runnable runnable;
        private final long period;
        private volatile long nextTick;
        private volatile boolean cancelled;

        Task(int id, Plugin plugin, Runnable runnable, long firstTick, long period) {
            this.id = id;
            this.plugin = plugin;
            this.runnable = runnable;
            this.nextTick = firstTick;
            this.period = period;
        }

        @Override
        public void cancel() {
            cancelled = true;
        }
    }
}
