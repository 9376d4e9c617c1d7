/*
 * Checks, under Robolectric, the foreground tracking that HaduForeground.init attaches to the
 * application. Each test drives real activity lifecycles through ActivityController, then reads
 * isForeground and isBackground along with the event list that the listener from setUp fills. A
 * pause only sends the app to the background once the main looper's clock has moved on by
 * CHECK_DELAY, so the tests advance that clock with waitCheckDelay before checking.
 */
package com.alledex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app is in the foreground from an activity's resume until a pause that no resume follows
 * within HaduForeground.CHECK_DELAY; listeners hear only these transitions.
 */
@RunWith(RobolectricTestRunner.class)
public class HaduForegroundTest {

	private HaduForeground foreground;
	/**
	 * Listener calls are kept in order, so each assertion compares the whole transition sequence
	 * and would catch a repeated or missing event.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		foreground = HaduForeground.init(RuntimeEnvironment.getApplication());
		foreground.addListener(new HaduForeground.Listener() {
			@Override
			public void onBecameForeground() {
				events.add("foreground");
			}

			@Override
			public void onBecameBackground() {
				events.add("background");
			}
		});
	}

	private void waitCheckDelay() {
		// idleFor moves the paused main looper's clock forward by CHECK_DELAY milliseconds and
		// runs the tasks that fall due. Without this step the app stays in the foreground after a
		// pause.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HaduForeground.CHECK_DELAY));
	}

	@Test
	public void resumeBringsTheAppToTheForeground() {
		assertTrue(foreground.isBackground());

		// setup() takes the activity through create, start and resume, so this one resume must
		// produce exactly one "foreground" event.
		Robolectric.buildActivity(Activity.class).setup();

		assertTrue(foreground.isForeground());
		assertEquals(Arrays.asList("foreground"), events);
	}

	@Test
	public void pauseWithoutResumeGoesToTheBackgroundAfterTheDelay() {
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();

		// A pause on its own changes nothing yet; the app still counts as foreground until the
		// delay has passed.
		controller.pause();
		assertTrue(foreground.isForeground());

		waitCheckDelay();
		assertTrue(foreground.isBackground());
		assertEquals(Arrays.asList("foreground", "background"), events);

		// Resuming after the app has gone to the background reports a second foreground
		// transition.
		controller.resume();
		assertTrue(foreground.isForeground());
		assertEquals(Arrays.asList("foreground", "background", "foreground"), events);
	}

	@Test
	public void switchingActivitiesStaysInTheForeground() {
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();

		// The second activity resumes inside the pause's delay window, so no background event
		// fires. The first activity's later stop does not count either.
		first.pause();
		Robolectric.buildActivity(Activity.class).setup();
		first.stop();
		waitCheckDelay();

		assertTrue(foreground.isForeground());
		assertEquals(Arrays.asList("foreground"), events);
	}
}
