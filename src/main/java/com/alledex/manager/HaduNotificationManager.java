/*
 * Shows incoming chat messages as a banner over the current activity when the app is in the
 * foreground, or as a system notification when it is not. A message that lacks a sender profile is
 * first completed from the local user table on a background task and then passed back into
 * showNotification. The banner is one shared view that is added to the window once. While it is on
 * screen, newer messages only refresh its content and arrival time. A chain of one-shot timer
 * tasks, each running one second after the last, removes the banner once the display time has
 * passed since the latest arrival. The running activity must be supplied through
 * setRunningActivity, and it is held weakly.
 */
package com.alledex.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.alledex.activitiy.HaduConversationActivity;
import com.alledex.app.HaduApp;
import com.alledex.app.HaduForeground;
import com.alledex.app.HaduPreferences;
import com.alledex.db.HaduUserTableHelper;
import com.alledex.helper.HaduNotificationHelper;
import com.alledex.log.HaduLog;
import com.alledex.model.HaduApplicationMessageData;
import com.alledex.model.HaduNotificationData;
import com.alledex.model.HaduPushNotificationData;
import com.alledex.model.HaduUser;
import com.alledex.ui.view.HaduNotificationView;
import com.alledex.util.HaduMessageUtils;
import com.alledex.util.HaduUtils;

import java.lang.ref.WeakReference;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 通知管理器，监听消息的通知
 */
public class HaduNotificationManager implements HaduNotificationView.HaduNotificationBannerViewListener
{

    /**
     * Created lazily; getInstance is synchronized, so concurrent first calls still build only one
     * manager.
     */
    private static HaduNotificationManager sharedInstance;

    /**
     * Time allowed after the latest arrival before the banner is removed, compared against
     * HaduUtils timestamps, so each new message extends the display.
     */
    private static final long NOTIFICATION_DISPLAY_TIME = 5000;

    /**
     * Delay of each one-shot check task, so removal can lag the end of the display time by up to
     * this amount.
     */
    private static final long TIMER_EXCECUTION_PERIOD = 1000;

    /**
     * Set on the UI thread each time the banner is refreshed, and read by the timer task to decide
     * whether to keep the banner.
     */
    private long latestNotificationArrivalTime;

    /**
     * True while the banner has been added and its timer chain is active; it keeps
     * showBannerNotification from adding the view a second time.
     */
    private boolean isRunning = false;

    private Timer timer;

    private NotificationTimerTask task;

    /**
     * Weak, so the process-wide manager does not keep a finished activity from being collected.
     */
    private WeakReference<Activity> activityReference;

    /**
     * Kept from the add so that removal uses the same WindowManager; null until a banner has been
     * shown.
     */
    private WindowManager windowManager;

    /**
     * The timer and task created here are discarded by the first startTimer, which always cancels
     * them and builds a new pair.
     */
    private HaduNotificationManager()
    {
        isRunning = false;
        task = new NotificationTimerTask();
        timer = new Timer();
    }

    public synchronized static HaduNotificationManager getInstance()
    {
        if (sharedInstance == null)
        {
            sharedInstance = new HaduNotificationManager();
        }

        return sharedInstance;
    }

    /**
     * 显示新消息的通知
     * @param message 要通知的消息
     */
    public synchronized void showNotification(final HaduApplicationMessageData message)
    {

        // A message without a full sender profile cannot be displayed, so the sender's name is
        // read from the message and the profile is loaded before retrying; if no name is found,
        // the message is dropped.
        if (message == null || message.getContent() == null || message.getContent().getSender_profile() == null
            || message.getContent().getSender_profile().getUsername() == null)
        {
            String sender = HaduMessageUtils.getUserNameFromMessage(message, true);
            //若消息的发送者为null,先查询出人物信息在进行通知
            if (sender != null)
            {
                if (message != null)
                    new UserFetchTask(message).execute(sender);
            }
        }
        else
        {
            // The in-app banner is used only in the foreground; otherwise a system notification is
            // posted, because the banner is attached through the running activity.
            if (HaduForeground.get().isForeground())
            {

                showBannerNotification(message);
            }
            else
            {
                //thread should not run in background
                showLocalNotification(message);
            }
        }

    }

