/*
 * Starts a new HaduServer on two free loopback ports for each test, then calls its REST API over
 * HttpURLConnection and its chat socket over a WebSocket client. The helpers chain together:
 * verify asks for a PIN and reads it back from server.lastSms, member also signs the user up,
 * connect trades a session for a socket token and opens /chat/<token>, and online also waits for
 * the type 6 frame. Socket frames are "kind:seq:payload", where kind 0 is an app message and kind
 * 1 is an ack. Each REST reply is parsed as JSON from the input stream or the error stream.
 */
package backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/** Drives the stand-in backend through real HTTP and WebSocket on loopback. */
public class HaduServerTest {

	/**
	 * Three separate users' numbers with a leading plus; enc URL-encodes them before they go into
	 * query strings.
	 */
	private static final String A = "+919876543210", B = "+14155550100", C = "+447700900123";
	/**
	 * Posted as the image part of every multipart call, and compared byte for byte after signup.
	 */
	private static final byte[] IMAGE = { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, 4, 5, (byte) 0xFF, (byte) 0xD9 };

	private HaduServer server;
	private int httpPort, wsPort;

	/** HTTP status and JSON body of one REST call. */
	private static class Reply {
		int code;
		JsonObject json;

		/**
		 * The status is a string code: "0" means success here, and the tests also check "3", "6"
		 * and "19".
		 */
		String status() {
			return json.get("status").getAsString();
		}

		JsonObject data() {
			return json.getAsJsonObject("data");
		}
	}

	/** A chat client that acks server frames like the app does. */
	private static class Client extends WebSocketClient {
		/**
		 * acks holds the sequence numbers the server acknowledged; messages holds the parsed app
		 * messages, in arrival order.
		 */
		final BlockingQueue<String> acks = new LinkedBlockingQueue<>();
		final BlockingQueue<JsonObject> messages = new LinkedBlockingQueue<>();

		Client(String url) throws Exception {
			super(new URI(url));
		}

		@Override
		public void onMessage(String frame) {
			// The limit of 3 keeps colons inside the JSON payload together; for example,
			// "0:7:{"a":"b:c"}" splits into "0", "7" and the whole JSON.
			String[] parts = frame.split(":", 3);
			if (parts[0].equals("1")) {
				acks.add(parts[1]);
			} else if (parts[0].equals("0")) {
				messages.add(JsonParser.parseString(parts[2]).getAsJsonObject());
				// Acks each app message with its own sequence number and an empty payload.
				send("1:" + parts[1] + ":");
			}
		}

		/** The next application message, which must have the given type. */
		JsonObject expect(int type) throws InterruptedException {
			// Waits up to 5 seconds; a null result fails the test with the expected type in the
			// message.
			JsonObject m = messages.poll(5, TimeUnit.SECONDS);
			assertNotNull("no message of type " + type, m);
			assertEquals(m.toString(), type, m.get("type").getAsInt());
			return m.getAsJsonObject("content");
		}

		/**
		 * Wraps the fields as a type plus content object, then blocks until the server acks this
		 * seq, so each send finishes before the next assertion runs.
		 */
		void sendApp(int seq, int type, String id, String to, String body) throws InterruptedException {
			JsonObject content = new JsonObject();
			content.addProperty("_id", id);
			content.addProperty("to", to);
			content.addProperty("from", to);
			content.addProperty("body", body);
			content.addProperty("timestamp", 0);
			JsonObject m = new JsonObject();
			m.addProperty("type", type);
			m.add("content", content);
			send("0:" + seq + ":" + m);
			// A missing ack or an ack for another seq fails the test.
			assertEquals(String.valueOf(seq), acks.poll(5, TimeUnit.SECONDS));
		}

		@Override
		public void onOpen(ServerHandshake handshake) {
		}

		@Override
		public void onClose(int code, String reason, boolean remote) {
		}

		@Override
		public void onError(Exception ex) {
		}
	}

	@Before
	public void setUp() throws Exception {
		httpPort = freePort();
		wsPort = freePort();
		server = new HaduServer(httpPort, wsPort);
		// Each test gets a new server, so users, PINs and sessions never carry over between tests.
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		server.stop();
	}

	// ------------------------------------------------------------------ phone and PIN

