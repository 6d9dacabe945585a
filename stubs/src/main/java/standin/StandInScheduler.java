// Stand-in for a Paper 1.21.1 server, not the real one: the scheduler, run by the main thread's ticks.
package standin;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.logging.Logger;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

public class StandInScheduler implements BukkitScheduler {

    private final Logger logger;
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile long currentTick;

    StandInScheduler(Logger logger) {
        this.logger = logger;
    }

    private final class Task implements BukkitTask {
        final Runnable runnable;
        final long dueTick;

        Task(Runnable runnable, long dueTick) {
            this.runnable = runnable;
            this.dueTick = dueTick;
        }

        @Override
        public void cancel() {
            tasks.remove(this);
        }
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return runTaskLater(plugin, task, 1);
    }

    /** Runs the task after delay ticks, and never in the tick that scheduled it. */
    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        // The plugin argument is ignored, whereas Bukkit throws when a disabled plugin schedules a
        // task.
        Task scheduled = new Task(task, currentTick + Math.max(1, delay));
        tasks.add(scheduled);
        return scheduled;
    }

    @Override
    public <T> Future<T> callSyncMethod(Plugin plugin, Callable<T> task) {
        FutureTask<T> future = new FutureTask<>(task);
        runTask(plugin, future);
        return future;
    }

    void tick() {
        currentTick++;
        for (Task task : tasks) {
            if (task.dueTick > currentTick || !tasks.remove(task)) continue;
            try {
                task.runnable.run();
            } catch (RuntimeException e) {
                logger.warning("A scheduled task threw " + e);
            }
        }
    }
}
