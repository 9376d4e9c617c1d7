/*
 * Sets up process-wide state when the app starts and exposes it through static and instance
 * accessors. onCreate stores the application context in a static field and opens the ORMLite
 * database helper. It then binds HaduPreferences to the default shared preferences, seeds
 * notification defaults, registers with HaduForeground and configures the image loader. The static
 * getters return null until onCreate has run. The class also keeps lazily built analytics
 * trackers, a font cache and flags for foreground, current activity and background launch. It
 * sends the websocket-state and message-sync broadcasts through the stored context.
 */
package com.alledex.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.alledex.R;
import com.alledex.activitiy.HaduNewRecentConversationActivity;
import com.alledex.db.HaduDatabaseHelper;
import com.alledex.model.HaduNotificationData;
import com.alledex.socketimpl.HaduSocketLayerHandlerImpl;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.HashMap;
import java.util.Hashtable;

public class HaduApp extends Application {

	public static boolean isOnSyncing = false;
	private static boolean isForeground;
	public static HaduNewRecentConversationActivity recentConversationActivity;
	
	private Activity currentActivity;	
	private boolean launchFromBackground;
	public static enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	/*
	  Enter your property id below.
	 */
	private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
	
	private static Context context;
	/**
	 * Set near the end of onCreate, so getSharedApplication returns null before that point.
	 */
	private static HaduApp haduAppSharedInstance;
	private static HaduDatabaseHelper databaseHelper = null; 
	/**
	 * Static, so every caller shares one cache; Hashtable rejects null keys and values with a
	 * NullPointerException.
	 */
	private static final Hashtable<String, Typeface> fontCache = new Hashtable<String, Typeface>();
	
	/**
	 * Holds at most one tracker per TrackerName and is filled only by getTracker.
	 */
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned first because initImageLoader and both broadcast methods read this static field
		// rather than calling getApplicationContext.
		context = getApplicationContext();
		setupDatabase();
		// Must come before setNotificationPreferences, because until it runs preference reads
		// return null and writes are skipped, so the defaults would never be stored.
		HaduPreferences.setUpDefaults(getApplicationContext());
		setNotificationPreferences();
		haduAppSharedInstance = this;
		this.launchFromBackground = false;
		HaduForeground.init(this);

		initImageLoader();
	}
	
	/**
	 * Gets the {@link Tracker} of the given kind for this {@link Application}.
	 * @return tracker
	 */
	synchronized public Tracker getTracker(TrackerName trackerId) {
		// The method is synchronized, so this check and the put below run as one step and two
		// threads cannot build two trackers of the same kind.
		if (!mTrackers.containsKey(trackerId)) {

			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t;
			// APP_TRACKER is built from the property id and GLOBAL_TRACKER from an XML resource;
			// every other value, including ECOMMERCE_TRACKER, falls through to the ecommerce XML.
			if (trackerId == TrackerName.APP_TRACKER)
				t = analytics.newTracker(PROPERTY_ID);
			else if (trackerId == TrackerName.GLOBAL_TRACKER)
				t = analytics.newTracker(R.xml.global_tracker);
			else
				t = analytics.newTracker(R.xml.ecommerce_tracker);
			mTrackers.put(trackerId, t);

		}
		return mTrackers.get(trackerId);
	}
	
	public static Context getSharedContext() {
		return context;
	}

	public void setNotificationPreferences() {
		
		HaduNotificationData notificationPref = HaduPreferences.getNotificationPreference();
		
		// Null means nothing is stored yet, so a first launch gets banner, sound and vibrate all
		// on, while a stored choice is left as it is.
		if (notificationPref == null) {
			notificationPref = new HaduNotificationData();
			notificationPref.setBannerNotification(true);
			notificationPref.setSoundNotification(true);
			notificationPref.setVibrateNotification(true);
			HaduPreferences.setNotificationPreference(notificationPref);
		}
		
	}
	
	private void setupDatabase() {
		
	     databaseHelper = OpenHelperManager.getHelper(getApplicationContext(), HaduDatabaseHelper.class);
	}
	 
	 public HaduDatabaseHelper getDatabaseHelper() {
		 
		 return databaseHelper;
	 }
	
	public static HaduApp getSharedApplication() {
		
		return haduAppSharedInstance;
	}
	
	public void sendHaduWebSocketConnectionBroadCast(int newConnectionState) {
		Intent intent = new Intent();
        intent.setAction(HaduConstants.WEBSOCKET_CONNETCION_BROADCAST_INTENT);
        intent.putExtra(HaduConstants.WEBSOCKET_CONNETCION_NEW_STATE, newConnectionState);
        // No target package is set, and the extra carries a state such as
        // WEBSOCKET_CONNETCION_OPENED (1) or WEBSOCKET_CONNETCION_CLOSED (10).
        context.sendBroadcast(intent);
	}
	
	public boolean isLaunchFromBackground() {
		return this.launchFromBackground;
	}
	
	public void setLaunchFromBackground(boolean launchFromBackground) {
		
		this.launchFromBackground = launchFromBackground;
	}
	
	public void setCurrentActivity(Activity activity) {
		this.currentActivity = activity;
	}
	
	public Activity getCurrentActivity() {
		return this.currentActivity;
	}
	
	public static boolean isAppForeground() {
	    return isForeground;
	}

	public static void setIsAppForeground(boolean isForeground) {
	    HaduApp.isForeground = isForeground;
	}
	
	private void initImageLoader() {
		ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(HaduApp.context)
        .threadPoolSize(1)        
        .build();
		ImageLoader.getInstance().init(config);
	}
	
	public Hashtable<String, Typeface> getFontCache(){
		return fontCache;
	}
	
	public void addNewFontToFontCache(String fontName, Typeface typeface){
		// Putting an existing name replaces its earlier typeface.
		fontCache.put(fontName, typeface);
	}
	
	public void sendMessageSyncBroadcast(){
		HaduSocketLayerHandlerImpl.getInstance();
		Intent intent = new Intent(HaduConstants.MESSAGE_SYNC_BROADCAST_INTENT);		
		// setPackage limits delivery to receivers inside this app's own package.
		intent.setPackage(context.getPackageName());
		HaduApp.getSharedContext().sendBroadcast(intent);
	}
	
	
}
