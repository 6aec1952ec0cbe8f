/* Part of the stand-in Minecraft server (not a real server): the tick scheduler. */
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

/** Runs due tasks on each tick, in the order they were scheduled; async tasks go to daemon threads. */
public class StandInScheduler implements BukkitScheduler {

    private static final class Task implements BukkitTask {
        final Runnable body;
        final long period;
        long due;
        volatile boolean cancelled;

        Task(Runnable body, long due, long period) { this.body = body; this.due = due; this.period = period; }

        public void cancel() { cancelled = true; }
    }

    private final List<Task> tasks = new ArrayList<Task>();
    private final ExecutorService async = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "standin-async");
        t.setDaemon(true);
        return t;
    });
    private long currentTick;

    /** A delay below one tick still waits for the next tick, as on a server. */
    private synchronized Task add(Runnable body, long delay, long period) {
        Task t = new Task(body, currentTick + Math.max(1, delay), period);
        tasks.add(t);
        return t;
    }

    public BukkitTask runTask(Plugin plugin, Runnable task) { return add(task, 1, 0); }
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) { return add(task, delay, 0); }
    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) { return add(task, delay, period); }

    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        Task t = new Task(task, 0, 0);
        async.execute(() -> {
            try {
                if (!t.cancelled) task.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
        return t;
    }

    /** Advances one tick and runs what is due; tasks scheduled meanwhile wait for a later tick. */
    void tick() {
        List<Task> due = new ArrayList<Task>();
        synchronized (this) {
            currentTick++;
            tasks.removeIf(t -> t.cancelled);
            for (Task t : tasks) if (t.due <= currentTick) due.add(t);
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            try {
                t.body.run();
            } catch (Throwable e) {
                e.printStackTrace();
            }
            synchronized (this) {
                if (t.period > 0) t.due += t.period;
                else tasks.remove(t);
            }
        }
    }
}
