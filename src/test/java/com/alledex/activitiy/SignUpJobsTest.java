/*
 * Tests sign-up and contact sync under Robolectric against the server. Setup starts the server and
 * registers a crop activity, so choosing a picture leads to a crop request. Each test stages
 * accounts over HTTP with signUp and verifyPhone, sets preferences, then builds the screen under
 * test. It drives the screen with clicks, delivered activity results and main-looper idling, and
 * polls with waitUntil for results that depend on the network. Contact sync reads numbers from the
 * nested Contacts provider, registered at the contacts authority with numbers set through a static
 * field for each test. Started activities are read from the application's queue by started and
 * waitForStart.
 */
package com.alledex.activitiy;

import static com.alledex.AppTestSupport.call;
import static com.alledex.AppTestSupport.newPhone;
import static com.alledex.AppTestSupport.signIn;
import static com.alledex.AppTestSupport.signUp;
import static com.alledex.AppTestSupport.verifyPhone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alledex.AppTestSupport;
import com.alledex.R;
import com.alledex.app.HaduPreferences;
import com.alledex.db.HaduUserTableHelper;
import com.alledex.model.HaduUser;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.bradalin.android.timeago.TimeAgo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

/**
 * Sign-up (username check, picture with crop, validation, multipart upload) and
 * contact sync (first run and again from Settings), against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpJobsTest {

	/**
	 * The Robolectric application, set in setUp; it supplies strings, the package manager and the
	 * started-activity queue.
	 */
	private Application app;

	@Before
	public void setUp() throws Exception {
		// The server is started first; the handle it returns is not needed here.
		AppTestSupport.server();
		app = RuntimeEnvironment.getApplication();
		// A crop app, so that the app's pick -> crop -> picture chain runs.
		IntentFilter crop = new IntentFilter("com.android.camera.action.CROP");
		crop.addDataType("image/*");
		crop.addCategory(Intent.CATEGORY_DEFAULT);
		ComponentName cropper = new ComponentName("com.android.camera", "com.android.camera.CropImage");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(cropper);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(cropper, crop);
	}

	@After
	public void tearDown() throws Exception {
		AppTestSupport.endProcess();
	}

	@Test
	public void signUpChecksUsernameTakesCroppedPhotoAndUploads() throws Exception {
		String taken = uniqueName("taken");
		JsonObject other = signUp(newPhone(), taken, "Other Member");
		// A session from phone verification of a number that has no account yet, stored so the
		// sign-up screen talks to the server as that session.
		HaduPreferences.setSessionToken(preSignupSession(newPhone()));
		HaduSignUpActivity activity = Robolectric.buildActivity(HaduSignUpActivity.class).setup().get();
		EditText usernameEt = activity.findViewById(R.id.usernameEt);

		// Availability is asked only after 1000 ms without typing.
		usernameEt.setText(taken);
		// The right-hand compound drawable, index 2, stays empty until the availability answer
		// arrives. After 999 ms nothing has been asked, and the next 1 ms triggers the check,
		// which shows the cross for a taken name.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertNull(usernameEt.getCompoundDrawables()[2]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		AppTestSupport.waitUntil(() -> usernameEt.getCompoundDrawables()[2] != null);
		assertEquals(R.drawable.cross_icon, resId(usernameEt.getCompoundDrawables()[2]));
		String username = uniqueName("me");
		usernameEt.setText(username);
		// A free name after a full 1000 ms pause turns the icon into the tick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		AppTestSupport.waitUntil(() -> resId(usernameEt.getCompoundDrawables()[2]) == R.drawable.tick_icon);

		// Without a picture the validation dialog stops the sign-up.
		((EditText) activity.findViewById(R.id.nameEt)).setText("Sam Tester");
		activity.findViewById(R.id.signUpButton).performClick();
		// The alert helper idles first, so the validation dialog exists by the time it is read.
		AlertDialog alert = alert(activity);
		assertEquals(app.getString(R.string.enter_sign_up_profile_pic_error), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Camera, then the crop step, then the cropped picture shows.
		Intent camera = choosePicture(activity, R.id.takePhotoButton);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		writeImage(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		// After the camera result the app starts the crop. The path cropAndReturn wrote must
		// become the activity's image URL.
		assertEquals(cropAndReturn(activity), activity.getImageUrl());
		assertNotNull(((ImageView) activity.findViewById(R.id.profilePicIv)).getDrawable());

		// The multipart sign-up reaches the server, then contact sync starts.
		activity.findViewById(R.id.signUpButton).performClick();
		// waitForStart drops any other started intents until contact sync appears.
		waitForStart(HaduContactSyncActivity.class);
		assertTrue(HaduPreferences.isSignUpCompleted());
		JsonObject found = null;
		// The search runs with the other member's session. The loop keeps the entry whose username
		// matches exactly, since a search may return several users.
		for (JsonElement user : call(app.getString(R.string.search_username_url) + "?query=" + username,
				other.get("session_token").getAsString(), null).getAsJsonObject("data").getAsJsonArray("usersList")) {
			found = username.equals(user.getAsJsonObject().get("username").getAsString()) ? user.getAsJsonObject() : found;
		}
		// The uploaded picture must be served with status 200 and be the same URL the app stored
		// for the signed-in user.
		HttpURLConnection image = (HttpURLConnection) new URL(found.get("image").getAsString()).openConnection();
		assertEquals(200, image.getResponseCode());
		HaduUser me = HaduPreferences.getUserData();
		assertEquals(found.get("image").getAsString(), me.getImage());
	}

	@Test
	public void usernameTakenAtSubmitShowsServerMessageAndCross() throws Exception {
		HaduPreferences.setSessionToken(preSignupSession(newPhone()));
		HaduSignUpActivity activity = Robolectric.buildActivity(HaduSignUpActivity.class).setup().get();
		String username = uniqueName("late");
		((EditText) activity.findViewById(R.id.usernameEt)).setText(username);
		((EditText) activity.findViewById(R.id.nameEt)).setText("Sam Tester");

		// A picture from the gallery, cropped.
		Intent gallery = choosePicture(activity, R.id.chooseExistingButton);
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		// The JPEG's bytes are served under the gallery URI, so the app reads a real image when
		// the pick result comes back.
		File image = writeImage(File.createTempFile("picked", ".jpg"));
		shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(Files.readAllBytes(image.toPath())));
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals(cropAndReturn(activity), activity.getImageUrl());

		// Someone else takes the name before the sign-up is sent.
		signUp(newPhone(), username, "Other Member");
		// The name is taken between typing and submit. The server's refusal shows as an alert, the
		// icon turns to the cross, sign-up stays incomplete and contact sync is never started.
		activity.findViewById(R.id.signUpButton).performClick();
		AppTestSupport.waitUntil(() -> activity.getFragmentManager().findFragmentByTag("alert") != null);
		assertEquals("This username is not available.", shadowOf(alert(activity)).getMessage().toString());
		EditText usernameEt = activity.findViewById(R.id.usernameEt);
		assertEquals(R.drawable.cross_icon, resId(usernameEt.getCompoundDrawables()[2]));
		assertFalse(HaduPreferences.isSignUpCompleted());
		assertNull(started(HaduContactSyncActivity.class));
	}

	@Test
	public void firstContactSyncStoresMatchedMembersAndOpensRecents() throws Exception {
		String friend = uniqueName("friend"), dialledFriend = uniqueName("friend");
		String friendPhone = newPhone(), dialledFriendPhone = newPhone();
		signUp(friendPhone, friend, "Other Member");
		signUp(dialledFriendPhone, dialledFriend, "Other Member");
		// The signed-in member's own number is not among the contacts, so only the two friends can
		// match.
		signedIn(signUp(newPhone(), uniqueName("me"), "Other Member"));
		// A national number, one with the international dialling prefix, and one of no member.
		contacts(friendPhone.substring(3), "00" + dialledFriendPhone.substring(1), newPhone());

		// Sync runs as the screen starts; it opens recents and toasts completion. Only the two
		// matched friends are stored, not the third number, which belongs to no member.
		Robolectric.buildActivity(HaduContactSyncActivity.class).setup();
		waitForStart(HaduNewRecentConversationActivity.class);
		AppTestSupport.waitUntil(() -> app.getString(R.string.info_contact_sync_completed).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, HaduUserTableHelper.getAllUsers().size());
		assertNotNull(HaduUserTableHelper.getUser(friend));
		assertNotNull(HaduUserTableHelper.getUser(dialledFriend));
	}

	@Test
	public void syncAgainFromSettingsShowsNewMemberAndLastSyncTime() throws Exception {
		String friend = uniqueName("friend");
		String friendPhone = newPhone();
		signUp(friendPhone, friend, "Other Member");
		signedIn(signUp(newPhone(), uniqueName("me"), "Other Member"));
		// The friend's number is given with the country code and a space, to show such formatting
		// still matches.
		contacts("+91 " + friendPhone.substring(3));
		HaduNewRecentConversationActivity recents = Robolectric.buildActivity(HaduNewRecentConversationActivity.class).setup().get();
		ListView recentList = recents.findViewById(R.id.recentConversationLv);
		shadowOf(Looper.getMainLooper()).idle();
		// Before syncing again, recents has no rows besides its headers.
		assertEquals(0, recentList.getCount() - recentList.getHeaderViewsCount());
		HaduSettingsActivity settings = Robolectric.buildActivity(HaduSettingsActivity.class).setup().get();
		ListView rows = settings.findViewById(R.id.settingsListView);
		shadowOf(rows).populateItems();
		// Row 4's value shows the not-synced text, because no sync time has been stored yet.
		TextView syncTime = rows.getChildAt(4).findViewById(R.id.contentValueTv);
		assertEquals(app.getString(R.string.contact_not_synced_text), syncTime.getText().toString());

		// Tapping row 4 asks for confirmation first; the sync only starts after the positive
		// button.
		shadowOf(rows).performItemClick(4);
		AlertDialog confirm = alert(settings);
		assertEquals(app.getString(R.string.sync_contacts_now), shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitUntil(() -> app.getString(R.string.info_contact_sync_completed).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(HaduPreferences.getContactLastSyncTimeStamp() > 0);
		// The same row view now shows the stored sync time through TimeAgo, and the new friend is
		// added to the open recents list.
		assertEquals(new TimeAgo(settings).timeAgo(HaduPreferences.getContactLastSyncTimeStamp()), syncTime.getText().toString());
		assertNotNull(HaduUserTableHelper.getUser(friend));
		assertEquals(1, recentList.getCount() - recentList.getHeaderViewsCount()); // added live to recents
	}

	// ---------------------------------------------------------------- helpers

	/** What the app keeps after sign-up, here for a member signed up over HTTP; the phone screen's country is India. */
	private static void signedIn(JsonObject data) {
		// After storing the member's data, saves IN and +91 as the phone screen would, since
		// contact numbers are matched with them.
		signIn(data);
		HaduPreferences.saveUserCountryCode("IN");
		HaduPreferences.saveUserCountryPhoneCode("+91");
	}

	/** The phone's address book: one contact per number, plus one contact without a number. */
	private static void contacts(String... numbers) {
		// The static field is set before the provider is registered; each query reads it afresh.
		Contacts.numbers = numbers;
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
	}

	/** The contacts provider as HaduPhoneContactsFetchHelper queries it. */
	public static class Contacts extends ContentProvider {
		static String[] numbers;

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// For the contacts URI, returns ids 0 to n-1 with HAS_PHONE_NUMBER "1", then id n with
			// "0". For example, 3 numbers give ids 0, 1 and 2 with numbers, and id 3 without.
			if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
				MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER });
				for (int i = 0; i < numbers.length; i++) {
					cursor.addRow(new Object[] { String.valueOf(i), "1" });
				}
				cursor.addRow(new Object[] { String.valueOf(numbers.length), "0" });
				return cursor;
			}
			// Any other URI is answered as a phone lookup: args[0] is the contact id, used as an
			// index, so args {"1"} returns numbers[1].
			MatrixCursor cursor = new MatrixCursor(new String[] { ContactsContract.CommonDataKinds.Phone.NUMBER });
			cursor.addRow(new Object[] { numbers[Integer.parseInt(args[0])] });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private static String uniqueName(String prefix) {
		// Appends nanoTime modulo 10^9, so two names made in sequence differ even with the same
		// prefix.
		return prefix + (System.nanoTime() % 1000000000L);
	}

	private static int resId(Drawable drawable) {
		// The resource id the drawable was inflated from, or 0 when there is no drawable.
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	/** Waits until the app starts the activity; returns its intent. */
	private Intent waitForStart(Class<? extends Activity> activity) throws InterruptedException {
		// A one-element array, so the lambda can hand the found intent back out.
		Intent[] started = new Intent[1];
		AppTestSupport.waitUntil(() -> (started[0] = started(activity)) != null);
		return started[0];
	}

	/** The intent of the activity if the app has started it, skipping other started intents; else null. */
	private Intent started(Class<? extends Activity> activity) {
		// Consumes the queue until it finds the activity; non-matching intents are taken off the
		// queue and lost.
		for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
			if (i.getComponent() != null && i.getComponent().getClassName().equals(activity.getName())) {
				return i;
			}
		}
		return null;
	}

	private static AlertDialog alert(Activity activity) {
		// Idles first so a dialog posted by the last click is shown before it is looked up by tag.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("alert")).getDialog();
	}

	/** Taps the picture, then a button of the chooser; returns the camera or gallery intent started. */
	private Intent choosePicture(Activity activity, int button) {
		// Tapping the profile picture opens the chooser dialog tagged "PicChooserFragment"; its
		// button then starts the camera or gallery request.
		activity.findViewById(R.id.profilePicIv).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((DialogFragment) activity.getFragmentManager().findFragmentByTag("PicChooserFragment")).getDialog()
				.findViewById(button).performClick();
		return shadowOf(activity).getNextStartedActivityForResult().intent;
	}

	/** With a crop app installed: the crop the app starts next writes its file and returns; gives that file's path. */
	private String cropAndReturn(Activity activity) throws Exception {
		Intent crop = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		File cropped = writeImage(new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(activity).receiveResult(crop, Activity.RESULT_OK, new Intent());
		return cropped.getAbsolutePath();
	}

	/** Writes a small real JPEG where the camera or the crop step would. */
	private static File writeImage(File file) throws Exception {
		// Creates the parent folders for the camera or crop output path, then writes a 40-by-40
		// image with one red pixel at (5,5) as JPEG.
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		image.setRGB(5, 5, 0xff0000);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/** The phone and PIN steps over HTTP as the app makes them: the session of a not yet signed-up number. */
	private static String preSignupSession(String phone) throws Exception {
		// verifyPhone goes through the phone and PIN steps and returns JSON whose session_token is
		// taken as a string.
		return verifyPhone(phone).get("session_token").getAsString();
	}
}
