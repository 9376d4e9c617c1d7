/*
 * Drives the settings screen under Robolectric against the server. Each test signs a fresh user up
 * on the server and into the app, then opens a settings row. Most rows are followed into the
 * details activity they start; the username and share rows act on the settings screen itself. The
 * test then taps views and alert dialogs and checks preferences, local tables, started intents and
 * server responses. Every tap is followed by idling the main looper so posted UI work has run.
 * Work that ends off the main thread is awaited with AppTestSupport.waitUntil. Alerts are always
 * looked up by the fragment tag "alert".
 */
package com.alledex.activitiy;

import static com.alledex.AppTestSupport.newPhone;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.alledex.AppTestSupport;
import com.alledex.R;
import com.alledex.app.HaduPreferences;
import com.alledex.db.HaduMessageTableHelper;
import com.alledex.db.HaduUserTableHelper;
import com.alledex.fragment.HaduProfilePicEditFragment;
import com.alledex.manager.HaduNotificationManager;
import com.alledex.model.HaduApplicationMessageData;
import com.alledex.model.HaduMessageDraftListData;
import com.alledex.model.HaduUser;
import com.alledex.ui.view.HaduNotificationView;
import com.alledex.util.HaduMessageUtils;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

/**
 * The settings screen's features (contact sync excepted), each run
 * from HaduSettingsActivity through the app's own screens against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {

	/**
	 * The Robolectric application, used for string resources, system services, the package manager
	 * shadow and the queue of activities started through it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		// JUnit runs this after every test, whether the test passed or failed.
		AppTestSupport.endProcess();
	}

	@Test
	public void changeNameValidatesThenSavesOnServerAndCloses() throws Exception {
		signIn("Ann Old");
		// The name field starts filled with the signed-in user's name, so saving at once sends the
		// same name and gets the same-name alert; OK on that alert finishes the screen.
		Activity unchanged = openDetails(0);
		assertEquals("Ann Old", ((TextView) unchanged.findViewById(R.id.nameEt)).getText().toString());
		clickSave(unchanged);
		assertEquals(app.getString(R.string.edit_name_with_old_name), alertMessage(unchanged));
		clickAlertOk(unchanged);
		assertTrue(unchanged.isFinishing());

		Activity details = openDetails(0);
		TextView nameEt = (TextView) details.findViewById(R.id.nameEt);

		// A name of only spaces counts as empty: the sign-up name error shows and, after OK, the
		// screen stays open for another try.
		nameEt.setText("  ");
		clickSave(details);
		assertEquals(app.getString(R.string.enter_sign_up_name_error), alertMessage(details));
		clickAlertOk(details);
		assertFalse(details.isFinishing());

		nameEt.setText("Ann New");
		clickSave(details);
		// The rename is saved through the server, so the finish is polled for instead of asserted
		// after one idle. The stored user is then read back to show the new name was also kept
		// locally.
		AppTestSupport.waitUntil(details::isFinishing);
		assertEquals("Ann New", HaduPreferences.getUserData().getName());
	}

	@Test
	public void usernameDialogShowsCopiesAndShares() throws Exception {
		String username = signIn("Bo Name").getUsername();
		Activity settings = openSettings();
		clickRow(settings, 1);
		// Row 1 opens no details activity; it shows a dialog fragment tagged "username_fragment"
		// on the settings screen itself.
		DialogFragment dialog = (DialogFragment) settings.getFragmentManager().findFragmentByTag("username_fragment");
		View view = dialog.getView();
		assertEquals(username, ((TextView) view.findViewById(R.id.nametv)).getText().toString());
		view.findViewById(R.id.copyButton).performClick();
		idle();
		// The copy button must leave the username as the first item of the primary clip.
		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(username, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// An app answering ACTION_SEND for text/plain is registered before the share tap, so the
		// share has a target. The row is then tapped again and its dialog looked up anew by tag.
		addApp("Share", Intent.ACTION_SEND, "text/plain");
		clickRow(settings, 1);
		settings.getFragmentManager().findFragmentByTag("username_fragment").getView()
				.findViewById(R.id.tellAFriendButton).performClick();
		// Expected text: the tell_a_friend_text_username format filled with the username in single
		// quotes and the website link string.
		assertEquals(String.format(app.getString(R.string.tell_a_friend_text_username), "'" + username + "'",
				app.getString(R.string.hadu_link_to_website)), sharedText(settings));
	}

	@Test
	public void changeProfilePictureFromGalleryCropsUploadsAndCloses() throws Exception {
		signIn("Cy Pic");
		// The image before the change, kept to prove the upload replaced it.
		String oldImage = HaduPreferences.getUserData().getImage();
		Activity details = openDetails(2);
		ShadowActivity shadow = shadowOf(details);

		// Saving before any picture is chosen gives the no-change alert instead of a request.
		clickSave(details);
		assertEquals(app.getString(R.string.no_change_in_profile_picture), alertMessage(details));
		clickAlertOk(details);

		// The picked picture's bytes are served for this content URI by the shadow content
		// resolver. The registered crop app makes the gallery result lead on to a crop request.
		Uri picked = Uri.parse("content://media/external/images/media/7");
		byte[] png = png(8);
		shadowOf(app.getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(png));
		addApp("Crop", "com.android.camera.action.CROP", "image/*");
		details.findViewById(R.id.galleryIv).performClick();
		// Each getNextStartedActivityForResult call takes the next request the details screen
		// made. Feeding the picked URI back through receiveResult makes the app start the crop.
		Intent gallery = shadow.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		Intent crop = shadow.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop intent's EXTRA_OUTPUT names the file the app reads back. A 4-pixel PNG is
		// written there, unlike the 8-pixel one picked, so the final download comparison shows the
		// cropped bytes were uploaded, not the picked ones.
		File cropped = new File(((Uri) crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		byte[] croppedPng = png(4);
		try (FileOutputStream out = new FileOutputStream(cropped)) {
			out.write(croppedPng);
		}
		shadow.receiveResult(crop, Activity.RESULT_OK, new Intent());

		clickSave(details);
		// The upload is asynchronous; the success alert only appears once the server has answered.
		AppTestSupport.waitUntil(() -> alertMessage(details) != null);
		assertEquals(app.getString(R.string.profile_pic_updated_successfully), alertMessage(details));
		clickAlertOk(details);
		assertTrue(details.isFinishing());
		String newImage = HaduPreferences.getUserData().getImage();
		assertNotEquals(oldImage, newImage);
		// The stored image URL is fetched over HTTP and must hold exactly the cropped PNG bytes.
		assertArrayEquals(croppedPng, httpGet(newImage));
	}

	@Test
	public void cameraPictureIsUsedUncroppedWhenNoAppCanCrop() throws Exception {
		// No crop app is registered here, so after the camera result no further request is
		// started. The fragment keeps the camera's own file path as its image.
		signIn("Cy Cam");
		Activity details = openDetails(2);
		details.findViewById(R.id.cameraIv).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(details).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		File photo = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Writes the picture where the camera intent asked the camera to save it.
		Files.write(photo.toPath(), png(8));
		// The camera result carries no data intent; the picture is found through the output file
		// named in the request.
		shadowOf(details).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertNull(shadowOf(details).getNextStartedActivityForResult());
		HaduProfilePicEditFragment fragment = (HaduProfilePicEditFragment) details.getFragmentManager()
				.findFragmentById(R.id.settingsContainer);
		assertEquals(photo.getAbsolutePath(), fragment.getImageUrl());
	}

	@Test
	public void clearAllConversationsEmptiesMessagesAfterConfirming() throws Exception {
		signIn("Di Clear");
		HaduUser friend = AppTestSupport.user(signUp(newPhone(), "Fay Friend"));
		// The message is modelled as one sent to the friend, given a timestamp and the friend as
		// sender. It is then stored through addUserToUserTableWithMessage, which here leaves
		// exactly one message.
		HaduApplicationMessageData message = HaduMessageUtils.modelSendMessage("See you at six", friend.getUsername());
		message.getContent().setTimestamp(1000L);
		message.getContent().setSender_profile(friend);
		HaduUserTableHelper.addUserToUserTableWithMessage(message);
		assertEquals(1, HaduMessageTableHelper.getAllMessages().size());
		// A saved draft, so the test can show that clearing also removes drafts and not just
		// messages.
		HaduMessageDraftListData drafts = new HaduMessageDraftListData();
		drafts.addDraft(friend.getUsername(), "half a thought");
		HaduPreferences.setMessageDraftData(drafts);

		Activity details = openDetails(3);
		assertNotNull(HaduPreferences.getMessageDraftData()); // only clearing drops the draft
		// The clear button first shows a confirmation; idling lets that dialog appear before OK is
		// pressed.
		details.findViewById(R.id.clearButton).performClick();
		idle();
		clickAlertOk(details);
		// Clearing ends with the conversations_cleared alert; waiting on its exact text also
		// avoids reading the earlier confirmation.
		AppTestSupport.waitUntil(() -> app.getString(R.string.conversations_cleared).equals(alertMessage(details)));
		assertEquals(0, HaduMessageTableHelper.getAllMessages().size());
		// The friend stays in the user table, but the friend's last message is emptied.
		assertEquals("", HaduUserTableHelper.getUser(friend.getUsername()).getLast_message());
		assertNull(HaduPreferences.getMessageDraftData());
	}

	@Test
	public void notificationSettingsAreKeptAndUsedByTheBanner() throws Exception {
		signIn("Ed Alerts");
		HaduUser friend = AppTestSupport.user(signUp(newPhone(), "Gus Friend"));
		Activity details = openDetails(5);
		Vibrator vibrator = (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);

		// With the default preferences, an incoming alert both attaches the banner view to a
		// parent and starts vibrating.
		alertFrom(friend);
		assertNotNull(HaduNotificationView.getInstance().getParent());
		assertTrue(shadowOf(vibrator).isVibrating());
		HaduNotificationManager.getInstance().closeNotificationBanner();
		// Advancing the main looper's clock by one second lets the delayed banner removal run,
		// after which the view has no parent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(HaduNotificationView.getInstance().getParent());

		// Tapping the banner radio button and the vibrate label turns both off; the sound setting
		// is left on.
		details.findViewById(R.id.bannerRadioButton).performClick();
		details.findViewById(R.id.vibrateTv).performClick();
		assertFalse(HaduPreferences.getNotificationPreference().isBannerNotification());
		assertFalse(HaduPreferences.getNotificationPreference().isVibrateNotification());
		assertTrue(HaduPreferences.getNotificationPreference().isSoundNotification());

		// With banner and vibration off, the same alert neither attaches the banner nor vibrates.
		alertFrom(friend);
		assertNull(HaduNotificationView.getInstance().getParent());
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void tellAFriendSharesTextWithUsername() throws Exception {
		String username = signIn("Flo Share").getUsername();
		addApp("Share", Intent.ACTION_SEND, "text/plain");
		Activity settings = openSettings();
		clickRow(settings, 6);
		// Row 6 starts the share chooser directly from the settings screen, using the
		// tell_a_friend_text format rather than the username dialog's one.
		assertEquals(String.format(app.getString(R.string.tell_a_friend_text), "'" + username + "'",
				app.getString(R.string.hadu_link_to_website)), sharedText(settings));
	}

	@Test
	public void deleteAccountAfterReverifyingPhoneClearsDataAndRestartsVerification() throws Exception {
		String phone = newPhone();
		HaduUser user = signIn(phone, "Hal Delete");
		String token = HaduPreferences.getSessionToken();
		Activity details = openDetails(7);

		Spinner countries = (Spinner) details.findViewById(R.id.countrySelectSpinner);
		// The country spinner is set by the position of "IN" in the country_iso_code array.
		// substring(3) then drops the first three characters of the stored number, the part the
		// country selection supplies.
		countries.setSelection(Arrays.asList(app.getResources().getStringArray(R.array.country_iso_code)).indexOf("IN"));
		idle();
		((TextView) details.findViewById(R.id.phoneNoEt)).setText(phone.substring(3));
		details.findViewById(R.id.saveTv).performClick();
		// The delete button only appears once the typed number has been accepted as the account's
		// own.
		AppTestSupport.waitUntil(() -> details.findViewById(R.id.deleteAccountBtn) != null);

		details.findViewById(R.id.deleteAccountBtn).performClick();
		idle();
		// OK on the delete confirmation deletes the account. The app then starts phone
		// verification through the application, so the application's queue is polled.
		clickAlertOk(details);
		AppTestSupport.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(HaduVerifyPhoneNoActivity.class.getName(), next.getComponent().getClassName());
		assertNull(HaduPreferences.getSessionToken());
		assertNull(HaduPreferences.getUserData());
		assertFalse(HaduPreferences.isSignUpCompleted());
		assertEquals(0, HaduUserTableHelper.getAllUsers().size());
		// The old session token now gets HTTP 401 from the token URL, so the session was ended on
		// the server as well as locally.
		assertEquals(401, httpStatus(app.getString(R.string.base_url) + app.getString(R.string.ws_token_url), token));
		assertNull(HaduUserTableHelper.getUser(user.getUsername()));
	}

	@Test
	public void deleteAccountNeedsACountryAndTheAccountsOwnNumber() throws Exception {
		signIn("Ida Keep");
		// Without a country, saving stops at the select-country alert before any request. With IN
		// chosen, a number not belonging to the account gets the server's mismatch message, no
		// delete button and no sign-out.
		Activity details = openDetails(7);
		((TextView) details.findViewById(R.id.phoneNoEt)).setText("9812345678");
		details.findViewById(R.id.saveTv).performClick();
		idle();
		assertEquals(app.getString(R.string.error_select_country), alertMessage(details));
		clickAlertOk(details);

		Spinner countries = (Spinner) details.findViewById(R.id.countrySelectSpinner);
		countries.setSelection(Arrays.asList(app.getResources().getStringArray(R.array.country_iso_code)).indexOf("IN"));
		idle();
		details.findViewById(R.id.saveTv).performClick();
		AppTestSupport.waitUntil(() -> alertMessage(details) != null);
		assertEquals("This phone number does not match your account.", alertMessage(details));
		assertNull(details.findViewById(R.id.deleteAccountBtn));
		assertTrue(HaduPreferences.isSignUpCompleted());
	}

	// ---------------------------------------------------------------- the app's screens

	private Activity openSettings() {
		return Robolectric.buildActivity(HaduSettingsActivity.class).setup().get();
	}

	/** Taps the settings row and follows it to the details screen it opens. */
	private Activity openDetails(int row) {
		// Builds a fresh settings screen for each call, so every details screen is reached from a
		// clean list.
		Activity settings = openSettings();
		clickRow(settings, row);
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The started intent carries the tapped row index as "selected_settings"; for example, row
		// 7 gives 7.
		assertEquals(row, intent.getIntExtra("selected_settings", -1));
		// The empty loop drains all start-for-result requests queued so far.
		while (shadowOf(app).getNextStartedActivityForResult() != null) {
			// drops the starts so far: tests look only at the details screen's own requests
		}
		// The details activity is built from the same intent, so it reads the row index the
		// settings screen put in.
		Activity details = Robolectric.buildActivity(HaduSettingsDetailsActivity.class, intent).setup().get();
		idle();
		return details;
	}

	private void clickRow(Activity settings, int row) {
		android.widget.ListView list = (android.widget.ListView) settings.findViewById(R.id.settingsListView);
		// populateItems lays out the list's child views, without which getChildAt(row) would have
		// nothing to click.
		shadowOf(list).populateItems();
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		idle();
	}

	private void clickSave(Activity activity) {
		// The save control is the nextIvParentRl view inside the action bar's custom view.
		activity.getActionBar().getCustomView().findViewById(R.id.nextIvParentRl).performClick();
		idle();
	}

	/**
	 * Returns null while there is no alert fragment, no dialog yet or no message view, which lets
	 * waitUntil poll on it.
	 */
	private String alertMessage(Activity activity) {
		Fragment alert = activity.getFragmentManager().findFragmentByTag("alert");
		if (alert == null || ((DialogFragment) alert).getDialog() == null) {
			return null;
		}
		TextView message = (TextView) ((DialogFragment) alert).getDialog().findViewById(android.R.id.message);
		return message == null ? null : message.getText().toString();
	}

	private void clickAlertOk(Activity activity) {
		// Expects an alert to be showing; presses its positive button and lets the result run.
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("alert")).getDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** A message from the friend reaches the alerts the way the message store hands it on. */
	private void alertFrom(HaduUser friend) {
		HaduApplicationMessageData message = HaduMessageUtils.modelSendMessage("Hi", friend.getUsername());
		message.getContent().setSender_profile(friend);
		HaduNotificationManager.getInstance().showNotification(message);
		idle();
	}

	/** Another installed app with an activity taking the action for the data type. */
	private void addApp(String name, String action, String type) throws Exception {
		// All added apps share one made-up package, told apart by class name. The DEFAULT category
		// is added because implicit activity starts only match filters that have it.
		ComponentName component = new ComponentName("com.example.other", "com.example.other." + name);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType(type);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
	}

	private String sharedText(Activity activity) {
		// The share is wrapped in ACTION_CHOOSER, with the ACTION_SEND intent in EXTRA_INTENT; its
		// EXTRA_TEXT is returned.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static void idle() {
		// Runs only tasks already due on the main looper; it does not move the clock, unlike
		// idleFor.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---------------------------------------------------------------- a signed-in user

	private HaduUser signIn(String name) throws Exception {
		return signIn(newPhone(), name);
	}

	/** Signs a new user up on the server and in on the app, as the app does; returns the user. */
	private HaduUser signIn(String phone, String name) throws Exception {
		JsonObject data = signUp(phone, name);
		AppTestSupport.signIn(data);
		return AppTestSupport.user(data);
	}

	/** A new user on the server with a unique username. */
	private static JsonObject signUp(String phone, String name) throws Exception {
		// The username is "u" plus the absolute nanoTime in base 36; for example, 1295 gives
		// "uzz".
		return AppTestSupport.signUp(phone, "u" + Long.toString(Math.abs(System.nanoTime()), 36), name);
	}

	private static byte[] httpGet(String url) throws Exception {
		// A plain GET with no session header; the whole body is read into memory.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = connection.getInputStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			return bytes.toByteArray();
		}
	}

	private static int httpStatus(String url, String session) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		// The session goes in a "session_token" request header; getResponseCode sends the request
		// and returns the status.
		connection.setRequestProperty("session_token", session);
		return connection.getResponseCode();
	}

	/** A small real PNG, as a picked gallery picture. */
	private static byte[] png(int size) throws Exception {
		// A size-by-size black RGB image with one red pixel at (3,3), written as PNG. It needs a
		// size of at least 4, and both 4 and 8 are used.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB);
		image.setRGB(3, 3, 0xff0000);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		javax.imageio.ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
