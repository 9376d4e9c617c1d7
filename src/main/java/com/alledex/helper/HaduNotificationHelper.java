/*
 * Builds and posts the app's system notifications from a target intent plus text set through the
 * setters. All three show methods post under one fixed ID, so each new notification replaces the
 * previous one, and removeAllNotifications cancels that ID. showSingleNotification posts only
 * while the app is in the background. showDirectToChatPageSingleNotification posts every time and
 * opens the intent with its parent stack. showMultiNotification lists events in an inbox style.
 */
package com.alledex.helper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.alledex.R;
import com.alledex.app.HaduApp;
import com.alledex.app.HaduForeground;

import java.util.List;

/*
 * This class takes care of showing notifications of the app.
 * */

public class HaduNotificationHelper {

	/**
	 * Shared by every show method and by removeAllNotifications. Changing it in only one place
	 * would leave notifications that cannot be replaced or cleared.
	 */
	private static final int NOTIFICATION_ID = 4444;
	private String contentText, summaryText;
	private String contentTitle, bigContentTitle;
	private List<String> events;
	private Intent targetIntent;
	/**
	 * Android vibration pattern in milliseconds: wait 1000, vibrate 500, pause 500.
	 */
	private static final long[] VIBRATE_PATTERN = new long[] { 1000, 500, 500 };
	/**
	 * LED blink timing in milliseconds (300 on, 1000 off), used together with LED_COLOR.
	 */
	private static final int LED_ON_DURATION = 300;
	private static final int LED_OFF_DURATION = 1000;
	private static final int LED_COLOR = Color.GREEN;
	private static final String DEFAULT_TITLE = "Hadu";

	/**
	 * Taken from HaduApp.getSharedContext() rather than from a caller, so the helper needs no
	 * activity.
	 */
	private Context context;

	public HaduNotificationHelper(Intent targetIntent) {
		this.targetIntent = targetIntent;
		this.contentTitle = DEFAULT_TITLE;
		this.bigContentTitle = DEFAULT_TITLE;

		context = HaduApp.getSharedContext();
	}

	public void setEvents(List<String> events) {
		this.events = events;
	}

	public void setContentTitle(String contentTitle) {
		this.contentTitle = contentTitle;
	}

	public void setBigContentTitle(String bigContentTitle) {
		this.bigContentTitle = bigContentTitle;
	}

	public void setSumaryText(String summaryText) {
		this.summaryText = summaryText;
	}

	public void setContentText(String contentText) {
		this.contentText = contentText;
	}

	/**
	 * Replaces summaryText with a count when events is non-empty; three events give "3 messages".
	 * With null or empty events, any value set through setSumaryText is kept.
	 */
	private void buildSummaryText() {
		if (events != null && !events.isEmpty()) {

			summaryText = events.size() + " messages";
		}
	}

	public void showSingleNotification() {

		// only in background.
		if (HaduForeground.get().isBackground()) {
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and updates it
			// with the newest targetIntent's extras, so a tap opens the latest target.
			PendingIntent pIntent = PendingIntent.getActivity(context, 0,
					targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			Uri soundUri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context).setContentTitle(contentTitle)
					.setContentText(contentText)
					.setSmallIcon(R.drawable.notif_icon)
					.setContentIntent(pIntent).setSound(soundUri)
					.setTicker(contentText)
					.setAutoCancel(true)
					.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(contentText)).setVibrate(VIBRATE_PATTERN)
					.setLights(LED_COLOR, LED_ON_DURATION, LED_OFF_DURATION);

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			notificationManager
					.notify(NOTIFICATION_ID, builder.build());
		}
	}

	/**
	 * Unlike showSingleNotification, this does not check whether the app is in the foreground; it
	 * posts even while the app is visible.
	 */
	public void showDirectToChatPageSingleNotification() {
		
		// When user taps the notification, the target intent is opened
		// together with its parent stack.
		PendingIntent pIntent = TaskStackBuilder.create(context)
				.addNextIntentWithParentStack(targetIntent)
				.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			Uri soundUri = RingtoneManager
					.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					context).setContentTitle(contentTitle)
					.setContentText(contentText)
					.setSmallIcon(R.drawable.notif_icon)
					.setContentIntent(pIntent).setSound(soundUri)
					.setTicker(contentText)
					.setAutoCancel(true)
					.setStyle(new NotificationCompat.BigTextStyle()
							.bigText(contentText)).setVibrate(VIBRATE_PATTERN)
					.setLights(LED_COLOR, LED_ON_DURATION, LED_OFF_DURATION);

			NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);

			notificationManager
					.notify(NOTIFICATION_ID, builder.build());
		

	}

	public void showMultiNotification() {

		// Uses a plain pending intent, so no parent stack is rebuilt when the notification is
		// tapped.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0,
				targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Uri soundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				context).setContentTitle(contentTitle)
				.setContentText(contentText)
				.setSmallIcon(R.drawable.notif_icon).setContentIntent(pIntent)
				.setSound(soundUri).setAutoCancel(true)
				.setSubText(summaryText).setStyle(configInboxStyle())
				.setVibrate(VIBRATE_PATTERN)
				.setLights(LED_COLOR, LED_ON_DURATION, LED_OFF_DURATION);

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		notificationManager
				.notify(NOTIFICATION_ID, builder.build());

	}

	/**
	 * Builds the expanded view: bigContentTitle as the heading and one line per event, in list
	 * order. A null list gives a heading with no lines.
	 */
	private NotificationCompat.InboxStyle configInboxStyle() {

		buildSummaryText();
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		inboxStyle.setBigContentTitle(bigContentTitle);

		if (events != null) {
			for (String event : events) {
				inboxStyle.addLine(event);
			}
		}
		return inboxStyle;
	}

	/*
	 * Removes the notification shown by this helper.
	 */
	public static void removeAllNotifications() {

		// Static, so notifications can be cleared without an instance. It cancels only
		// NOTIFICATION_ID, which every show method uses.
		NotificationManager notificationManager = (NotificationManager) HaduApp
				.getSharedContext()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
	}
}
