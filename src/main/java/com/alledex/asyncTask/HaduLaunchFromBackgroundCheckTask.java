/*
 * Checks on a background thread whether the app's process is listed as foreground, then records
 * the result on the shared application object on the main thread. doInBackground sets the flag to
 * true when isAppOnForeground returns false. onPostExecute closes the notification banner when
 * that flag is true and an activity was given.
 */
package com.alledex.asyncTask;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

import com.alledex.activitiy.HaduBaseActivity;
import com.alledex.app.HaduApp;
import com.alledex.manager.HaduNotificationManager;

import java.util.List;

public class HaduLaunchFromBackgroundCheckTask extends AsyncTask<Void, Void, Boolean> {

    private HaduBaseActivity baseActivity;

    /**
     * The context argument is not kept; only the activity is stored, and it later serves as the
     * Context for the process lookup.
     */
    public HaduLaunchFromBackgroundCheckTask(Context context, HaduBaseActivity activity) {
        this.baseActivity = activity;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        Boolean isApplauchingFromBackground = false;
        if (!isAppOnForeground(baseActivity)) {
            isApplauchingFromBackground = true;
        }
        return isApplauchingFromBackground;
    }

    @Override
    protected void onPostExecute(Boolean isApplauchingFromBackground) {
        if (isApplauchingFromBackground) {
            if (baseActivity != null) {
                HaduNotificationManager.getInstance().closeNotificationBanner();
            }
        }

        // Stored on every run, so a foreground result replaces an earlier true value.
        HaduApp.getSharedApplication().setLaunchFromBackground(isApplauchingFromBackground);
    }

    /**
     * Returns true only when a running process named exactly like this package has
     * IMPORTANCE_FOREGROUND. A null process list counts as not foreground, so the task then
     * reports a launch from background.
     */
    protected boolean isAppOnForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            return false;
        }
        final String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
