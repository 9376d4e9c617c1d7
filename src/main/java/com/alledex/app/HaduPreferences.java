/*
 * Gives static access to two SharedPreferences stores. setUpDefaults must be called first, as
 * HaduApp.onCreate does, to bind the default store. Until then the setters skip their writes and
 * the getters return their fallback of null, empty string, false or 0. Plain values are stored
 * directly, user and notification objects as Gson JSON, and drafts through HaduUtils conversion
 * helpers. The GCM registration id and the app version it was saved under live in a separate
 * private file reached through a Context, so clearPreferences leaves them in place. All writes use
 * commit, which stores synchronously on the calling thread.
 */
package com.alledex.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.alledex.log.HaduLog;
import com.alledex.model.HaduMessageDraftListData;
import com.alledex.model.HaduNotificationData;
import com.alledex.model.HaduUser;
import com.alledex.util.HaduUtils;

import java.util.Date;

public class HaduPreferences {

	private static final String LAST_SEARCH_TEXT = "last_search_text";
	private static final String CONTACT_LAST_SYNC_TIMESTAMP = "contactLastSyncTimeStamp";
	private static final String USER_DATA = "user_data";
	private static final String MESSAGE_DRAFT_LIST = "messageDraftList";
	private static final String NOTIFICATION_DATA = "notification_data";
	private static final String IMAGE_CAPTURED_TIME = "image_captured_time";
	private static final String NEW_DEVICE_SYNC_DONE = "new_device_synced";
	
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	private static final String GCM_PREF_NAME = "gcm_pref_name";

	// Default shared preferences keys.
	
	private static final String SESSION_TOKEN = "session_token";
	
	private static final String USER_COUNTRY_PHONE_CODE = "userCountryPhoneCode";
	private static final String USER_COUNTRY_CODE = "userCountryCode";
	private static final String TOS_VIEWED = "tosViewed";
	private static final String SIGN_UP_COMPLETED = "signupCompleted";
	private static final String LAST_RECIEVED_MSG_TIMESTAMP = "last_message_timestamp";
	private static final String WEBSOCKET_UID = "websocket_UID";
	
	// Default shared preferences keys ends.
	
	private static SharedPreferences sharedPreferences;
	
