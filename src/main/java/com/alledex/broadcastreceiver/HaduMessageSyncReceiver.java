/*
 * Forwards sync start and sync finish broadcasts to the activity currently shown. No intent data
 * is read: whether syncing began or ended comes from the static HaduApp.isOnSyncing flag at
 * delivery time, so that flag must be set before the broadcast goes out.
 */
package com.alledex.broadcastreceiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alledex.app.HaduApp;
import com.alledex.listener.HaduMessageSyncListener;
import com.alledex.log.HaduLog;

public class HaduMessageSyncReceiver extends BroadcastReceiver {

    /**
     * The activity showing when the broadcast arrives.
     */
    private Activity currentActivity;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Fetched again on each delivery, so the field only holds the activity seen by the latest
        // broadcast.
        currentActivity = HaduApp.getSharedApplication().getCurrentActivity();

        if (HaduApp.isOnSyncing) {
            HaduLog.d(this.getClass().getName(), "===Syncing initiated!!! Broadcast triggered!!!");
            syncStartNotify();
        } else {
            HaduLog.d(this.getClass().getName(), "===Syncing Over!!! Broadcast triggered!!!");
            syncFinishNotify();
        }
    }

    private void syncStartNotify() {
        // A null activity, or one that does not implement the listener, fails instanceof and is
        // skipped silently.
        if (currentActivity instanceof HaduMessageSyncListener) {
            HaduMessageSyncListener listener = (HaduMessageSyncListener) currentActivity;
            listener.onMessageSyncStart();
        }
    }

    private void syncFinishNotify() {
        if (currentActivity instanceof HaduMessageSyncListener) {
            HaduMessageSyncListener listener = (HaduMessageSyncListener) currentActivity;
            listener.onMessageSyncFinish();
        }

    }


}
