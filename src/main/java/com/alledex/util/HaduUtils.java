package com.alledex.util;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.alledex.R;
import com.alledex.activitiy.HaduBaseActivity;
import com.alledex.activitiy.HaduNewRecentConversationActivity;
import com.alledex.app.HaduApp;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.fragment.HaduAlertDialogFragment;
import com.alledex.fragment.ProgressDialogFragment;
import com.alledex.log.HaduLog;
import com.alledex.model.HaduAlertDialogData;
import com.alledex.model.HaduApplicationMessageData;
import com.alledex.model.HaduMessageDraftListData;
import com.alledex.model.HaduUser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import net.bradalin.android.timeago.TimeAgo;

import org.apache.http.entity.StringEntity;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.annotate.JsonSerialize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.UnsupportedCharsetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Static helpers shared by the whole app: alert dialogs and the app-wide progress bar (both run
 * on the UI thread whoever calls them), network check, JSON generation, socket payload split,
 * input filters, screen transitions, the saved search list, message drafts, sharing, clickable
 * areas, time labels and profile images.
 */
public final class HaduUtils {

	private static final String ALERT_TAG = "alert";
	private static final String PROGRESS_TAG = "progress";
	private static final String SEARCH_LIST_FILE = "hadu_search_list.json";
	private static final String SOCKET_PAYLOAD_DELIMITER = ":";
	/** type, sequence number and message; the message may itself contain the delimiter. **/
	private static final int SOCKET_PAYLOAD_PARTS = 3;
	/** Characters allowed anywhere in a username; HaduConstants.USERNAME_REGEX checks the whole. **/
	private static final String USERNAME_CHARACTERS = "[a-zA-Z0-9_.]";
	/** Characters allowed in a full name, as in HaduConstants.ALPHABETS_ONLY. **/
	private static final String FULLNAME_CHARACTERS = "[a-zA-Z ]";
	private static final long ONE_HOUR = 60 * 60 * 1000L;
	private static final int SLIGHT_TOUCH_EXTENSION_DP = 10;

	private static final ObjectMapper JSON_MAPPER = new ObjectMapper();
	private static final ObjectMapper NON_NULL_JSON_MAPPER = new ObjectMapper();
	static {
		NON_NULL_JSON_MAPPER.setSerializationInclusion(JsonSerialize.Inclusion.NON_NULL);
	}

	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	private static final Object searchListLock = new Object();

	/** The one progress bar of the app; only touched on the UI thread. **/
	private static ProgressDialogFragment progressDialog;

	private HaduUtils() {
	}

	// ---- Dialogs and progress bar ----

	/**
	 * Shows an alert built from the data on its activity, cancelable by Back.
	 * 
	 * @see #showDialog(HaduAlertDialogData, boolean)
	 */
	public static HaduAlertDialogFragment showDialog(HaduAlertDialogData data) {
		return showDialog(data, true);
	}

