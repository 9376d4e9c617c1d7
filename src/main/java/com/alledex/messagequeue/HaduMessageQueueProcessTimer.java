/*
 * Runs a repeating background check, starting 5000 ms after start and repeating every 5000 ms,
 * that keeps the web socket in step with network availability and resends unacknowledged messages.
 * With a network and a connected socket, it triggers HaduMessageQueue's resend pass. With a
 * network but no connection, it posts a connect to the main thread. Without a network, it
 * disconnects. stop discards both the timer and the singleton.
 */
package com.alledex.messagequeue;

import android.os.Handler;
import android.os.Looper;

import com.alledex.app.HaduApp;
import com.alledex.log.HaduLog;
import com.alledex.socketimpl.HaduWebSocketConnection;
import com.alledex.util.HaduUtils;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 消息队列定时器，用来定时发送消息
 */
public class HaduMessageQueueProcessTimer
{
    private static final int TIMER_DELAY = 5000; //In Milli Sec
    private static final int TIMER_INTERVAL = 5000; //In Milli Sec
    
    private static HaduMessageQueueProcessTimer haduMessageQueueProcessTimer;

    private TimerTask timerTask;

    private Timer timer;

    private boolean isRunning;

    /**
     * Created lazily without synchronization; stop clears it, so the next call builds a fresh
     * instance.
     */
    public static HaduMessageQueueProcessTimer getInstance()
    {
        if (haduMessageQueueProcessTimer == null)
            haduMessageQueueProcessTimer = new HaduMessageQueueProcessTimer();
        return haduMessageQueueProcessTimer;
    }

    private HaduMessageQueueProcessTimer()
    {
        timerTask = new QueueTimerTask();

        timer = new Timer();

        isRunning = false;
    }

    /**
     * The isRunning guard keeps the same TimerTask from being scheduled twice, which Timer
     * rejects.
     */
    public synchronized void start()
    {
        if (!isRunning)
        {
            HaduLog.d(getClassName(), "===Starting timer task===");
            
            //开启一个定时器任务
            timer.schedule(timerTask, TIMER_DELAY, TIMER_INTERVAL);

            isRunning = true;
        }
    }

    /**
     * A cancelled Timer cannot be reused, so the singleton is dropped as well; to restart, callers
     * must get a new instance through getInstance.
     */
    public void stop()
    {
        HaduLog.d(getClassName(), "==Stopping timer task===");
        
        timer.cancel();
        timerTask.cancel();

        timer = null;
        timerTask = null;

        isRunning = false;

        haduMessageQueueProcessTimer = null;
    }

    //TIMER TASK 
    class QueueTimerTask extends TimerTask
    {
        @Override
        public void run()
        {

            HaduLog.d(getClassName(), "=========Timer task triggered========");

            try
            {

                if (HaduUtils.isNetworkAvailable(HaduApp.getSharedApplication().getApplicationContext()))
                {
                    if (HaduWebSocketConnection.getInstance().isConnected())
                    {

                        // resend queued messages whose acknowledgement is pending
                        HaduMessageQueue.getInstance().sendUndeliveredMessages();
                    }
                    //connect socket if the internet is available
                    else
                    {
                        if (HaduUtils.isNetworkAvailable(HaduApp.getSharedApplication().getApplicationContext()))
                        {
                            // The connect call is posted to the main looper rather than run on the
                            // timer thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    HaduWebSocketConnection.getInstance().connect();
                                }
                            });
                        }
                    }
                }
                else
                {
                    //Disconnect the socket connection if no internet is connected
                    HaduWebSocketConnection.getInstance().disconnect();
                }

            }
            catch (Exception exp)
            {
                // Exceptions are caught here so they do not end the Timer thread, which would stop
                // all later checks.
                HaduLog.e(getClassName(), "Error occurred in timer.",exp);
            }
        }

    }
    
    private String getClassName()
    {
        return (getClass().getName());
    }
}
