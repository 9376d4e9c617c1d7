/*
 * Turns socket-state broadcasts into calls on the listener passed at construction. The new state
 * is read from an int extra. The closed constant calls onSocketConnectionClosed, and any other
 * value calls onSocketConnectionOpen.
 */
package com.alledex.broadcastreceiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.alledex.app.HaduConstants;
import com.alledex.listener.HaduWebSocketConnectionListener;
import com.alledex.log.HaduLog;

public class HaduWebSocketConnectionReceiver extends BroadcastReceiver {

    private HaduWebSocketConnectionListener listener;

    /**
     * The listener is called directly on every broadcast, so it must be non-null.
     */
    public HaduWebSocketConnectionReceiver(HaduWebSocketConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // 10 stands for a closed socket connection, also used when the extra is missing
        int newConnectionState = intent.getIntExtra(HaduConstants.WEBSOCKET_CONNETCION_NEW_STATE, HaduConstants.WEBSOCKET_CONNETCION_CLOSED);
        // Any value other than the closed one is reported as open, including states that are not
        // an explicit open.
        if (newConnectionState == HaduConstants.WEBSOCKET_CONNETCION_CLOSED) {
            HaduLog.d(this.getClass().getName(), "===Socket connection Closed!!! Broadcast triggered!!!====");
            listener.onSocketConnectionClosed();
        } else {
            HaduLog.d(this.getClass().getName(), "===Socket connection opened!!! Broadcast triggered!!!====");
            listener.onSocketConnectionOpen();
        }
    }
}