	@Test
	public void phoneVerificationSendsPinAndVerifiesIt() throws Exception {
		// Asking for a resend before any PIN was sent gives status "6".
		assertEquals("6", get("resend_verification_code?phone_number=" + enc(A), null).status());
		Reply sent = get("phone_no_verification?phone_number=" + enc(A), null);
		assertEquals(200, sent.code);
		assertEquals("0", sent.status());
		String first = pin(A);
		assertTrue(server.lastSms(A).matches("Your hadu sms pin code is \\d{4}\\."));

		assertEquals("0", get("resend_verification_code?phone_number=" + enc(A), null).status());
		String pin = pin(A);
		// Sends the first PIN unless the resend produced the same digits, in which case it sends
		// "x", so the code is always wrong.
		Reply wrong = get("pin_verify?phone_number=" + enc(A) + "&verification_code=" + (first.equals(pin) ? "x" : first), null);
		assertEquals(400, wrong.code);
		assertNotEquals("0", wrong.status());

		Reply ok = get("pin_verify?phone_number=" + enc(A) + "&verification_code=" + pin, null);
		assertEquals(200, ok.code);
		// The phone is verified but no user exists yet, so member is false, a session is issued,
		// and no socket endpoint is given.
		assertFalse(ok.data().get("member").getAsBoolean());
		assertNotNull(ok.data().get("session_token").getAsString());
		assertNull(ok.data().get("websocket_endpoint"));

		// The number "12" is rejected as a phone number with a 400.
		assertEquals(400, get("phone_no_verification?phone_number=12", null).code);
		// A negative lifetime makes every new PIN already expired, so verifying it gives a 400
		// with status "6".
		server.pinLifetimeMillis = -1;
		get("phone_no_verification?phone_number=" + enc(B), null);
		Reply expired = get("pin_verify?phone_number=" + enc(B) + "&verification_code=" + pin(B), null);
		assertEquals(400, expired.code);
		assertEquals("6", expired.status());
	}

	// ------------------------------------------------------------------ signup and profile

	@Test
	public void signupStoresUserAndImageAndProfileCanChange() throws Exception {
		String session = verify(A).get("session_token").getAsString();
		assertTrue(get("username_availability_check?username=alice", session).data().get("available").getAsBoolean());
		Reply signup = signup(session, "alice", "Alice Smith");
		assertEquals("0", signup.status());
		JsonObject user = signup.data().getAsJsonObject("user");
		assertEquals("alice", user.get("username").getAsString());
		assertEquals("Alice Smith", user.get("name").getAsString());
		assertNotNull(signup.data().get("websocket_endpoint").getAsString());
		// The image URL serves exactly the uploaded bytes; the thumbnail URL is only checked for a
		// 200.
		assertArrayEquals(IMAGE, fetch(user.get("image").getAsString()));
		assertEquals(200, code(user.get("thumbnail").getAsString()));
		// Availability ignores case: "ALICE" is taken once "alice" exists.
		assertFalse(get("username_availability_check?username=ALICE", session).data().get("available").getAsBoolean());

		String other = verify(B).get("session_token").getAsString();
		// Another phone signing up with "Alice" collides with "alice" and gets 409 with status
		// "19".
		Reply taken = signup(other, "Alice", "Bob");
		assertEquals(409, taken.code);
		assertEquals("19", taken.status());

		// Verifying an existing member again returns member true, the stored user and a new
		// session token.
		JsonObject again = verify(A);
		assertTrue(again.get("member").getAsBoolean());
		assertEquals("alice", again.getAsJsonObject("user").get("username").getAsString());
		assertNotNull(again.get("websocket_endpoint").getAsString());
		session = again.get("session_token").getAsString();

		assertEquals("Alice Jones", post("change_name", session, "{\"name\":\"Alice Jones\"}").data()
				.getAsJsonObject("user").get("name").getAsString());
		// A null builder means only the image part is sent; the new image URL must differ from the
		// signup one.
		Reply pic = multipart("change_profile_pic", session, null);
		assertEquals("0", pic.status());
		assertNotEquals(user.get("image").getAsString(), pic.data().getAsJsonObject("user").get("image").getAsString());
		assertEquals("0", post("add_device_token", session, "{\"device_token\":\"t\",\"device_type\":\"Android\"}").status());

		// An unknown session token gives 401 with status "3".
		Reply noSession = post("change_name", "nonsense", "{\"name\":\"X\"}");
		assertEquals(401, noSession.code);
		assertEquals("3", noSession.status());
	}

	// ------------------------------------------------------------------ contacts, search, block, ws token

