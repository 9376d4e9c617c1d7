package com.alledex.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This is a single thread.
 * Tasks passed to this worker are run one after another on it.
 */
public class HaduLogWorkerThread {
    
    private static HaduLogWorkerThread workerThread;
    /**
     * Created once in the constructor. It is null only after shutDownThread.
     */
    private ExecutorService executorService;
    
    private HaduLogWorkerThread(){
        executorService = Executors.newSingleThreadExecutor();
    }
    
    public static HaduLogWorkerThread getInstance() {
        if(workerThread == null) {
            workerThread = new HaduLogWorkerThread();
        }
        return workerThread;
    }
    
    public void runTask(Runnable task){
        // Tasks passed after shutDownThread are dropped without notice.
        if(executorService != null) {
            executorService.execute(task);
        }
    }
    
    public void shutDownThread() {
        // Queued log tasks still finish. The next getInstance builds a new worker.
        executorService.shutdown();
        executorService = null;
        workerThread = null;
    }

}