	public static void setUpDefaults(Context context) {

		// Calling this again rebinds the static field to the default store of the given context.
		sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	
	public static void setSessionToken(String sessionToken) {
		
		if(sharedPreferences != null) {
			
			Editor preferenceEditor = sharedPreferences.edit();
			preferenceEditor.putString(SESSION_TOKEN, sessionToken);
			preferenceEditor.commit();
		}
	}
	
	public static String getSessionToken() {
		
		String sessionToken = null;
		
		if (sharedPreferences != null) {
			sessionToken = sharedPreferences.getString(SESSION_TOKEN, null);
		}
		
		return sessionToken;
	}
	
	public static void saveUserCountryPhoneCode(String userCountryPhoneCode) {
		
		if (sharedPreferences != null) {
			Editor prefEditor = sharedPreferences.edit();
			prefEditor.putString(USER_COUNTRY_PHONE_CODE, userCountryPhoneCode);
			prefEditor.commit();
		}
	}

	public static String getUserCountryPhoneCode() {
		
		// Returns EMPTY_STRING both when the store is unbound and when the key is absent, so
		// callers never get null here.
		return sharedPreferences != null?sharedPreferences.getString(USER_COUNTRY_PHONE_CODE, HaduConstants.EMPTY_STRING):HaduConstants.EMPTY_STRING;
	}

	public static void saveUserCountryCode(String userCountryCode) {
		
		if (sharedPreferences != null) {
			Editor prefEditor = sharedPreferences.edit();
			prefEditor.putString(USER_COUNTRY_CODE, userCountryCode);
			prefEditor.commit();
		}
	}

	public static String getUserCoutryCode() {
		
		return sharedPreferences != null?sharedPreferences.getString(USER_COUNTRY_CODE, HaduConstants.EMPTY_STRING):HaduConstants.EMPTY_STRING;
	}
	
	public static void setTosViewedFlag(boolean tosViewed) {
		
		if (sharedPreferences != null) {
			Editor preferenceEditor = sharedPreferences.edit();
			preferenceEditor.putBoolean(TOS_VIEWED, tosViewed);
			preferenceEditor.commit();
		}
	}
	
	public static boolean isTosViewed() {

		boolean status = false;
		
		if (sharedPreferences != null) {
			status = sharedPreferences.getBoolean(TOS_VIEWED, false);
		}
		
		return status;
	}
	
	public static void setSignUpCompleted(boolean isSignupCompleted) {
		
		if (sharedPreferences != null) {
			Editor preferenceEditor = sharedPreferences.edit();
			preferenceEditor.putBoolean(SIGN_UP_COMPLETED, isSignupCompleted);
			preferenceEditor.commit();
		}
	}
	
	public static boolean isSignUpCompleted() {
		
		boolean status = false;
		
		if (sharedPreferences != null) {
			status = sharedPreferences.getBoolean(SIGN_UP_COMPLETED, false);
		}
		
		return status;
	}
	
	public static void setContactLastSyncTimeStamp(Date date) {
		if (sharedPreferences != null) {
			Editor preferenceEditor = sharedPreferences.edit();
			// A null date is stored as 0, the same value the getter returns when nothing was ever
			// saved, so the two cases read back alike.
			if(date!=null){
				preferenceEditor.putLong(CONTACT_LAST_SYNC_TIMESTAMP, date.getTime());
			} else {
				preferenceEditor.putLong(CONTACT_LAST_SYNC_TIMESTAMP, 0);
			}
			preferenceEditor.commit();
		}		
	}
	
	public static long getContactLastSyncTimeStamp() {

		long dateInMilli = 0;

		if (sharedPreferences != null) {

			dateInMilli = sharedPreferences.getLong(
					CONTACT_LAST_SYNC_TIMESTAMP, 0);
		}

		return dateInMilli;
	}
	
	public static void saveSearchText(String searchText)
	{
		// Null becomes an empty string, which matches the getter's default.
		if(searchText==null)
		{
			searchText="";
		}
		if (sharedPreferences != null) {
			Editor prefEditor = sharedPreferences.edit();
			prefEditor.putString(LAST_SEARCH_TEXT, searchText);
			prefEditor.commit();
		}
	}
	
	public static String getSavedSearchTex() {
		
		String searchText = "";
		if(sharedPreferences != null)
		{
			searchText = sharedPreferences.getString(LAST_SEARCH_TEXT,"");
		}
		return searchText;
	}
	
	public static void setUserData(HaduUser userData){
		
		if (sharedPreferences != null) {

			Gson gson = new Gson();
			Editor preferenceEditor = sharedPreferences.edit();
			preferenceEditor.putString(USER_DATA, gson.toJson(userData));
			preferenceEditor.commit();
		}
	}
	
	public static HaduUser getUserData(){
		
		HaduUser userData = null;
		if (sharedPreferences != null) {

			Gson gson = new Gson();
			String userDataAsString = sharedPreferences.getString(USER_DATA, HaduConstants.EMPTY_STRING);
			// With nothing saved, EMPTY_STRING is parsed, and Gson returns null for empty input,
			// so callers get null rather than an empty user.
			userData = gson.fromJson(userDataAsString, HaduUser.class);
		}
		
		return userData;
	}
	
	public static void setMessageDraftData(HaduMessageDraftListData data)
	{
		if (sharedPreferences != null) {
			Editor preferenceEditor = sharedPreferences.edit();
			preferenceEditor.putString(MESSAGE_DRAFT_LIST, HaduUtils.generateMsgDraftArrayJSON(data));
			preferenceEditor.commit();
		}
	}
	
	public static HaduMessageDraftListData getMessageDraftData()
	{
		HaduMessageDraftListData draftListData = null;
		if(sharedPreferences !=null)
		{
			// When no drafts are stored, null is passed on, and the result then depends on
			// HaduUtils.generateMsgDraftList.
			String draftListAsString = sharedPreferences.getString(MESSAGE_DRAFT_LIST, null);
			draftListData = HaduUtils.generateMsgDraftList(draftListAsString);
		}
		return draftListData;
	}
	
	public static void setNotificationPreference(HaduNotificationData notificationData) {

		if (sharedPreferences != null) {

			Gson gson = new Gson();
			Editor preferenceEditor = sharedPreferences.edit();
			preferenceEditor.putString(NOTIFICATION_DATA, gson.toJson(notificationData));
			preferenceEditor.commit();
		}
		
	}
	
	public static void clearNotificationPreferences(){
		
		if (sharedPreferences != null) {

			Editor preferenceEditor = sharedPreferences.edit();
			// Removing the key makes getNotificationPreference return null, so the next
			// HaduApp.setNotificationPreferences call writes the all-on defaults again.
			preferenceEditor.remove(NOTIFICATION_DATA);
			preferenceEditor.commit();
		}
	}
	
	public static HaduNotificationData getNotificationPreference() {
		
		HaduNotificationData  notificationData = null;
		
		if (sharedPreferences != null) {

			Gson gson = new Gson();
			String notificationDataString = sharedPreferences.getString(NOTIFICATION_DATA, null);
			// Gson returns null for a null string, and HaduApp.setNotificationPreferences takes
			// that null as the cue to write defaults.
			notificationData = gson.fromJson(notificationDataString, HaduNotificationData.class);
		}
		
		return notificationData;
	}
	
	public static void clearPreferences() {
		
		if (sharedPreferences != null) {

			// Wipes every key in the default store, including the session token, user data,
			// sign-up and terms flags and the message timestamp, but not the GCM file.
			sharedPreferences.edit().clear().commit();
		}
	}
	
	public static void saveImageCapturedTime(Long capturedImageTime) {
		
		if (sharedPreferences != null) {

			Editor preferenceEditor = sharedPreferences.edit();
			// The parameter is a boxed Long, so passing null throws a NullPointerException when it
			// is unboxed here.
			preferenceEditor.putLong(IMAGE_CAPTURED_TIME, capturedImageTime);	
			preferenceEditor.commit();
		}
	}
	
	public static long getImageCapturedTime() {
		
		long time = 0;
		
		if (sharedPreferences != null) {

			time = sharedPreferences.getLong(IMAGE_CAPTURED_TIME, 0);
		}
		
		return time;
	}

	/**
	 * For example, (0, false) stores 0, while (500, false) stores nothing. With fromSyncAll true,
	 * 500 replaces a stored 400 but not a stored 600, and 0 is written only when the stored value
	 * is also 0.
	 */
	public static void checkAndSaveLastTimestamp(long timestamp,
			boolean fromSyncAll) {
		
		// A zero timestamp is stored as is when no check is requested.
		if(timestamp == 0 && !fromSyncAll){
			saveTimstamp(timestamp);
		}
		
		// Otherwise only a newer or equal timestamp replaces the saved one.
		if(fromSyncAll){
			long existingTimestamp =  getLastSavedTimestamp();
			if(existingTimestamp <= timestamp){
				saveTimstamp(timestamp);
			}
		}
	}
	
	private static void saveTimstamp(long timestamp){
		if (sharedPreferences != null) {

			Editor preferenceEditor = sharedPreferences.edit();
			preferenceEditor.putLong(LAST_RECIEVED_MSG_TIMESTAMP, timestamp);	
			preferenceEditor.commit();
		}
	}

	public static long getLastSavedTimestamp() {
		
		long timstamp = 0;
		
		if (sharedPreferences != null) {
			timstamp = sharedPreferences.getLong(LAST_RECIEVED_MSG_TIMESTAMP, 0);
		}

		return timstamp;
	}
	
	public static void saveNewDeviceSyncDone(boolean synced){
		
		if (sharedPreferences != null) {

			Editor preferenceEditor = sharedPreferences.edit();
			preferenceEditor.putBoolean(NEW_DEVICE_SYNC_DONE, synced);	
			preferenceEditor.commit();
		}
	}
	
	public static boolean isNewDeviceSynDone(){
		
		boolean synced = false;
		
		if (sharedPreferences != null) {

			synced = sharedPreferences.getBoolean(NEW_DEVICE_SYNC_DONE, false);
		}
		
		return synced;
		
	}

	public static void setWebSocketUID(String uid) {
		if (sharedPreferences != null) {

			Editor preferenceEditor = sharedPreferences.edit();
			preferenceEditor.putString(WEBSOCKET_UID, uid);
			preferenceEditor.commit();
		}
	}

	public static String getWebSocketUID() {
		String uid = null;
		if (sharedPreferences != null) {
			uid = sharedPreferences.getString(WEBSOCKET_UID, null);
		}
		
		// A blank or whitespace-only id such as "  " is returned as null, so callers need only a
		// null check.
		if(uid!=null && (uid.trim().length()==0)){
			uid=null;
		}
		
		return uid;
	}
	
	/**
	 * Gets the current registration ID for application on GCM service.
	 * <p>
	 * If result is empty, the registration has failed.
	 *
	 * @return registration ID, or empty string if there is no existing
	 *         registration ID.
	 */
	public static String getRegistrationId(Context context) {
	    // This store is the named private GCM file, not the default store bound by setUpDefaults.
	    final SharedPreferences prefs = getGCMPreferences(context);
	    String registrationId = prefs.getString(PROPERTY_REG_ID, "");
	    if (registrationId.isEmpty()) {
	    	HaduLog.i("HaduPreferences", "Registration not found.");
	        return "";
	    }
	    // A registration ID saved under another app version is treated as missing.
	    int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
	    // Integer.MIN_VALUE is the default when no version was saved, so an id stored without a
	    // version is treated as a version change.
	    int currentVersion = getAppVersion(context);
	    if (registeredVersion != currentVersion) {
	    	HaduLog.i("HaduPreferences", "App version changed.");
	        return "";
	    }
	    return registrationId;
	}
	
	private static SharedPreferences getGCMPreferences(Context context) {
	    return context.getSharedPreferences(GCM_PREF_NAME,
	            Context.MODE_PRIVATE);
	}

	
	/**
	 * @return Application's version code.
	 */
	private static int getAppVersion(Context context) {
	    try {
	        PackageInfo packageInfo = context.getPackageManager()
	                .getPackageInfo(context.getPackageName(), 0);
	        // This is the version code of this app's own package; the lookup exception is rethrown
	        // unchecked.
	        return packageInfo.versionCode;
	    } catch (PackageManager.NameNotFoundException e) {
	        // should never happen
	        throw new RuntimeException("Could not get package name: " + e);
	    }
	}
	
	public static void storeRegistrationId(Context context, String regId) {
	    final SharedPreferences prefs = getGCMPreferences(context);
	    int appVersion = getAppVersion(context);
	    HaduLog.i("HaduPreferences", "Saving regId on app version " + appVersion);
	    SharedPreferences.Editor editor = prefs.edit();
	    editor.putString(PROPERTY_REG_ID, regId);
	    // The id and its version are written in one commit, so getRegistrationId always sees a
	    // matching pair.
	    editor.putInt(PROPERTY_APP_VERSION, appVersion);
	    editor.commit();
	}
	
	public static void updateLoggedInUserProfile(HaduUser profile) {
		
		// Needs a user already stored, since getUserData can return null and the setters below
		// would then throw. Only the six copied fields change, and the other stored user fields
		// are kept.
		HaduUser currentLoggedInUser = getUserData();
		currentLoggedInUser.setName(profile.getName());
		currentLoggedInUser.setEmail(profile.getEmail());
		currentLoggedInUser.setEmailVerified(profile.isEmailVerified());
		currentLoggedInUser.setThumbnail(profile.getThumbnail());
		currentLoggedInUser.setImage(profile.getImage());
		currentLoggedInUser.setVerified(profile.isVerified());
		setUserData(currentLoggedInUser);
	} 
}
