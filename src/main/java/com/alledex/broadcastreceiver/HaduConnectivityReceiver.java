/*
 * Reports network connectivity changes to one listener. bind stores the listener and registers
 * this receiver for connectivity broadcasts on the given context. unbind clears the listener and
 * unregisters, so it needs an earlier bind on the same context. On each broadcast, onReceive reads
 * the active network and calls onNetworkAvailable or onNetworkUnavailable.
 */
package com.alledex.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alledex.app.HaduApp;
import com.alledex.listener.HaduNetworkListener;
import com.alledex.log.HaduLog;

public class HaduConnectivityReceiver extends BroadcastReceiver {

    private HaduNetworkListener networkListener;

    public void bind(Context context, HaduNetworkListener networkListener) {
        this.networkListener = networkListener;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        context.registerReceiver(this, intentFilter);
    }

    public void unbind(Context context) {
        // Every branch of onReceive checks the listener for null, so nothing is notified while it
        // is cleared.
        this.networkListener = null;
        context.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // The state comes from the shared application context's ConnectivityManager, not from the
        // intent extras.
        ConnectivityManager manager = (ConnectivityManager) HaduApp.getSharedContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = manager.getActiveNetworkInfo();

        // Having no active network at all is reported the same way as a disconnected one.
        if (networkInfo == null) {
            if (getNetworkListener() != null) {
                HaduLog.d(this.getClass().getName(), "===Network connection unavailable!!! Broadcast triggered!!!");
                getNetworkListener().onNetworkUnavailable();
            }
        } else if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
            if (getNetworkListener() != null) {
                HaduLog.d(this.getClass().getName(), "===Network connection available!!! Broadcast triggered!!!");
                getNetworkListener().onNetworkAvailable();
            }
        } else if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.DISCONNECTED) {
            if (getNetworkListener() != null) {
                HaduLog.d(this.getClass().getName(), "===Network connection unavailable!!! Broadcast triggered!!!");
                getNetworkListener().onNetworkUnavailable();
            }
        }
    }

    public HaduNetworkListener getNetworkListener() {
        return networkListener;
    }


}
