/*
 * Provides one process-wide ThreadPoolExecutor that callers reach through getInstance and feed
 * through runTask. getInstance is synchronized, creates the singleton and the executor lazily,
 * re-creates them after shutDown, and logs pool statistics on every call. The pool keeps 10 core
 * threads and holds up to 50 waiting tasks in a bounded queue; only when that queue is full does
 * it grow toward 15 threads.
 */
package com.alledex.thread;

import com.alledex.log.HaduLog;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Hadu Thread Pool - This class define the thread pool which is going to be used as
 * a common thread pool across the app.
 */
public class HaduThreadPool {

    /**
     * Created once in the static block and shared by every executor that getInstance builds.
     */
    private static final ArrayBlockingQueue<Runnable> queue;
    private static final int QUEUE_SIZE = 50;
    /**
     * Seconds that an idle thread beyond the 10 core threads waits for work before it exits.
     */
    private static final long KEEP_ALIVE_TIME = 600;
    private static final int POOL_SIZE = 10;
    private static final int MAX_POOL_SIZE = 15;
    private static HaduThreadPool haduThreadPool;
    private static ThreadPoolExecutor poolExecutor;

    static {
        queue = new ArrayBlockingQueue<Runnable>(QUEUE_SIZE);
    }

    private HaduThreadPool() {
    }

    public static synchronized HaduThreadPool getInstance() {
        if (haduThreadPool == null) {
            haduThreadPool = new HaduThreadPool();
        }

        if (poolExecutor == null) {
            poolExecutor = new ThreadPoolExecutor(POOL_SIZE, MAX_POOL_SIZE, KEEP_ALIVE_TIME,
                    TimeUnit.SECONDS, queue);
        }

        // Statistics about the threads being currently used
        HaduLog.d(HaduThreadPool.class.getName(), "=====Thread pool statistics=====" + "\n"
                + "====Total active threads: " + poolExecutor.getActiveCount() + "=====" + "\n"
                + "====Total no of tasks in the queue: " + queue.size() + "========" + "\n"
                + "=====Largest pool size: " + poolExecutor.getLargestPoolSize() + "=======" + "\n"
                + "=====Completed tasks count: " + poolExecutor.getCompletedTaskCount() + "=======" + "\n");

        return haduThreadPool;
    }

    /**
     * This is to run the task in the Thread Pool.
     * 
     * @param task
     */
    public void runTask(Runnable task) {
        // After shutDown, poolExecutor is null, so a task passed in through an old reference is
        // not run.
        if (poolExecutor != null && !poolExecutor.isShutdown()) {
            try {
                poolExecutor.execute(task);
            } catch (Exception e) {
                // With 15 threads busy and 50 tasks queued, the default rejection policy throws
                // RejectedExecutionException; it is logged here and that task is dropped.
                HaduLog.e(this.getClass().getName(),
                        "Exception in executing the task in thread pool.", e);
            }
        }
    }

    public void shutDown() {
        if (poolExecutor != null) {
            // shutdownNow interrupts running tasks and removes queued ones; clearing both fields
            // lets the next getInstance build a new pool.
            poolExecutor.shutdownNow();
        }
        poolExecutor = null;
        haduThreadPool = null;
    }
}
