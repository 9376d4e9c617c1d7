package com.alledex.activitiy;

import static com.alledex.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Telephony;
import android.telephony.TelephonyManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import com.alledex.AppTestSupport;
import com.alledex.R;
import com.alledex.app.HaduApp;
import com.alledex.app.HaduPreferences;
import com.alledex.db.HaduUserTableHelper;
import com.alledex.model.HaduUser;
import com.android.internal.telephony.GsmAlphabet;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Arrays;

import backend.HaduServer;

/**
 * The way from the app's start to a signed-in user, against the replacement server: the splash
 * routes, the terms, the phone number, the SMS pin (typed, read from the SMS, resent, wrong) and
 * the push device token.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInJobsTest {

	private Application app;
	private HaduServer server;

	@After
	public void tearDown() throws Exception {
		AppTestSupport.endProcess();
	}

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = AppTestSupport.server();
	}

	/** The launcher routes to the terms, then phone verification, then recent conversations. */
	@Test
	public void splashRoutesBySignInState() throws Exception {
		assertEquals(HaduTosAgreementActivity.class.getName(), launch());
		HaduPreferences.setTosViewedFlag(true);
		HaduPreferences.setSessionToken("not-signed-up");
		assertEquals(HaduVerifyPhoneNoActivity.class.getName(), launch());
		assertEquals("", HaduPreferences.getSessionToken());
		HaduPreferences.setSessionToken("session");
		HaduPreferences.setSignUpCompleted(true);
		assertEquals(HaduNewRecentConversationActivity.class.getName(), launch());
	}

	/** The link opens the full terms; agreeing is remembered and leads to phone verification. */
	@Test
	public void termsLinkAndAgree() {
		HaduTosAgreementActivity tos = Robolectric.setupActivity(HaduTosAgreementActivity.class);
		tos.findViewById(R.id.termsOfServiceLinkTv).performClick();
		Intent terms = shadowOf(app).getNextStartedActivity();
		assertEquals(HaduTermsAndConditionsActivity.class.getName(), terms.getComponent().getClassName());
		Robolectric.buildActivity(HaduTermsAndConditionsActivity.class, terms).setup();
		tos.findViewById(R.id.agreeAndContinueBtn).performClick();
		assertTrue(HaduPreferences.isTosViewed());
		assertEquals(HaduVerifyPhoneNoActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(tos.isFinishing());
	}

	/**
	 * Country from the SIM, the network or the spinner, the three error dialogs, then the
	 * number sent in E.164 and the pin screen opened.
	 */
	@Test
	public void phoneNumberIsCheckedAndSentInE164() throws Exception {
		ShadowTelephonyManager telephony = shadowOf(app.getSystemService(TelephonyManager.class));
		telephony.setSimCountryIso("au");
		HaduVerifyPhoneNoActivity fromSim = Robolectric.setupActivity(HaduVerifyPhoneNoActivity.class);
		assertEquals("Australia", ((Spinner) fromSim.findViewById(R.id.countrySelectSpinner)).getSelectedItem());
		assertEquals("+61", text(fromSim, R.id.phoneCodeEt));
		telephony.setSimCountryIso("");
		telephony.setNetworkCountryIso("bd");
		assertEquals("+880", text(Robolectric.setupActivity(HaduVerifyPhoneNoActivity.class), R.id.phoneCodeEt));

		telephony.setNetworkCountryIso("");
		HaduVerifyPhoneNoActivity screen = Robolectric.setupActivity(HaduVerifyPhoneNoActivity.class);
		assertEquals("", text(screen, R.id.phoneCodeEt));
		screen.findViewById(R.id.saveTv).performClick();
		assertEquals(app.getString(R.string.error_select_country), alert(screen));
		choose(screen, "IN");
		assertEquals("+91", text(screen, R.id.phoneCodeEt));
		screen.findViewById(R.id.saveTv).performClick();
		assertEquals(app.getString(R.string.error_enter_phone_no), alert(screen));
		EditText number = (EditText) screen.findViewById(R.id.phoneNoEt);
		number.setText("12345");
		screen.findViewById(R.id.saveTv).performClick();
		assertEquals(app.getString(R.string.error_enter_valid_phone_no), alert(screen));

		String local = newLocalNumber();
		number.setText(local);
		number.onEditorAction(EditorInfo.IME_ACTION_DONE);
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent pinScreen = shadowOf(app).getNextStartedActivity();
		assertEquals(HaduSMSConfirmationActivity.class.getName(), pinScreen.getComponent().getClassName());
		assertEquals("+91" + local, pinScreen.getStringExtra("e164UserPhoneNoFormat"));
		assertTrue(server.lastSms("+91" + local).startsWith("Your hadu sms pin code is "));
		assertEquals("IN", HaduPreferences.getUserCoutryCode());
		assertEquals("+91", HaduPreferences.getUserCountryPhoneCode());
	}

	/**
	 * A wrong pin shows the server's error, a resend sends a new pin, and the typed pin takes
	 * a new number to sign-up.
	 */
	@Test
	public void typedPinWrongResendAndNewNumber() throws Exception {
		String phone = "+91" + newLocalNumber();
		HaduSMSConfirmationActivity screen = pinScreen(phone);
		EditText pin = (EditText) screen.findViewById(R.id.smsEt);
		pin.setText("0000".equals(pinOf(phone)) ? "1111" : "0000");
		screen.findViewById(R.id.verifyBtn).performClick();
		assertEquals("The verification code is wrong.", alert(screen));

		String firstSms = server.lastSms(phone);
		screen.findViewById(R.id.resendCodeTv).performClick();
		assertEquals(app.getString(R.string.alert_verification_sent_shortly), alert(screen));
		assertNotEquals(firstSms, server.lastSms(phone));

		pin.setText(pinOf(phone));
		screen.findViewById(R.id.verifyBtn).performClick();
		Intent next = nextActivity();
		assertEquals(HaduSignUpActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(HaduPreferences.getSessionToken().isEmpty());
		assertFalse(HaduPreferences.isSignUpCompleted());
	}

	/**
	 * The pin read from the incoming SMS is verified by itself; a member goes to contact
	 * sync with session, user and websocket endpoint stored, the previous user's contacts wiped.
	 */
	@Test
	public void pinFromSmsSignsMemberIn() throws Exception {
		String phone = "+91" + newLocalNumber();
		String username = signUpOverHttp(phone);
		HaduPreferences.setUserData(new Gson().fromJson("{\"username\":\"previous\"}", HaduUser.class));
		HaduApp.getSharedApplication().getDatabaseHelper().getUserDao()
				.create(new Gson().fromJson("{\"username\":\"previousContact\"}", HaduUser.class));
		HaduSMSConfirmationActivity screen = pinScreen(phone);

		Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION);
		sms.putExtra("pdus", new Object[] { deliverPdu("+15550001111", server.lastSms(phone)) });
		sms.putExtra("format", "3gpp");
		app.sendBroadcast(sms);
		Intent next = nextActivity();

		assertEquals(pinOf(phone), text(screen, R.id.smsEt));
		assertEquals(HaduContactSyncActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(username, HaduPreferences.getUserData().getUsername());
		assertFalse(HaduPreferences.getSessionToken().isEmpty());
		assertFalse(HaduPreferences.getWebSocketUID().isEmpty());
		assertTrue(HaduPreferences.isSignUpCompleted());
		assertTrue(HaduUserTableHelper.getAllUsers().isEmpty());
	}

	/** The push registration id, ready at pin verification, reaches the server. */
	@Test
	public void deviceTokenReachesServerAtPinVerification() throws Exception {
		String phone = "+91" + newLocalNumber();
		signUpOverHttp(phone);
		HaduSMSConfirmationActivity screen = pinScreen(phone);
		waitUntil(() -> !HaduPreferences.getRegistrationId(app).isEmpty());
		((EditText) screen.findViewById(R.id.smsEt)).setText(pinOf(phone));
		screen.findViewById(R.id.verifyBtn).performClick();
		waitUntil(() -> server.deviceToken(phone) != null);
		assertEquals(HaduPreferences.getRegistrationId(app), server.deviceToken(phone));
	}

	// ---------------------------------------------------------------- helpers

	/** Starts the manifest's launcher activity and returns the class of the screen it routes to. */
	private String launch() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(HaduSplashScreenActivity.class.getName(), launch.getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(HaduSplashScreenActivity.class, launch).setup().get();
		waitUntil(splash::isFinishing);
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	private Intent nextActivity() throws Exception {
		waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		return shadowOf(app).getNextStartedActivity();
	}

	/** An Indian mobile number, different on each call. */
	private static String newLocalNumber() {
		return "98" + String.format("%08d", System.nanoTime() % 100000000L);
	}

	private static String text(Activity activity, int id) {
		return ((EditText) activity.findViewById(id)).getText().toString();
	}

	private static void choose(HaduVerifyPhoneNoActivity screen, String iso) {
		int position = Arrays.asList(screen.getResources().getStringArray(R.array.country_iso_code)).indexOf(iso);
		((Spinner) screen.findViewById(R.id.countrySelectSpinner)).setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the app's alert on the activity, presses OK and returns the alert's message. */
	private static String alert(Activity activity) throws Exception {
		waitUntil(() -> activity.getFragmentManager().findFragmentByTag("alert") != null);
		AlertDialog dialog = (AlertDialog) ((DialogFragment) activity.getFragmentManager()
				.findFragmentByTag("alert")).getDialog();
		String message = shadowOf(dialog).getMessage().toString();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return message;
	}

	/** Has the server send a pin to the number, as the phone screen does, and opens the pin screen. */
	private HaduSMSConfirmationActivity pinScreen(String phone) throws Exception {
		AppTestSupport.call("phone_no_verification?phone_number=" + URLEncoder.encode(phone, "UTF-8"), null, null);
		Intent intent = new Intent(app, HaduSMSConfirmationActivity.class).putExtra("e164UserPhoneNoFormat", phone);
		return Robolectric.buildActivity(HaduSMSConfirmationActivity.class, intent).setup().get();
	}

	private String pinOf(String phone) {
		return server.lastSms(phone).replaceAll("\\D", "");
	}

	/** Signs the number up on the server as the app's screens do; returns the username. */
	private static String signUpOverHttp(String phone) throws Exception {
		String username = "u" + phone.substring(phone.length() - 9);
		AppTestSupport.signUp(phone, username, "Member");
		return username;
	}

	/** A GSM SMS-DELIVER PDU from the sender with the text, as the radio hands it to Android. */
	private static byte[] deliverPdu(String from, String text) throws Exception {
		ByteArrayOutputStream pdu = new ByteArrayOutputStream();
		String digits = from.replace("+", "");
		pdu.write(0x00); // no SMSC address
		pdu.write(0x04); // SMS-DELIVER
		pdu.write(digits.length());
		pdu.write(0x91); // international number
		for (int i = 0; i < digits.length(); i += 2) {
			int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
			pdu.write(high << 4 | (digits.charAt(i) - '0'));
		}
		pdu.write(0x00); // protocol id
		pdu.write(0x00); // GSM 7-bit
		pdu.write(new byte[] { 0x42, 0x10, 0x51, 0x21, 0x43, 0x65, 0x00 }); // 2024-01-15 12:34:56
		pdu.write(GsmAlphabet.stringToGsm7BitPacked(text)); // septet count, then the packed text
		return pdu.toByteArray();
	}
}
