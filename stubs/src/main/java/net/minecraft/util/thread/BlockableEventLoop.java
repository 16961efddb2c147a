// Stand-in for Minecraft's BlockableEventLoop (not the real game): the task queue of one side's main thread.
package net.minecraft.util.thread;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class BlockableEventLoop {
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();

    /**
     * Always queues, even on the owning thread, unlike Minecraft.
     */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks; called once a tick on this side's main thread. */
    public void runAllTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }
}
