package com.alledex.activitiy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Vibrator;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alledex.AppTestSupport;
import com.alledex.AppTestSupport.Peer;
import com.alledex.R;
import com.alledex.app.HaduApp;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.db.HaduMessageTableHelper;
import com.alledex.model.HaduNotificationData;
import com.alledex.service.HaduWebSocketService;
import com.alledex.socketimpl.HaduWebSocketConnection;
import com.alledex.ui.view.HaduNotificationView;
import com.alledex.model.HaduSearchResponse;
import com.alledex.model.HaduUser;
import com.alledex.parser.HaduResponseParserDirector;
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

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Chat, incoming message alerts, the real-time link, sync and reliable delivery,
 * run from the app's screens against the replacement server with two signed-up users: the app's
 * user, and a second user driven over the chat socket with a Java-WebSocket client.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Peer> peers = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() throws Exception {
		AppTestSupport.server();
		AppTestSupport.newProcess();
	}

	@After
	public void tearDown() throws Exception {
		AppTestSupport.endProcess();
		for (Peer p : peers) {
			p.closeBlocking();
		}
	}

	/** History with paging, draft, turn-coloured send, Sent / Delivered, receive, turn rule. */
	@Test
	public void chatWithAnotherUser() throws Exception {
		Account me = signUp("Ann"), bob = signUp("Bob");
		Peer bobSocket = connect(bob, true), myOtherDevice = connect(me, false);
		for (int i = 0; i < 12; i++) { // a history of alternating turns, ending with Bob's message
			bobSocket.sendAccepted(me.username, "b" + i);
			if (i < 11) {
				myOtherDevice.sendAccepted(bob.username, "a" + i);
			}
		}
		signIn(me);
		HaduUser bobProfile = profile(me, bob.username);
		ActivityController<HaduConversationActivity> first = openChat(bobProfile);
		AppTestSupport.waitUntil(() -> rows(first.get()) == 12, 10); // Bob's messages synced on connect
		((EditText) first.get().findViewById(R.id.composeEt)).setText("draft for bob");
		first.pause().stop().destroy();

		HaduConversationActivity chat = openChat(bobProfile).get();
		EditText compose = chat.findViewById(R.id.composeEt);
		assertEquals("draft for bob", compose.getText().toString());
		AppTestSupport.waitUntil(() -> rows(chat) >= 10, 10); // a page holds 10
		chat.onScroll(chat.findViewById(R.id.conversationLv), 0, 10, 10); // the top row shows: older page
		AppTestSupport.waitUntil(() -> rows(chat) == 12, 10);

		TextView send = chat.findViewById(R.id.nextTv);
		compose.setText("hi bob");
		AppTestSupport.waitUntil(() -> send.getCurrentTextColor() == app.getColor(R.color.white), 10);
		chat.findViewById(R.id.composeSendBtn).performClick();
		AppTestSupport.waitUntil(() -> "Delivered".equals(status(chat, 12)), 10);
		assertTrue(bobSocket.bodies(2).contains("hi bob"));

		compose.setText("again");
		AppTestSupport.waitUntil(() -> send.getCurrentTextColor() == app.getColor(R.color.dark_red), 10);
		chat.findViewById(R.id.composeSendBtn).performClick();
		AppTestSupport.waitUntil(() -> app.getString(R.string.error_its_not_your_turn).equals(alert(chat)), 10);

		bobSocket.send(me.username, "hey ann");
		AppTestSupport.waitUntil(() -> rows(chat) == 14 && send.getCurrentTextColor() == app.getColor(R.color.white), 10);
	}

	/** The server's refusals reach the chat as Not Sent (21) or as a dialog with its text (23-26). */
	@Test
	public void refusedMessagesShowTheServersAnswer() throws Exception {
		Account me = signUp("Ann"), bob = signUp("Bob"), cat = signUp("Cat"), dan = signUp("Dan");
		signIn(me);
		HaduUser bobBeforeMyOtherDeviceSent = profile(me, bob.username);
		Peer myOtherDevice = connect(me, false);
		myOtherDevice.sendAccepted(bob.username, "from my other device");
		HaduConversationActivity notMyTurn = sendInNewChat(bobBeforeMyOtherDeviceSent, "me again");
		AppTestSupport.waitUntil(() -> "Not Sent".equals(status(notMyTurn, 0)), 10);

		block(cat, me.username);
		HaduConversationActivity blocked = sendInNewChat(profile(me, cat.username), "hi cat");
		AppTestSupport.waitUntil(() -> "You cannot send messages to this user.".equals(alert(blocked)), 10);

		HaduUser danBeforeIBlockedHimElsewhere = profile(me, dan.username);
		block(me, dan.username);
		HaduConversationActivity blocking = sendInNewChat(danBeforeIBlockedHimElsewhere, "hi dan");
		AppTestSupport.waitUntil(() -> "You have blocked this user. Unblock to send a message.".equals(alert(blocking)), 10);
		// Refused again after its chat is left: the chat open then is not told.
		((EditText) blocking.findViewById(R.id.composeEt)).setText("hi again");
		blocking.findViewById(R.id.composeSendBtn).performClick();

		HaduUser ghost = new Gson().fromJson("{\"username\":\"ghost" + System.nanoTime() % 100000
				+ "\",\"name\":\"Ghost\",\"thumbnail\":\"\"}", HaduUser.class);
		ghost.setCanSendMessage(true);
		HaduConversationActivity noSuchUser = sendInNewChat(ghost, "hello?");
		AppTestSupport.waitUntil(() -> "This user is not on Hadu.".equals(alert(noSuchUser)), 10);
		assertEquals(1, noSuchUser.getFragmentManager().getFragments().stream().filter(f -> "alert".equals(f.getTag())).count());

		me.user.setCanSendMessage(true);
		HaduConversationActivity toMyself = sendInNewChat(me.user, "note to self");
		AppTestSupport.waitUntil(() -> "This message cannot be sent.".equals(alert(toMyself)), 10);
	}

	/** A banner while the app is in the foreground (tap opens the chat), else a notification. */
	@Test
	public void incomingMessageAlerts() throws Exception {
		Account me = signUp("Ann"), bob = signUp("Bob"), cat = signUp("Cat");
		Peer bobSocket = connect(bob, false), catSocket = connect(cat, false);
		signIn(me);
		HaduNotificationData settings = new HaduNotificationData();
		settings.setBannerNotification(true);
		settings.setVibrateNotification(true);
		settings.setSoundNotification(false);
		HaduPreferences.setNotificationPreference(settings);
		ActivityController<HaduNewRecentConversationActivity> recents = Robolectric
				.buildActivity(HaduNewRecentConversationActivity.class).setup();
		AppTestSupport.waitUntil(AppTestSupport::synced, 10);

		bobSocket.send(me.username, "hello ann");
		HaduNotificationView banner = HaduNotificationView.getInstance();
		AppTestSupport.waitUntil(() -> banner.isAttachedToWindow() && "hello ann".equals(banner.notificationMessageTv.getText().toString()), 10);
		assertEquals("Bob", banner.notificationNameTV.getText().toString());
		assertTrue(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating());
		AppTestSupport.waitUntil(() -> { // recents reloads its rows 150 ms after a message from someone new
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return recents.get().getRecentMessageUsers().containsKey(bob.username);
		}, 10);
		banner.performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(HaduConversationActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(bob.username, ((HaduUser) opened.getSerializableExtra(HaduConversationActivity.CHAT_USER_KEY)).getUsername());

		recents.pause().stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		catSocket.send(me.username, "are you there");
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		AppTestSupport.waitUntil(() -> shadowOf(notifications).getNotification(4444) != null, 10);
		Notification shown = shadowOf(notifications).getNotification(4444);
		assertEquals("Cat", shown.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("are you there", shown.extras.getString(Notification.EXTRA_TEXT));
		Intent target = shadowOf(shown.contentIntent).getSavedIntents()[1];
		assertEquals(cat.username, ((HaduUser) target.getSerializableExtra(HaduConversationActivity.CHAT_USER_KEY)).getUsername());
	}

	/** The ws token, connect from the service and the screen, sync, network loss and return. */
	@Test
	public void realTimeLinkConnectsSyncsAndFollowsTheNetwork() throws Exception {
		Account me = signUp("Ann"), bob = signUp("Bob");
		Peer bobSocket = connect(bob, true);
		bobSocket.sendAccepted(me.username, "while you were away");
		signIn(me);
		HaduPreferences.setWebSocketUID(null);
		HaduWebSocketService service = Robolectric.buildService(HaduWebSocketService.class).create().get();
		ActivityController<HaduNewRecentConversationActivity> recents = Robolectric
				.buildActivity(HaduNewRecentConversationActivity.class).setup();
		AppTestSupport.waitUntil(() -> shadowOf(app).peekNextStartedService() != null, 10);
		assertEquals(HaduWebSocketService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		View syncIndicator = recents.get().findViewById(R.id.socketProgressBar);
		AppTestSupport.waitUntil(() -> AppTestSupport.synced()
				&& syncIndicator.getVisibility() == View.GONE && bobSocket.frames.stream().anyMatch(f -> f.get("type").getAsInt() == 4), 10);
		assertNotNull(HaduPreferences.getWebSocketUID());
		assertNull(HaduNotificationView.getInstance().getMessage()); // no alert for what came in the sync

		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo up = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTestSupport.waitUntil(() -> !HaduWebSocketConnection.getInstance().isConnected(), 10);
		shadowOf(network).setActiveNetworkInfo(up);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		AppTestSupport.waitUntil(() -> HaduWebSocketConnection.getInstance().isConnected(), 10);
		service.onDestroy();
	}

	/** A message written while the link was down is kept, reloaded at the next start and resent. */
	@Test
	public void unsentMessageIsReloadedAndResent() throws Exception {
		Account me = signUp("Ann"), bob = signUp("Bob");
		Peer bobSocket = connect(bob, true);
		signIn(me);
		HaduPreferences.setWebSocketUID("expired" + System.nanoTime()); // refused with 403: link stays down
		HaduUser bobProfile = profile(me, bob.username);
		ActivityController<HaduConversationActivity> before = openChat(bobProfile);
		AppTestSupport.waitUntil(() -> HaduPreferences.getWebSocketUID() == null, 10);
		((EditText) before.get().findViewById(R.id.composeEt)).setText("are you there");
		before.get().findViewById(R.id.composeSendBtn).performClick();
		AppTestSupport.waitUntil(() -> HaduMessageTableHelper.getAllNotSentMessages().size() == 1, 10);
		before.pause().stop().destroy();
		AppTestSupport.stopProcess(); // the app is killed before the message went out

		signIn(me);
		HaduConversationActivity chat = openChat(bobProfile).get();
		AppTestSupport.waitUntil(() -> bobSocket.bodies(2).contains("are you there") && "Delivered".equals(status(chat, 0)), 30);
		assertEquals(0, HaduMessageTableHelper.getAllNotSentMessages().size());
	}

	/** Opening a chat with no session goes to phone verification. */
	@Test
	public void chatWithoutSessionGoesToPhoneVerification() {
		Intent intent = new Intent(app, HaduConversationActivity.class);
		ActivityController<HaduConversationActivity> controller = Robolectric.buildActivity(HaduConversationActivity.class, intent).create();
		HaduConversationActivity chat = controller.get();
		Intent next = shadowOf(app).getNextStartedActivity();
		assertEquals(HaduVerifyPhoneNoActivity.class.getName(), next.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
		assertTrue(chat.isFinishing());
		controller.destroy();

		// Signed in, but opened without the user to chat with: the chat closes at once.
		HaduPreferences.setSessionToken("token");
		ActivityController<HaduConversationActivity> noChatUser = Robolectric.buildActivity(HaduConversationActivity.class, intent).create();
		assertTrue(noChatUser.get().isFinishing());
		noChatUser.destroy();
	}

	// ------------------------------------------------------------------ helpers

	/** One signed-up user: what the server gave at sign-up. */
	private static class Account {
		JsonObject data;
		String username, session, wsToken;
		HaduUser user;
	}

	/** Signs a new user up on the server as the app does (AppTestSupport.signUp). */
	private static Account signUp(String name) throws Exception {
		Account a = new Account();
		a.username = name.toLowerCase() + Math.floorMod(System.nanoTime(), 100000L);
		a.data = AppTestSupport.signUp(AppTestSupport.newPhone(), a.username, name);
		a.session = a.data.get("session_token").getAsString();
		a.wsToken = a.data.get("websocket_endpoint").getAsString();
		a.user = AppTestSupport.user(a.data);
		return a;
	}

	private static void signIn(Account a) {
		AppTestSupport.signIn(a.data);
	}

	/** The other user as the search screen gives it to the chat: turn flag from the server's status. */
	private static HaduUser profile(Account viewer, String username) throws Exception {
		HaduSearchResponse found = (HaduSearchResponse) new HaduResponseParserDirector().parse(AppTestSupport.call(
				"search_username?query=" + username + "&limit=10&page=0", viewer.session, null).toString(), 2);
		HaduUser user = found.getData().getUsersList().get(0);
		user.setCanSendMessage(user.getStatus());
		return user;
	}

	/** The user blocks the other on the server, as the chat menu's block does. */
	private static void block(Account blocker, String username) throws Exception {
		JsonObject body = new JsonObject();
		body.addProperty("user", username);
		AppTestSupport.call("block_user", blocker.session, body);
	}

	private ActivityController<HaduConversationActivity> openChat(HaduUser with) throws Exception {
		Intent intent = new Intent(app, HaduConversationActivity.class).putExtra(HaduConversationActivity.CHAT_USER_KEY, with);
		return Robolectric.buildActivity(HaduConversationActivity.class, intent).setup();
	}

	private ActivityController<HaduConversationActivity> openChatNow;

	/** Closes the chat shown, opens one with the user and sends the text once the link is up. */
	private HaduConversationActivity sendInNewChat(HaduUser with, String text) throws Exception {
		if (openChatNow != null) {
			openChatNow.pause().stop().destroy();
		}
		openChatNow = openChat(with);
		HaduConversationActivity chat = openChatNow.get();
		AppTestSupport.waitUntil(AppTestSupport::synced, 10);
		((EditText) chat.findViewById(R.id.composeEt)).setText(text);
		chat.findViewById(R.id.composeSendBtn).performClick();
		return chat;
	}

	private int rows(HaduConversationActivity chat) {
		return ((ListView) chat.findViewById(R.id.conversationLv)).getAdapter().getCount();
	}

	/** The message of the alert dialog shown on the activity, or null. */
	private static String alert(Activity activity) {
		android.app.Fragment alert = activity.getFragmentManager().findFragmentByTag("alert");
		return alert == null ? null : alert.getArguments().getString(HaduConstants.ALERT_MESSAGE);
	}

	/** The Sent / Delivered / Not Sent label of a row of the open chat. */
	private static String status(HaduConversationActivity activity, int row) {
		ListView list = activity.findViewById(R.id.conversationLv);
		if (list.getAdapter().getCount() <= row) {
			return null;
		}
		View view = list.getAdapter().getView(row, null, list);
		return ((TextView) view.findViewById(R.id.conversationCellMessageStatusTv)).getText().toString();
	}

	/** Connects a user's other device to the chat socket. */
	private Peer connect(Account a, boolean sendsReceipts) throws Exception {
		Peer p = Peer.connect(a.wsToken, sendsReceipts);
		peers.add(p);
		return p;
	}
}
