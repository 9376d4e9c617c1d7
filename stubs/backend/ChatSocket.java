/*
 * Stand-in for the app's backend server, which cannot be had: part of a small working replacement
 * that keeps its data in memory (see HaduServer).
 */
package backend;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.Handshakedata;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * The chat WebSocket of the stand-in Hadu backend (see {@link HaduServer}). Clients connect at
 * {@code /chat/<websocket token>}; an unknown token gets HTTP 403 at the upgrade. Frames are
 * {@code type:seq:payload}: every client {@code 0:} frame is acked with {@code 1:seq:}, chat
 * messages (app type 0) are checked and relayed, receipts (app type 3) turn into delivery reports.
 * Shortly after each connect, undelivered messages and waiting events are pushed, then sync complete.
 */
class ChatSocket extends WebSocketServer {

	static final long HEARTBEAT_SECONDS = 30;
	static final int MAX_BODY = 30000;
	static final long SYNC_DELAY_MILLIS = 500;

	/** Who a connection belongs to, its frame counter and what to do when the client acks a frame. */
	static class Peer {
		final String username, session;
		final AtomicInteger seq = new AtomicInteger();
		final Map<String, Runnable> onAck = new ConcurrentHashMap<>();

		Peer(String username, String session) {
			this.username = username;
			this.session = session;
		}
	}

	/** RFC 6455 draft that answers a refused handshake with a plain "403 Forbidden". */
	static class RefusingDraft extends Draft_6455 {
		@Override
		public List<ByteBuffer> createHandshake(Handshakedata data, boolean withContent) {
			if (data instanceof ServerHandshake && ((ServerHandshake) data).getHttpStatus() == 403) {
				String answer = "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";
				return Collections.singletonList(ByteBuffer.wrap(answer.getBytes(StandardCharsets.US_ASCII)));
			}
			return super.createHandshake(data, withContent);
		}

		@Override
		public Draft copyInstance() {
			return new RefusingDraft();
		}
	}