    /**
     * Shows nothing unless setRunningActivity was called and that activity is still alive.
     */
    private void showBannerNotification(final HaduApplicationMessageData message)
    {
        HaduLog.d(getClassName(), "=========Notification Show Call========");

        if (activityReference != null)
        {
            final Activity activity = activityReference.get();

            if (activity != null)
            {
                HaduLog.d(getClassName(), "=========Notification 111========");

                //检查当前通知窗口是否不存在或者存在的消息的ID与显示的消息的ID不同
                if (HaduNotificationView.getInstance().getMessage() == null || (!HaduNotificationView.getInstance()
                    .getMessage().getContent().get_id().equals(message.getContent().get_id())))
                {
                    // Preferences are read on the calling thread and captured by the UI runnable,
                    // which uses the sound, vibrate and banner flags only when a new banner is
                    // added.
                    final HaduNotificationData notificationData = HaduPreferences.getNotificationPreference();
                    HaduLog.d(getClassName(), "=========Notification 112========");
                    //reset values for showing notification activitye
                    //返回主线程执行
                    activity.runOnUiThread(new Runnable()
                    {

                        @Override
                        public void run()
                        {
                            //返回通知的自定义view
                            HaduNotificationView notificationView = HaduNotificationView.getInstance();
                            //更新通知的自定义view
                            notificationView.setupMessageValues(message, HaduNotificationManager.this);
                            //获取当前消息显示的时间
                            latestNotificationArrivalTime = HaduUtils.getCurentTimesamp();

                            // If a banner is already running, only its content and arrival time
                            // change; the existing timer chain sees the new time and keeps the
                            // banner for another full display period.
                            HaduLog.d(getClassName(), "=========Notification 113========");

                            //之前没有处于运行显示中，在这里就要开启通知展示
                            if (!isRunning)
                            {
                                HaduLog.d(getClassName(), "=========Notification 114========");

                                //将自定义view添加通知窗口视图
                                addViewToWindow(notificationView, notificationData.isSoundNotification(),
                                    notificationData.isVibrateNotification(), notificationData.isBannerNotification());

                                //开启一个定时器来动态生成banner
                                if (isRunning == false)
                                {
                                    //开启计时器显示通知
                                    startTimer();
                                }

                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Posts a system notification that opens the conversation with the sender; nothing is posted
     * when there is no session token.
     */
    private void showLocalNotification(HaduApplicationMessageData message)
    {
        HaduPushNotificationData pushNotificationData = new HaduPushNotificationData(message);
        String token = HaduPreferences.getSessionToken();
        if (token != null)
        {
            //activity intent
            Intent resultIntent = new Intent(HaduApp.getSharedContext(), HaduConversationActivity.class);
            //put user detail
            resultIntent.putExtra(HaduConversationActivity.CHAT_USER_KEY, message.getContent().getSender_profile());
            // CLEAR_TOP with SINGLE_TOP reuses a conversation activity that is already on top and
            // delivers the intent to it, and finishes any activities above an existing one.
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

            HaduNotificationHelper helper = new HaduNotificationHelper(resultIntent);
            helper.setContentTitle(pushNotificationData.getName()); //user name
            helper.setBigContentTitle(pushNotificationData.getName()); //user name
            //message
            helper.setContentText(pushNotificationData.getBody());
            //show the notification
            helper.showDirectToChatPageSingleNotification();

        }
    }

    /**
     * 关闭通知横幅
     */
    public void closeNotificationBanner()
    {

        // The timer is stopped first, so a pending check cannot restart the chain after the view
        // is removed.
        stopTimer();
        removeViewFromWindow(HaduNotificationView.getInstance());

    }

    //Timer handling 
    private synchronized void startTimer()
    {
        // Does nothing while a chain is active, so repeated calls do not schedule overlapping
        // checks.
        if (isRunning == false)
        {
            //停止之前的定时器任务
            stopTimer();
            // A cancelled Timer or TimerTask cannot be scheduled again; stopTimer discards both,
            // so this branch always builds a fresh pair.
            if (timer == null)
            {
                task = new NotificationTimerTask();
                timer = new Timer();
            }

            //开启一个定时器
            timer.schedule(task, TIMER_EXCECUTION_PERIOD);

            HaduLog.d(getClassName(), "=========Notification start========");
            //重置定时器运行标志为正在运行
            isRunning = true;
        }

    }

    /**
     * Cancelling from inside the running task is allowed: it stops later runs, and the current run
     * still finishes.
     */
    private synchronized void stopTimer()
    {
        isRunning = false;
        if (timer != null)
        {
            timer.cancel();
        }

        if (task != null)
            task.cancel();

        timer = null;
        task = null;
    }

    //show the banner, vibrate and play sound
    @SuppressLint("RtlHardcoded")
    private synchronized void addViewToWindow(View view, boolean playSound, boolean vibrate, boolean showBanner)
    {

        // Adds the shared HaduNotificationView instance, not the view passed in. Sound and
        // vibration follow their own flags, so they play even when the banner flag is off.
        if (activityReference != null)
        {

            Activity activity = activityReference.get();

            if (activity != null)
            {
                try
                {
                    if (vibrate)
                    {
                        // Vibrates once for 300 ms; if there is no vibrator service, this step is
                        // skipped.
                        Vibrator vib = (Vibrator)activity.getSystemService(Context.VIBRATOR_SERVICE);

                        if (vib != null)
                            vib.vibrate(300);
                    }

                    if (playSound)
                    {
                        // A new player is created for each sound from the default notification
                        // ringtone; create can return null, which is checked before use.
                        MediaPlayer player = MediaPlayer.create(HaduApp.getSharedContext(),
                            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                        //set volume as the ring volume

                        AudioManager audioMgr = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
                        // The player's gain runs from 0 to 1, so the ring volume step is scaled
                        // by its maximum.
                        float originalVolume = (float) audioMgr.getStreamVolume(AudioManager.STREAM_RING)
                            / audioMgr.getStreamMaxVolume(AudioManager.STREAM_RING);

                        // Example: ring volume 5 of a maximum of 7 gives a gain of about 0.71 on
                        // both channels.
                        if (player != null)
                        {
                            player.setVolume(originalVolume, originalVolume);
                            // Each sound gets its own player, released once it has played.
                            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
                            {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer)
                                {
                                    mediaPlayer.release();
                                }
                            });
                            //play the sound
                            player.start();
                        }
                    }

                    if (showBanner)
                    {
                        HaduLog.d(getClassName(), "=========Notification 13========");
                        // TYPE_PHONE places the banner in its own window above the activity, and
                        // FLAG_NOT_FOCUSABLE leaves key input with the activity underneath; the
                        // gravity pins it to the top edge, stretched across the width, with no
                        // offset.
                        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT);

                        params.gravity = Gravity.TOP | Gravity.LEFT | Gravity.FILL_HORIZONTAL;
                        params.x = 0;
                        params.y = 0;

                        windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);

                        windowManager.addView(HaduNotificationView.getInstance(), params);
                    }
                }
                catch (Exception exp)
                {
                    // Any failure in the alerts or in adding the window is logged and swallowed,
                    // so the timer started afterwards still runs, and its later removal attempt
                    // fails quietly.
                    HaduLog.e(getClassName(), "===========Failed to add banner notification to the view.==========", exp);
                }

            }

        }

    }

    /**
     * Replaces any earlier activity; banners and removals use whichever activity was set last.
     */
    public void setRunningActivity(Activity activity)
    {
        activityReference = new WeakReference<Activity>(activity);
    }

    /**
     * Posts the removal to the UI thread, where the banner was added. It calls
     * activityReference.get() directly, so setRunningActivity must have been called first.
     * isRunning is cleared at once, before the posted removal runs.
     */
    private void removeViewFromWindow(View view)
    {

        final Activity activity = activityReference.get();
        if (activity != null)
            activity.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    HaduLog.d(getClassName(), "=========Notification 22========");

                    if (windowManager != null)
                    {
                        try
                        {
                            // Removing a view that was never added, for example when the banner
                            // flag is off, throws; the exception is ignored.
                            windowManager.removeView(HaduNotificationView.getInstance());
                        }
                        catch (Exception e)
                        {

                        }
                    }

                }
            });
        isRunning = false;
    }

    /**
     * 通知的自定义view的事件监听器
     */
    @Override
    public void onNotificationCloseBtnClicked(HaduNotificationView view)
    {
        // Failures while closing are ignored, so a tap on the close button cannot crash the app.
        try
        {
            closeNotificationBanner();
        }
        catch (Exception e)
        {
        }
    }

    @Override
    public void onNotificationViewClicked(HaduNotificationView view)
    {
        // Opens the conversation with the banner's sender and clears that user's unread flag in
        // the recent-conversation map, looked up by username; the banner itself is left to its
        // timer.
        if (activityReference != null)
        {
            Activity activity = activityReference.get();

            if (activity != null)
            {
                Intent intent = new Intent(activity, HaduConversationActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                //put the chat user
                intent.putExtra(HaduConversationActivity.CHAT_USER_KEY, view.getMessage().getContent().getSender_profile());
                activity.startActivity(intent);

                //Mark the user's messages in recent chat as read

                if (HaduApp.recentConversationActivity != null)
                {
                    LinkedHashMap<String, HaduUser> userMap = HaduApp.recentConversationActivity.getRecentMessageUsers();
                    HaduUser haduUser = userMap.get(view.getMessage().getContent().getSender_profile().getUsername());
                    if (haduUser != null)
                        haduUser.setHasUnReadMessages(false);
                }
            }
        }
    }

    //Timer Task to show notification
    //TIMER TASK 
    class NotificationTimerTask extends TimerTask
    {
        /**
         * Each run ends its own timer, then either removes the banner or schedules another
         * one-shot check. With an arrival time of 10000 and a display time of 5000, a check at
         * 14000 schedules another one, and a check at 15000 or later removes the view.
         */
        @Override
        public void run()
        {
            stopTimer();

            //判断通知显示是否超过了5s
            if (latestNotificationArrivalTime + NOTIFICATION_DISPLAY_TIME <= HaduUtils.getCurentTimesamp())
            {
                HaduLog.d(getClassName(), "=========Notification 1========");
                //时间间隔大于5s，将通知消息显示设置为停止，并且清空当前的自定义view
                isRunning = false;
                removeViewFromWindow(HaduNotificationView.getInstance());
            }
            else
            {
                // isRunning is cleared so that startTimer's guard lets it schedule the next check.
                isRunning = false;
                startTimer();
            }

        }

    }

    /**
     * Loads the missing sender profile from the local user table off the UI thread, then retries
     * the notification from onPostExecute on the UI thread.
     */
    class UserFetchTask extends AsyncTask<String, Boolean, Boolean>
    {
        private HaduApplicationMessageData message;

        public UserFetchTask(HaduApplicationMessageData message)
        {
            this.message = message;
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            Boolean isSuccess = false;

            try
            {
                // params[0] is the sender name; any exception returns false, and the message is
                // not shown.
                HaduUser user = HaduUserTableHelper.getUser(params[0]);
                message.getContent().setSender_profile(user);
                isSuccess = true;
            }
            catch (Exception exp)
            {
                isSuccess = false;
            }

            return isSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if (result)
            {
                // Passes the updated message back to showNotification, so the sender check runs
                // again.
                showNotification(message);
            }
            super.onPostExecute(result);
        }

    }

    private String getClassName()
    {
        return (getClass().getName());
    }

}
