package com.alledex.activitiy;

import static com.alledex.AppTestSupport.call;
import static com.alledex.AppTestSupport.newPhone;
import static com.alledex.AppTestSupport.signIn;
import static com.alledex.AppTestSupport.verifyPhone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.ListView;
import android.widget.TextView;

import com.alledex.AppTestSupport;
import com.alledex.AppTestSupport.Peer;
import com.alledex.R;
import com.alledex.app.HaduPreferences;
import com.alledex.db.HaduMessageTableHelper;
import com.alledex.db.HaduUserTableHelper;
import com.alledex.model.HaduApplicationMessageData;
import com.alledex.model.HaduUser;
import com.alledex.service.HaduWebSocketService;
import com.alledex.socketimpl.HaduWebSocketConnection;
import com.alledex.socketimpl.HaduWebSocketHandlerImpl;
import com.alledex.ui.view.HaduNotificationView;
import com.alledex.util.HaduMessageUtils;
import com.alledex.util.HaduUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * Recent conversations from the app's start, with two users on the
 * replacement server: the signed-in app user and a peer whose socket side is driven here.
 */
@RunWith(RobolectricTestRunner.class)
public class RecentConversationsJobsTest {

	private Application app;
	private ActivityController<HaduNewRecentConversationActivity> recents;
	private ServiceController<HaduWebSocketService> service;
	private final List<Peer> peers = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		AppTestSupport.server();
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void tearDown() throws Exception {
		for (Peer peer : peers) {
			peer.closeBlocking();
		}
		// Signed out first, so the app's socket does not reconnect once it is closed.
		HaduPreferences.setSessionToken(null);
		if (recents != null) {
			recents.get().finish();
			recents.pause().stop().destroy();
		}
		if (service != null) {
			service.destroy();
		}
		AppTestSupport.endProcess();
	}

