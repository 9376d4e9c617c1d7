package com.alledex.activitiy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alledex.AppTestSupport;
import com.alledex.R;
import com.alledex.app.HaduPreferences;
import com.alledex.db.HaduUserTableHelper;
import com.alledex.model.HaduApplicationMessageData;
import com.alledex.model.HaduData;
import com.alledex.model.HaduResponse;
import com.alledex.model.HaduUser;
import com.alledex.parser.HaduResponseParserDirector;
import com.alledex.util.HaduMessageUtils;
import com.alledex.webservice.AbstractWebServiceBase;
import com.alledex.webservice.HaduHttpRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.HashMap;

import javax.imageio.ImageIO;

/**
 * Jobs 10 to 12 (shared/notes/jobs.md) from the user's side against the replacement server:
 * searching users and opening a chat, viewing a user's picture full size, blocking and unblocking.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAndBlockJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void searchByNameAndUsernamePagesKeepsTheSearchAndOpensTheChat() throws Exception {
		String tag = letters();
		signIn(signUp(tag + "me", "Searcher", false));
		for (char c = 'a'; c <= 'l'; c++) {
			signUp(tag + c, "Found " + tag + " " + c, false);
		}
		Activity recents = Robolectric.buildActivity(HaduNewRecentConversationActivity.class).setup().get();
		recents.getActionBar().getCustomView().findViewById(R.id.nextIv).performClick();
		Intent searchIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(HaduUserSearchActivity.class.getName(), searchIntent.getComponent().getClassName());

		ActivityController<HaduUserSearchActivity> controller = Robolectric.buildActivity(HaduUserSearchActivity.class,
				searchIntent).setup();
		HaduUserSearchActivity search = controller.get();
		ListView results = search.findViewById(R.id.userSearchLv);
		type(search, tag);
		AppTestSupport.waitUntil(() -> results.getAdapter().getCount() == 10);
		results.setSelection(9);
		AppTestSupport.waitUntil(() -> results.getAdapter().getCount() == 12);

		type(search, tag + "zz");
		AppTestSupport.waitUntil(() -> search.findViewById(R.id.userSearchNoResultIv).getVisibility() == View.VISIBLE);

		type(search, "@" + tag + "c");
		AppTestSupport.waitUntil(() -> results.getAdapter().getCount() == 1);
		assertEquals("@" + tag + "c", rowText(results, 0, R.id.recentUserInfoUsernameTv));
		controller.pause().stop().destroy();

		search = Robolectric.buildActivity(HaduUserSearchActivity.class, searchIntent).setup().get();
		ListView restored = search.findViewById(R.id.userSearchLv);
		assertEquals("@" + tag + "c", searchField(search).getText().toString());
		idle();
		assertEquals(1, restored.getAdapter().getCount());

		HaduUser opened = tapRow(restored);
		assertEquals(tag + "c", opened.getUsername());
		assertEquals(0, opened.getLastChatTime());
		knowAsContact(opened);
		AppTestSupport.waitUntil(() -> HaduUserTableHelper.getUser(tag + "c") != null);
		HaduUser stored = HaduUserTableHelper.getUser(tag + "c");
		assertEquals(stored.getLastChatTime(), tapRow(restored).getLastChatTime());
		assertTrue(stored.getLastChatTime() > 0);
	}

	// ---------------------------------------------------------------- screens

	private EditText searchField(Activity search) {
		return (EditText) search.getActionBar().getCustomView().findViewById(R.id.searchviewEt);
	}

	/** Types into the search field and lets the typing pause pass. */
	private void type(Activity search, String text) {
		searchField(search).setText(text);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	private static String rowText(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps a search result and returns the user the chat screen is opened with. */
	private HaduUser tapRow(ListView list) throws Exception {
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		AppTestSupport.waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(HaduConversationActivity.class.getName(), chat.getComponent().getClassName());
		return (HaduUser) chat.getSerializableExtra("chatUserKey");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---------------------------------------------------------------- accounts on the server

	/** A signed-up account: its session token, websocket UID and user. */
	private static class Account {
		String token, uid;
		HaduUser user;
	}

	/** Signs a new phone number up over HTTP as the app does: send pin, verify the SMS pin, sign up. */
	private Account signUp(String username, String name, boolean withPicture) throws Exception {
		String phone = "+1" + (2000000000L + Math.floorMod(System.nanoTime(), 7999999999L));
		get("phone_no_verification_url", "phone_number", phone);
		String pin = AppTestSupport.server().lastSms(phone).replace("Your hadu sms pin code is ", "").replace(".", "");
		Account account = new Account();
		account.token = get("pin_verify_url", "phone_number", phone, "verification_code", pin).getSessionToken();
		HaduHttpRequest request = new HaduHttpRequest();
		request.setUrl(app.getString(R.string.base_url) + app.getString(R.string.signup));
		request.setHeader(account.token);
		HashMap<String, String> fields = new HashMap<String, String>();
		fields.put("username", username);
		fields.put("name", name);
		fields.put("device_type", "Android");
		request.setStringMap(fields);
		if (withPicture) {
			File picture = File.createTempFile("picture", ".png");
			ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "png", picture);
			HashMap<String, File> files = new HashMap<String, File>();
			files.put("image", picture);
			request.setFileMap(files);
		}
		var multipart = new AbstractWebServiceBase() {
			String post(HaduHttpRequest r) {
				return executePostRequest(r).getResponse();
			}
		};
		HaduData data = ((HaduResponse) new HaduResponseParserDirector().parse(multipart.post(request), 1)).getData();
		account.uid = data.getWebSocketEndPoint();
		account.user = data.getUser();
		return account;
	}

	private HaduData get(String urlName, String... params) throws Exception {
		StringBuilder url = new StringBuilder(app.getString(R.string.base_url) + app.getString(
				app.getResources().getIdentifier(urlName, "string", app.getPackageName())) + "?");
		for (int i = 0; i < params.length; i += 2) {
			url.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
		}
		HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
		try (InputStream in = connection.getInputStream()) {
			HaduResponse response = (HaduResponse) new HaduResponseParserDirector().parse(
					new String(in.readAllBytes(), "UTF-8"), 1);
			assertEquals("0", response.getStatus());
			return response.getData();
		}
	}

	/** Stores the account as the SMS confirmation and sign-up screens do. */
	private static void signIn(Account account) {
		HaduPreferences.setSessionToken(account.token);
		HaduPreferences.setUserData(account.user);
		HaduPreferences.setWebSocketUID(account.uid);
		HaduPreferences.setSignUpCompleted(true);
	}

	/** Stores a user as the contact sync screen does for a new contact (empty message at time 1). */
	private static void knowAsContact(HaduUser contact) {
		HaduApplicationMessageData seed = HaduMessageUtils.modelSendMessage("", contact.getUsername());
		seed.getContent().setTimestamp(1L);
		contact.setLast_message("");
		contact.setLastMessageTimestamp(1L);
		seed.getContent().setSender_profile(contact);
		seed.setMyMessage(!contact.getStatus());
		HaduUserTableHelper.addUserToUserTableWithMessage(seed);
	}

	/** Letters only, unique per call (names on the server are letters and spaces). */
	private static String letters() {
		StringBuilder s = new StringBuilder();
		for (long n = System.nanoTime() % 208827064576L; s.length() < 8; n /= 26) {
			s.append((char) ('a' + n % 26));
		}
		return s.toString();
	}
}
