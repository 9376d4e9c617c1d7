/*
 * Keeps a websocket connection running in the background and ties it to network state. onCreate
 * connects and registers a connectivity receiver and a socket-connection receiver, and onDestroy
 * disconnects before unregistering both. Network changes reported by the connectivity receiver
 * call onNetworkAvailable or onNetworkUnavailable, and socket-open broadcasts call
 * onSocketConnectionOpen, which starts a sync. The static showNotifEvenInSync flag is set on a
 * system restart or through its setter, and it decides whether a sync marks the app as syncing.
 */
package com.alledex.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.alledex.app.HaduApp;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.broadcastreceiver.HaduConnectivityReceiver;
import com.alledex.broadcastreceiver.HaduWebSocketConnectionReceiver;
import com.alledex.listener.HaduNetworkListener;
import com.alledex.listener.HaduWebSocketConnectionListener;
import com.alledex.log.HaduLog;
import com.alledex.messagequeue.HaduMessageQueueProcessTimer;
import com.alledex.socketimpl.HaduWebSocketConnection;
import com.alledex.util.HaduUtils;

public class HaduWebSocketService extends Service implements
		HaduNetworkListener, HaduWebSocketConnectionListener {

	/**
	 * Set only when connectWebSocket passes its preconditions; disconnecting and status checks go
	 * through the shared instance directly instead.
	 */
	private HaduWebSocketConnection webSocketConnection;

	private HaduWebSocketConnectionReceiver receiver;
	private HaduConnectivityReceiver connectivityReceiver;

	/**
	 * Static, so it is shared by every instance and outlives a recreated service within the same
	 * process.
	 */
	private static boolean showNotifEvenInSync = false;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		HaduLog.d(getClassName(), "service onStartCommand");
		// The system passes a null intent when it recreates a sticky service after killing it.
		if (intent == null) {
			// Restarted
			showNotifEvenInSync = true;
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		connectWebSocket();
		HaduLog.d(getClassName(), "service Created");
		bindNetworkAvailabiltyReceiver();
		registerWebSocketConnectionReceiver();
	}

	@Override
	public void onDestroy() {
		disconnectWebSocket();
		super.onDestroy();
		HaduLog.e(getClassName(), "service Destroyed");
		unRegisterWebSocketConnectionReceiver();
		unbindNetworkAvailabiltyReceiver();
	}

	/**
	 * Connect to Web Socket using the shared web socket connection instance.
	 */
	private void connectWebSocket() {

		/**
		 * This precondition will check for network availability, token
		 * availability & user signed up or not.
		 */
		if (HaduPreferences.getSessionToken() != null
				&& HaduPreferences.isSignUpCompleted()
				&& HaduUtils.isNetworkAvailable(this)) {
			webSocketConnection = HaduWebSocketConnection.getInstance();

			// Reached only with a session token, completed sign-up and an available network;
			// otherwise the service stays idle until onNetworkAvailable retries.
			webSocketConnection.connect();
		}
	}

	/**
	 * Call to disconnect socket. Before the call to disconnect , message queue
	 * procesing timer will be stopped.
	 */
	public void disconnectWebSocket() {
		// Works even if connectWebSocket never ran, because both calls go through the singletons
		// rather than the field.
		HaduMessageQueueProcessTimer.getInstance().stop();
		HaduWebSocketConnection.getInstance().disconnect();
	}

	@Override
	public void onNetworkAvailable() {
		// The isConnected guard keeps an already open socket from being connected again.
		if (!HaduWebSocketConnection.getInstance().isConnected()) {
			HaduLog.e(
					getClassName(),
					"=====Network Vailable iin service=====\nGoing to connect to socket.");
			connectWebSocket();
		}

	}

	/**
	 * The network is gone, so the socket is disconnected.
	 */
	@Override
	public void onNetworkUnavailable() {
		HaduLog.e(
				getClassName(),
				"=====Network Unavailable in service=====\nGoing to disconnect the socket.");
		disconnectWebSocket();
	}

	@Override
	public void onSocketConnectionOpen() {
		HaduLog.d(getClassName(),
				"======Socket open broadcast got in background Service!!!=====");
		syncMessages();
	}

	@Override
	public void onSocketConnectionClosed() {
		HaduLog.d(getClassName(),
				"======Socket closed broadcast got in background Service!!!=====");
	}

	private void registerWebSocketConnectionReceiver() {
		IntentFilter intentFilter = new IntentFilter(
				HaduConstants.WEBSOCKET_CONNETCION_BROADCAST_INTENT);
		// Created once and reused, with this service as its listener.
		if (receiver == null) {
			receiver = new HaduWebSocketConnectionReceiver(this);
		}
		registerReceiver(receiver, intentFilter);
	}

	private void unRegisterWebSocketConnectionReceiver() {
		unregisterReceiver(receiver);
	}

	protected void syncMessages() {
		// When the flag is true, as after a system restart, isOnSyncing is left untouched.
		if (!showNotifEvenInSync) {
			HaduApp.isOnSyncing = true;
		}
		HaduApp.getSharedApplication().sendMessageSyncBroadcast();
		// The last saved timestamp is read here only to be logged.
		long timestamp = HaduPreferences.getLastSavedTimestamp();
		HaduLog.e(getClassName(), "===xxx====Syncing process initiated!!!=======");
		HaduLog.e(getClassName(), "===xxx===This is last timestamp: "
				+ timestamp);

	}

	private void bindNetworkAvailabiltyReceiver() {
		HaduLog.d(getClassName(),
				"======Binding network availability receiver in background Service!!!=====");
		connectivityReceiver = new HaduConnectivityReceiver();
		connectivityReceiver.bind(this, this);
	}

	private void unbindNetworkAvailabiltyReceiver() {
		HaduLog.d(getClassName(),
				"======Unbinding network availability receiver in background Service!!!=====");
		if (connectivityReceiver != null) {
			connectivityReceiver.unbind(this);
		}
	}

	public static void setShowNotifEvenInSync(boolean status) {
		showNotifEvenInSync = status;
	}

	private String getClassName() {
		return this.getClass().getName();
	}

}
