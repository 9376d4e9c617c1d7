package com.alledex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.robolectric.RuntimeEnvironment;

import com.alledex.app.HaduApp;
import com.alledex.app.HaduPreferences;
import com.alledex.manager.HaduNotificationManager;
import com.alledex.messagequeue.HaduMessageQueue;
import com.alledex.messagequeue.HaduMessageQueueProcessTimer;
import com.alledex.model.HaduUser;
import com.alledex.service.HaduWebSocketService;
import com.alledex.socketimpl.HaduApplicationLayerHandlerImpl;
import com.alledex.socketimpl.HaduSocketLayerHandlerImpl;
import com.alledex.socketimpl.HaduWebSocketConnection;
import com.alledex.thread.HaduDBWriteWorkerThread;
import com.alledex.ui.view.HaduNotificationView;
import com.alledex.webservice.AbstractWebServiceBase;
import com.alledex.webservice.HaduHttpRequest;
import com.alledex.webservice.HaduHttpResponse;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import backend.HaduServer;

/**
 * Support for the app's tests: the replacement server, started where the app's URL settings
 * (R.string.base_url and socket_base_url) point, a bounded wait that runs the main looper
 * while the app's real threads work, and users signed up on the server and signed in on the app.
 */
public final class AppTestSupport {

	private static HaduServer server;

	private AppTestSupport() {
	}

	/** The replacement server the app talks to; started once for all tests. */
	public static synchronized HaduServer server() throws Exception {
		if (server == null) {
			Context context = RuntimeEnvironment.getApplication();
			server = new HaduServer(Uri.parse(context.getString(R.string.base_url)).getPort(),
					Uri.parse(context.getString(R.string.socket_base_url).replace("ws:", "http:")).getPort());
			server.start();
		}
		return server;
	}

	/** The app's chat socket is open and its first sync is done (the sync timestamp saved). */
	public static boolean synced() {
		return HaduWebSocketConnection.getInstance().isConnected() && HaduPreferences.getLastSavedTimestamp() > 0;
	}

