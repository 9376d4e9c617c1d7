package com.alledex.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tracks whether the app as a whole is in the foreground, from the lifecycle of all its
 * activities. A resume brings the app to the foreground; a pause that is not followed by another
 * resume within CHECK_DELAY ms on the main looper sends it to the background. Listeners hear only
 * the transitions.
 */
public class HaduForeground implements Application.ActivityLifecycleCallbacks {

	/** Time given to the next activity to resume before the app counts as in background. **/
	public static final long CHECK_DELAY = 500;

	/**
	 * Called on the main thread when the whole app comes to the foreground or goes to the
	 * background.
	 */
	public interface Listener {
		void onBecameForeground();

		void onBecameBackground();
	}

	private static volatile HaduForeground instance;

	private final Application application;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private volatile boolean foreground = false;
	private volatile boolean paused = true;
	private Runnable check;

	private HaduForeground(Application application) {
		this.application = application;
	}

	/**
	 * Registers the lifecycle callbacks on the application; called once from HaduApp.onCreate. A
	 * new application (a new process state) gets a fresh instance.
	 */
	public static synchronized HaduForeground init(Application application) {
		if (instance != null && instance.application == application) {
			return instance;
		}
		if (instance != null) {
			instance.application.unregisterActivityLifecycleCallbacks(instance);
		}
		instance = new HaduForeground(application);
		application.registerActivityLifecycleCallbacks(instance);
		return instance;
	}

	/**
	 * Returns the instance made by init.
	 * 
	 * @throws IllegalStateException when init has not run
	 */
	public static HaduForeground get() {
		if (instance == null) {
			throw new IllegalStateException("HaduForeground is not initialised; call init(Application) first");
		}
		return instance;
	}

	public boolean isForeground() {
		return foreground;
	}

	public boolean isBackground() {
		return !foreground;
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public void removeListener(Listener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		paused = false;
		boolean wasBackground = !foreground;
		foreground = true;
		if (check != null) {
			handler.removeCallbacks(check);
			check = null;
		}
		if (wasBackground) {
			for (Listener listener : listeners) {
				listener.onBecameForeground();
			}
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		paused = true;
		if (check != null) {
			handler.removeCallbacks(check);
		}
		check = new Runnable() {
			@Override
			public void run() {
				check = null;
				if (foreground && paused) {
					foreground = false;
					for (Listener listener : listeners) {
						listener.onBecameBackground();
					}
				}
			}
		};
		handler.postDelayed(check, CHECK_DELAY);
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