	/** The list fills from the server live, marks unread and turn, opens a chat, filters. */
	@Test
	public void recentConversationsShowLiveMessagesOpenTheChatAndFilter() throws Exception {
		JsonObject me = signUp("Anna Lee", newPhone());
		JsonObject bob = signUp("Bob Stone", newPhone());
		JsonObject cleo = signUp("Cleo Park", newPhone());
		signIn(me);
		connectPeer(bob).send(username(me), "hello from bob");
		HaduNewRecentConversationActivity activity = openApp();

		ListView list = activity.findViewById(R.id.recentConversationLv);
		await(() -> row(list, bob) != null);
		View bobRow = row(list, bob);
		TextView message = bobRow.findViewById(R.id.recentUserMessageTv);
		assertEquals("Bob Stone", text(bobRow, R.id.recentUserInfoNameTv));
		assertEquals("hello from bob", message.getText().toString());
		assertEquals(app.getColor(R.color.hadu_green), message.getCurrentTextColor());
		assertEquals(app.getColor(R.color.black), ((TextView) bobRow.findViewById(R.id.recentUserInfoNameTv)).getCurrentTextColor());
		assertTrue(text(bobRow, R.id.lastChatTime).length() > 0);
		assertEquals(View.GONE, activity.findViewById(R.id.socketProgressBar).getVisibility());

		connectPeer(cleo).send(username(me), "hi from cleo");
		await(() -> row(list, cleo) != null);
		assertEquals(1, list.getPositionForView(row(list, cleo)));

		tap(list, row(list, bob));
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(HaduConversationActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(username(bob), ((HaduUser) chat.getSerializableExtra("chatUserKey")).getUsername());
		// A reply from the chat screen moves Bob's row to the top, greyed: it is now Bob's turn.
		recents.pause();
		ActivityController<HaduConversationActivity> conversation = Robolectric.buildActivity(HaduConversationActivity.class, chat).setup();
		recents.stop();
		((TextView) conversation.get().findViewById(R.id.composeEt)).setText("hi bob");
		conversation.get().findViewById(R.id.composeSendBtn).performClick();
		conversation.get().finish();
		conversation.pause();
		recents.restart().start().resume();
		conversation.stop().destroy();
		await(() -> "hi bob".equals(text(row(list, bob), R.id.recentUserMessageTv)));
		assertEquals(1, list.getPositionForView(row(list, bob)));
		assertEquals(app.getColor(R.color.light_gray), ((TextView) row(list, bob).findViewById(R.id.recentUserInfoNameTv)).getCurrentTextColor());

		((TextView) activity.findViewById(R.id.localSearchEt)).setText("Bo");
		await(() -> row(list, cleo) == null);
		assertNotNull(row(list, bob));
	}

	/** After a configuration change: only the list shown takes the live messages. */
	@Test
	public void recreatedListAloneTakesLiveMessages() throws Exception {
		JsonObject me = signUp("Anna Lee", newPhone());
		JsonObject bob = signUp("Bob Stone", newPhone());
		signIn(me);
		HaduNewRecentConversationActivity before = openApp();
		await(AppTestSupport::synced);
		recents.recreate();

		connectPeer(bob).send(username(me), "hello from bob");
		await(() -> recents.get().getRecentMessageUsers().containsKey(username(bob)));
		assertFalse(before.getRecentMessageUsers().containsKey(username(bob)));
	}

	/** A new sender's message is handled off the UI thread; a layout before the UI thread runs still matches the list. */
	@Test
	public void newSenderHandledOffTheUiThreadKeepsTheShownListWhole() throws Exception {
		JsonObject me = signUp("Anna Lee", newPhone());
		JsonObject bob = signUp("Bob Stone", newPhone());
		signIn(me);
		HaduNewRecentConversationActivity activity = openApp();
		ListView list = activity.findViewById(R.id.recentConversationLv);
		await(AppTestSupport::synced);

		JsonObject content = new JsonObject();
		content.addProperty("_id", UUID.randomUUID().toString());
		content.addProperty("from", username(bob));
		content.addProperty("to", username(me));
		content.addProperty("body", "hello from bob");
		content.addProperty("timestamp", System.currentTimeMillis());
		content.add("sender_profile", bob.get("user"));
		JsonObject frame = new JsonObject();
		frame.addProperty("type", 2);
		frame.add("content", content);
		// A frame's measure pass, the frame handed over as the socket does, then the frame's layout
		// pass: the app handles the message off the UI thread, and the main looper does not run.
		list.forceLayout();
		list.measure(MeasureSpec.makeMeasureSpec(list.getWidth(), MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(list.getHeight(), MeasureSpec.EXACTLY));
		HaduWebSocketHandlerImpl.getInstance(null).onTextMessage("0:1:" + frame);
		long end = System.currentTimeMillis() + 10000;
		while (!activity.getRecentMessageUsers().containsKey(username(bob)) && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
		await(() -> row(list, bob) != null);
		assertEquals("Bob Stone", text(row(list, bob), R.id.recentUserInfoNameTv));
	}

	/** With a filter typed: the banner of a sender that the filtered list leaves out opens that chat. */
	@Test
	public void bannerTapOpensTheChatOfASenderThatTheFilterLeavesOut() throws Exception {
		JsonObject me = signUp("Anna Lee", newPhone());
		JsonObject cleo = signUp("Cleo Park", newPhone());
		signIn(me);
		HaduNewRecentConversationActivity activity = openApp();
		await(AppTestSupport::synced);
		((TextView) activity.findViewById(R.id.localSearchEt)).setText("Bo");

		connectPeer(cleo).send(username(me), "hi from cleo");
		HaduNotificationView banner = HaduNotificationView.getInstance();
		await(() -> banner.isAttachedToWindow() && "hi from cleo".equals(banner.notificationMessageTv.getText().toString()));
		banner.performClick();
		Intent chat = shadowOf(app).getNextStartedActivity();
		assertEquals(HaduConversationActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(username(cleo), ((HaduUser) chat.getSerializableExtra("chatUserKey")).getUsername());
	}

	/** Paging: 50 rows come first, the rest when the list is scrolled to its end. */
	@Test
	public void scrollingToTheEndLoadsTheNextFiftyConversations() throws Exception {
		signIn(signUp("Anna Lee", newPhone()));
		for (int i = 0; i < 55; i++) {
			HaduUser sender = new Gson().fromJson("{\"username\":\"friend" + i + "\",\"name\":\"Friend\"}", HaduUser.class);
			HaduApplicationMessageData message = HaduMessageUtils.modelSendMessage("message " + i, "friend" + i);
			message.getContent().setTimestamp(1000 + i);
			message.getContent().setSender_profile(sender);
			HaduUserTableHelper.addUserToUserTableWithMessage(message);
		}
		ListView list = openApp().findViewById(R.id.recentConversationLv);
		await(() -> list.getCount() == 1 + 50);

		list.setSelection(list.getCount() - 1);
		await(() -> list.getCount() == 1 + 55);
	}

	/** A row swiped left clears its conversation, or removes the conversation. */
	@Test
	public void swipedRowClearsOrDeletesItsConversation() throws Exception {
		JsonObject me = signUp("Anna Lee", newPhone());
		JsonObject bob = signUp("Bob Stone", newPhone());
		JsonObject cleo = signUp("Cleo Park", newPhone());
		signIn(me);
		connectPeer(bob).send(username(me), "hello from bob");
		connectPeer(cleo).send(username(me), "hi from cleo");
		ListView list = openApp().findViewById(R.id.recentConversationLv);
		await(() -> row(list, bob) != null && row(list, cleo) != null);
		// The list reloads 150 ms after each message; a reload after the swipe would rebind its rows.
		long settled = System.currentTimeMillis() + 500;
		await(() -> System.currentTimeMillis() > settled);

		swipeLeft(list, row(list, bob));
		assertTrue(row(list, bob).findViewById(R.id.frontView).getTranslationX() < 0);
		row(list, bob).findViewById(R.id.recentClearBtn).performClick();
		await(() -> text(row(list, bob), R.id.recentUserMessageTv).isEmpty());
		assertEquals("", text(row(list, bob), R.id.lastChatTime));
		await(() -> HaduUserTableHelper.getUser(username(bob)).getLast_message().isEmpty());
		assertTrue(HaduMessageTableHelper.getAllMessagesOfUser(HaduUserTableHelper.getUser(username(bob)), 0, 10, true).isEmpty());

		swipeLeft(list, row(list, cleo));
		row(list, cleo).findViewById(R.id.recentDeleteBtn).performClick();
		await(() -> HaduUserTableHelper.getUser(username(cleo)).isDeleted() && row(list, cleo) == null);
		assertNotNull(row(list, bob));
	}

	/** The server's pushes of a profile change (5), a contact joining (7), a block (10). */
	@Test
	public void serverPushesUpdateTheRecentConversations() throws Exception {
		String myPhone = newPhone(), davePhone = newPhone();
		JsonObject me = signUp("Anna Lee", myPhone);
		JsonObject bob = signUp("Bob Stone", newPhone());
		signIn(me);
		JsonObject contacts = new JsonObject();
		contacts.add("contact_list", new Gson().toJsonTree(new String[] { davePhone }));
		call("sync_contacts", me.get("session_token").getAsString(), contacts);
		connectPeer(bob).send(username(me), "hello from bob");
		ListView list = openApp().findViewById(R.id.recentConversationLv);
		await(() -> row(list, bob) != null);

		JsonObject rename = new JsonObject();
		rename.addProperty("name", "Bobby Stone");
		call("change_name", bob.get("session_token").getAsString(), rename);
		await(() -> "Bobby Stone".equals(text(row(list, bob), R.id.recentUserInfoNameTv)));
		assertEquals("Bobby Stone", HaduUserTableHelper.getUser(username(bob)).getName());

		JsonObject dave = signUp("Dave Hill", davePhone);
		await(() -> row(list, dave) != null);
		assertEquals("Dave Hill", text(row(list, dave), R.id.recentUserInfoNameTv));

		// Anna blocks Bob on her other device; the server tells this one.
		JsonObject block = new JsonObject();
		block.addProperty("user", username(bob));
		call("block_user", verifyPhone(myPhone).get("session_token").getAsString(), block);
		await(() -> HaduUserTableHelper.getUser(username(bob)).isIs_blocked());
	}

	/** The account deleted from another session ends this one: its expiry frame closes recents. */
	@Test
	public void sessionExpiryMessageClosesRecentConversations() throws Exception {
		String phone = newPhone();
		signIn(signUp("Anna Lee", phone));
		HaduNewRecentConversationActivity activity = openApp();
		await(() -> HaduWebSocketConnection.getInstance().isConnected());

		String otherSession = verifyPhone(phone).get("session_token").getAsString();
		JsonObject number = new JsonObject();
		number.addProperty("phone_number", phone);
		JsonObject code = call("verify_phone_no_for_delete_account", otherSession, number).getAsJsonObject("data");
		call("delete_account", otherSession, code);
		await(activity::isFinishing);
	}

	/** The time-ago labels are redrawn by the minute tick, with nothing else happening. */
	@Test
	public void timeAgoLabelsAreRefreshedEveryMinute() throws Exception {
		JsonObject me = signUp("Anna Lee", newPhone());
		JsonObject bob = signUp("Bob Stone", newPhone());
		signIn(me);
		connectPeer(bob).send(username(me), "hello from bob");
		ListView list = openApp().findViewById(R.id.recentConversationLv);
		await(() -> row(list, bob) != null);
		String shown = text(row(list, bob), R.id.lastChatTime);

		await(() -> !text(row(list, bob), R.id.lastChatTime).equals(shown), 70);
		assertEquals(HaduUtils.timeAgo(HaduUserTableHelper.getUser(username(bob)).getLastChatTime(), true),
				text(row(list, bob), R.id.lastChatTime));
	}

	// ---------------------------------------------------------------- app and screens

	/**
	 * Like AppTestSupport.waitUntil, but the main looper's clock moves on with real time, so the
	 * app's delayed posts (debounce, reloads) run as they would on a device.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		await(condition, 10);
	}

	private static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}

	/** Starts the app from its launcher as Android does, and follows the splash to recents. */
	private HaduNewRecentConversationActivity openApp() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Robolectric.buildActivity(HaduSplashScreenActivity.class, launch).setup();
		await(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(HaduNewRecentConversationActivity.class.getName(), next.getComponent().getClassName());
		recents = Robolectric.buildActivity(HaduNewRecentConversationActivity.class, next).setup();
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		service = Robolectric.buildService(HaduWebSocketService.class, started).create().startCommand(0, 1);
		return recents.get();
	}

	/** The list row showing this account, or null. */
	private static View row(ListView list, JsonObject account) {
		for (int i = 0; i < list.getChildCount(); i++) {
			View child = list.getChildAt(i);
			TextView username = child.findViewById(R.id.recentUserInfoUsernameTv);
			if (username != null && username.getText().toString().equals("@" + username(account))) {
				return child;
			}
		}
		return null;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** A finger tap on the middle of a list row. */
	private static void tap(ListView list, View row) {
		long t = SystemClock.uptimeMillis();
		float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		touch(list, t, MotionEvent.ACTION_DOWN, x, y, t);
		touch(list, t, MotionEvent.ACTION_UP, x, y, t + 50);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A finger drag from the right of a list row to its left. */
	private static void swipeLeft(ListView list, View row) {
		long t = SystemClock.uptimeMillis();
		float x = row.getWidth() - 20, y = row.getTop() + row.getHeight() / 2f;
		touch(list, t, MotionEvent.ACTION_DOWN, x, y, t);
		touch(list, t, MotionEvent.ACTION_MOVE, x - 40, y, t + 20);
		touch(list, t, MotionEvent.ACTION_MOVE, x - 200, y, t + 40);
		touch(list, t, MotionEvent.ACTION_UP, x - 280, y, t + 60);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	private static void touch(ListView list, long down, int action, float x, float y, long at) {
		MotionEvent event = MotionEvent.obtain(down, at, action, x, y, 0);
		list.dispatchTouchEvent(event);
		event.recycle();
	}

	// ---------------------------------------------------------------- accounts on the server

	/** A new account on the server, made as the app makes one (AppTestSupport.signUp). */
	private static JsonObject signUp(String name, String phone) throws Exception {
		String username = "u" + Long.toString(System.nanoTime(), 36);
		return AppTestSupport.signUp(phone, username.substring(0, Math.min(15, username.length())), name);
	}

	private static String username(JsonObject account) {
		return account.getAsJsonObject("user").get("username").getAsString();
	}

	/** The account's socket, as its own device: acks every app frame it is sent. */
	private Peer connectPeer(JsonObject account) throws Exception {
		Peer peer = Peer.connect(account.get("websocket_endpoint").getAsString(), false);
		peers.add(peer);
		return peer;
	}
}