	@Test
	public void contactsSearchBlockAndWebSocketToken() throws Exception {
		String a = member(A, "alice", "Alice Smith");
		member(B, "bob", "Bob Brown");
		member(C, "bobby", "Robert Gray");

		// The list holds B, an unregistered number and the caller's own number; only B comes back
		// as a profile.
		Reply sync = post("sync_contacts", a, "{\"contact_list\":[\"" + B + "\",\"+15550001111\",\"" + A + "\"]}");
		assertEquals(1, sync.data().getAsJsonArray("profiles").size());
		JsonObject bob = sync.data().getAsJsonArray("profiles").get(0).getAsJsonObject();
		assertEquals("bob", bob.get("username").getAsString());
		assertTrue(bob.get("status").getAsBoolean());

		Reply byName = get("search_user?query=GRAY&limit=10&page=0", a);
		assertEquals(1, byName.data().getAsJsonArray("usersList").size());
		// Page 1 below sends back this timestamp from an earlier search.
		long ts = byName.data().get("timestamp").getAsLong();
		assertTrue(ts > 1);
		Reply page0 = get("search_username?query=bob&limit=1&page=0", a);
		// With a limit of 1, page 0 returns "bob" and page 1 returns "bobby".
		Reply page1 = get("search_username?query=bob&limit=1&page=1&timestamp=" + ts, a);
		assertEquals("bob", page0.data().getAsJsonArray("usersList").get(0).getAsJsonObject().get("username").getAsString());
		assertEquals("bobby", page1.data().getAsJsonArray("usersList").get(0).getAsJsonObject().get("username").getAsString());
		// Searching for the caller's own username returns no rows.
		assertEquals(0, get("search_username?query=alice&limit=10&page=0", a).data().getAsJsonArray("usersList").size());

		assertEquals("0", post("block_user", a, "{\"user\":\"bob\"}").status());
		assertTrue(get("search_username?query=bob&limit=1&page=0", a).data().getAsJsonArray("usersList").get(0)
				.getAsJsonObject().get("is_blocked").getAsBoolean());
		assertEquals("0", post("unblock_user", a, "{\"user\":\"bob\"}").status());
		// Blocking a username that does not exist gives 404.
		assertEquals(404, post("block_user", a, "{\"user\":\"nobody\"}").code);

		assertNotNull(get("ws_token", a).data().get("websocket_endpoint").getAsString());
	}

	// ------------------------------------------------------------------ account deletion

	@Test
	public void deleteAccountNeedsPhoneAndCode() throws Exception {
		String a = member(A, "alice", "Alice Smith");
		// The socket token is taken before deletion so the test can check that the handshake is
		// refused afterwards.
		String token = get("ws_token", a).data().get("websocket_endpoint").getAsString();
		// Only the account's own number is accepted; B's number gives a 400.
		assertEquals(400, post("verify_phone_no_for_delete_account", a, "{\"phone_number\":\"" + B + "\"}").code);
		String code = post("verify_phone_no_for_delete_account", a, "{\"phone_number\":\"" + A + "\"}").data()
				.get("code").getAsString();
		assertEquals(400, post("delete_account", a, "{\"code\":\"wrong\"}").code);
		assertEquals("0", post("delete_account", a, "{\"code\":\"" + code + "\"}").status());
		// After deletion, the session is rejected with status "3", the earlier socket token gets a
		// 403, and the username is free again.
		assertEquals("3", get("ws_token", a).status());
		assertTrue(handshakeStatus(token).contains("403"));
		assertTrue(get("username_availability_check?username=alice", null).data().get("available").getAsBoolean());
	}

	// ------------------------------------------------------------------ websocket

	@Test
	public void socketRefusesUnknownToken() throws Exception {
		// A raw handshake is used so the HTTP status line of the refusal can be read.
		assertTrue(handshakeStatus("unknown").startsWith("HTTP/1.1 403"));
	}

