package com.alledex.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.alledex.activitiy.HaduNewRecentConversationActivity;
import com.alledex.app.HaduPreferences;
import com.alledex.broadcastreceiver.GcmBroadcastReceiver;
import com.alledex.helper.HaduNotificationHelper;
import com.alledex.log.HaduLog;
import com.alledex.model.HaduPushNotificationData;
import com.alledex.util.HaduMessageUtils;

/**
 * This {@code IntentService} does the gcm notification stuff for the app.
 */
public class GcmIntentService extends IntentService {

	/**
	 * The name passed to super names the worker thread that runs onHandleIntent.
	 */
	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging
				.getInstance(GcmIntentService.this);
		// Only MESSAGE_TYPE_MESSAGE leads to a notification. Send-error, deleted and unknown types
		// are dropped.
		String messageType = gcm.getMessageType(intent);
		if (!extras.isEmpty()) { // has effect of unparcelling Bundle
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {

			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
					.equals(messageType)) {

			}
			// If it's a regular GCM message, do some work.
			else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				HaduLog.i(getClassName(),"Completed work @ " + SystemClock.elapsedRealtime());
				
				// The payload is read from the "message" extra. A missing payload, or one that
				// yields no model, shows nothing.
				String payLoad = extras.getString("message");
				if (payLoad!=null){
					HaduPushNotificationData haduPushNotificationData = HaduMessageUtils
							.modelPushNotificationData(payLoad);
				if (haduPushNotificationData != null) {
						sendNotification(haduPushNotificationData);
					}
				}
				
				HaduLog.i(getClassName(),"Received: " + extras.toString());
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Shows a notification for the pushed message, if a session exists.
	 * Tapping it opens the recent conversation screen.
	 ***/
	private synchronized void sendNotification(
			HaduPushNotificationData haduPushNotificationData) {
		// Without a session token no notification is shown, even for a valid payload.
		if(HaduPreferences.getSessionToken()!=null){
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setClass(this, HaduNewRecentConversationActivity.class);
		// NEW_TASK is needed because this starts from a service. Combined with CLEAR_TASK, it
		// replaces any existing task, so the conversation screen becomes the only activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		HaduNotificationHelper helper = new HaduNotificationHelper(intent);
		helper.setContentTitle(haduPushNotificationData.getName());
		helper.setBigContentTitle(haduPushNotificationData.getName());
		helper.setContentText(haduPushNotificationData.getBody());
		helper.showSingleNotification();
		}
	}

	private String getClassName() {
		return this.getClass().getName();
	}
}
