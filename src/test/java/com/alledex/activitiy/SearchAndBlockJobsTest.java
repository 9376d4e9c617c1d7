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
import com.alledex.AppTestSupport.Peer;
import com.alledex.R;
import com.alledex.db.HaduUserTableHelper;
import com.alledex.model.HaduApplicationMessageData;
import com.alledex.model.HaduResponse;
import com.alledex.model.HaduUser;
import com.alledex.parser.HaduResponseParserDirector;
import com.alledex.socketimpl.HaduWebSocketConnection;
import com.alledex.util.HaduMessageUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * From the user's side against the replacement server:
 * searching users and opening a chat, viewing a user's picture full size, blocking and unblocking.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAndBlockJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() throws Exception {
		AppTestSupport.endProcess();
	}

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
		HaduUserSearchActivity searching = controller.get();
		ListView results = searching.findViewById(R.id.userSearchLv);
		type(searching, tag);
		AppTestSupport.waitUntil(() -> results.getAdapter().getCount() == 10);
		results.setSelection(9);
		AppTestSupport.waitUntil(() -> results.getAdapter().getCount() == 12);

		type(searching, tag + "zz");
		AppTestSupport.waitUntil(() -> searching.findViewById(R.id.userSearchNoResultIv).getVisibility() == View.VISIBLE);

		type(searching, "@" + tag + "c");
		AppTestSupport.waitUntil(() -> results.getAdapter().getCount() == 1);
		assertEquals("@" + tag + "c", rowText(results, 0, R.id.recentUserInfoUsernameTv));
		controller.pause().stop().destroy();

		Activity search = Robolectric.buildActivity(HaduUserSearchActivity.class, searchIntent).setup().get();
		ListView restored = search.findViewById(R.id.userSearchLv);
		assertEquals("@" + tag + "c", searchField(search).getText().toString());
		idle();
		assertEquals(1, restored.getAdapter().getCount());

		HaduUser opened = tapRow(restored);
		assertEquals(tag + "c", opened.getUsername());
		assertEquals(0L, opened.getLastMessageTimestamp());
		knowAsContact(opened);
		AppTestSupport.waitUntil(() -> HaduUserTableHelper.getUser(tag + "c") != null);
		HaduUser stored = HaduUserTableHelper.getUser(tag + "c");
		assertEquals(1L, stored.getLastMessageTimestamp());
		assertEquals(1L, tapRow(restored).getLastMessageTimestamp());
	}

	@Test
	public void tappingAnAvatarShowsThatUsersPictureFullSize() throws Exception {
		String tag = letters();
		Account me = signUp(tag + "me", "Viewer", false);
		signIn(me);
		Account friend = signUp(tag + "f", "Friend " + tag, true);
		sendAs(friend, me.user.getUsername(), "look at my picture");

		Activity recents = Robolectric.buildActivity(HaduNewRecentConversationActivity.class).setup().get();
		ListView recentList = recents.findViewById(R.id.recentConversationLv);
		// The list reloads the new sender from the database 150 ms after the message, so the clock moves on too.
		AppTestSupport.waitUntil(() -> later(150) && avatarOf(recentList, R.id.recentUserIv, friend.user) != null);
		assertShowsPicture(tapAvatar(recentList, R.id.recentUserIv, friend.user), friend);

		HaduUser contact = HaduUserTableHelper.getUser(friend.user.getUsername());
		Activity chat = Robolectric.buildActivity(HaduConversationActivity.class, chatWith(contact)).setup().get();
		ListView messages = chat.findViewById(R.id.conversationLv);
		AppTestSupport.waitUntil(() -> messages.getChildCount() == 1);
		assertShowsPicture(tapAvatar(messages, R.id.conversationCellChatUserImageIv, null), friend);

		Activity search = Robolectric.buildActivity(HaduUserSearchActivity.class).setup().get();
		ListView results = search.findViewById(R.id.userSearchLv);
		type(search, "@" + contact.getUsername());
		AppTestSupport.waitUntil(() -> results.getChildCount() == 1);
		assertShowsPicture(tapAvatar(results, R.id.recentUserIv, contact), friend);
	}

	@Test
	public void blockingFromTheChatMenuRefusesSendingUntilUnblocked() throws Exception {
		String tag = letters();
		Account me = signUp(tag + "me", "Blocker", false);
		signIn(me);
		Account blocked = signUp(tag + "b", "Blocked " + tag, false);
		HaduUser contact = syncContacts(me, blocked).get(0);
		knowAsContact(contact);
		AppTestSupport.waitUntil(() -> HaduUserTableHelper.getUser(contact.getUsername()) != null);

		HaduUser stored = HaduUserTableHelper.getUser(contact.getUsername());
		ActivityController<HaduConversationActivity> controller = Robolectric.buildActivity(
				HaduConversationActivity.class, chatWith(stored)).setup();
		HaduConversationActivity chat = controller.get();
		assertTrue(shadowOf(chat).getOptionsMenu().findItem(R.id.blockSettings).isVisible());
		shadowOf(chat).clickMenuItem(R.id.blockSettings);
		idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitUntil(() -> dialogSays(chat.getString(R.string.block_success, contact.getUsername())));
		assertFalse(shadowOf(chat).getOptionsMenu().findItem(R.id.blockSettings).isVisible());
		assertTrue(shadowOf(chat).getOptionsMenu().findItem(R.id.unblockSettings).isVisible());
		AppTestSupport.waitUntil(() -> HaduUserTableHelper.getUser(contact.getUsername()).isIs_blocked());
		assertTrue(syncContacts(me, blocked).get(0).isIs_blocked());
		controller.pause().stop().destroy();

		// The chat opened again with the user as first read still knows the block.
		HaduConversationActivity reopened = Robolectric.buildActivity(HaduConversationActivity.class,
				chatWith(stored)).setup().get();
		AppTestSupport.waitUntil(() -> shadowOf(reopened).getOptionsMenu().findItem(R.id.unblockSettings).isVisible());
		EditText compose = reopened.findViewById(R.id.composeEt);
		compose.setText("hello");
		reopened.findViewById(R.id.composeSendBtn).performClick();
		idle();
		assertTrue(dialogSays(reopened.getString(R.string.please_unblock_user)));
		assertEquals("hello", compose.getText().toString());

		shadowOf(reopened).clickMenuItem(R.id.unblockSettings);
		AppTestSupport.waitUntil(() -> dialogSays(reopened.getString(R.string.unblock_success, contact.getUsername())));
		assertTrue(shadowOf(reopened).getOptionsMenu().findItem(R.id.blockSettings).isVisible());
		AppTestSupport.waitUntil(() -> !HaduUserTableHelper.getUser(contact.getUsername()).isIs_blocked());
		assertFalse(syncContacts(me, blocked).get(0).isIs_blocked());
		reopened.findViewById(R.id.composeSendBtn).performClick();
		idle();
		assertEquals("", compose.getText().toString());
		AppTestSupport.waitUntil(() -> "hello".equals(HaduUserTableHelper.getUser(contact.getUsername()).getLast_message()));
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

	private static Intent chatWith(HaduUser user) {
		return new Intent(RuntimeEnvironment.getApplication(), HaduConversationActivity.class).putExtra("chatUserKey", user);
	}

	/** The avatar in the row of the user (rows tag their avatar with it), or in the first row for null. */
	private static View avatarOf(ListView list, int avatarId, HaduUser user) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View avatar = list.getAdapter().getView(i, null, list).findViewById(avatarId);
			if (avatar != null && user == null || avatar != null && avatar.getTag() instanceof HaduUser
					&& user.getUsername().equals(((HaduUser) avatar.getTag()).getUsername())) {
				return avatar;
			}
		}
		return null;
	}

	/** Taps the user's avatar in the list and returns the screen it opens. */
	private Intent tapAvatar(ListView list, int avatarId, HaduUser user) {
		avatarOf(list, avatarId, user).performClick();
		return shadowOf(app).getNextStartedActivity();
	}

	/** The picture screen opened for the user: name, @username, no editing, the full-size picture. */
	private void assertShowsPicture(Intent intent, Account user) throws Exception {
		assertEquals(HaduSettingsDetailsActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("selected_settings", -1));
		assertTrue(intent.getBooleanExtra("viewProfileImage", false));
		Activity details = Robolectric.buildActivity(HaduSettingsDetailsActivity.class, intent).setup().get();
		View bar = details.getActionBar().getCustomView();
		assertEquals(user.user.getName(), ((TextView) bar.findViewById(R.id.headingTv)).getText().toString());
		assertEquals("@" + user.user.getUsername(), ((TextView) details.findViewById(R.id.subHeading2Tv)).getText().toString());
		assertEquals(View.INVISIBLE, details.findViewById(R.id.cameraIv).getVisibility());
		assertEquals(View.INVISIBLE, details.findViewById(R.id.galleryIv).getVisibility());
		ImageView picture = details.findViewById(R.id.profileIv);
		AppTestSupport.waitUntil(() -> picture.getDrawable() instanceof BitmapDrawable);
		assertEquals(200, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
	}

	private static boolean dialogSays(String message) {
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& message.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
	}

	/** Lets the main looper's clock move on, for work the app posts with a delay. */
	private static boolean later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		return true;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// ---------------------------------------------------------------- accounts on the server

	/** A signed-up account: its phone, session token, websocket UID and user. */
	private static class Account {
		JsonObject data;
		String phone, token, uid;
		HaduUser user;
	}

	/** Signs a new phone number up on the server as the app does, with a 200 x 150 picture if asked. */
	private static Account signUp(String username, String name, boolean withPicture) throws Exception {
		Account account = new Account();
		account.phone = AppTestSupport.newPhone();
		byte[] picture = null;
		if (withPicture) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "png", png);
			picture = png.toByteArray();
		}
		account.data = AppTestSupport.signUp(account.phone, username, name, picture);
		account.token = account.data.get("session_token").getAsString();
		account.uid = account.data.get("websocket_endpoint").getAsString();
		account.user = AppTestSupport.user(account.data);
		return account;
	}

	/** Sends a chat message as the account over the chat socket, as the app does, and waits for the server's ack. */
	private void sendAs(Account from, String to, String body) throws Exception {
		Peer socket = Peer.connect(from.uid, false);
		socket.sendAccepted(to, body);
		socket.closeBlocking();
	}

	/** The contact upload of contact sync (POST sync_contacts_url): the users found. */
	private ArrayList<HaduUser> syncContacts(Account account, Account... contacts) throws Exception {
		JsonArray phones = new JsonArray();
		for (Account contact : contacts) {
			phones.add(contact.phone);
		}
		JsonObject body = new JsonObject();
		body.add("contact_list", phones);
		HaduResponse response = (HaduResponse) new HaduResponseParserDirector().parse(
				AppTestSupport.call(app.getString(R.string.sync_contacts_url), account.token, body).toString(), 1);
		assertEquals("0", response.getStatus());
		return response.getData().getContacts();
	}

	/** Stores the account as the SMS confirmation and sign-up screens do. */
	private static void signIn(Account account) {
		AppTestSupport.signIn(account.data);
		// The app keeps its chat link in a static field: one left open by an earlier test belongs to
		// another user, so it is closed (the app reconnects with this user's UID).
		HaduWebSocketConnection.getInstance().disconnect();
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
