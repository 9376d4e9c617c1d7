/*
 * Routes chat messages between the app and the socket layer as one shared instance. Outgoing
 * messages from send are stored locally, announced to listeners, then handed to the socket layer
 * on a background task. Incoming messages enter through onMessage, which records the content
 * timestamp and dispatches on the message type to a handler that updates message status, the
 * message and user tables or the cached search list, then calls the matching callback on every
 * registered listener. Each listener call is wrapped in its own try/catch so one failing listener
 * does not stop the rest. Several writes are queued on the database writer thread or the thread
 * pool, so listeners can be notified before those writes have finished.
 */
package com.alledex.socketimpl;

import android.os.AsyncTask;

import com.alledex.R;
import com.alledex.activitiy.HaduConversationActivity;
import com.alledex.app.HaduApp;
import com.alledex.app.HaduPreferences;
import com.alledex.db.HaduMessageTableHelper;
import com.alledex.db.HaduUserTableHelper;
import com.alledex.log.HaduLog;
import com.alledex.messagequeue.HaduMessageQueue;
import com.alledex.messagequeue.HaduMessageQueueProcessTimer;
import com.alledex.messagequeue.HaduMessageStatusIntf;
import com.alledex.model.HaduApplicationMessageData;
import com.alledex.model.HaduUser;
import com.alledex.service.HaduWebSocketService;
import com.alledex.socketintf.HaduApplicationLayerHandler;
import com.alledex.thread.HaduDBWriteWorkerThread;
import com.alledex.thread.HaduThreadPool;
import com.alledex.util.HaduMessageUtils;
import com.alledex.util.HaduUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class HaduApplicationLayerHandlerImpl implements
		HaduApplicationLayerHandler, HaduMessageStatusIntf {

	/**
	 * Created lazily by getInstance; stays null until the first call.
	 */
	private static HaduApplicationLayerHandlerImpl applicationLayerInstance = null;
	/**
	 * Copy-on-write list: each loop walks a snapshot, so a listener that adds or removes listeners
	 * inside a callback does not break the loop in progress.
	 */
	private List<HaduApplicationLayerListener> listeners;

	/**
	 * Callbacks fired by the handlers below, usually after the handler has changed the message's
	 * status or stored data, except where that work is queued to another thread.
	 */
	public interface HaduApplicationLayerListener {
		void onSendinNewMessage(HaduApplicationMessageData message);
		void onGettingSentMessageWithTimestamp(HaduApplicationMessageData message);
		void onGettingMessageSentAcknowledgmentFromServer(HaduApplicationMessageData message);
		void onGettingDeliveryReportFromServer(HaduApplicationMessageData message);
		void onNewUserMessageReceivedFromServer(HaduApplicationMessageData message);
		void onGettingNewUserJoinedMessage(HaduApplicationMessageData message);
		void onGettingProfileUpdateMessage(HaduApplicationMessageData message);
		void onGettingSessionExpiryMessage(HaduApplicationMessageData message);
		void onGettingItsNotYourTurnError(HaduApplicationMessageData message);
		void onBlockingOrUnblocking(HaduApplicationMessageData message);
		void onGettingErrorYouAreBlocked(HaduApplicationMessageData message);
		void onGettingErrorCannotSendToBlockedUser(HaduApplicationMessageData message);
		void onGettingErrorNotAValidUser(HaduApplicationMessageData message);
		void onGettingErrornotAValidMessage(HaduApplicationMessageData message);
		void onClearAllMessages();
	}
	
	/**
	 * Private so the only instance comes from getInstance.
	 */
	private HaduApplicationLayerHandlerImpl(){
		listeners = new CopyOnWriteArrayList<HaduApplicationLayerListener>();
	}
	
	/**
	 * Synchronized on the class so two threads calling at once cannot each create an instance.
	 */
	public static synchronized HaduApplicationLayerHandlerImpl getInstance(){
		if(applicationLayerInstance == null){
			applicationLayerInstance = new HaduApplicationLayerHandlerImpl();
		}
		
		return applicationLayerInstance;
	}
	
	/**
	 * Order matters: the message is stored first (recipient side, isFrom false, no in-app
	 * notification), listeners see it next, and only then is it queued for the network.
	 * Synchronized on the instance, the same lock the incoming handlers hold through onMessage.
	 */
	@Override
	public synchronized void send (HaduApplicationMessageData message) {
		saveMessageToDatabase(message, false, false);

		for(HaduApplicationLayerListener l : listeners){
			try {
				l.onSendinNewMessage(message);
			} catch (Exception e) {
				HaduLog.e(getClassName(), HaduApp.getSharedContext().getString(R.string.error_processing_listener_onresume),e);
			}
		}
		
		// A new task each time, since an AsyncTask instance can be executed only once; this
		// returns before the socket layer has sent anything.
		new SendMessageTask().execute(message);
	}
	
	/**
	 * Background send to the socket layer; only the first argument passed to execute is used.
	 */
	class SendMessageTask extends AsyncTask<HaduApplicationMessageData, Void, Void> {

		@Override
		protected Void doInBackground(HaduApplicationMessageData... params) {

			HaduSocketLayerHandlerImpl.getInstance().send(params[0], true, null);
		
			return null;
		}
		
	}
	
	/**
	 * A null message is ignored. The timestamp is handed to preferences before dispatch, so even
	 * types that fall to the default case still pass their timestamp on.
	 */
	@Override
	public synchronized void onMessage(HaduApplicationMessageData message){
		if(message != null){
			if(message.getContent() != null){
				HaduPreferences.checkAndSaveLastTimestamp(message.getContent().getTimestamp(), true);
			}
			processReceivedMessage (message);
		}
	}
	
	/**
	 * Handles the server's echo of our own sent message: marks it ours and acknowledged, and
	 * queues the insert on the writer thread, so listeners may run before the row exists. The
	 * parameter is final because the Runnable captures it.
	 */
	private synchronized void onGettingSentMessageWithTimestamp(final HaduApplicationMessageData message) {
		message.setMyMessage(true);
		message.setStatus(MSG_STATUS_SERVER_ACKNOWLEDGED);
		
		HaduLog.d(getClassName(), "==Time stamp of sent message=====:  "+ message.getContent().getTimestamp() + "  " + message.getContent().getBody());
		
		HaduDBWriteWorkerThread.getInstance().runTask(new Runnable() {
			
			@Override
			public void run() {
				HaduMessageTableHelper.checkAndAddSendMessage(message);
			}
		});

		for(HaduApplicationLayerListener l : listeners){
			try {
				l.onGettingSentMessageWithTimestamp(message);
			} catch (Exception e) {
				HaduLog.e(getClassName(), HaduApp.getSharedContext().getString(R.string.error_processing_listener_onresume),e);
			}
		}
	}
	
	/**
	 * A failed status update is only logged, so listeners are still notified and the message is
	 * still taken off the outgoing queue afterwards.
	 */
	private synchronized void onGettingMessageSentAcknowledgmentFromServer(HaduApplicationMessageData message) {
		message.setMyMessage(true);
		message.setStatus(MSG_STATUS_SERVER_ACKNOWLEDGED);
		try {
			HaduMessageTableHelper.updateMessageStatus(message, false);
		}catch(Exception e) {
			HaduLog.e(getClassName(), "Exception while updating server ack status.", e);
		}
				
		HaduLog.d(getClassName(), "=====Updated DB with Server ack status=====\n Status: 3");
		
		for(HaduApplicationLayerListener l : listeners){
			try {
				l.onGettingMessageSentAcknowledgmentFromServer(message);
			} catch (Exception e) {
				HaduLog.e(getClassName(), HaduApp.getSharedContext().getString(R.string.error_processing_listener_onresume),e);
			}
		}	
		// Removed from the message queue by its _id only after all listeners have run; listener
		// exceptions are caught, so they cannot skip this step.
		HaduMessageQueue.getInstance().removeMessageWith_Id(message.getContent().get_id());
	}
	

	/**
	 * Unlike the acknowledgment and delivery handlers, the status update here is not wrapped, so
	 * an exception from it leaves this method before any listener is called.
	 */
	private synchronized void onGettingItsNotYourTurnError(HaduApplicationMessageData message) {
		message.setMyMessage(true);
		message.setStatus(MSG_STATUS_ERROR);
		
		HaduMessageTableHelper.updateMessageStatus(message, false);	
		
		HaduLog.d(getClassName(), "Updated DB with MSG status: MSG_STATUS_ERROR");
		HaduLog.i(getClassName(), "==Time stamp===erro=====:  "+ message.getContent().getTimestamp() + "  " + message.getContent().getBody());
			
		// Moves the failed message to just after the conversation's last message, e.g. a last
		// message at 1000 gives the failed one 1001; skipped unless both are present.
		if(message.getContent().getLast_message() != null && message.getContent().getFailed_message() != null){
			message.getContent().getFailed_message().setTimestamp(message.getContent().getLast_message().getTimestamp()+1);
		}
		
		for(HaduApplicationLayerListener l : listeners){
			try {
				l.onGettingItsNotYourTurnError(message);
			} catch (Exception e) {
				HaduLog.e(getClassName(), HaduApp.getSharedContext().getString(R.string.error_processing_listener_onresume),e);
			}
		}
	}
	
	/**
	 * Marks our own message delivered; as with the acknowledgment, a database failure is logged
	 * and listeners are still told.
	 */
	private synchronized void onGettingDeliveryReportFromServer(HaduApplicationMessageData message) {
		message.setMyMessage(true);
		message.setStatus(MSG_STATUS_DELIVERED);
		try{
			HaduMessageTableHelper.updateMessageStatus(message, false);
		}catch(Exception e) {
			HaduLog.e(getClassName(), "Exception while updating Delivery status.", e);
		}
		
		HaduLog.d(getClassName(), "Updated DB with MSG Status: MSG_STATUS_DELIVERED");
		HaduLog.i(getClassName(), "==Time Stamp===deli=====:  "+ message.getContent().getTimestamp() + "  " + message.getContent().getBody());
			
		for(HaduApplicationLayerListener l : listeners){
			try {
				l.onGettingDeliveryReportFromServer(message);
			} catch (Exception e) {
				HaduLog.e(getClassName(), HaduApp.getSharedContext().getString(R.string.error_processing_listener_onresume),e);
			}
		}
	}
	
	/**
	 * Handles a message from another user. It is marked read only if some listener is a
	 * conversation activity whose chat user matches the sender name (compared case-insensitively).
	 */
	private synchronized void onNewUserMessageReceivedFromServer(HaduApplicationMessageData message) {
		message.setStatus(MSG_STATUS_RECEIVED);
		message.setMyMessage(false);
		message.setDisplayTime(message.getContent().getTimestamp());
		
		boolean isLisenerContainsChatActivity = false;
		
		
		// First pass only inspects listeners to decide the unread flag; callbacks come in the
		// second loop after the message is stored.
		for(HaduApplicationLayerListener l : listeners){
			try {
				if(l instanceof HaduConversationActivity && ((HaduConversationActivity)l).getChatUser()
						.getUsername().equalsIgnoreCase(HaduMessageUtils.getUserNameFromMessage(message, true))){
					isLisenerContainsChatActivity = true;
				} 
			} catch (Exception e) {
				HaduLog.e(getClassName(), HaduApp.getSharedContext().getString(R.string.error_processing_listener_onresume),e);
			}
		} 
		message.setUnread(!isLisenerContainsChatActivity);
		
		HaduLog.i(getClassName(), "==yyy===rwvi=====:  "+ message.getContent().getTimestamp() + "  " + message.getContent().getBody());
		try {
			// No in-app notification while syncing. Otherwise a notification is shown unless the
			// matching conversation is open and the app is in the foreground; e.g. the
			// conversation open but the app in the background still gives a notification, while
			// the message stays marked read.
			if(HaduApp.isOnSyncing){
				saveMessageToDatabase(message, false, true);
			} else{
				saveMessageToDatabase (message, !(isLisenerContainsChatActivity && HaduApp.isAppForeground()), true);
			}
		}catch(Exception e) {
			HaduLog.e(getClassName(), "Exception while updating new message", e);
		}
		
		HaduLog.d(getClassName(), "=======Added new message from other user to DB=====\nOther user: " + message.getContent().getFrom()
				+ ", Content: " + message.getContent().getBody());
				
		for(HaduApplicationLayerListener l : listeners){
			try {
				l.onNewUserMessageReceivedFromServer(message);
			} catch (Exception e) {
				HaduLog.e(getClassName(), HaduApp.getSharedContext().getString(R.string.error_processing_listener_onresume),e);
			}
		}
		
		// The receipt acknowledgment goes out last, after storage and listeners, carrying the
		// message id and the sender.
		sendReceiveAcknowledgment(message.getContent().get_id(), message.getContent().getFrom());
	}

	/**
	 * The profile goes to preferences when its username equals the logged-in user's, otherwise to
	 * the user table.
	 */
	private synchronized void onGettingProfileUpdateMessage(HaduApplicationMessageData message) {
		
		HaduUser currentLoggedInUser = HaduPreferences.getUserData();
		
		HaduUser updatedUser = message.getContent().getUpdated_user_profile();
		
		if(updatedUser != null && updatedUser.getUsername().equals(currentLoggedInUser.getUsername())){
			HaduPreferences.updateLoggedInUserProfile(updatedUser);
		} else{
			HaduUserTableHelper.updateUser(updatedUser, false);
		}
		for(HaduApplicationLayerListener l : listeners){
			try {
				l.onGettingProfileUpdateMessage(message);
			} catch (Exception e) {
				HaduLog.e(getClassName(), HaduApp.getSharedContext().getString(R.string.error_processing_listener_onresume),e);
			}
		}
	}

	/**
	 * Nothing is stored; the message is only forwarded to listeners.
	 */
	private synchronized void onGettingSessionExpiryMessage(HaduApplicationMessageData message) {
		for(HaduApplicationLayerListener l : listeners){
			try {
				l.onGettingSessionExpiryMessage(message);
			} catch (Exception e) {
				HaduLog.e(getClassName(), HaduApp.getSharedContext().getString(R.string.error_processing_listener_onresume),e);
			}
		}
	}

	/**
	 * isFrom chooses which party's name the stored row is keyed by: true for received messages,
	 * false for our own. The sender profile's last chat time is set to the display time even when
	 * no name is found, but nothing is written then.
	 */
	private void saveMessageToDatabase (HaduApplicationMessageData message, boolean showInAppNotification, boolean isFrom){
		String username = HaduMessageUtils.getUserNameFromMessage(message, isFrom);
			
		HaduUser user = message.getContent().getSender_profile();					
		if(user != null){
			user.setLastChatTime(message.getDisplayTime());
		}
		if(username != null){
			HaduMessageTableHelper.addNewMessage(message, user, username, true, showInAppNotification);
		}
	}
	
	/**
	 * Runs under the instance lock taken by onMessage, including for the handlers that are not
	 * themselves synchronized. Types not listed here are dropped.
	 */
	private void processReceivedMessage (HaduApplicationMessageData message){
		switch (message.getType()) {
		case HaduMessageUtils.MESSAGE_SEND_RETURN_TYPE:
			onGettingSentMessageWithTimestamp(message);
			break;
		case HaduMessageUtils.SEND_ACK_TYPE:
			onGettingMessageSentAcknowledgmentFromServer(message);
			break;
		case HaduMessageUtils.MESSAGE_RECEIVE_TYPE:
			onNewUserMessageReceivedFromServer(message);
			break;
		case HaduMessageUtils.DELIVERY_REPORT_TYPE:
			onGettingDeliveryReportFromServer(message);
			break;
		case HaduMessageUtils.PROFILE_UPDATE: 
			onGettingProfileUpdateMessage(message);	
			// The cached search list is refreshed in addition to the user data, on the thread
			// pool.
			updateSavedSearch(message);
			break;
		case HaduMessageUtils.SYNC_COMPLETE:
			onGettingSyncComplete(message);	
			break;
		case HaduMessageUtils.NEW_USER_JOINED:
			onGettingNewUserJoinedMessage(message);
			break;
		case HaduMessageUtils.SESSION_EXPIRY:
			onGettingSessionExpiryMessage(message);
			break;
		case HaduMessageUtils.BLOCKED_OR_UNBLOCKED:
			onBlockingOrUnblocking(message);
			break;
		case HaduMessageUtils.ERROR_ITS_NOT_YOUR_TURN:
			onGettingItsNotYourTurnError(message);
			break;
		case HaduMessageUtils.ERROR_NOT_A_VALID_USER:
			onGettingErrorNotAValidUser(message);
			break;
		case HaduMessageUtils.ERROR_YOU_ARE_BLOCKED:
			onGettingErrorYouAreBlocked(message);
			break;
		case HaduMessageUtils.ERROR_CANNOT_SEND_TO_BLOCKED_USER:
			onGettingErrorCannotSendToBlockedUser(message);
			break;
		case HaduMessageUtils.ERROR_INVALID_MESSAGE:
			onGettingErrorNotAValidMessage(message);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The existence check, insert and listener calls all run on the writer thread, so listeners
	 * get this callback on that thread; if the user already exists nothing is stored and no
	 * listener is called.
	 */
	private void onGettingNewUserJoinedMessage(final HaduApplicationMessageData message) {
		/**
		 * 
		 * If user does not exist, then add user with time stamp 1 and current 
		 * message data.Post this message to listeners.
		 */
		
		HaduDBWriteWorkerThread.getInstance().runTask(new Runnable() {
			
			@Override
			public void run() {
				HaduUser user = message.getContent().getProfile();
				
				if (!HaduUserTableHelper.userExists(user)){
					message.getContent().setTimestamp(1);
					user.setLast_message("");
					user.setLastMessageTimestamp(1);
					message.getContent().setSender_profile(user);
					
					HaduUserTableHelper.addUserToUserTableWithMessage(message);
					
					for(HaduApplicationLayerListener l : listeners){
						try {
							l.onGettingNewUserJoinedMessage(message);
						} catch (Exception e) {
							HaduLog.e(getClassName(), HaduApp.getSharedContext().getString(R.string.error_processing_listener_onresume),e);
						}
					}
				}
			}
		});
	}

	/**
	 * Reads the cached search list on a pool thread, copies six profile fields onto every entry
	 * with the same username, and writes the list back with the saved search text. A null list
	 * means nothing is written.
	 */
	private void updateSavedSearch(
			final HaduApplicationMessageData message) {
		final HaduUser updatedUser = message.getContent().getUpdated_user_profile();
		HaduThreadPool.getInstance().runTask(new Runnable() {
			
			@Override
			public void run() {
				ArrayList<HaduUser> searchList = HaduUtils.retreiveSearchListFromFile(HaduApp.getSharedContext());
				
				if(searchList != null){
					for(HaduUser user : searchList){
						if(user.getUsername().equals(updatedUser.getUsername())){
							user.setName(updatedUser.getName());
							user.setEmail(updatedUser.getEmail());
							user.setEmailVerified(updatedUser.isEmailVerified());
							user.setThumbnail(updatedUser.getThumbnail());
							user.setImage(updatedUser.getImage());
							user.setVerified(updatedUser.isVerified());
						}
					}
					
					HaduUtils.writeSearchListToFile(HaduApp.getSharedContext(), searchList, HaduPreferences.getSavedSearchTex());
				}
			}
		});
	}

	/**
	 * The block flag update is queued on the thread pool while listeners are called at once, so
	 * they may see the user row before it changes.
	 */
	private void onBlockingOrUnblocking(HaduApplicationMessageData message) {
		updateBlockStatusInDB(message);

		for (HaduApplicationLayerListener l : listeners) {
			try {
				l.onBlockingOrUnblocking(message);
			} catch (Exception e) {
				HaduLog.e(
						getClassName(),
						HaduApp.getSharedContext().getString(
								R.string.error_processing_listener_onresume),
						e);
			}
		}
	}

	/**
	 * Only a user already in the local table is updated; an unknown user is ignored.
	 */
	private void updateBlockStatusInDB(
			final HaduApplicationMessageData messageData) {
		HaduThreadPool.getInstance().runTask(new Runnable() {
			
			@Override
			public void run() {
				HaduUser user = HaduUserTableHelper.getUser(messageData.getContent().getUser());

				if (user != null) {
					user.setIs_blocked(messageData.getContent().isBlocked());
					HaduUserTableHelper.updateUser(user, true);
				}
			}
		});
	}
	
	/**
	 * The local copy of the rejected message is deleted and the recipient's last timestamp
	 * restored from the failed message. That restore reads the timestamp before the next step
	 * overwrites it with last message + 1, so the two steps must keep this order.
	 */
	private void onGettingErrorYouAreBlocked(HaduApplicationMessageData message) {
		message.setMyMessage(true);
		message.setStatus(MSG_STATUS_ERROR);
		
		HaduMessageTableHelper.deleteMessage(message);
		
		if(message.getContent().getFailed_message() != null){
			String to = message.getContent().getFailed_message().getTo();
			long timeStamp = message.getContent().getFailed_message().getTimestamp();
			HaduUserTableHelper.updateLastTimeStamp(to, timeStamp);
		}
		
		if(message.getContent().getLast_message() != null && message.getContent().getFailed_message() != null){
			message.getContent().getFailed_message().setTimestamp(message.getContent().getLast_message().getTimestamp()+1);
		}
		
		// The cache entry for the user gets the blocked flag from the message and is set able to
		// send again.
		saveBlockingStatusToSearchCache(message.getContent().getUser(), message.getContent().isBlocked());
		
		for(HaduApplicationLayerListener l : listeners){
			try {
				l.onGettingErrorYouAreBlocked(message);
			} catch (Exception e) {
				HaduLog.e(getClassName(), HaduApp.getSharedContext().getString(R.string.error_processing_listener_onresume),e);
			}
		}
		
		if(message.getContent().getFailed_message() != null){
			// The conversation status is changed only after listeners have run, and only when a
			// failed message names a recipient.
			HaduUserTableHelper.updateConversationStatus(message.getContent().getFailed_message().getTo(), true);
		}
	}
	
	/**
	 * Runs on the thread pool; every cached entry matching the name is changed, then the whole
	 * list is rewritten with the saved search text.
	 */
	private void saveBlockingStatusToSearchCache(final String userName, final boolean isBlocked) {
		HaduThreadPool.getInstance().runTask(new Runnable() {
			
			@Override
			public void run() {
				ArrayList<HaduUser> searchList = HaduUtils.retreiveSearchListFromFile(HaduApp.getSharedContext());
				
				if(searchList != null){
					for(HaduUser user : searchList){
						if(user.getUsername().equals(userName)){
							user.setIs_blocked(isBlocked);
							user.setCanSendMessage(true);
						}
					}
					
					HaduUtils.writeSearchListToFile(HaduApp.getSharedContext(), searchList, HaduPreferences.getSavedSearchTex());
				}
			}
		});
	}
	
	/**
	 * Same steps as the blocked-by-recipient case, but the message itself is flagged blocked and
	 * the search cache is left as it is.
	 */
	private void onGettingErrorCannotSendToBlockedUser(HaduApplicationMessageData message) {
		message.setMyMessage(true);
		message.setStatus(MSG_STATUS_ERROR);
		
		message.setBlocked(true);
		
		HaduMessageTableHelper.deleteMessage(message);
		
		if(message.getContent().getFailed_message() != null){
			String to = message.getContent().getFailed_message().getTo();
			long timeStamp = message.getContent().getFailed_message().getTimestamp();
			HaduUserTableHelper.updateLastTimeStamp(to, timeStamp);
		}
		
		if(message.getContent().getLast_message() != null && message.getContent().getFailed_message() != null){
			message.getContent().getFailed_message().setTimestamp(message.getContent().getLast_message().getTimestamp()+1);
		}
		
		for(HaduApplicationLayerListener l : listeners){
			try {
				l.onGettingErrorCannotSendToBlockedUser(message);
			} catch (Exception e) {
				HaduLog.e(getClassName(), HaduApp.getSharedContext().getString(R.string.error_processing_listener_onresume),e);
			}
		}
		
		if(message.getContent().getFailed_message() != null){
			HaduUserTableHelper.updateConversationStatus(message.getContent().getFailed_message().getTo(), true);
		}
	}
	
	/**
	 * Deletes through the user-deleted path instead of a plain delete; the timestamp restore,
	 * reorder and conversation status steps match the blocking handlers.
	 */
	private void onGettingErrorNotAValidUser(HaduApplicationMessageData message) {
		message.setMyMessage(true);
		message.setStatus(MSG_STATUS_ERROR);
		
		HaduMessageTableHelper.deleteMessageAsUserDeleted(message);
		
		if(message.getContent().getFailed_message() != null){
			String to = message.getContent().getFailed_message().getTo();
			long timeStamp = message.getContent().getFailed_message().getTimestamp();
			HaduUserTableHelper.updateLastTimeStamp(to, timeStamp);
		}
		
		if(message.getContent().getLast_message() != null && message.getContent().getFailed_message() != null){
			message.getContent().getFailed_message().setTimestamp(message.getContent().getLast_message().getTimestamp()+1);
		}
		
		for(HaduApplicationLayerListener l : listeners){
			try {
				l.onGettingErrorNotAValidUser(message);
			} catch (Exception e) {
				HaduLog.e(getClassName(), HaduApp.getSharedContext().getString(R.string.error_processing_listener_onresume),e);
			}
		}
		
		if(message.getContent().getFailed_message() != null){
			HaduUserTableHelper.updateConversationStatus(message.getContent().getFailed_message().getTo(), true);
		}
	}
	
	/**
	 * Identical steps to the invalid-user case; only the listener callback differs.
	 */
	private void onGettingErrorNotAValidMessage(HaduApplicationMessageData message) {
		message.setMyMessage(true);
		message.setStatus(MSG_STATUS_ERROR);
		
		HaduMessageTableHelper.deleteMessageAsUserDeleted(message);
		
		if(message.getContent().getFailed_message() != null){
			String to = message.getContent().getFailed_message().getTo();
			long timeStamp = message.getContent().getFailed_message().getTimestamp();
			HaduUserTableHelper.updateLastTimeStamp(to, timeStamp);
		}
		
		if(message.getContent().getLast_message() != null && message.getContent().getFailed_message() != null){
			message.getContent().getFailed_message().setTimestamp(message.getContent().getLast_message().getTimestamp()+1);
		}
		
		for(HaduApplicationLayerListener l : listeners){
			try {
				l.onGettingErrornotAValidMessage(message);
			} catch (Exception e) {
				HaduLog.e(getClassName(), HaduApp.getSharedContext().getString(R.string.error_processing_listener_onresume),e);
			}
		}
		
		if(message.getContent().getFailed_message() != null){
			HaduUserTableHelper.updateConversationStatus(message.getContent().getFailed_message().getTo(), true);
		}
	}
	
	/**
	 * Clearing the sync flag makes later received messages eligible for in-app notifications
	 * again. onMessage has already passed this timestamp on; here it is passed again only when
	 * positive, so 0 is skipped.
	 */
	private void onGettingSyncComplete(HaduApplicationMessageData message) {
		HaduApp.isOnSyncing = false;
		HaduWebSocketService.setShowNotifEvenInSync(false);
		HaduLog.e(getClassName(), "Sync Completed!!!");
		
		HaduApp.getSharedApplication().sendMessageSyncBroadcast();
		
		long timeStamp = message.getContent().getTimestamp();
		
		HaduLog.d(getClassName(), "====xxx========Sync timestamp====== "+timeStamp);
		
		if(timeStamp > 0){
			HaduPreferences.checkAndSaveLastTimestamp(message.getContent().getTimestamp(), true);
		}
		
		// The message queue timer is started once sync is done.
		HaduMessageQueueProcessTimer.getInstance().start();
	}
	
	/**
	 * The acknowledgment is built and sent on a background task without being stored or shown to
	 * listeners.
	 */
	@Override
	public void sendReceiveAcknowledgment(String cmid, String from) {
		HaduApplicationMessageData ackMessage = HaduMessageUtils.modelReceiveAcknowledgment(cmid, from);
		new SendMessageTask().execute(ackMessage);
	}

	/**
	 * Forwards straight to the socket layer; no state is kept here.
	 */
	public void onSocketConnectionOpen() {
		HaduSocketLayerHandlerImpl.getInstance().onSocketConnectionOpen();
	}

	public void onSocketConnectionClosed() {
		HaduSocketLayerHandlerImpl.getInstance().onSocketConnectionClosed();
	}

	/**
	 * No duplicate check: a listener added twice gets every callback twice, and one removeListener
	 * call removes only one copy.
	 */
	public void addListener(HaduApplicationLayerListener listener){
		listeners.add(listener);
	}
	
	public void removeListener(HaduApplicationLayerListener listener){
		listeners.remove(listener);
	}
	
	
	/**
	 * Only the last conversation activity found in the loop is removed; if several are registered,
	 * the others stay.
	 */
	public void removeConversationActivityListener (){
		HaduApplicationLayerListener toberemovedListener = null;
		for(HaduApplicationLayerListener l : listeners){
			try {
				if(l instanceof HaduConversationActivity){
					toberemovedListener = l;
				} 
			} catch (Exception e) {
				HaduLog.e(getClassName(), HaduApp.getSharedContext().getString(R.string.error_processing_listener_onresume),e);
			}
		}
		if(toberemovedListener != null){
			listeners.remove(toberemovedListener);
		}
	}

	/**
	 * Any listener exception here is dropped without logging, unlike the other fan-outs.
	 */
	public void onClearAllMessages() {
		for(HaduApplicationLayerListener l : listeners){
			try {
				l.onClearAllMessages();
			} catch (Exception e) {
				
			}
		}
	}

	/**
	 * Uses the runtime class name as the log tag.
	 */
	private String getClassName(){
		return this.getClass().getName();
	}
}
