package com.alledex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.Socket;

/**
 * The start: brings up the replacement server (or uses one already running), then starts the app
 * in its host, Robolectric, as Android does: HaduApp from the manifest, then the launcher activity.
 * It follows the splash screen to the screen it routes to, prints that screen and its visible
 * texts, and stops. Run: mvn -q test -Dtest=HaduStart
 */
@RunWith(RobolectricTestRunner.class)
public class HaduStart {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		try (Socket running = new Socket("127.0.0.1", android.net.Uri.parse(app.getString(R.string.base_url)).getPort())) {
			System.out.println("Using the server already running.");
		} catch (java.io.IOException notRunning) {
			AppTestSupport.server();
		}
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity splash = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		print(splash);
		AppTestSupport.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		print(Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get());
	}

	private static void print(Activity activity) {
		System.out.println("Showing " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		printTexts(activity.getWindow().getDecorView());
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
