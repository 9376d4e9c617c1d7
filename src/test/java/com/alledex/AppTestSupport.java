package com.alledex;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.alledex.app.HaduApp;
import com.alledex.app.HaduPreferences;
import com.alledex.manager.HaduNotificationManager;
import com.alledex.messagequeue.HaduMessageQueue;
import com.alledex.messagequeue.HaduMessageQueueProcessTimer;
import com.alledex.service.HaduWebSocketService;
import com.alledex.socketimpl.HaduApplicationLayerHandlerImpl;
import com.alledex.socketimpl.HaduSocketLayerHandlerImpl;
import com.alledex.socketimpl.HaduWebSocketConnection;
import com.alledex.thread.HaduDBWriteWorkerThread;
import com.alledex.ui.view.HaduNotificationView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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

	/**
	 * A new process of the app: the singletons the app keeps in static fields start empty, as
	 * after a real process start (Robolectric gives each test a new app, preferences and files).
	 */
	public static void newProcess() throws Exception {
		HaduApp.isOnSyncing = false;
		HaduWebSocketService.setShowNotifEvenInSync(false);
		for (Class<?> c : new Class<?>[] { HaduWebSocketConnection.class, HaduSocketLayerHandlerImpl.class,
				HaduApplicationLayerHandlerImpl.class, HaduMessageQueue.class, HaduNotificationManager.class,
				HaduNotificationView.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/**
	 * Stops the app's process: signed out so that its socket does not reconnect, its resend timer
	 * stopped, the socket closed, then a new process (its store stays, as on a device).
	 */
	public static void stopProcess() throws Exception {
		HaduPreferences.setSessionToken(null);
		HaduMessageQueueProcessTimer.getInstance().stop();
		HaduWebSocketConnection link = HaduWebSocketConnection.getInstance();
		if (link.isConnected()) {
			link.disconnect();
			waitUntil(() -> HaduWebSocketConnection.getInstance() != link);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		newProcess();
	}

	/**
	 * Ends the app after a test: its process stopped, pending database writes done and the
	 * database let go, since ORMLite's OpenHelperManager keeps one helper for the whole JVM.
	 */
	public static void endProcess() throws Exception {
		stopProcess();
		CountDownLatch written = new CountDownLatch(1);
		HaduDBWriteWorkerThread.getInstance().runTask(written::countDown);
		written.await(10, TimeUnit.SECONDS);
		for (int i = 0; i < 10 && HaduApp.getSharedApplication().getDatabaseHelper().isOpen(); i++) {
			OpenHelperManager.releaseHelper();
		}
	}
}