	@Test
	public void messageIsRelayedAndTurnsAlternate() throws Exception {
		Client a = online(member(A, "alice", "Alice Smith"));
		Client b = online(member(B, "bob", "Bob Brown"));

		// The sender gets a type 0 echo carrying the server timestamp and the recipient's profile,
		// then a type 1 with the same timestamp; the recipient gets a type 2 with the sender's
		// profile.
		a.sendApp(1, 0, "U1", "bob", "hi");
		JsonObject echo = a.expect(0);
		assertEquals("U1", echo.get("_id").getAsString());
		long ts = echo.get("timestamp").getAsLong();
		assertTrue(ts > 1);
		assertEquals("bob", echo.getAsJsonObject("recipient_profile").get("username").getAsString());
		assertEquals(ts, a.expect(1).get("timestamp").getAsLong());
		JsonObject in = b.expect(2);
		assertEquals("hi", in.get("body").getAsString());
		assertEquals(ts, in.get("timestamp").getAsLong());
		assertEquals("alice", in.getAsJsonObject("sender_profile").get("username").getAsString());

		// B's type 3 frame naming U1 reaches A as a type 4 with that id.
		b.sendApp(1, 3, "U1", "alice", null);
		assertEquals("U1", a.expect(4).get("_id").getAsString());

		// A sends again before B has written, so the server answers with type 21, carrying the
		// refused U2 and the last sent U1.
		a.sendApp(2, 0, "U2", "bob", "again");
		JsonObject turn = a.expect(21);
		assertEquals("U2", turn.getAsJsonObject("failed_message").get("_id").getAsString());
		assertEquals("U1", turn.getAsJsonObject("last_message").get("_id").getAsString());

		a.sendApp(1, 0, "U1", "bob", "hi"); // a resend: confirmed again, not relayed again
		a.expect(0);
		a.expect(1);
		// B writes next and so is allowed; A receives U3 as type 2.
		b.sendApp(2, 0, "U3", "alice", "hello");
		b.expect(0);
		b.expect(1);
		assertEquals("U3", a.expect(2).get("_id").getAsString());
		a.close();
		b.close();
	}

	@Test
	public void sendErrorsAreReported() throws Exception {
		String aSession = member(A, "alice", "Alice Smith");
		String bSession = member(B, "bob", "Bob Brown");
		Client a = online(aSession);
		// An unknown recipient gives type 23, and writing to oneself gives type 26.
		a.sendApp(1, 0, "E1", "ghost", "hi");
		assertEquals("E1", a.expect(23).getAsJsonObject("failed_message").get("_id").getAsString());
		a.sendApp(2, 0, "E2", "alice", "me");
		a.expect(26);
		// A blank body is acked but produces no message within 300 ms.
		a.sendApp(3, 0, "E0", "bob", " ");
		assertNull(a.messages.poll(300, TimeUnit.MILLISECONDS));

		// When the recipient has blocked the sender, the result is type 24; when the sender has
		// blocked the recipient, it is type 25.
		post("block_user", bSession, "{\"user\":\"alice\"}");
		a.sendApp(4, 0, "E3", "bob", "hi");
		a.expect(24);
		post("unblock_user", bSession, "{\"user\":\"alice\"}");
		post("block_user", aSession, "{\"user\":\"bob\"}");
		a.sendApp(5, 0, "E4", "bob", "hi");
		a.expect(25);
		a.close();
	}

	@Test
	public void pendingEventsArePushedOnConnectThenSyncComplete() throws Exception {
		String aSession = member(A, "alice", "Alice Smith");
		String bSession = member(B, "bob", "Bob Brown");
		// C is not a member yet; C's later signup pushes a type 7 to A.
		post("sync_contacts", aSession, "{\"contact_list\":[\"" + B + "\",\"" + C + "\"]}");
		Client a = online(aSession);
		// B is offline, so the message waits on the server until B connects.
		a.sendApp(1, 0, "P1", "bob", "are you there?");
		a.expect(0);
		a.expect(1);
		a.close();

		post("change_name", bSession, "{\"name\":\"Bobby Brown\"}");
		Client b = connect(bSession);
		// On connect, B first gets the pending message as type 2, then type 6.
		JsonObject in = b.expect(2);
		assertEquals("P1", in.get("_id").getAsString());
		b.expect(6);
		// A is offline when this arrives. On reconnect, A gets the profile change (type 5), then
		// this (type 4), then type 6, in that asserted order.
		b.sendApp(1, 3, "P1", "alice", null);
		b.close();

		Client a2 = connect(aSession);
		assertEquals("Bobby Brown", a2.expect(5).getAsJsonObject("updated_user_profile").get("name").getAsString());
		assertEquals("P1", a2.expect(4).get("_id").getAsString());
		a2.expect(6);

		// C signs up while A is connected, so A gets type 7 at once.
		member(C, "carol", "Carol White");
		assertEquals("carol", a2.expect(7).getAsJsonObject("profile").get("username").getAsString());
		a2.close();
	}

