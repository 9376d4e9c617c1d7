package com.alledex.socketintf;

import com.alledex.model.HaduApplicationMessageData;

/**
 * Receives and sends application messages, and acknowledges receipt of a message to its sender.
 */
public interface HaduApplicationLayerHandler {

	public void onMessage(HaduApplicationMessageData msg);
	
	public void send(HaduApplicationMessageData msg);
	
	public void sendReceiveAcknowledgment(String cmid, String from);
	
}
