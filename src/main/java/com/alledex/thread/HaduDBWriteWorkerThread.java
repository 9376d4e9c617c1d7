/*
 * Keeps one lazily created singleton and a single-thread executor, so database write tasks passed
 * to runTask run one at a time, in the order they are submitted. shutDownThread discards both, and
 * the next getInstance builds fresh ones.
 */
package com.alledex.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HaduDBWriteWorkerThread {

    private static HaduDBWriteWorkerThread workerThread;
    private static ExecutorService executorService;

    private HaduDBWriteWorkerThread() {
    }

    public static HaduDBWriteWorkerThread getInstance() {
        if (workerThread == null) {
            workerThread = new HaduDBWriteWorkerThread();
        }
        if (executorService == null) {
            executorService = Executors.newSingleThreadExecutor();
        }
        return workerThread;
    }

    public void runTask(Runnable runnableDbWriteTaskObject) {
        // Null between shutDownThread and the next getInstance; a task passed in then is silently
        // not run.
        if (executorService != null) {
            executorService.execute(runnableDbWriteTaskObject);
        }
    }
    
    public void shutDownThread() {
        // Tasks already queued still finish, but no new ones are accepted.
        executorService.shutdown();
        executorService = null;
        workerThread = null;
    }

}
