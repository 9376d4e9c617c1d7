/*
 * Stand-in for the Autobahn|Android library (de.tavendo.autobahn), which no registry serves.
 * Here it is a small working client: it hands the connection to Java-WebSocket
 * (org.java_websocket.client.WebSocketClient), sends and receives text frames, and reports
 * open, close and text messages to the observer on the Android main looper, as Autobahn does.
 */
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.util.regex.Pattern;

/**
 * A client WebSocket connection. Each connect opens a new Java-WebSocket client; the observer's
 * callbacks are posted to the main looper.
 */
public class WebSocketConnection implements WebSocket {

	private static final String TAG = "WebSocketConnection";
	/** Java-WebSocket's close reason when the server answers the handshake with a non-101 status. */
	private static final Pattern HTTP_STATUS_REFUSAL = Pattern.compile("Invalid status code received: \\d+");

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private volatile WebSocketClient client;

	/**
	 * Starts connecting to the ws:// or wss:// URI and returns at once. The observer gets onOpen,
	 * or onClose if the connection fails; a refused handshake closes with SERVER_ERROR and a
	 * reason holding the HTTP status.
	 *
	 * @throws WebSocketException "already connected" while a connection is open or being made,
	 *         or for a URI that is not ws/wss
	 */
	public synchronized void connect(URI uri, final WebSocketConnectionObserver observer) throws WebSocketException {
		if (client != null && !client.isClosed()) {
			throw new WebSocketException("already connected");
		}
		String scheme = uri.getScheme();
		if (!"ws".equals(scheme) && !"wss".equals(scheme)) {
			throw new WebSocketException("unsupported scheme for WebSockets URI");
		}
		client = new WebSocketClient(uri) {

			private volatile boolean opened;

			@Override
			public void onOpen(ServerHandshake handshake) {
				opened = true;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						observer.onOpen();
					}
				});
			}

			@Override
			public void onMessage(final String message) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						observer.onTextMessage(message);
					}
				});
			}

			@Override
			public void onClose(int code, final String reason, boolean remote) {
				final WebSocketConnectionObserver.WebSocketCloseNotification notification;
				if (!opened) {
					notification = reason != null && HTTP_STATUS_REFUSAL.matcher(reason).find()
							? WebSocketConnectionObserver.WebSocketCloseNotification.SERVER_ERROR
							: WebSocketConnectionObserver.WebSocketCloseNotification.CANNOT_CONNECT;
				} else if (code == CloseFrame.NORMAL) {
					notification = WebSocketConnectionObserver.WebSocketCloseNotification.NORMAL;
				} else if (code == CloseFrame.PROTOCOL_ERROR) {
					notification = WebSocketConnectionObserver.WebSocketCloseNotification.PROTOCOL_ERROR;
				} else {
					notification = WebSocketConnectionObserver.WebSocketCloseNotification.CONNECTION_LOST;
				}
				Log.d(TAG, "closed " + code + " (" + notification + "): " + reason);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						observer.onClose(notification, reason);
					}
				});
			}

			@Override
			public void onError(Exception ex) {
				// Java-WebSocket follows an error with onClose, which tells the observer.
				Log.w(TAG, "socket error", ex);
			}
		};
		client.connect();
	}

	/**
	 * Sends a text frame. Without an open connection the message is dropped, as Autobahn does.
	 */
	public void sendTextMessage(String payload) {
		WebSocketClient current = client;
		try {
			if (current != null) {
				current.send(payload);
				return;
			}
		} catch (WebsocketNotConnectedException e) {
			// closed meanwhile
		}
		Log.w(TAG, "not connected, message dropped");
	}

	public boolean isConnected() {
		WebSocketClient current = client;
		return current != null && current.isOpen();
	}

	/**
	 * Closes the connection normally; the observer's onClose follows.
	 */
	public void disconnect() {
		WebSocketClient current = client;
		if (current != null) {
			current.close();
		}
	}
}
