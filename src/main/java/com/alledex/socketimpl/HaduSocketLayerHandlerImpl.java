/*
 * Sits between the websocket connection and the application layer: it frames outgoing application
 * messages with a type and a sequence number, and routes incoming frames by their type. Creating
 * the singleton starts a background reload of unsent messages from the database into the message
 * queue, each under a fresh sequence number. Queued messages are keyed by their sequence number as
 * a string, and an acknowledgement frame carrying that number is passed to the queue's
 * removeMessage. All writes go through sendMessageThroughSocket, which writes only when the
 * connection is up and otherwise asks it to connect. The static counter sequenceNo is shared by
 * every sending path and is only touched while this instance's lock is held.
 */
package com.alledex.socketimpl;

import com.alledex.app.HaduApp;
import com.alledex.db.HaduMessageTableHelper;
import com.alledex.log.HaduLog;
import com.alledex.messagequeue.HaduMessageQueue;
import com.alledex.model.HaduApplicationMessageData;
import com.alledex.socketintf.HaduSocketLayerHandler;
import com.alledex.thread.HaduThreadPool;
import com.alledex.util.HaduMessageUtils;
import com.alledex.util.HaduUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HaduSocketLayerHandlerImpl implements HaduSocketLayerHandler {

	/**
	 * Indexes into the array returned by HaduUtils.splitSocketPayload: frame type, sequence
	 * number, then message body.
	 */
	private static final int POSITION_TYPE = 0;
	private static final int POSITION_SEQUENCE_NO = 1;
	private static final int POSITION_MESSAGE = 2;
	/**
	 * Next sequence number for outgoing frames; it starts at 0 for each process and is read and
	 * advanced only in code holding this instance's lock.
	 */
	private static int sequenceNo = 0;
	private static HaduSocketLayerHandlerImpl haduSocketLayerHandlerImpl;

	private HaduSocketLayerHandlerImpl() {
		sendUnSentMessagesFromDatabase();
	}

	/**
	 * Synchronized so only one instance is built; the first call also starts the database reload
	 * through the constructor.
	 */
	public static synchronized HaduSocketLayerHandlerImpl getInstance() {
		if (haduSocketLayerHandlerImpl == null) {
			haduSocketLayerHandlerImpl = new HaduSocketLayerHandlerImpl();
		}
		return haduSocketLayerHandlerImpl;
	}

	/***
	 * Description: This method loads undelivered msgs from the database and
	 * hands them to the message queue. Input params:void Output params:void
	 */
	private synchronized void sendUnSentMessagesFromDatabase() {

		HaduLog.d(getClassName(), "=====Going to send unsent messages from DB===");
		HaduLog.d(getClassName(), "Method name: sendUnSentMessagesFromDatabase()");
		// The database read runs on a pool thread, so the constructor returns before any unsent
		// message reaches the queue.
		HaduThreadPool.getInstance().runTask(new Runnable() {

			@Override
			public void run() {

				Map<String, HaduApplicationMessageData> notSentMessages = new HashMap<String, HaduApplicationMessageData>();
				ArrayList<HaduApplicationMessageData> unSentMessagesFromDB = HaduMessageTableHelper
						.getAllNotSentMessages();

				HaduLog.d(getClassName(), "Size of unsent messages to sent: " + unSentMessagesFromDB.size());
				HaduLog.d(getClassName(), "Unsent messages: " + unSentMessagesFromDB.toString());

				if (unSentMessagesFromDB != null && unSentMessagesFromDB.size() > 0) {

					for (HaduApplicationMessageData message : unSentMessagesFromDB) {

						if (message.getContent() != null && message.getContent().getBody() != null
								&& !message.getContent().getBody().trim().equalsIgnoreCase("")) {
							HaduLog.d(getClassName(), "=xxx== unsent message ===message "
									+ message.getContent().getBody() + " type " + message.getType());
						}

						// Type 0 messages are addressed to the sender's own username
						if (message.getType() == HaduMessageUtils.MESSAGE_SEND_TYPE) {
							message.getContent().setTo(message.getContent().getSender_profile().getUsername());
						}
						// Stamps the queueing time with the moment of reload.
						message.setQueueingTimstamp(HaduUtils.getCurentTimesamp());
						// Keys are the sequence number as a string, e.g. "7". This matches the key
						// addMessage gets and the sequence part a type 1 acknowledgement carries.
						// The number is taken under the lock that send holds, so no two messages
						// share one.
						synchronized (HaduSocketLayerHandlerImpl.this) {
							notSentMessages.put(sequenceNo++ + "", message);
						}
					}
					// The whole map is handed over in one call, and only when at least one message
					// was found; an empty result leaves the queue as it was.
					HaduMessageQueue.getInstance().setNotSentMessages(notSentMessages);
				}
			}
		});
	}

	@Override
	public synchronized void onTextMessage(String payload) {
		if (payload != null) {
			// Only a non-empty split is processed, but processPayload reads all three positions in
			// its log line, so a frame must split into at least three parts.
			String[] splitPayload = HaduUtils.splitSocketPayload(payload);
			if (splitPayload.length > 0) {
				processPayload(splitPayload);
			}
		}
	}

	private void processPayload(String[] splitPayload) {

		HaduLog.d(getClassName(), "Payload received in Socket Layer: " + splitPayload[POSITION_TYPE] + ":"
				+ splitPayload[POSITION_SEQUENCE_NO] + ":" + splitPayload[POSITION_MESSAGE]);

		// A non-numeric type fails here with NumberFormatException; a numeric type that matches no
		// case is ignored.
		int type = Integer.parseInt(splitPayload[POSITION_TYPE]);
		switch (type) {
		case APPLICATION_MESSAGE:
			processApplicationMessage(splitPayload);
			break;
		case SOCKET_LEVEL_ACK:
			// Acknowledgement: the message was sent successfully
			HaduMessageQueue.getInstance().removeMessage(splitPayload[POSITION_SEQUENCE_NO]);
			break;
		case HEARTBEAT:
			// Answers a heartbeat frame with a newly built heartbeat rather than echoing the
			// received one.
			sendHeartbeat(HaduMessageUtils.modelHeartbeat());
			break;
		}
	}

	private synchronized void processApplicationMessage(String[] splitPayload) {

		HaduApplicationMessageData receivedMessage = HaduMessageUtils
				.modelReceivedApplicationMessage(splitPayload[POSITION_MESSAGE]);

		// A message that fails to parse or has no content is neither passed on nor acknowledged.
		if (receivedMessage != null && receivedMessage.getContent() != null) {
			HaduApplicationLayerHandlerImpl.getInstance().onMessage(receivedMessage);
		} else {
			return;
		}

		// An acknowledgement goes back only for the listed types, and only after the application
		// layer has handled the message; any other type is delivered without one.
		if (receivedMessage.getType() == HaduMessageUtils.PROFILE_UPDATE
				|| receivedMessage.getType() == HaduMessageUtils.SYNC_COMPLETE
				|| receivedMessage.getType() == HaduMessageUtils.MESSAGE_SEND_RETURN_TYPE
				|| receivedMessage.getType() == HaduMessageUtils.SEND_ACK_TYPE
				|| receivedMessage.getType() == HaduMessageUtils.DELIVERY_REPORT_TYPE
				|| receivedMessage.getType() == HaduMessageUtils.ERROR_ITS_NOT_YOUR_TURN
				|| receivedMessage.getType() == HaduMessageUtils.MESSAGE_RECEIVE_TYPE
				|| receivedMessage.getType() == HaduMessageUtils.SESSION_EXPIRY
				|| receivedMessage.getType() == HaduMessageUtils.BLOCKED_OR_UNBLOCKED
				|| receivedMessage.getType() == HaduMessageUtils.ERROR_YOU_ARE_BLOCKED
				|| receivedMessage.getType() == HaduMessageUtils.ERROR_CANNOT_SEND_TO_BLOCKED_USER
				|| receivedMessage.getType() == HaduMessageUtils.NEW_USER_JOINED
				|| receivedMessage.getType() == HaduMessageUtils.ERROR_NOT_A_VALID_USER
				|| receivedMessage.getType() == HaduMessageUtils.ERROR_INVALID_MESSAGE) {

			// The acknowledgement is built from the whole split frame, not just the parsed body.
			sendMessageSentAcknowledgmentBack(HaduMessageUtils.modelApplicationAcknowledgement(splitPayload));
		}
	}

	// Sends the message as socket message type 0
	@Override
	public synchronized void send(HaduApplicationMessageData data, boolean addToQueue, String sequenceNumberInQueue) {

		// data must be non-null: the check below guards only the profile clearing, and the type
		// check further down reads data directly.
		int sequenceNumber = 0;
		if (data != null && data.getContent() != null) {
			// Profiles are cleared on the caller's object before the JSON is generated, so they
			// are left out of the frame and stay cleared on the object queued below.
			data.getContent().setSender_profile(null);
			data.getContent().setRecipient_profile(null);
			data.getContent().setUpdated_user_profile(null);
		}
		String applicationMessageDataJSON = HaduUtils.generateJSON(data, true);

		// A new number is drawn when the message is being queued or no number is given; otherwise
		// the given number is reused. For example, addToQueue false with "7" sends sequence 7 and
		// queues nothing, while addToQueue true with the counter at 4 sends 4 and queues under
		// "4".
		if (addToQueue || sequenceNumberInQueue == null) {
			sequenceNumber = sequenceNo++;
		} else {
			sequenceNumber = Integer.parseInt(sequenceNumberInQueue);
		}
		String msgToSend = HaduMessageUtils.modelSocketLevelMessage(APPLICATION_MESSAGE,
				sequenceNumber, applicationMessageDataJSON);

		// Only application message types 3 and 0 are sent through the socket
		if (data.getType() == HaduMessageUtils.RECEIVE_ACK_TYPE) {
			sendMessageThroughSocket(msgToSend, "type 3");

		}

		else if (data.getType() == HaduMessageUtils.MESSAGE_SEND_TYPE) {

			sendMessageThroughSocket(msgToSend, "type 0");
		}

		// A message of any other type is not written, yet it is still queued when addToQueue is
		// true.
		if (addToQueue) {
			HaduMessageQueue.getInstance().addMessage(data, sequenceNumber + "");
		}
	}

	private synchronized void sendMessageThroughSocket(String message, String type) {

		// The type is used only in the log line.
		if (type == null) {
			type = "";
		}

		HaduWebSocketConnection connection = HaduWebSocketConnection.getInstance();
		// When not connected, this call only starts a connection attempt and the message is not
		// written.
		if (connection.isConnected()) {
			HaduLog.d(getClassName(), "Message to send through Socket:- " + "Type: " + type + " Message: " + message);
			connection.send(message);
		} else {
			connection.connect();
		}
	}

	@Override
	public synchronized void sendMessageSyncRequest(String applicationMessageDataJSON) {

		// Send message if only n/w is there.
		if (HaduUtils.isNetworkAvailable(HaduApp.getSharedApplication().getApplicationContext())) {
			HaduLog.d(getClassName(), "===Sending message sync request===");
			HaduLog.d(getClassName(), "Method name: sendMessageSyncRequest(String applicationMessageDataJSON)");
			// Uses pre-increment, so with the counter at 4 this frame carries 5 and the counter
			// stays at 5.
			String msgToSend = HaduMessageUtils.modelSocketLevelMessage(APPLICATION_MESSAGE,
					++sequenceNo, applicationMessageDataJSON);
			sendMessageThroughSocket(msgToSend, "type 5");

		}
	}

	@Override
	public synchronized void sendReceiveAcknowledgment(String applicationMessageDataJSON) {

		// Same pre-increment numbering as the sync request.
		String msgToSend = HaduMessageUtils.modelSocketLevelMessage(APPLICATION_MESSAGE,
				++sequenceNo, applicationMessageDataJSON);
		sendMessageThroughSocket(msgToSend, "type 3");

	}

	@Override
	public synchronized void sendHeartbeat(String heartbeat) {
		sendMessageThroughSocket(heartbeat, "heartBeat");

	}

	/**
	 * Sends an acknowledgement back to the server for a received message.
	 *
	 * @param acknowledgementJson
	 *            the acknowledgement to send
	 */
	@Override
	public synchronized void sendMessageSentAcknowledgmentBack(String acknowledgementJson) {
		sendMessageThroughSocket(acknowledgementJson, "acknowledgement");

	}

	@Override
	public void onSocketConnectionOpen() {
		// Called When Socket conncetion open

	}

	@Override
	public void onSocketConnectionClosed() {

	}

	private String getClassName() {
		return getClass().getName();
	}

}
