package com.alledex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import backend.HaduServer;

/**
 * Test support for the app's jobs: the replacement server, started where the app's URL settings
 * (R.string.base_url and socket_base_url) point, and a bounded wait that runs the main looper
 * while the app's real threads work.
 */
public final class AppTestSupport {

	private static HaduServer server;

	private AppTestSupport() {
	}

	/** The replacement server the app talks to; started once for all tests. */
	public static synchronized HaduServer server() throws Exception {
		if (server == null) {
			Context context = RuntimeEnvironment.getApplication();
			server = new HaduServer(Uri.parse(context.getString(R.string.base_url)).getPort(),
					Uri.parse(context.getString(R.string.socket_base_url).replace("ws:", "http:")).getPort());
			server.start();
		}
		return server;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
