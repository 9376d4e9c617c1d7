/*
 * Stand-in for the Autobahn|Android library (de.tavendo.autobahn), which no registry serves.
 * Here it is the checked exception WebSocketConnection.connect throws, e.g. "already connected".
 */
package de.tavendo.autobahn;

/**
 * Thrown when a connection cannot be started.
 */
public class WebSocketException extends Exception {

	private static final long serialVersionUID = 1L;

	public WebSocketException(String message) {
		super(message);
	}
}
