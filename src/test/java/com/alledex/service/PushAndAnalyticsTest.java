/*
 * Drives a push end to end. receivePush broadcasts a GCM intent and idles the main looper so the
 * manifest receiver gets it. It then takes the service that receiver started, runs that service's
 * onHandleIntent directly and reads back the notification posted under one fixed id. Two tests
 * check the notification's title, text and target screen, and that nothing is shown without a
 * session token or for a message of another type. A third opens the terms screen and waits for the
 * analytics log line that carries its screen name.
 */
package com.alledex.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alledex.AppTestSupport;
import com.alledex.R;
import com.alledex.activitiy.HaduNewRecentConversationActivity;
import com.alledex.activitiy.HaduTosAgreementActivity;
import com.alledex.app.HaduPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * A GCM push reaches the manifest receiver and GcmIntentService and shows a notification
 * opening recent conversations; a screen's name reaches the analytics tracker.
 */
@RunWith(RobolectricTestRunner.class)
public class PushAndAnalyticsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		AppTestSupport.endProcess();
	}

	@Test
	public void pushedMessageShowsNotificationOpeningRecentConversations() {
		// The nanoTime suffix gives each run its own non-empty session token; having a token is
		// what lets the push show.
		HaduPreferences.setSessionToken("token-" + System.nanoTime());
		Notification shown = receivePush(null);
		assertNotNull(shown);
		assertEquals("Ann", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("hello", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(HaduNewRecentConversationActivity.class.getName(),
				shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void pushWithoutSessionOrOfOtherTypeShowsNothing() {
		// No session token has been set yet in this test, so the same push shows nothing.
		assertNull(receivePush(null));
		HaduPreferences.setSessionToken("token-" + System.nanoTime());
		assertNull(receivePush("deleted_messages"));
	}

	@Test
	public void openedScreenSendsItsNameToAnalytics() throws Exception {
		Robolectric.buildActivity(HaduTosAgreementActivity.class).setup();
		String hit = "&cd=" + app.getString(R.string.tos_accept_screen);
		AppTestSupport.waitUntil(() -> ShadowLog.getLogsForTag("GAv4").stream().anyMatch(l -> l.msg.contains(hit)));
	}

	/**
	 * Broadcasts a GCM intent as Play Services would, follows it from the manifest receiver to the
	 * service it starts, runs that service's work and returns the notification shown, or null.
	 */
	private Notification receivePush(String messageType) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("message", "{\"name\":\"Ann\",\"body\":\"hello\"}");
		if (messageType != null) {
			push.putExtra("message_type", messageType);
		}
		// The receiver runs only once the main looper is idled; by then it must have started
		// GcmIntentService, or the class check below fails.
		app.sendBroadcast(push);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// onHandleIntent runs on the test thread here, so the notification already exists when the
		// next lines look for it.
		Robolectric.buildIntentService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Null when nothing was posted under this id.
		return shadowOf(manager).getNotification(4444);
	}
}
