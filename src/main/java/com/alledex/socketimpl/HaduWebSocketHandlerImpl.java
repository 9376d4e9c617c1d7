/*
 * Receives the callbacks of the autobahn websocket connection. Each incoming text frame goes to an
 * AsyncTask, whose background thread hands it to the socket layer handler. On close it marks the
 * connection as not connecting and clears the connection singleton so the next getInstance builds
 * a new one. It then broadcasts the close and reconnects only when the network is up, a session
 * token exists and the reason does not mention 403. Opening broadcasts the open event.
 */
package com.alledex.socketimpl;

import android.os.AsyncTask;

import com.alledex.app.HaduApp;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.log.HaduLog;
import com.alledex.util.HaduUtils;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketConnectionHandler;

// This class is responsible for managing the callbacks thrown by the websocket connection.
public class HaduWebSocketHandlerImpl extends WebSocketConnectionHandler {

	private WebSocketConnection connection;
	private static HaduWebSocketHandlerImpl sharedInstance;
	/**
	 * Matched as a substring of the close reason.
	 */
	private static final String HTTP_FORBIDDEN = "403";

	private HaduWebSocketHandlerImpl(WebSocketConnection connetcion) {
		this.connection = connetcion;
	}

	/**
	 * The argument is used only on the first call; later calls return the existing instance
	 * whatever they pass.
	 */
	public synchronized static HaduWebSocketHandlerImpl getInstance(
			WebSocketConnection connetcion) {
		if (sharedInstance == null)
			sharedInstance = new HaduWebSocketHandlerImpl(connetcion);
		return sharedInstance;
	}

	@Override
	public void onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String reason) {
		HaduLog.e(getClassName(),code+ "======xxxxxx====Web socket connection closed!!====" + reason);
		super.onClose(code, reason);
		connection = null;
		// This runs before the singleton is cleared, so the flag is reset on the instance that was
		// connecting.
		HaduWebSocketConnection.getInstance().setSocketConnecting(false);
		HaduWebSocketConnection.setSOcketConnectionNUll();
		
		// Clearing the UID makes the next connect fetch a new websocket token.
		if(reason!=null && reason.trim().contains(HTTP_FORBIDDEN)){
			HaduPreferences.setWebSocketUID(null);
		}
		
		HaduApp.getSharedApplication().sendHaduWebSocketConnectionBroadCast(HaduConstants.WEBSOCKET_CONNETCION_CLOSED);
		
		//Called When Reconnect Socket If Session Token Is Available
		if(HaduUtils.isNetworkAvailable(HaduApp.getSharedContext()) && HaduPreferences.getSessionToken()!=null){
			
			if(reason==null || !reason.trim().contains(HTTP_FORBIDDEN)){
			   reconnectSocket();
			}
			
		}else {
			HaduLog.d(getClassName(), "==Not trying to reconnect socket=== If consition status: " +HaduUtils.isNetworkAvailable(HaduApp.getSharedContext()) +(
  					code != WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification.CONNECTION_LOST)+(HaduPreferences.getSessionToken()!=null));
		}
		
	}

	private synchronized void reconnectSocket() {
		HaduWebSocketConnection.getInstance().connect();
		
	}

	@Override
	public void onOpen() {
		super.onOpen();
		HaduApp.getSharedApplication().sendHaduWebSocketConnectionBroadCast(HaduConstants.WEBSOCKET_CONNETCION_OPENED);
	}

	@Override
	public void onTextMessage(String payload) {
		HaduLog.d(getClassName(), "Payloader: " + payload);
		// The socket layer's onTextMessage is synchronized, so payloads are processed one at a
		// time even when several tasks are running.
		new ProcessMessageTask().execute(payload);
		super.onTextMessage(payload);
	}
	

	class ProcessMessageTask extends AsyncTask<String,Void,Void>{


		@Override
		protected Void doInBackground(String... payloads) {
			HaduSocketLayerHandlerImpl.getInstance().onTextMessage(payloads[0]);
			return null;
		}
		
	}
	

	private String getClassName() {
		return this.getClass().getName();
	}
}
