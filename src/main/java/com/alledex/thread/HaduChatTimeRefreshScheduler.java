package com.alledex.thread;

import com.alledex.log.HaduLog;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * HaduChatTimeRefreshScheduler will fire one event in every minute to 
 * refresh the chat time.
 */
public class HaduChatTimeRefreshScheduler {

    private static final int INITIAL_DELAY = 0;
    /**
     * With INITIAL_DELAY 0 the first trigger fires at once, then again every 60 seconds.
     */
    private static final int PERIOD = 60;

    // Copy-on-write, as screens add and remove listeners on the main thread while the executor
    // thread walks the list.
    private List<HaduChatTimeRefreshListener> listeners =
        new CopyOnWriteArrayList<HaduChatTimeRefreshScheduler.HaduChatTimeRefreshListener>();
    private static ScheduledExecutorService scheduledExecutorService;
    private static HaduChatTimeRefreshScheduler refreshScheduler;
    private boolean isSchedulerRunning;

    private HaduChatTimeRefreshScheduler() {

    }

    /**
     * Rebuilds the executor after stopScheduler cleared it. Call this again before startScheduler
     * after a stop.
     */
    public static HaduChatTimeRefreshScheduler getInstance() {
        if (refreshScheduler == null) {
            refreshScheduler = new HaduChatTimeRefreshScheduler();
        }

        if (scheduledExecutorService == null) {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }
        return refreshScheduler;
    }

    /**
     * Client can set his listener.
     * 
     * @param listener
     */
    public void setListener(HaduChatTimeRefreshListener listener) {
        HaduLog.d(this.getClass().getName(), "=====New HaduChatTimeRefreshListener added!!===");
        // Duplicates are allowed, so a listener added twice is called twice per trigger. Remove
        // takes out one occurrence.
        listeners.add(listener);
    }
    
    /**
     * Client can remove the listener.
     * 
     * @param listener
     */
    public void removeListener(HaduChatTimeRefreshListener listener) {
        HaduLog.d(this.getClass().getName(), "=====One HaduChatTimeRefreshListener removed!!===");
        listeners.remove(listener);
    }

    /**
     * Chat time refresh scheduler started, if it is not started already.
     */
    public void startScheduler() {
        // The flag stops a second repeating task being scheduled. Only stopScheduler resets it.
        if (!isSchedulerRunning) {
            HaduLog.d(getClass().getName(), "Chat time refresh scheduler Started!!!");
            scheduledExecutorService.scheduleAtFixedRate(new WorkerThread(), INITIAL_DELAY,
                    PERIOD, TimeUnit.SECONDS);
            isSchedulerRunning = true;
        }
    }

    /**
     * Called to stop the scheduler
     */
    public void stopScheduler() {
        if (scheduledExecutorService != null && !scheduledExecutorService.isShutdown()) {
            HaduLog.d(getClass().getName(), "Chat time refresh scheduler shutdown");
            // shutdownNow cancels the repeating task. Registered listeners are kept for the next
            // start.
            scheduledExecutorService.shutdownNow();
        }
        scheduledExecutorService = null;
        isSchedulerRunning = false;
    }

    private class WorkerThread implements Runnable {
        /**
         * This is run method which will fire the event trigger.
         * 
         */
        @Override
        public void run() {
            HaduLog.d(this.getClass().getName(),"=====HaduChatTimeRefreshScheduler Triggered!!===");
            if (!listeners.isEmpty()) {
                HaduLog.d(this.getClass().getName(),"=====HaduChatTimeRefreshListener size: "+listeners.size()+" ===");
                // Listeners run on the executor thread in the order they were added. If one
                // throws, scheduleAtFixedRate cancels all later triggers.
                for (HaduChatTimeRefreshListener listener : listeners) {
                    listener.onRefreshSchedulerTrigger();
                }
            }
        }
    }

    public static interface HaduChatTimeRefreshListener {
        public void onRefreshSchedulerTrigger();
    }
}
