package com.alledex.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alledex.model.HaduApplicationMessageData;
import com.alledex.model.HaduUser;
import com.alledex.socketimpl.HaduApplicationLayerHandlerImpl;
import com.alledex.thread.HaduDBWriteWorkerThread;
import com.alledex.util.HaduMessageUtils;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The message and user tables as the app drives them: messages received from and sent to a user,
 * read back for the conversation, the recent conversations list, status updates from the server
 * and clearing.
 */
@RunWith(RobolectricTestRunner.class)
public class HaduMessageStoreTest {

	@Before
	public void startWithEmptyTables() throws InterruptedException {
		HaduMessageTableHelper.clearAllMessages();
		HaduUserTableHelper.clearAllContacts();
		waitForDbWrites();
	}

	@After
	public void closeDatabase() throws InterruptedException {
		waitForDbWrites();
		OpenHelperManager.releaseHelper();
	}

	@Test
	public void sentAndReceivedMessagesAreReadBackForTheConversation() throws InterruptedException {
		receive("m1", "bob", "hi there", 1000);
		HaduApplicationMessageData sent = send("hello bob", "bob");

		ArrayList<HaduApplicationMessageData> conversation = conversationWith("bob");
		assertEquals(2, conversation.size());
		assertEquals("hi there", conversation.get(0).getContent().getBody());
		assertFalse(conversation.get(0).isMyMessage());
		assertEquals(5, conversation.get(0).getStatus());
		assertEquals(sent.getContent().get_id(), conversation.get(1).getContent().get_id());
		assertTrue(conversation.get(1).isMyMessage());
		assertEquals(0, conversation.get(1).getStatus());
		assertEquals("bob", conversation.get(1).getContent().getSender_profile().getUsername());

		// Having sent, the user waits for bob's turn.
		HaduUser bob = HaduUserTableHelper.getUser("bob");
		assertEquals("hello bob", bob.getLast_message());
		assertFalse(bob.canSendMessage());

		// The same received message coming again is stored once.
		receive("m1", "bob", "hi there", 1000);
		assertEquals(2, conversationWith("bob").size());
	}

	@Test
	public void recentConversationsAreOrderedByLastMessage() throws InterruptedException {
		receive("m1", "carol", "from carol", 2000);
		receive("m2", "alice", "from alice", 5000);
		receive("m3", "bob", "from bob", 1000);
		HaduApplicationMessageData toBob = send("hello bob", "bob");

		// A message not yet stamped by the server puts its conversation first.
		assertEquals("bob alice carol", usernames(recentConversations()));

		acknowledge(toBob, 3000);
		ArrayList<HaduUser> recent = recentConversations();
		assertEquals("alice bob carol", usernames(recent));

		// The list the screen re-sorts in memory keeps the database order.
		ArrayList<HaduUser> resorted = new ArrayList<HaduUser>(recent);
		Collections.reverse(resorted);
		Collections.sort(resorted);
		assertEquals("alice bob carol", usernames(resorted));

		// Each user's newest message stands for the conversation, whatever order it was stored in.
		receive("m4", "carol", "earlier from carol", 500);
		StringBuilder lastMessages = new StringBuilder();
		for (HaduApplicationMessageData last : HaduMessageTableHelper.getUsersLastMessages()) {
			lastMessages.append(lastMessages.length() > 0 ? ", " : "").append(last.getContent().getBody());
		}
		assertEquals("from alice, hello bob, from carol", lastMessages.toString());
	}

	@Test
	public void conversationSortsByServerTimeWithUnstampedMessagesLast() {
		ArrayList<HaduApplicationMessageData> messages = new ArrayList<HaduApplicationMessageData>();
		for (String idAndTime : "a:5 b:0 c:5 d:3 e:0".split(" ")) {
			HaduApplicationMessageData message = HaduMessageUtils.modelSendMessage(idAndTime, "bob");
			message.getContent().setTimestamp(Long.parseLong(idAndTime.substring(2)));
			messages.add(message);
		}
		Collections.sort(messages);
		StringBuilder order = new StringBuilder();
		for (HaduApplicationMessageData message : messages) {
			order.append(message.getContent().getBody().charAt(0));
		}
		assertEquals("dacbe", order.toString());
	}

	@Test
	public void refusalsThatNameNoFailedMessageAreHandled() throws InterruptedException {
		// Not a valid user (23), you are blocked (24), blocked by you (25), not a valid message (26).
		for (int type = 23; type <= 26; type++) {
			HaduApplicationLayerHandlerImpl.getInstance().onMessage(HaduMessageUtils.modelReceivedApplicationMessage(
					"{\"type\":" + type + ",\"content\":{\"user\":\"bob\"}}"));
		}
		waitForDbWrites();
	}

