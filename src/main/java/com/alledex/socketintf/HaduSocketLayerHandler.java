/*
 * Declares the contract for the socket layer: fixed message-type codes, handling of inbound text,
 * outgoing sends of messages, acknowledgments, sync requests and heartbeats, and hooks for the
 * socket opening and closing.
 */
package com.alledex.socketintf;

import com.alledex.model.HaduApplicationMessageData;

public interface HaduSocketLayerHandler {

	//message types
	public static final int APPLICATION_MESSAGE = 0;
	/**
	 * Interface fields are implicitly static and final, so every implementer sees the same codes 0
	 * to 3.
	 */
	public static final int SOCKET_LEVEL_ACK = 1;
	public static final int SOCKET_LEVEL_ERROR = 2;
	public static final int HEARTBEAT = 3;
		
	public void onTextMessage(String msg);
	
	public void send(HaduApplicationMessageData msg, boolean addToQueue, String sequenceNumberInQueue);
	
	public void sendReceiveAcknowledgment(String msg);
	
	public void sendMessageSentAcknowledgmentBack(String acknowledgementJson);
	
	public void sendMessageSyncRequest(String syncRequest);
	
	public void sendHeartbeat(String heartbeat);
	
	public void onSocketConnectionOpen();
	
	public void onSocketConnectionClosed();
}