	/**
	 * Shows an alert built from the data on data.getActivity(), from any thread. A HaduBaseActivity
	 * that is not the resumed one keeps the alert and shows it on its next onResume. Returns the
	 * alert, so the caller can dismiss it later, or null when the data has no activity.
	 * 
	 * @param cancelable
	 *            false when only the buttons may close the alert
	 */
	public static HaduAlertDialogFragment showDialog(HaduAlertDialogData data, boolean cancelable) {
		final Activity activity = data.getActivity();
		if (activity == null) {
			return null;
		}
		final HaduAlertDialogFragment dialogFragment = HaduAlertDialogFragment.newInstance(data);
		dialogFragment.setCancelable(cancelable);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.isFinishing() || activity.isDestroyed()) {
					return;
				}
				FragmentManager fragmentManager = activity.getFragmentManager();
				if (activity instanceof HaduBaseActivity && !isResumedActivity(activity)) {
					((HaduBaseActivity) activity).setDialogFragmentParams(dialogFragment, fragmentManager);
				} else {
					dialogFragment.show(fragmentManager, ALERT_TAG);
				}
			}
		});
		return dialogFragment;
	}

	/**
	 * HaduBaseActivity marks the app foreground and itself current in onResume, and clears the
	 * foreground flag in onPause.
	 */
	private static boolean isResumedActivity(Activity activity) {
		HaduApp application = HaduApp.getSharedApplication();
		return HaduApp.isAppForeground() && application != null
				&& application.getCurrentActivity() == activity;
	}

	/**
	 * Shows the app-wide, non-cancelable progress bar on the activity, replacing one already shown.
	 * Callable from any thread.
	 */
	public static void showProgressBar(final Activity activity) {
		if (activity == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				removeProgressBar();
				if (activity.isFinishing() || activity.isDestroyed()) {
					return;
				}
				ProgressDialogFragment fragment = new ProgressDialogFragment();
				fragment.setCancelable(false);
				FragmentTransaction transaction = activity.getFragmentManager().beginTransaction();
				transaction.add(fragment, PROGRESS_TAG);
				transaction.commitAllowingStateLoss();
				progressDialog = fragment;
			}
		});
	}

	/**
	 * Hides the progress bar if one is shown. Callable from any thread and any number of times.
	 */
	public static void dismissProgressBar() {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				removeProgressBar();
			}
		});
	}

	private static void removeProgressBar() {
		if (progressDialog != null) {
			if (progressDialog.getFragmentManager() != null) {
				progressDialog.dismissAllowingStateLoss();
			}
			progressDialog = null;
		}
	}

	/** Runs at once on the main thread, else posts to it, so calls keep their order. **/
	private static void runOnMainThread(Runnable runnable) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			runnable.run();
		} else {
			mainHandler.post(runnable);
		}
	}

	// ---- Network ----

	/**
	 * True when there is an active, connected network.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	// ---- JSON ----

	/**
	 * Serialises the object with Jackson, following its Jackson annotations.
	 * 
	 * @param excludeNulls
	 *            true to leave out properties whose value is null
	 * @return the JSON, or null when it could not be generated
	 */
	public static String generateJSON(Object object, boolean excludeNulls) {
		try {
			return (excludeNulls ? NON_NULL_JSON_MAPPER : JSON_MAPPER).writeValueAsString(object);
		} catch (IOException e) {
			HaduLog.e(getClassName(), getString(R.string.json_generation_exception, "JSON generation failed"), e);
			return null;
		}
	}

	/**
	 * Wraps JSON in a UTF-8 entity for a loopj POST; null if the entity cannot be made.
	 */
	public static StringEntity generateStringEntity(String json) {
		try {
			return new StringEntity(json, "UTF-8");
		} catch (UnsupportedCharsetException e) {
			HaduLog.e(getClassName(), getString(R.string.unsupported_encoding_exception, "Unsupported encoding"), e);
			return null;
		}
	}

	/**
	 * Draft list as JSON for HaduPreferences; null stays null.
	 */
	public static String generateMsgDraftArrayJSON(HaduMessageDraftListData draftListData) {
		if (draftListData == null) {
			return null;
		}
		return new Gson().toJson(draftListData);
	}

	/**
	 * Draft list read back from generateMsgDraftArrayJSON's JSON; null for null, empty or
	 * unreadable text.
	 */
	public static HaduMessageDraftListData generateMsgDraftList(String json) {
		if (json == null || json.trim().length() == 0) {
			return null;
		}
		try {
			return new Gson().fromJson(json, HaduMessageDraftListData.class);
		} catch (JsonParseException e) {
			HaduLog.e(getClassName(), "Unreadable draft list", e);
			return null;
		}
	}

	/**
	 * Removes the draft kept for the user from the stored draft list, if there is one.
	 */
	public static void clearDraftData(String userName) {
		HaduMessageDraftListData draftListData = HaduPreferences.getMessageDraftData();
		if (draftListData != null) {
			draftListData.removeDraft(userName);
			HaduPreferences.setMessageDraftData(draftListData);
		}
	}

	// ---- Socket ----

	/**
	 * Splits a socket frame "type:seq:message" at its first two colons only, since the message
	 * (JSON) may contain colons. Always returns at least three parts, missing ones empty:
	 * "3::" gives {"3", "", ""}.
	 */
	public static String[] splitSocketPayload(String payload) {
		String[] parts = payload.split(SOCKET_PAYLOAD_DELIMITER, SOCKET_PAYLOAD_PARTS);
		if (parts.length < SOCKET_PAYLOAD_PARTS) {
			String[] padded = new String[SOCKET_PAYLOAD_PARTS];
			for (int i = 0; i < SOCKET_PAYLOAD_PARTS; i++) {
				padded[i] = i < parts.length ? parts[i] : HaduConstants.EMPTY_STRING;
			}
			parts = padded;
		}
		return parts;
	}

	/** Current time in milliseconds. **/
	public static long getCurentTimesamp() {
		return System.currentTimeMillis();
	}

	/** A new random id, used as a message's _id. **/
	public static String generateUUID() {
		return UUID.randomUUID().toString();
	}

	/**
	 * A reversed copy of the list; null stays null.
	 */
	public static ArrayList<HaduApplicationMessageData> getReversedMessageList(
			ArrayList<HaduApplicationMessageData> messages) {
		if (messages == null) {
			return null;
		}
		ArrayList<HaduApplicationMessageData> reversed = new ArrayList<HaduApplicationMessageData>(messages);
		Collections.reverse(reversed);
		return reversed;
	}

	// ---- Input filters ----

	/**
	 * Drops typed or pasted characters other than letters, digits, '_' and '.'.
	 */
	public static InputFilter getUsernameInputFilter() {
		return new CharacterInputFilter(USERNAME_CHARACTERS);
	}

	/**
	 * Drops typed or pasted characters other than letters and spaces.
	 */
	public static InputFilter getFullnameInputFilter() {
		return new CharacterInputFilter(FULLNAME_CHARACTERS);
	}

	/**
	 * Keeps only the characters of the inserted text that match a one-character regex.
	 */
	private static class CharacterInputFilter implements InputFilter {

		private final String characterRegex;

		CharacterInputFilter(String characterRegex) {
			this.characterRegex = characterRegex;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			StringBuilder kept = new StringBuilder(end - start);
			boolean changed = false;
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				if (String.valueOf(c).matches(characterRegex)) {
					kept.append(c);
				} else {
					changed = true;
				}
			}
			// null keeps the input unchanged.
			return changed ? kept.toString() : null;
		}
	}

	// ---- Screen transitions and fragments ----

	/** Slide to the next screen: the new one comes in from the right. **/
	public static void animateNextScreenTransition(Activity activity) {
		activity.overridePendingTransition(R.anim.right_to_left_right_anim, R.anim.right_to_left_left_anim);
	}

	/** Slide back: the previous screen comes in from the left. **/
	public static void animateBackScreenTransition(Activity activity) {
		activity.overridePendingTransition(R.anim.left_to_right_left_anim, R.anim.left_to_right_right_anim);
	}

	/**
	 * Shows a fragment of the activity: as a dialog (containerId unused, -1 by the callers) when
	 * isDialog, else in place of the container's fragment, sliding in from the right.
	 */
	public static void showFragment(Activity activity, int containerId, Fragment fragment, String tag,
			boolean isDialog) {
		FragmentManager fragmentManager = activity.getFragmentManager();
		if (isDialog && fragment instanceof DialogFragment) {
			if (!fragment.isAdded()) {
				((DialogFragment) fragment).show(fragmentManager, tag);
			}
			return;
		}
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.setCustomAnimations(R.anim.right_to_left_right_anim_for_fragment,
				R.anim.right_to_left_left_anim_for_fragment);
		transaction.replace(containerId, fragment, tag);
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Opens the recent conversations screen as a new task, clearing the screens before it. Works
	 * with the application context and from any thread.
	 */
	public static void startRecentConverstaion(Context context) {
		Intent intent = new Intent(context, HaduNewRecentConversationActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * Lets the user send the text through another app (tell a friend); a toast says so when no
	 * app can.
	 */
	public static void showSharedIntent(Activity activity, String text) {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		if (sendIntent.resolveActivity(activity.getPackageManager()) != null) {
			activity.startActivity(Intent.createChooser(sendIntent, activity.getString(R.string.tell_a_friend)));
		} else {
			Toast.makeText(activity, R.string.no_app_for_sharing, Toast.LENGTH_SHORT).show();
		}
	}

	// ---- Clickable areas ----

	/**
	 * Makes the whole parent area a touch target of the child (for small icons in a bar).
	 */
	public static void increaseClickableAreaForButton(final View parent, final View child) {
		parent.post(new Runnable() {
			@Override
			public void run() {
				Rect area = new Rect(0, 0, parent.getWidth(), parent.getHeight());
				Rect childArea = new Rect();
				child.getHitRect(childArea);
				area.union(childArea);
				parent.setTouchDelegate(new TouchDelegate(area, child));
			}
		});
	}

	/**
	 * Widens the child's touch target by a few dp on every side, within its parent.
	 */
	public static void slightlyIncreaseClickableAreaForButton(final View parent, final View child) {
		parent.post(new Runnable() {
			@Override
			public void run() {
				int extension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
						SLIGHT_TOUCH_EXTENSION_DP, child.getResources().getDisplayMetrics());
				Rect area = new Rect();
				child.getHitRect(area);
				area.inset(-extension, -extension);
				parent.setTouchDelegate(new TouchDelegate(area, child));
			}
		});
	}

	// ---- Search list ----

	/**
	 * The last saved search results, never null (empty when nothing is saved).
	 */
	public static ArrayList<HaduUser> retreiveSearchListFromFile(Context context) {
		synchronized (searchListLock) {
			File file = new File(context.getFilesDir(), SEARCH_LIST_FILE);
			ArrayList<HaduUser> users = null;
			if (file.exists()) {
				Reader reader = null;
				try {
					reader = new InputStreamReader(new FileInputStream(file), "UTF-8");
					users = new Gson().fromJson(reader, new TypeToken<ArrayList<HaduUser>>() {
					}.getType());
				} catch (IOException | JsonParseException e) {
					HaduLog.e(getClassName(), "Could not read the search list", e);
				} finally {
					closeQuietly(reader);
				}
			}
			return users != null ? users : new ArrayList<HaduUser>();
		}
	}

	/**
	 * Saves the search results (null clears them) and the search text they belong to.
	 */
	public static void writeSearchListToFile(Context context, ArrayList<HaduUser> users, String searchText) {
		synchronized (searchListLock) {
			File file = new File(context.getFilesDir(), SEARCH_LIST_FILE);
			if (users == null) {
				file.delete();
			} else {
				Writer writer = null;
				try {
					writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
					new Gson().toJson(users, writer);
				} catch (IOException e) {
					HaduLog.e(getClassName(), "Could not write the search list", e);
				} finally {
					closeQuietly(writer);
				}
			}
			HaduPreferences.saveSearchText(searchText);
		}
	}

	private static void closeQuietly(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing left to do
			}
		}
	}

	// ---- Time ----

	/**
	 * Label for a message time: relative ("just now", "5 minutes ago") within the last hour, then
	 * the time today, the day within a week, the date within the year, else the full date. The
	 * recent conversations list (isRecentList) shows the short forms without the time of day.
	 */
	public static String timeAgo(long time, boolean isRecentList) {
		long now = System.currentTimeMillis();
		if (Math.abs(now - time) < ONE_HOUR) {
			return new TimeAgo(HaduApp.getSharedContext()).timeAgo(time);
		}
		Calendar then = Calendar.getInstance();
		then.setTimeInMillis(time);
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(now);
		String format;
		if (isSameDay(then, today)) {
			format = HaduConstants.HOUR_MINUTE_FORMAT;
		} else if (isWithinLastWeek(then, today)) {
			format = isRecentList ? HaduConstants.DAY_FORMAT : HaduConstants.DAY_HOUR_MINUTE_FORMAT;
		} else if (then.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
			format = isRecentList ? HaduConstants.MONTH_DATE_FORMAT : HaduConstants.MONTH_HOUR_MINUTE_FORMAT;
		} else {
			format = isRecentList ? HaduConstants.YEAR_FORMAT : HaduConstants.YEAR_TIME_FORMAT;
		}
		return new SimpleDateFormat(format, Locale.getDefault()).format(new Date(time));
	}

	private static boolean isSameDay(Calendar a, Calendar b) {
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
				&& a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	/** True for the six days before today's date. **/
	private static boolean isWithinLastWeek(Calendar then, Calendar today) {
		Calendar weekAgo = (Calendar) today.clone();
		weekAgo.set(Calendar.HOUR_OF_DAY, 0);
		weekAgo.set(Calendar.MINUTE, 0);
		weekAgo.set(Calendar.SECOND, 0);
		weekAgo.set(Calendar.MILLISECOND, 0);
		weekAgo.add(Calendar.DAY_OF_YEAR, -6);
		return !then.before(weekAgo) && then.before(today);
	}

	// ---- Profile images ----

	/**
	 * Loads the user's thumbnail (useThumbnail) or full image into the view through Universal
	 * Image Loader; with no user or no url the placeholder is shown. With showLoader a spinner sits
	 * in loaderContainer until the image arrives.
	 */
	public static void setProfileImage(HaduUser user, ImageView imageView, boolean useThumbnail,
			boolean showLoader, Context context, final RelativeLayout loaderContainer) {
		int placeholder = useThumbnail ? R.drawable.user_thumbnail : R.drawable.edit_profile_unknown;
		String url = null;
		if (user != null) {
			url = useThumbnail ? user.getThumbnail() : user.getImage();
		}
		if (url == null || url.trim().length() == 0 || !ImageLoader.getInstance().isInited()) {
			imageView.setImageResource(placeholder);
			return;
		}
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageForEmptyUri(placeholder)
				.showImageOnFail(placeholder)
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.build();
		if (!showLoader || loaderContainer == null) {
			ImageLoader.getInstance().displayImage(url, imageView, options);
			return;
		}
		final ProgressBar loader = new ProgressBar(context);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		ImageLoader.getInstance().displayImage(url, imageView, options, new SimpleImageLoadingListener() {
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				if (loader.getParent() == null) {
					loaderContainer.addView(loader, params);
				}
			}

			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				loaderContainer.removeView(loader);
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				loaderContainer.removeView(loader);
			}

			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				loaderContainer.removeView(loader);
			}
		});
	}

	/**
	 * True when a recycled view last showed a different picture than this user's (its tag is the
	 * user set by the adapter), so the placeholder must be shown while loading.
	 */
	public static boolean needToSetPlaceHolderImage(ImageView imageView, HaduUser user) {
		Object tag = imageView.getTag();
		if (user == null || !(tag instanceof HaduUser)) {
			return true;
		}
		String shownThumbnail = ((HaduUser) tag).getThumbnail();
		String thumbnail = user.getThumbnail();
		return shownThumbnail == null ? thumbnail != null : !shownThumbnail.equals(thumbnail);
	}

	// ---- Helpers ----

	private static String getString(int resId, String fallback) {
		Context context = HaduApp.getSharedContext();
		return context != null ? context.getString(resId) : fallback;
	}

	private static String getClassName() {
		return HaduUtils.class.getName();
	}
}
