package com.alledex.activitiy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;

import com.alledex.AppTestSupport;
import com.alledex.R;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.model.HaduUser;
import com.alledex.webservice.AbstractWebServiceBase;
import com.alledex.webservice.HaduHttpRequest;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * Jobs 5 and 6: sign-up (username check, picture with crop, validation, multipart upload) and
 * contact sync (first run and again from Settings), against the replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class SignUpJobsTest {

	private Application app;
	private String base;

	@Before
	public void setUp() throws Exception {
		AppTestSupport.server();
		app = RuntimeEnvironment.getApplication();
		base = app.getString(R.string.base_url);
	}

	@Test
	public void signUpChecksUsernameTakesCroppedPhotoAndUploads() throws Exception {
		String taken = uniqueName("taken");
		JsonObject other = signUpMember(uniquePhone(), taken);
		HaduPreferences.setSessionToken(preSignupSession(uniquePhone()));
		HaduSignUpActivity activity = Robolectric.buildActivity(HaduSignUpActivity.class).setup().get();
		EditText usernameEt = activity.findViewById(R.id.usernameEt);

		// Availability is asked only after 1000 ms without typing.
		usernameEt.setText(taken);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertNull(usernameEt.getCompoundDrawables()[2]);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		AppTestSupport.waitUntil(() -> usernameEt.getCompoundDrawables()[2] != null);
		assertEquals(R.drawable.cross_icon, resId(usernameEt.getCompoundDrawables()[2]));
		String username = uniqueName("me");
		usernameEt.setText(username);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		AppTestSupport.waitUntil(() -> resId(usernameEt.getCompoundDrawables()[2]) == R.drawable.tick_icon);

		// Without a picture the validation dialog stops the sign-up.
		((EditText) activity.findViewById(R.id.nameEt)).setText("Sam Tester");
		activity.findViewById(R.id.signUpButton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog alert = (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("alert")).getDialog();
		assertEquals(app.getString(R.string.enter_sign_up_profile_pic_error), shadowOf(alert).getMessage().toString());
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Camera, then the crop step, then the cropped picture shows.
		IntentFilter crop = new IntentFilter("com.android.camera.action.CROP");
		crop.addDataType("image/*");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("com.android.camera", "Crop"), crop);
		activity.findViewById(R.id.profilePicIv).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment chooser = (DialogFragment) activity.getFragmentManager().findFragmentByTag("PicChooserFragment");
		chooser.getDialog().findViewById(R.id.takePhotoButton).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		writeImage(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		Intent cropIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", cropIntent.getAction());
		File cropped = writeImage(cropIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(activity).receiveResult(cropIntent, Activity.RESULT_OK, new Intent());
		assertEquals(cropped.getAbsolutePath(), activity.getImageUrl());
		assertNotNull(((ImageView) activity.findViewById(R.id.profilePicIv)).getDrawable());

		// The multipart sign-up reaches the server, then contact sync starts.
		activity.findViewById(R.id.signUpButton).performClick();
		AppTestSupport.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(HaduContactSyncActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(HaduPreferences.isSignUpCompleted());
		JsonObject found = get(R.string.search_username_url, "query=" + username, other.get("session_token").getAsString())
				.getAsJsonObject("data").getAsJsonArray("usersList").get(0).getAsJsonObject();
		assertEquals(username, found.get("username").getAsString());
		HttpURLConnection image = (HttpURLConnection) new URL(found.get("image").getAsString()).openConnection();
		assertEquals(200, image.getResponseCode());
		HaduUser me = HaduPreferences.getUserData();
		assertEquals(found.get("image").getAsString(), me.getImage());
	}

	// ---------------------------------------------------------------- helpers

	private static String uniquePhone() {
		return "+9198" + String.format("%08d", System.nanoTime() % 100000000L);
	}

	private static String uniqueName(String prefix) {
		return prefix + (System.nanoTime() % 1000000000L);
	}

	private static int resId(Drawable drawable) {
		return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
	}

	/** Writes a small real JPEG where the camera or the crop step would. */
	private static File writeImage(Uri uri) throws Exception {
		File file = new File(uri.getPath());
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
		image.setRGB(5, 5, 0xff0000);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/** The phone and PIN steps over HTTP as the app makes them: the session of a not yet signed-up number. */
	private String preSignupSession(String phone) throws Exception {
		get(R.string.phone_no_verification_url, "phone_number=" + URLEncoder.encode(phone, "UTF-8"), null);
		String pin = AppTestSupport.server().lastSms(phone).replaceAll("[^0-9]", "");
		return get(R.string.pin_verify_url, "phone_number=" + URLEncoder.encode(phone, "UTF-8") + "&verification_code=" + pin, null)
				.getAsJsonObject("data").get("session_token").getAsString();
	}

	/** Signs another member up with the app's multipart request; returns the response's data. */
	private JsonObject signUpMember(String phone, String username) throws Exception {
		HaduHttpRequest request = new HaduHttpRequest();
		request.setUrl(base + app.getString(R.string.signup));
		request.setHeader(preSignupSession(phone));
		HashMap<String, String> fields = new HashMap<>();
		fields.put("username", username);
		fields.put("name", "Other Member");
		fields.put("device_type", "Android");
		request.setStringMap(fields);
		request.setFileMap(new HashMap<>());
		String body = new AbstractWebServiceBase() {
			String post() {
				return executePostRequest(request).getResponse();
			}
		}.post();
		return JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data");
	}

	/** A GET of the app's REST call (URL resource id) with one query parameter; returns the JSON envelope. */
	private JsonObject get(int url, String query, String session) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + app.getString(url) + "?" + query).openConnection();
		if (session != null) {
			c.setRequestProperty("session_token", session);
		}
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
	}
}