	/** Runs the main looper until the condition holds; fails after ten seconds. */
	public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		waitUntil(condition, 10);
	}

	/** Runs the main looper until the condition holds; fails after the given seconds. */
	public static void waitUntil(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}

	/**
	 * A new process of the app: the singletons the app keeps in static fields start empty, as
	 * after a real process start (Robolectric gives each test a new app, preferences and files).
	 */
	public static void newProcess() throws Exception {
		HaduApp.isOnSyncing = false;
		HaduWebSocketService.setShowNotifEvenInSync(false);
		for (Class<?> c : new Class<?>[] { HaduWebSocketConnection.class, HaduSocketLayerHandlerImpl.class,
				HaduApplicationLayerHandlerImpl.class, HaduMessageQueue.class, HaduNotificationManager.class,
				HaduNotificationView.class }) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getType() == c && Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/**
	 * Stops the app's process: signed out so that its socket does not reconnect, its resend timer
	 * stopped, the socket closed, then a new process (its store stays, as on a device).
	 */
	public static void stopProcess() throws Exception {
		HaduPreferences.setSessionToken(null);
		HaduMessageQueueProcessTimer.getInstance().stop();
		HaduWebSocketConnection link = HaduWebSocketConnection.getInstance();
		if (link.isConnected()) {
			link.disconnect();
			waitUntil(() -> HaduWebSocketConnection.getInstance() != link);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		newProcess();
	}

	/**
	 * Ends the app after a test: its process stopped, pending database writes done and the
	 * database let go, since ORMLite's OpenHelperManager keeps one helper for the whole JVM.
	 */
	public static void endProcess() throws Exception {
		stopProcess();
		CountDownLatch written = new CountDownLatch(1);
		HaduDBWriteWorkerThread.getInstance().runTask(written::countDown);
		written.await(10, TimeUnit.SECONDS);
		for (int i = 0; i < 10 && HaduApp.getSharedApplication().getDatabaseHelper().isOpen(); i++) {
			OpenHelperManager.releaseHelper();
		}
	}

	/** A phone number (E.164, an Indian mobile) not used before in this run. */
	public static String newPhone() {
		return "+9198" + String.format("%08d", Math.floorMod(System.nanoTime(), 100000000L));
	}

	/**
	 * Verifies the phone number as the app does: a PIN asked for, read from the server's SMS and
	 * sent back. Returns the data of the pin_verify reply (session_token; user if a member).
	 */
	public static JsonObject verifyPhone(String phone) throws Exception {
		String number = URLEncoder.encode(phone, "UTF-8");
		call("phone_no_verification?phone_number=" + number, null, null);
		String pin = server().lastSms(phone).replaceAll("\\D", "");
		return call("pin_verify?phone_number=" + number + "&verification_code=" + pin, null, null).getAsJsonObject("data");
	}

	/** Signs a new user up without a picture, as {@link #signUp(String, String, String, byte[])}. */
	public static JsonObject signUp(String phone, String username, String name) throws Exception {
		return signUp(phone, username, name, null);
	}

	/**
	 * Signs a new user up on the server as the app does: the phone verified, then the app's own
	 * multipart sign-up, with the picture if one is given. Returns the data of the reply
	 * (session_token, websocket_endpoint, user).
	 */
	public static JsonObject signUp(String phone, String username, String name, byte[] image) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		HaduHttpRequest request = new HaduHttpRequest();
		request.setUrl(context.getString(R.string.base_url) + context.getString(R.string.signup));
		request.setHeader(verifyPhone(phone).get("session_token").getAsString());
		HashMap<String, String> fields = new HashMap<>();
		fields.put("username", username);
		fields.put("name", name);
		fields.put("device_type", "Android");
		request.setStringMap(fields);
		if (image != null) {
			File picture = File.createTempFile("picture", ".png");
			Files.write(picture.toPath(), image);
			HashMap<String, File> files = new HashMap<>();
			files.put("image", picture);
			request.setFileMap(files);
		}
		HaduHttpResponse response = new AbstractWebServiceBase() {
			HaduHttpResponse post() {
				return executePostRequest(request);
			}
		}.post();
		assertNull(response.getErrorType());
		return JsonParser.parseString(response.getResponse()).getAsJsonObject().getAsJsonObject("data");
	}

	/** The user in the data of a sign-up or pin_verify reply. */
	public static HaduUser user(JsonObject data) {
		return new Gson().fromJson(data.get("user"), HaduUser.class);
	}

	/** Stores a signed-up user as HaduSMSConfirmationActivity and HaduSignUpActivityHelper do. */
	public static void signIn(JsonObject data) {
		HaduPreferences.setSessionToken(data.get("session_token").getAsString());
		HaduPreferences.setUserData(user(data));
		HaduPreferences.setWebSocketUID(data.get("websocket_endpoint").getAsString());
		HaduPreferences.setSignUpCompleted(true);
	}

	/**
	 * A call of the server's REST API (endpoint with its query) as the app's clients make it: a GET,
	 * or a JSON POST when there is a body, with the session token if given (the server started if
	 * need be). Returns the reply's JSON; fails unless the reply is HTTP 200.
	 */
	public static JsonObject call(String endpoint, String session, JsonObject body) throws Exception {
		server();
		Context context = RuntimeEnvironment.getApplication();
		HttpURLConnection c = (HttpURLConnection) new URL(context.getString(R.string.base_url) + endpoint).openConnection();
		if (session != null) {
			c.setRequestProperty("session_token", session);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			}
		}
		assertEquals(200, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		}
	}

	/**
	 * A chat socket client speaking the server's frames (type:seq:payload): it acks every frame, sends
	 * receipts for incoming messages if told to, and keeps the app frames it got.
	 */
	public static class Peer extends WebSocketClient {
		public final List<JsonObject> frames = new CopyOnWriteArrayList<>();
		private final boolean sendsReceipts;
		private int seq;

		private Peer(URI uri, boolean sendsReceipts) {
			super(uri);
			this.sendsReceipts = sendsReceipts;
		}

		/** A user's other device on the chat socket, by the user's websocket endpoint, connected. */
		public static Peer connect(String wsToken, boolean sendsReceipts) throws Exception {
			Context context = RuntimeEnvironment.getApplication();
			Peer p = new Peer(new URI(context.getString(R.string.socket_base_url) + context.getString(R.string.chat_url)
					+ "/" + wsToken), sendsReceipts);
			assertTrue(p.connectBlocking());
			return p;
		}

		/** Sends a chat message (app type 0); returns its id. */
		public String send(String to, String body) {
			String id = UUID.randomUUID().toString();
			JsonObject content = new JsonObject();
			content.addProperty("_id", id);
			content.addProperty("to", to);
			content.addProperty("body", body);
			sendApp(0, content);
			return id;
		}

		/** Sends a chat message and waits for the server's acceptance (app type 1). */
		public void sendAccepted(String to, String body) throws InterruptedException {
			String id = send(to, body);
			AppTestSupport.waitUntil(() -> frames.stream().anyMatch(f -> f.get("type").getAsInt() == 1
					&& f.getAsJsonObject("content").get("_id").getAsString().equals(id)), 10);
		}

		/** The bodies of the app frames of this type received. */
		public List<String> bodies(int type) {
			return frames.stream().filter(f -> f.get("type").getAsInt() == type)
					.map(f -> f.getAsJsonObject("content").get("body").getAsString()).collect(Collectors.toList());
		}

		private synchronized void sendApp(int type, JsonObject content) {
			JsonObject message = new JsonObject();
			message.addProperty("type", type);
			message.add("content", content);
			send("0:" + (++seq) + ":" + message);
		}

		@Override
		public void onMessage(String text) {
			String[] parts = text.split(":", 3);
			if (parts[0].equals("0")) {
				send("1:" + parts[1] + ":");
				JsonObject frame = JsonParser.parseString(parts[2]).getAsJsonObject();
				frames.add(frame);
				if (sendsReceipts && frame.get("type").getAsInt() == 2) {
					JsonObject receipt = new JsonObject();
					receipt.add("_id", frame.getAsJsonObject("content").get("_id"));
					receipt.add("from", frame.getAsJsonObject("content").get("from"));
					sendApp(3, receipt);
				}
			}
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
}
