/*
 * Stand-in for the Autobahn|Android library (de.tavendo.autobahn), which no registry serves.
 * Here it is the do-nothing observer the app's socket handler extends.
 */
package de.tavendo.autobahn;

/**
 * Observer with empty callbacks; subclasses override the events they need.
 */
public class WebSocketConnectionHandler implements WebSocket.WebSocketConnectionObserver {

	@Override
	public void onOpen() {
	}

	@Override
	public void onClose(WebSocketCloseNotification code, String reason) {
	}

	@Override
	public void onTextMessage(String payload) {
	}
}
