/*
 * Stand-in for the Autobahn|Android library (de.tavendo.autobahn), which no registry serves.
 * Here it only holds the observer interface and its close notifications that the app's socket
 * classes use; WebSocketConnection does the work over Java-WebSocket.
 */
package de.tavendo.autobahn;

/**
 * A WebSocket connection, reporting its events to a {@link WebSocketConnectionObserver}.
 */
public interface WebSocket {

	/**
	 * Receives the events of a connection. Calls arrive on the Android main thread.
	 */
	public interface WebSocketConnectionObserver {

		/**
		 * Why a connection closed, passed to {@link #onClose}.
		 */
		public static enum WebSocketCloseNotification {
			/** Closed normally, by either side, with close code 1000. */
			NORMAL,
			/** The connection could not be made (no route, refused, timed out). */
			CANNOT_CONNECT,
			/** An open connection dropped or the server closed it with an error code. */
			CONNECTION_LOST,
			/** The peer broke the WebSocket protocol. */
			PROTOCOL_ERROR,
			/** The server refused the handshake with an HTTP status; the reason holds the status. */
			SERVER_ERROR
		}

		void onOpen();

		void onClose(WebSocketCloseNotification code, String reason);

		void onTextMessage(String payload);
	}
}