	private final Store store;
	private final Gson gson = new Gson();
	private final CountDownLatch started = new CountDownLatch(1);
	private volatile Exception startError;
	private Thread heartbeat;
	private final ScheduledExecutorService syncLater = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "hadu-sync");
		t.setDaemon(true);
		return t;
	});

	ChatSocket(int port, Store store) {
		super(new InetSocketAddress(port), Collections.<Draft>singletonList(new RefusingDraft()));
		this.store = store;
		setReuseAddr(true);
	}

	/** Starts the socket server and waits until it listens. */
	void startAndWait() throws Exception {
		start();
		if (!started.await(10, TimeUnit.SECONDS) || startError != null) {
			throw startError != null ? startError : new IllegalStateException("websocket did not start");
		}
		heartbeat = new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(TimeUnit.SECONDS.toMillis(HEARTBEAT_SECONDS));
					for (WebSocket c : getConnections()) {
						if (c.getAttachment() != null && c.isOpen()) {
							c.send("3::");
						}
					}
				}
			} catch (InterruptedException e) {
				// stopped
			}
		}, "hadu-heartbeat");
		heartbeat.setDaemon(true);
		heartbeat.start();
	}

	void shutdown() throws InterruptedException {
		if (heartbeat != null) {
			heartbeat.interrupt();
		}
		syncLater.shutdownNow();
		stop(1000);
	}

	@Override
	public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft,
			ClientHandshake request) throws InvalidDataException {
		ServerHandshakeBuilder answer = super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
		String path = request.getResourceDescriptor();
		String token = path.startsWith("/chat/") ? path.substring("/chat/".length()) : "";
		Store.User user;
		String session;
		synchronized (store) {
			session = store.wsTokens.get(token);
			user = store.userOfSession(session);
		}
		if (user == null) {
			answer.setHttpStatus((short) 403);
			answer.setHttpStatusMessage("Forbidden");
		} else {
			conn.setAttachment(new Peer(user.username, session));
		}
		return answer;
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
		if (conn.getAttachment() == null) {
			// Refused: the 403 has been written; close once it is flushed.
			((WebSocketImpl) conn).flushAndClose(CloseFrame.POLICY_VALIDATION, "Forbidden", false);
			return;
		}
		// The app enters its "syncing" state from a broadcast it sends itself when the socket
		// opens; the push waits a moment so that its sync complete (type 6) does not overtake that.
		syncLater.schedule(() -> pushSync(conn), SYNC_DELAY_MILLIS, TimeUnit.MILLISECONDS);
	}

	/** After a connect: undelivered messages, waiting events, then sync complete. */
	private void pushSync(WebSocket conn) {
		Peer peer = conn.getAttachment();
		synchronized (store) {
			Store.User user = store.user(peer.username);
			if (user == null || !conn.isOpen()) {
				return;
			}
			for (Store.Message m : store.undeliveredTo(user)) {
				send(conn, frame(2, incoming(m), null), null);
			}
			Map<Long, JsonObject> events = store.pending.get(user.username);
			if (events != null) {
				for (Map.Entry<Long, JsonObject> e : new ArrayList<>(events.entrySet())) {
					sendEvent(conn, user.username, e.getKey(), e.getValue());
				}
			}
			JsonObject sync = new JsonObject();
			sync.addProperty("timestamp", System.currentTimeMillis());
			send(conn, frame(6, sync, null), null);
		}
	}

	@Override
	public void onMessage(WebSocket conn, String text) {
		Peer peer = conn.getAttachment();
		String[] parts = text.split(":", 3);
		if (peer == null || parts.length < 2) {
			return;
		}
		if (parts[0].equals("1")) {
			Runnable acked = peer.onAck.remove(parts[1]);
			if (acked != null) {
				synchronized (store) {
					acked.run();
				}
			}
		} else if (parts[0].equals("0")) {
			conn.send("1:" + parts[1] + ":");
			JsonObject message;
			try {
				message = JsonParser.parseString(parts.length > 2 ? parts[2] : "").getAsJsonObject();
			} catch (RuntimeException e) {
				return;
			}
			JsonObject content = message.has("content") && message.get("content").isJsonObject()
					? message.getAsJsonObject("content") : new JsonObject();
			int type = message.has("type") ? message.get("type").getAsInt() : -1;
			synchronized (store) {
				Store.User user = store.user(peer.username);
				if (user == null) {
					return;
				}
				if (type == 0) {
					onChat(conn, user, content);
				} else if (type == 3) {
					onReceipt(user, content);
				}
			}
		}
		// "3::" is the client's answer to our heartbeat: nothing to do (never answer it).
	}

	/** A chat message from user: checks, then echo and ack to the sender and relay to the recipient. */
	private void onChat(WebSocket conn, Store.User from, JsonObject content) {
		String id = str(content, "_id"), to = str(content, "to"), body = str(content, "body");
		if (id == null || body == null || body.trim().isEmpty()) {
			return; // nothing to relay (e.g. an empty seed row resent by the app): socket ack only
		}
		Store.Message seen = store.messages.get(id);
		if (seen != null) {
			if (seen.from.equals(from.username)) {
				confirm(conn, seen); // a resend of an accepted message: confirm again, no new relay
			}
			return;
		}
		Store.User target = store.user(to);
		if (target == null) {
			fail(conn, 23, failure(id, to, body, null), "This user is not on Hadu.");
			return;
		}
		JsonObject failure = failure(id, to, body, store.lastMessage(from, target));
		if (store.hasBlocked(target, from)) {
			failure.addProperty("user", target.username);
			failure.addProperty("blocked", false);
			fail(conn, 24, failure, "You cannot send messages to this user.");
		} else if (store.hasBlocked(from, target)) {
			fail(conn, 25, failure, "You have blocked this user. Unblock to send a message.");
		} else if (target == from || body.length() > MAX_BODY) {
			fail(conn, 26, failure, "This message cannot be sent.");
		} else if (!store.canSend(from, target)) {
			fail(conn, 21, failure, "Wait for a reply before sending another message.");
		} else {
			Store.Message m = new Store.Message();
			m.id = id;
			m.from = from.username;
			m.to = target.username;
			m.body = body;
			Store.Message last = store.lastMessage(from, target);
			m.timestamp = Math.max(System.currentTimeMillis(), last == null ? 0 : last.timestamp + 1);
			store.messages.put(id, m);
			store.lastOfPair.put(Store.pairKey(m.from, m.to), m);
			confirm(conn, m);
			for (WebSocket c : connections(target, null)) {
				send(c, frame(2, incoming(m), null), null);
			}
		}
	}

	/** Echo (type 0, with the server time) to all the sender's sessions, and the server ack (type 1). */
	private void confirm(WebSocket conn, Store.Message m) {
		Store.User from = store.user(m.from), to = store.user(m.to);
		JsonObject echo = messageContent(m);
		echo.add("recipient_profile", store.profile(to, from));
		for (WebSocket c : connections(from, null)) {
			send(c, frame(0, echo, null), null);
		}
		JsonObject ack = new JsonObject();
		ack.addProperty("_id", m.id);
		ack.addProperty("to", m.to);
		ack.addProperty("timestamp", m.timestamp);
		send(conn, frame(1, ack, null), null);
	}

	/** The content of an error frame: the rejected message and the last good one of the pair. */
	private static JsonObject failure(String id, String to, String body, Store.Message last) {
		JsonObject failed = new JsonObject();
		failed.addProperty("_id", id);
		failed.addProperty("to", to);
		failed.addProperty("body", body);
		failed.addProperty("timestamp", System.currentTimeMillis());
		JsonObject content = new JsonObject();
		content.add("failed_message", failed);
		if (last != null) {
			content.add("last_message", messageContent(last));
		}
		return content;
	}

	private void fail(WebSocket conn, int type, JsonObject content, String text) {
		send(conn, frame(type, content, text), null);
	}

	/** The recipient got a message: mark it delivered and report that to its sender (type 4). */
	private void onReceipt(Store.User user, JsonObject content) {
		Store.Message m = store.messages.get(str(content, "_id"));
		if (m == null || !m.to.equals(user.username) || m.delivered) {
			return;
		}
		m.delivered = true;
		JsonObject report = new JsonObject();
		report.addProperty("_id", m.id);
		report.addProperty("to", m.to);
		report.addProperty("timestamp", m.timestamp);
		event(store.user(m.from), frame(4, report, null));
	}

	/** Keeps an event for a user until one of the user's connections acks it; sends it now if online. */
	void event(Store.User user, JsonObject frame) {
		long id = store.addEvent(user, frame);
		for (WebSocket c : connections(user, null)) {
			sendEvent(c, user.username, id, frame);
		}
	}

	/** Sends a frame, now only, to the user's connections of sessions other than exceptSession. */
	void toOtherSessions(Store.User user, String exceptSession, JsonObject frame) {
		for (WebSocket c : connections(user, exceptSession)) {
			send(c, frame, null);
		}
	}

	/** Ends the user's live connections (account deleted): the session expiry frame (type 8), then the close. */
	void disconnect(Store.User user) {
		for (WebSocket c : connections(user, null)) {
			send(c, frame(8, new JsonObject(), null), null);
			c.close(CloseFrame.NORMAL, "account deleted");
		}
	}

	static JsonObject frame(int type, JsonObject content, String message) {
		JsonObject f = new JsonObject();
		f.addProperty("type", type);
		f.add("content", content);
		if (message != null) {
			f.addProperty("message", message);
		}
		return f;
	}

	private void sendEvent(WebSocket conn, String username, long eventId, JsonObject frame) {
		send(conn, frame, () -> store.done(username, eventId));
	}

	private void send(WebSocket conn, JsonObject frame, Runnable onAck) {
		Peer peer = conn.getAttachment();
		int seq = peer.seq.incrementAndGet();
		if (onAck != null) {
			peer.onAck.put(String.valueOf(seq), onAck);
		}
		if (conn.isOpen()) {
			conn.send("0:" + seq + ":" + gson.toJson(frame));
		}
	}

	private List<WebSocket> connections(Store.User user, String exceptSession) {
		List<WebSocket> result = new ArrayList<>();
		for (WebSocket c : getConnections()) {
			Peer p = c.getAttachment();
			if (p != null && p.username.equals(user.username) && !p.session.equals(exceptSession)) {
				result.add(c);
			}
		}
		return result;
	}

	private JsonObject incoming(Store.Message m) {
		JsonObject content = messageContent(m);
		content.add("sender_profile", store.profile(store.user(m.from), store.user(m.to)));
		return content;
	}

	private static JsonObject messageContent(Store.Message m) {
		JsonObject c = new JsonObject();
		c.addProperty("_id", m.id);
		c.addProperty("from", m.from);
		c.addProperty("to", m.to);
		c.addProperty("body", m.body);
		c.addProperty("timestamp", m.timestamp);
		return c;
	}

	private static String str(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		if (conn == null) {
			startError = ex;
			started.countDown();
		} else {
			System.err.println("hadu socket error: " + ex);
		}
	}

	@Override
	public void onStart() {
		started.countDown();
	}

	/** A fresh id for server-made events (type 7). */
	static String newId() {
		return UUID.randomUUID().toString();
	}
}
