package com.alledex.socketintf;

import com.alledex.model.HaduApplicationMessageData;

/**
 * Receives and sends application messages, and acknowledges receipt per room and session.
 */
public interface HaduApplicationLayerHandler {

	public void onMessage(HaduApplicationMessageData msg);
	
	public void send(HaduApplicationMessageData msg);
	
	public void sendReceiveAcknowledgment(String roomId, String sessionId);
	
}