	// ------------------------------------------------------------------ helpers

	private static int freePort() throws Exception {
		// Port 0 lets the system pick a free port; the socket is closed before the server binds
		// it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static String enc(String s) throws Exception {
		return URLEncoder.encode(s, "UTF-8");
	}

	private String pin(String phone) {
		String sms = server.lastSms(phone);
		// Strips the fixed prefix and the final period; for example, "Your hadu sms pin code is
		// 1234." gives "1234".
		return sms.substring("Your hadu sms pin code is ".length(), sms.length() - 1);
	}

	/** Sends a PIN to the phone and verifies it; returns the response's data. */
	private JsonObject verify(String phone) throws Exception {
		get("phone_no_verification?phone_number=" + enc(phone), null);
		return get("pin_verify?phone_number=" + enc(phone) + "&verification_code=" + pin(phone), null).data();
	}

	/** Signs a new user up; returns the session token. */
	private String member(String phone, String username, String name) throws Exception {
		String session = verify(phone).get("session_token").getAsString();
		assertEquals("0", signup(session, username, name).status());
		return session;
	}

	private Client connect(String session) throws Exception {
		// The socket token comes back in the websocket_endpoint field and becomes the last path
		// segment.
		String token = get("ws_token", session).data().get("websocket_endpoint").getAsString();
		Client c = new Client("ws://127.0.0.1:" + wsPort + "/chat/" + token);
		assertTrue(c.connectBlocking(5, TimeUnit.SECONDS));
		return c;
	}

	/** Connects and waits for the sync-complete frame. */
	private Client online(String session) throws Exception {
		Client c = connect(session);
		// Asserts that the first frame is type 6, which means nothing was pending for this user.
		c.expect(6);
		return c;
	}

	private String handshakeStatus(String token) throws Exception {
		try (Socket s = new Socket("127.0.0.1", wsPort)) {
			s.setSoTimeout(5000);
			// Sends a hand-written WebSocket upgrade request with a fixed key.
			s.getOutputStream().write(("GET /chat/" + token + " HTTP/1.1\r\nHost: 127.0.0.1\r\nUpgrade: websocket\r\n"
					+ "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n")
					.getBytes(StandardCharsets.US_ASCII));
			// readAllBytes returns once the server closes the connection; if the server keeps it
			// open, the 5-second socket timeout makes the read throw.
			String all = new String(s.getInputStream().readAllBytes(), StandardCharsets.US_ASCII);
			return all.split("\r\n")[0];
		}
	}

	private Reply signup(String session, String username, String name) throws Exception {
		MultipartEntityBuilder b = MultipartEntityBuilder.create();
		b.addTextBody("username", username);
		b.addTextBody("name", name);
		b.addTextBody("device_token", "");
		b.addTextBody("device_type", "Android");
		return multipart("signup", session, b);
	}

	private Reply multipart(String path, String session, MultipartEntityBuilder b) throws Exception {
		if (b == null) {
			b = MultipartEntityBuilder.create();
		}
		// Every multipart call gets this image part, including signup.
		b.addBinaryBody("image", IMAGE, ContentType.create("image/jpeg"), "profile.jpg");
		HttpEntity entity = b.build();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		entity.writeTo(body);
		// The entity's Content-Type carries the boundary that the server needs to split the body.
		return call("POST", path, session, entity.getContentType().getValue(), body.toByteArray());
	}

	private Reply get(String path, String session) throws Exception {
		return call("GET", path, session, null, null);
	}

	private Reply post(String path, String session, String json) throws Exception {
		return call("POST", path, session, "application/json", json.getBytes(StandardCharsets.UTF_8));
	}

	private Reply call(String method, String path, String session, String type, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + httpPort + "/api/" + path).openConnection();
		c.setRequestMethod(method);
		c.setConnectTimeout(5000);
		c.setReadTimeout(5000);
		if (session != null) {
			// The session travels in the session_token request header.
			c.setRequestProperty("session_token", session);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", type);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body);
			}
		}
		Reply r = new Reply();
		r.code = c.getResponseCode();
		// Statuses of 400 and above are read from the error stream; the body is parsed as JSON for
		// every status.
		try (InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream()) {
			r.json = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
		return r;
	}

	private static byte[] fetch(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}

	private static int code(String url) throws Exception {
		// Only the status is read; the body is never fetched.
		return ((HttpURLConnection) new URL(url).openConnection()).getResponseCode();
	}
}
