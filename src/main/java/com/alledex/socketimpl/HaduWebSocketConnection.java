package com.alledex.socketimpl;

import com.alledex.R;
import com.alledex.app.HaduApp;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.helper.HaduWebSocketHelper;
import com.alledex.log.HaduLog;
import com.alledex.model.HaduAlertDialogData;
import com.alledex.socketintf.HaduSocketConnectionHandler;
import com.alledex.thread.HaduThreadPool;
import com.alledex.util.HaduUtils;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;

import java.net.URI;

// This class is responsible for starting and managing the websocket connection
public class HaduWebSocketConnection implements HaduSocketConnectionHandler {

	private String chatURL;
	private WebSocketConnection socketConnection;
	private HaduWebSocketHandlerImpl webSockethandler;
	/**
	 * Cleared by setSOcketConnectionNUll when the socket closes, so the next getInstance builds a
	 * new WebSocketConnection.
	 */
	private static volatile HaduWebSocketConnection connection;
	private int retryCount = 0;
	/**
	 * Stops a second attempt from starting while one is pending. It is reset on failure, on close,
	 * and when isConnected finds a live socket.
	 */
	private boolean isSocketConnecting;

	private HaduWebSocketConnection() {
		socketConnection = new WebSocketConnection();
		chatURL = HaduApp.getSharedApplication().getString(R.string.socket_base_url)
				+ HaduApp.getSharedApplication().getString(R.string.chat_url);
		webSockethandler = HaduWebSocketHandlerImpl.getInstance(socketConnection);
	}

	public static synchronized HaduWebSocketConnection getInstance() {
		if (connection == null) {

			connection = new HaduWebSocketConnection();
		}

		return connection;
	}

	public static void setSOcketConnectionNUll() {
		connection = null;
	}

	/***
	 * Description: This method is responsible for making connection socket
	 * connection.
	 * 
	 * Input params: void
	 * 
	 * Output params:void
	 */
	public synchronized void connect() {

		// Make Socket Connection If Session Token Available,sign is completed,
		// socket connection is not null, socket connection is disconnect and
		// socket is not already connecting
		if (HaduPreferences.getSessionToken() != null && HaduPreferences.isSignUpCompleted() && connection != null
				&& !connection.isConnected() && !isSocketConnecting) {

			// The static connection must be set. While it is null, connect does nothing.
			HaduLog.e(getClassName(), "=====Called Connect method first loop======");

			// Check for webSocketSession id
			String uid = HaduPreferences.getWebSocketUID();

			// A stored UID is reused as the token. A blank UID counts as missing and a new token
			// is fetched.
			if (uid != null && uid.trim().length() > 0) {
				setSocketConnecting(true);
				connectionCallBackSuccess(uid);

			} else {
				// No stored uid: fetch a new websocket token through the helper

				setSocketConnecting(true);
				HaduThreadPool.getInstance().runTask(new Runnable() {

					@Override
					public void run() {
						synchronized (HaduWebSocketConnection.this) {
							// Holds this object's lock so the token fetch can't overlap another
							// connect attempt.
							new HaduWebSocketHelper(HaduWebSocketConnection.this).getWebSocketToken();
						}

					}
				});

			}
		}
	}

	/***
	 * Description: This method sends the data over the web socket connection
	 * Input params: String
	 * 
	 * Output params:void
	 */
	public synchronized void send(String textMessage) {
		HaduLog.d(getClassName(), "=========Sending message:======== " + textMessage);
		if (textMessage != null) {
			socketConnection.sendTextMessage(textMessage);
		}
	}

	public void onTextMessage(String textMessage) {
	}

	/**
	 * Besides reporting the state, a live socket resets the retry count and the connecting flag.
	 */
	public boolean isConnected() {

		if (socketConnection.isConnected()) {
			retryCount = 0;
			setSocketConnecting(false);
		}

		return socketConnection.isConnected();
	}

	public void disconnect() {
		retryCount = 0;
		isSocketConnecting = false;
		if (socketConnection.isConnected()) {
			HaduLog.e(getClassName(), "=========forcefully disconnetcing socket========");
			socketConnection.disconnect();
		}
	}

	@Override
	public synchronized void connectionCallBackSuccess(final String token) {
		setSocketConnecting(true);
		HaduThreadPool.getInstance().runTask(new Runnable() {

			@Override
			public void run() {

				// Connect while holding the connection's lock
				synchronized (HaduWebSocketConnection.this) {
					try {
						// Connect only if not already connected
						if (!socketConnection.isConnected()) {
							// The token is appended as the last path segment: token abc gives
							// chatURL + "/abc".
							String connectionUrl = chatURL + "/" + token;
							HaduLog.e(getClassName(), "=========connectionUrl========" + chatURL);
							socketConnection.connect(new URI(connectionUrl), webSockethandler);
						}

					} catch (WebSocketException e) {
						// To handle If already connncted
						if (!e.getMessage().equals("already connected")) {
							// An "already connected" exception is not treated as a failure. Any
							// other socket exception disconnects and retries.
							isSocketConnecting = false;
							HaduLog.e(getClassName(),
									HaduApp.getSharedContext()
											.getString(R.string.error_while_connecting_to_socket_socket_exception), e);
							socketConnection.disconnect();
							reconnect();
						}

					} catch (Exception e) {
						// Other failures, such as a malformed URI, also drop the stored UID, so
						// the retry fetches a new token.
						HaduLog.e(getClassName(), HaduApp.getSharedContext()
								.getString(R.string.error_while_connecting_to_socket), e);
						isSocketConnecting = false;
						HaduPreferences.setWebSocketUID(null);
						reconnect();
					}
				}
			}
		});

	}

	// This method is used in connect again if there is any error in server or
	// internal exception

	private synchronized void reconnect() {
		// Allows up to three connect calls. On the second retry (retryCount 1) the UID is cleared
		// to force a new token. After that the counter resets, the UID is cleared and an error
		// dialog is shown.
		if (!socketConnection.isConnected()) {
			if (retryCount < 3) {

				// For Hitting Server to Fetch New UID from Server
				if (retryCount == 1) {
					HaduPreferences.setWebSocketUID(null);
				}
				connect();
				retryCount++;
			}

			else {
				retryCount = 0;
				HaduPreferences.setWebSocketUID(null);
				showConnectionErrorDialog();
			}
		}
	}

	private void showConnectionErrorDialog() {
		HaduAlertDialogData data = new HaduAlertDialogData();
		data.setActivity(HaduApp.getSharedApplication().getCurrentActivity());
		data.setMessage(HaduApp.getSharedContext().getString(R.string.internal_server_error));
		data.setTitle(HaduApp.getSharedContext().getString(R.string.error_heading));
		data.setShowCancelButton(false);
		data.setPositiveButtonText(HaduApp.getSharedContext().getString(R.string.positive_button_text));
		data.setNegativeButtonText(HaduApp.getSharedContext().getString(R.string.negative_button_text));
		data.setId(HaduConstants.INFORMATION_ALERT);
		HaduUtils.showDialog(data);
	}

	@Override
	public void connectionCallBackFailure() {
		// No token came, so the next connect may ask for one again.
		setSocketConnecting(false);
	}

	public void setSocketConnecting(boolean isSocketConnecting) {
		this.isSocketConnecting = isSocketConnecting;
	}

	private String getClassName() {
		return this.getClass().getName();
	}

}