	@Test
	public void serverStatusesOnlyMoveASentMessageForward() throws InterruptedException {
		receive("m1", "bob", "hi", 1000);
		HaduApplicationMessageData sent = send("hello bob", "bob");

		acknowledge(sent, 3000);
		HaduApplicationMessageData stored = conversationWith("bob").get(1);
		assertEquals(3, stored.getStatus());
		assertEquals(3000, stored.getContent().getTimestamp());
		assertEquals(3000, HaduUserTableHelper.getUser("bob").getLastMessageTimestamp());
		assertEquals("hello bob", HaduUserTableHelper.getUser("bob").getLast_message());

		HaduMessageTableHelper.updateMessageStatus(serverMessage(4, sent.getContent().get_id(), 3000), false);
		waitForDbWrites();
		assertEquals(4, conversationWith("bob").get(1).getStatus());

		// A repeated server acknowledgment does not take the message back to "sent".
		acknowledge(sent, 3000);
		assertEquals(4, conversationWith("bob").get(1).getStatus());
	}

	@Test
	public void clearingRemovesConversations() throws InterruptedException {
		receive("m1", "alice", "from alice", 2000);
		receive("m2", "bob", "from bob", 1000);

		HaduMessageTableHelper.clearAllConversationOfUser(HaduUserTableHelper.getUser("alice"));
		waitForDbWrites();
		assertTrue(conversationWith("alice").isEmpty());
		assertEquals(1, conversationWith("bob").size());

		HaduMessageTableHelper.clearAllMessages();
		waitForDbWrites();
		assertTrue(conversationWith("bob").isEmpty());
		assertEquals("", HaduUserTableHelper.getUser("bob").getLast_message());

		HaduUserTableHelper.clearAllContacts();
		assertTrue(HaduUserTableHelper.getAllUsers().isEmpty());
	}

	/**
	 * A chat message from the server (type 2), stored as the application layer stores it.
	 */
	private static void receive(String id, String from, String body, long timestamp) throws InterruptedException {
		HaduApplicationMessageData message = HaduMessageUtils.modelReceivedApplicationMessage("{\"type\":2,\"content\":{\"_id\":\"" + id
				+ "\",\"from\":\"" + from + "\",\"to\":\"me\",\"body\":\"" + body + "\",\"timestamp\":" + timestamp
				+ ",\"sender_profile\":{\"username\":\"" + from + "\",\"name\":\"" + from + "\"}}}");
		message.setStatus(5);
		message.setMyMessage(false);
		message.setDisplayTime(timestamp);
		message.setUnread(true);
		HaduMessageTableHelper.addNewMessage(message, message.getContent().getSender_profile(), from, true, false);
		waitForDbWrites();
	}

	/**
	 * A message the user writes in the conversation with a known user, stored before it is sent.
	 */
	private static HaduApplicationMessageData send(String body, String to) throws InterruptedException {
		HaduUser chatUser = HaduUserTableHelper.getUser(to);
		HaduApplicationMessageData message = HaduMessageUtils.modelSendMessage(body, to);
		message.setMyMessage(true);
		message.setDisplayTime(new Date().getTime());
		message.setStatus(0);
		message.getContent().setSender_profile(chatUser);
		HaduMessageTableHelper.addNewMessage(message, chatUser, to, true, false);
		waitForDbWrites();
		return message;
	}

	/**
	 * The server's acknowledgment (type 1) of a sent message, with the time it stamped it.
	 */
	private static void acknowledge(HaduApplicationMessageData sent, long timestamp) throws InterruptedException {
		HaduMessageTableHelper.updateMessageStatus(serverMessage(3, sent.getContent().get_id(), timestamp), false);
		waitForDbWrites();
	}

	private static HaduApplicationMessageData serverMessage(int status, String id, long timestamp) {
		HaduApplicationMessageData message = HaduMessageUtils.modelReceivedApplicationMessage("{\"type\":" + (status == 3 ? 1 : 4)
				+ ",\"content\":{\"_id\":\"" + id + "\",\"to\":\"bob\",\"timestamp\":" + timestamp + "}}");
		message.setMyMessage(true);
		message.setStatus(status);
		return message;
	}

	private static ArrayList<HaduApplicationMessageData> conversationWith(String username) {
		return HaduMessageTableHelper.getAllMessagesOfUser(HaduUserTableHelper.getUser(username), 0, 20, true);
	}

	/**
	 * The first page of the recent conversations screen.
	 */
	private static ArrayList<HaduUser> recentConversations() {
		return HaduUserTableHelper.getUserWithSearchText("", 0, 50, false);
	}

	private static String usernames(ArrayList<HaduUser> users) {
		StringBuilder names = new StringBuilder();
		for (HaduUser user : users) {
			names.append(names.length() > 0 ? " " : "").append(user.getUsername());
		}
		return names.toString();
	}

	/**
	 * Writes run one after another on the database worker, so a marker task run there means all
	 * writes queued before it are done.
	 */
	private static void waitForDbWrites() throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		HaduDBWriteWorkerThread.getInstance().runTask(new Runnable() {
			@Override
			public void run() {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
	}
}
