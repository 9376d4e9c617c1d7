/*
 * Shows a one-to-one chat with the user passed in the launching intent. History is read from the
 * local message table in pages of ten by an AsyncTask and kept in an id-keyed LinkedHashMap whose
 * iteration order is the display order; the adapter renders that map. The activity registers with
 * the application-layer handler singleton, and its callbacks update sent, acknowledged, delivered,
 * received and failed entries in that map, then call refreshAdapter, which applies the change on
 * the UI thread. A turn flag on chatUser (canSendMessage) gates sending: sending clears it, an
 * incoming message sets it, and the send button colour follows it. Block state is mirrored into
 * the options menu, the user table and a cached search-list file, and an unsent draft is restored
 * on create and saved on destroy.
 */
package com.alledex.activitiy;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alledex.R;
import com.alledex.adapter.HaduConversationAdapter;
import com.alledex.app.HaduApp;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.db.HaduMessageTableHelper;
import com.alledex.db.HaduUserTableHelper;
import com.alledex.fragment.HaduAlertDialogFragment;
import com.alledex.helper.HaduBlockingUnblockingHelper;
import com.alledex.helper.HaduSoftKeyboardStateHelper;
import com.alledex.log.HaduLog;
import com.alledex.messagequeue.HaduMessageStatusIntf;
import com.alledex.model.HaduAlertDialogData;
import com.alledex.model.HaduApplicationMessageData;
import com.alledex.model.HaduMessageDraftListData;
import com.alledex.model.HaduUser;
import com.alledex.socketimpl.HaduApplicationLayerHandlerImpl;
import com.alledex.thread.HaduChatTimeRefreshScheduler;
import com.alledex.thread.HaduThreadPool;
import com.alledex.util.HaduMessageUtils;
import com.alledex.util.HaduUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;

public class HaduConversationActivity extends HaduBaseActivity implements View.OnClickListener,
		HaduApplicationLayerHandlerImpl.HaduApplicationLayerListener, AbsListView.OnScrollListener,HaduAlertDialogFragment.DialogButtonClickListener , HaduSoftKeyboardStateHelper.SoftKeyboardStateListener ,HaduChatTimeRefreshScheduler.HaduChatTimeRefreshListener {
	/**
	 * Intent extra under which the caller passes the chat partner; onCreate casts the value to
	 * HaduUser.
	 */
	public static final String CHAT_USER_KEY = "chatUserKey";
	private TextView sendTv;
	private TextView headingTv;
	private TextView subHeadingTv;
	private LinearLayout layoutWithSubHeading;
	private ImageView nextIv;
	private ImageView backIv;
	private RelativeLayout nextRl;
	private RelativeLayout conversationRootRl;
	private EditText composeEt;
	private ListView conversationLv;
	private Button sendBtn;
	private ProgressBar networkProgress;
	private LinearLayout networkProgressLl;
	private HaduUser chatUser;
	private HaduUser user; // logged in User or me
	/**
	 * Page size for database reads. It is also the threshold in onScroll and the full-page test
	 * that sets hasMoreMessages.
	 */
	private static final long USER_MESSAGE_FETCH_LIMIT = 10;
	private HaduConversationAdapter conversationAdapter;
	/**
	 * Keyed by content id, so a repeated id replaces the value instead of adding a row. Merging
	 * and sorting replace this field with a new map, which is why refreshAdapter hands the current
	 * instance to the adapter each time.
	 */
	private LinkedHashMap<String, HaduApplicationMessageData> messages = new LinkedHashMap<String, HaduApplicationMessageData>();
	private FetchUserMessagesTask userFetchTask;
	/**
	 * Cleared while an older page is loading so onScroll starts no second fetch, then recomputed
	 * from the size of each fetched page.
	 */
	private boolean hasMoreMessages = true;
	/**
	 * The first top-level menu item holds a submenu whose item 0 is block and item 1 is unblock;
	 * the code keeps exactly one of the two visible.
	 */
	private static final int MAIN_MENU_INDEX = 0;
	private static final int BLOCK_MENU_ITEM_INDEX = 0;
	private static final int UNBLOCK_MENU_ITEM_INDEX = 1;
	private Menu menu;
	/**
	 * Delay in milliseconds before showKeyboard toggles the soft input.
	 */
	private static final int OPEN_INTERVAL = 100;
	private boolean allowUserOnNotHisTurn = false;
	/**
	 * Holds the not-your-turn dialog returned by showDialog, so the failure callbacks can dismiss
	 * it before showing their own alert.
	 */
	private HaduAlertDialogFragment dialog;
	private HaduSoftKeyboardStateHelper keyboardStateHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// When this check returns true, only super.onCreate runs and no listener, view or fetch is
		// set up.
		if (!checkSessionAndDStartLoginActivity()) {
			// Add listener for getting new message from server
			HaduApplicationLayerHandlerImpl.getInstance()
					.removeConversationActivityListener();
			// removeConversationActivityListener runs before this instance is added; finish()
			// calls removeListener(this) to undo the registration.
			HaduApplicationLayerHandlerImpl.getInstance().addListener(this);

			// Any failure reading the extra is ignored and leaves chatUser null, which the check
			// below handles by finishing before any view is built.
			try {
				chatUser = (HaduUser) getIntent().getExtras().get(
						CHAT_USER_KEY);
			} catch (Exception exception) {
			}
			// The logged-in user is loaded before the chatUser check; onResume later compares its
			// thumbnail against fresh preferences.
			setUser(HaduPreferences.getUserData());
			if (getChatUser() == null) {
				finish();
				// super.onCreate must run on every path, or Android throws
				// SuperNotCalledException, so it is still called here before returning.
				super.onCreate(savedInstanceState);
				return;
			}
			initGCMPushNotification();

			setContentView(R.layout.activity_hadu_conversation);
			// setSendButtonColor posts its work to the main looper, so it runs after onCreate
			// returns, by which time initViews has assigned composeEt.
			setCanaUserSendMessageInitially();
			HaduLog.d(getClass().getName(),"Before Data fetching!!");
			// The fetch starts before the views exist. This is safe because onPostExecute runs on
			// the main thread only after onCreate has finished and the adapter has been created.
			fetchUserMessages(getChatUser(), 0, true);
			initViews();

			/**
			 * Mark the chat user as having no unread messages now that the
			 * conversation is open
			 */
			HaduUserTableHelper.setuserHasUnreadMessage(getChatUser()
					.getUsername(), false);
			
			sendDataToGoogleAnalytics(getString(R.string.conversation_screen));
			// Registers for periodic list redraws; onDestroy removes the listener.
			HaduChatTimeRefreshScheduler.getInstance().setListener(this);
			super.onCreate(savedInstanceState);
		} else {
			super.onCreate(savedInstanceState);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		HaduUser updatedUser = HaduPreferences.getUserData();
		// Only a changed thumbnail (compared ignoring case) replaces the stored user and is passed
		// on to the adapter.
		if (!updatedUser.getThumbnail().equalsIgnoreCase(user.getThumbnail())) {
			setUser(updatedUser);
			if (conversationAdapter != null) {
				conversationAdapter.setUser(user);
			}
		}
		// Redraws without scrolling and clears the adapter's animation flag, picking up changes
		// skipped while the app was in the background.
		refreshAdapter(false, -1, false);

		// sendTv stays null until setUpActionBar has run.
		if (sendTv != null) {
			setSendButtonState(HaduUtils.isNetworkAvailable(HaduApp
					.getSharedApplication().getApplicationContext()));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void finish() {
		// Removing the listener here stops handler callbacks from reaching this screen after it
		// closes, including when a session-expiry message finishes it.
		HaduApplicationLayerHandlerImpl.getInstance().removeListener(this);
		super.finish();
	}

	private void initViews() {
		composeEt = (EditText) findViewById(R.id.composeEt);
		composeEt.addTextChangedListener(messageComposeTextWatcher);
		conversationRootRl = (RelativeLayout) findViewById(R.id.conversationRootRl);
		composeEt.setHint(R.string.tap_for_keyboard);
		composeEt.requestFocus();
		// A saved draft is put back with the cursor at its end, then cleared from preferences so
		// it is used once; onDestroy writes a new draft if text remains.
		if (isDraftAvailable()) {
			composeEt.setText(getDraftData());
			composeEt.setSelection(composeEt.getText().length());
			HaduUtils.clearDraftData(chatUser.getUsername());
		}
		conversationLv = (ListView) findViewById(R.id.conversationLv);
		// The adapter receives the map while it may still be empty, because the first fetch has
		// not completed yet.
		conversationAdapter = new HaduConversationAdapter(messages, this,
				getLoggedInUser(), getChatUser());
		conversationLv.setAdapter(conversationAdapter);
		// Scroll events drive both older-page loading and hiding the keyboard.
		conversationLv.setOnScrollListener(this);

		sendBtn = (Button) findViewById(R.id.composeSendBtn);
		sendBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendComposedMessage();
			}
		});

		refreshAdapter(true, -1, false);

	}

	/**
	 * Returns false when no draft list has been saved at all.
	 */
	private boolean isDraftAvailable() {
		boolean status = false;
		HaduMessageDraftListData draftListData = HaduPreferences
				.getMessageDraftData();
		if (draftListData != null) {
			status = draftListData.hasDraftOfUser(chatUser.getUsername());
		}
		return status;
	}

	/**
	 * Called only after isDraftAvailable returned true, so the draft list is non-null here.
	 */
	private String getDraftData() {
		HaduMessageDraftListData draftListData = HaduPreferences
				.getMessageDraftData();
		return draftListData.getDraft(chatUser.getUsername());
	}

	@Override
	protected void setUpActionBar(ActionBar actionBar) {
		super.setUpActionBar(actionBar);
		backIv = (ImageView) actionBar.getCustomView().findViewById(
				R.id.backIv);
		networkProgressLl = (LinearLayout) actionBar.getCustomView()
				.findViewById(R.id.networkProgressBarLl);
		networkProgressLl.setVisibility(View.INVISIBLE);
		networkProgress = (ProgressBar) actionBar.getCustomView().findViewById(
				R.id.networkProgressBar);
		nextRl = (RelativeLayout) actionBar.getCustomView().findViewById(
				R.id.nextIvParentRl);
		nextRl.setVisibility(View.GONE);
		nextIv = (ImageView) actionBar.getCustomView().findViewById(R.id.nextIv);
		// This view is looked up on the activity rather than on the custom view; both send paths
		// call sendComposedMessage.
		sendTv = (TextView) findViewById(R.id.nextTv);
		sendTv.setVisibility(TextView.VISIBLE);
		sendTv.setText(R.string.conversation_send_button_text);
		HaduUtils.increaseClickableAreaForButton(nextRl, sendTv);
		sendTv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendComposedMessage();

			}
		});

		// Sets the initial enabled state of the send label from current connectivity.
		setSendButtonState(HaduUtils.isNetworkAvailable(HaduApp
				.getSharedApplication().getApplicationContext()));

		headingTv = (TextView) actionBar.getCustomView().findViewById(
				R.id.headingFirstTv);
		subHeadingTv = (TextView) actionBar.getCustomView().findViewById(
				R.id.subHeadingTv);
		layoutWithSubHeading = (LinearLayout) actionBar.getCustomView()
				.findViewById(R.id.headingSubHeadingLl);
		LinearLayout layoutWithHeadingOnly = (LinearLayout) actionBar.getCustomView().findViewById(R.id.headingOnlyLl);
		layoutWithHeadingOnly.setVisibility(View.INVISIBLE);
		layoutWithSubHeading.setVisibility(View.VISIBLE);
		nextIv.setVisibility(View.GONE);
		RelativeLayout parentView = (RelativeLayout) actionBar.getCustomView()
				.findViewById(R.id.backIvParentRl);
		HaduUtils.increaseClickableAreaForButton(parentView, backIv);
		headingTv.setText(getChatUser().getName());
		// For example, the username sam is shown as "@sam".
		subHeadingTv.setText("@" + getChatUser().getUsername());
		subHeadingTv.setVisibility(View.VISIBLE);
	}

	/**
	 * Passes chatUser's own flag back through setUserCanSendMessage only so the send colour is
	 * repainted. It is used at create and after the first page loads.
	 */
	private void setCanaUserSendMessageInitially() {
		setUserCanSendMessage(chatUser.canSendMessage());
	}


	/**
	 * The first call passes 0 and isFirstFetch true; paging calls pass the timestamp of the top
	 * entry. Both values go unchanged to getAllMessagesOfUser.
	 */
	private void fetchUserMessages(HaduUser user, long timestamp,
			boolean isFirstFetch) {
		userFetchTask = new FetchUserMessagesTask(user, timestamp, isFirstFetch);
		userFetchTask.execute();
	}

	@Override
	public void onClick(View v) {
		// Only the backIv id is handled; clicks from any other view are ignored.
		switch (v.getId()) {
		case R.id.backIv:
			startSettingsActivity();
			break;
		}

	}

	private void startSettingsActivity() {
		Intent intent = new Intent();
		intent.setClass(this, HaduSettingsActivity.class);
		startActivity(intent);
	}

	/**
	 * Work is skipped while the app is not in the foreground; onResume redraws later.
	 * needToScrollToBottom takes priority over scrollPosition, and a negative scrollPosition
	 * leaves the scroll where it is.
	 */
	private synchronized void refreshAdapter(final boolean needToScrollToBottom,
			final int scrollPosition, final boolean showAnimationInAdapter) {
		if (HaduApp.isAppForeground()) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// setMessages comes first because the messages field may now point to a newly
					// built map.
					conversationAdapter.setMessages(messages);
					// Passing false clears the adapter's animation flag; passing true leaves the
					// flag unchanged.
					if (!showAnimationInAdapter)
						conversationAdapter.setHasNotDoneAnimation(false);
					if (conversationAdapter != null) {
						conversationAdapter.notifyDataSetChanged();
					}
					if (needToScrollToBottom) {
						scrollMyListViewToBottom();
					} else if (scrollPosition >= 0) {
						// Reusing the first visible child's top offset keeps the view steady. For
						// example, after 10 older rows are prepended, position 10 is the row that
						// was at the top, placed at the same pixel offset.
						View v = conversationLv.getChildAt(0);
						int topOffset = (v == null) ? 0 : v.getTop();
						conversationLv
								.setSelectionFromTop(scrollPosition, topOffset);
					}
				}
			});
		}
	}

	/**
	 * Changes the chatUser object itself, which the adapter and the search-cache writes also read,
	 * then repaints the button.
	 */
	private void setUserCanSendMessage(boolean canSendMessage) {
		getChatUser().setCanSendMessage(canSendMessage);
		setSendButtonColor(canSendMessage);
	}

	/**
	 * Runs through a main-looper Handler so views are touched on the UI thread whichever thread
	 * calls this. Enabled defers the colour to setSendButtonColor; disabled forces dark gray.
	 */
	private void setSendButtonState(final boolean enable) {
		Handler mainHandler = new Handler(getMainLooper());

		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				if (sendTv != null) {
					sendTv.setEnabled(enable);
				}
				if (enable) {
					setSendButtonColor(getChatUser().canSendMessage());
				} else if (sendTv != null) {
					sendTv.setTextColor(getResources().getColor(
							R.color.dark_gray));
				}

			}
		});
	}

	/**
	 * Three colours: dark gray when offline or when the trimmed text is empty, white when it is
	 * the user's turn, dark red otherwise. For example, text of only spaces stays gray whatever
	 * the turn flag says.
	 */
	private void setSendButtonColor(final boolean canSenMessageNow) {
		Handler mainHandler = new Handler(getMainLooper());

		mainHandler.post(new Runnable() {

			@Override
			public void run() {
				if (!HaduUtils.isNetworkAvailable(HaduConversationActivity.this)
						|| composeEt.getText().toString().trim().isEmpty()) {
					if (sendTv != null) {
						sendTv.setTextColor(getResources().getColor(
								R.color.dark_gray));
					}
				} else if (canSenMessageNow) {
					if (sendTv != null) {
						sendTv.setTextColor(getResources().getColor(
								R.color.white));
					}
				} else {
					if (sendTv != null) {
						sendTv.setTextColor(getResources().getColor(
								R.color.dark_red));
					}
				}

			}
		});
	}

	/**
	 * Checks run in this order: network, block state, turn, non-empty text. Offline shows a
	 * no-connection alert, blocked shows an unblock prompt, and an empty compose box does nothing
	 * in either turn branch.
	 */
	private void sendComposedMessage() {
		if (HaduUtils.isNetworkAvailable(this))
		{
			
			if (chatUser.isIs_blocked() == false) {
		
				if (getChatUser().canSendMessage() || allowUserOnNotHisTurn) {
					if (!composeEt.getText().toString().trim().equals("")) {
						String messageToSend = composeEt.getText().toString()
								.trim();
						sendMessage(messageToSend);
						// Clearing the box fires the text watcher, which repaints the button gray.
						composeEt.setText("");
					}
				} else {
					if (!composeEt.getText().toString().trim().equals("")) {
						HaduAlertDialogData data = createAlertDialogData(
								getString(R.string.error_its_not_your_turn),
								getString(R.string.not_your_turn_oops));
						 // Kept in the dialog field so a later server error can dismiss it.
						 dialog = HaduUtils
								.showDialog(data);
					}
				}
			}
			
			else {
				HaduAlertDialogData alertDialogData = createUnblockAlert(getString(R.string.please_unblock_user));
				HaduUtils.showDialog(alertDialogData);
			}
		} 
		else 
		{
			HaduAlertDialogData data = createAlertDialogData(
					getString(R.string.error_no_connection_now),
					getString(R.string.error_heading));
			HaduUtils.showDialog(data);
		}
	}

	/**
	 * The listener is this activity, so pressing the positive button reaches onClickOkButton and
	 * unblocks the partner.
	 */
	private HaduAlertDialogData createUnblockAlert(String message) {
		HaduAlertDialogData data = new HaduAlertDialogData();
		data.setActivity(this);
		data.setMessage(message);
		data.setTitle(HaduApp.getSharedContext().getString(R.string.error_heading));
		data.setListener(this);
		data.setShowCancelButton(true);
		data.setPositiveButtonText(getString(R.string.option_unblock));
		data.setNegativeButtonText(getString(R.string.option_cancel));

		data.setId(0);
		return data;
	}


	/**
	 * Confirming blocks the partner through the helper, updates the search cache and sets the
	 * local flag; cancelling does nothing.
	 */
	private HaduAlertDialogData createBlockConformationDialogData(String msg)
	{
		HaduAlertDialogData data=new HaduAlertDialogData();
		data.setActivity(this);
		data.setMessage(msg);
		data.setTitle(getString(R.string.heading_block));
		data.setShowCancelButton(true);
		data.setListener(new HaduAlertDialogFragment.DialogButtonClickListener() {
			
			@Override
			public void onClickOkButton(Dialog dialog, int id) {
				new HaduBlockingUnblockingHelper(HaduConversationActivity.this).blockUser(chatUser.getUsername());
				// The cache write runs on a pool thread and reads chatUser's turn flag at the time
				// it runs.
				saveBlockingStatusToSearchCache(chatUser.getUsername(), true);
				chatUser.setIs_blocked(true);
				
			}
			
			@Override
			public void onClickCancelButton(Dialog dialog, int id) {
				
			}
		});
		
		data.setPositiveButtonText(getString(R.string.positive_button_text));
		data.setNegativeButtonText(getString(R.string.negative_button_text));

		data.setId(0);
		
		return data;
		
	}
	/**
	 * The turn is cleared before sending so the button turns red at once. The message is marked as
	 * the user's own, stamped with the current time in milliseconds, and given NOW_SEND status,
	 * which onGettingItsNotYourTurnError later checks.
	 */
	private void sendMessage(String messageText) {
		setUserCanSendMessage(false);
		HaduApplicationMessageData messageData = HaduMessageUtils
				.modelSendMessage(messageText, getChatUser().getUsername());
		messageData.setMyMessage(true);
		messageData.setDisplayTime((new Date()).getTime());
		messageData.setStatus(HaduMessageStatusIntf.MSG_STATUS_NOW_SEND);
		messageData.getContent().setTo(getChatUser().getUsername());
		messageData.getContent().setSender_profile(getChatUser());
		HaduApplicationLayerHandlerImpl.getInstance().send(messageData);
		// Stored under its content id so acknowledgement, delivery and error callbacks can find
		// this entry by id.
		messages.put(messageData.getContent().get_id(), messageData);
		HaduLog.d(getClass().getName(), "Message to add to UI is: "
				+ messageText);
		refreshAdapter(false, messages.size(), true);
	}

	/**
	 * Information alert with no listener and no cancel button; the first argument is the body and
	 * the second the title.
	 */
	private HaduAlertDialogData createAlertDialogData(String message,
			String title) {
		HaduAlertDialogData data = new HaduAlertDialogData();
		data.setActivity(this);
		data.setListener(null);
		data.setMessage(message);
		data.setTitle(title);
		data.setShowCancelButton(false);
		data.setPositiveButtonText(getString(R.string.positive_button_text));
		data.setNegativeButtonText(getString(R.string.negative_button_text));

		data.setId(HaduConstants.INFORMATION_ALERT);

		return data;

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Fewer than 10 loaded messages means the first page already held all history, so there is
		// nothing older to request.
		if (messages == null || messages.size() < USER_MESSAGE_FETCH_LIMIT
				|| hasMoreMessages == false) {
			return;
		}
		if (firstVisibleItem == 0) {
			// The flag is cleared before fetching because onScroll fires repeatedly while row 0
			// stays visible; onPostExecute sets it again.
			hasMoreMessages = false;
			ArrayList<HaduApplicationMessageData> values = new ArrayList<HaduApplicationMessageData>(
					messages.values());
			// The first map entry is the top row, and its timestamp bounds the next, older page.
			fetchUserMessages(getChatUser(), values.get(0).getContent()
					.getTimestamp(), false);

		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Any scroll state change, including the start of a drag, hides the soft keyboard.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(composeEt.getWindowToken(), 0);
	}

	private void scrollMyListViewToBottom() {
		// Selects the last index; with an empty map this is -1.
		conversationLv.setSelection(messages.size() - 1);
	}
	
	TextWatcher messageComposeTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Every edit repaints the send colour, so emptiness and turn are rechecked per
			// keystroke.
			setSendButtonColor(getChatUser().canSendMessage());

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
		
		}
	};
	/**
	 * Reads one page in the background, then merges it into the map and updates scroll and paging
	 * state on the UI thread.
	 */
	class FetchUserMessagesTask extends
			AsyncTask<Void, Void, ArrayList<HaduApplicationMessageData>> {

		private HaduUser user;
		private long timestamp;
		private boolean isFirstFecth;

		public FetchUserMessagesTask(HaduUser user, long timestamp,
				boolean isFirstFecth) {
			this.user = user;
			this.timestamp = timestamp;
			this.isFirstFecth = isFirstFecth;
		}

		@Override
		protected ArrayList<HaduApplicationMessageData> doInBackground(
				Void... params) {
			ArrayList<HaduApplicationMessageData> fetchedMessages = HaduMessageTableHelper
					.getAllMessagesOfUser(user, timestamp,
							USER_MESSAGE_FETCH_LIMIT, isFirstFecth);
			HaduLog.d(getClass().getName(),
					"Messages fetched from DB. Fetched message count: "
							+ fetchedMessages.size());
			return fetchedMessages;
		}

		@Override
		protected void onPostExecute(
				ArrayList<HaduApplicationMessageData> fetchedMessages) {

			// Set can send message on the basis of the first fetched message
			if (fetchedMessages.size() > 0 && messages.size() == 0) {
				HaduApplicationMessageData message = fetchedMessages.get(0);
				if (message != null && message.getContent() != null
						&& message.getContent().getSender_profile() != null) {
					chatUser.setCanSendMessage(message.getContent()
							.getSender_profile().canSendMessage());
					setCanaUserSendMessageInitially();
				}
			}

			// The fetched page goes in first and the existing entries after it, so older messages
			// land above. For an id in both, the position comes from the page but the value from
			// the existing entry. For example, existing [c,d] plus fetched [a,b,c] gives a,b,c,d
			// with the existing c.
			LinkedHashMap<String, HaduApplicationMessageData> newMessages = new LinkedHashMap<String, HaduApplicationMessageData>();

			for (HaduApplicationMessageData message : fetchedMessages) {
				newMessages.put(message.getContent().get_id(), message);
			}

			ArrayList<HaduApplicationMessageData> values = new ArrayList<HaduApplicationMessageData>(
					messages.values());
			for (HaduApplicationMessageData message : values) {
				newMessages.put(message.getContent().get_id(), message);
			}
			messages = newMessages;
			// A first fetch scrolls to the bottom; a paging fetch passes the page size as the
			// position, which keeps the previously top row in view.
			refreshAdapter(isFirstFecth, fetchedMessages.size(), false);
			if (isFirstFecth == false) {
				conversationAdapter.setHasNotDoneAnimation(false);
			}
			// A full page of 10 means older rows may exist. For example, 7 rows ends paging.
			hasMoreMessages = fetchedMessages != null
					&& fetchedMessages.size() >= USER_MESSAGE_FETCH_LIMIT;

			// An empty conversation focuses the compose box and opens the keyboard.
			if (messages.isEmpty()) {
				composeEt.requestFocus();
				showKeyboard();
			}

		}
	}

	public HaduUser getChatUser() {
		return chatUser;
	}

	public void setChatUser(HaduUser chatUser) {
		this.chatUser = chatUser;
	}

	public HaduUser getLoggedInUser() {
		return user;
	}

	
	public void setUser(HaduUser user) {
		this.user = user;
	}

	@Override
	public void onRefreshSchedulerTrigger() {
		if (conversationAdapter != null) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					conversationAdapter.notifyDataSetChanged();
				}
			});
		}
		
	}
	@Override
	public void onGettingSentMessageWithTimestamp(
			HaduApplicationMessageData message) {
		if (HaduMessageUtils.isChatingUsersMessage(getChatUser(), message,
				false)) {
			if (messages.containsKey(message.getContent().get_id())) {
				messages.get(message.getContent().get_id()).getContent()
						.setTimestamp(message.getContent().getTimestamp());
			} else {
				messages.put(message.getContent().get_id(), message);
				setUserCanSendMessage(false);
			}
			messages.get(message.getContent().get_id()).setMyMessage(
					message.isMyMessage());
			refreshAdapter(false, messages.size(), true);
		}
	}

	@Override
	public void onGettingMessageSentAcknowledgmentFromServer(
			HaduApplicationMessageData message) {
		if (HaduMessageUtils.isChatingUsersMessage(getChatUser(), message,
				false) || messages.containsKey(message.getContent().get_id())) {
			if (messages.containsKey(message.getContent().get_id())) {
				messages.get(message.getContent().get_id()).setStatus(
						message.getStatus());
				messages.get(message.getContent().get_id()).setMyMessage(
						message.isMyMessage());
				
				sortListBasedOnTimeStamp();
				refreshAdapter(false, messages.size(), false);
			}

		}
	}

	@Override
	public void onGettingDeliveryReportFromServer(
			HaduApplicationMessageData message) {
		if (HaduMessageUtils.isChatingUsersMessage(getChatUser(), message,
				false)||messages.containsKey(message.getContent().get_id())) {
			if (messages.containsKey(message.getContent().get_id())) {
				messages.get(message.getContent().get_id()).setStatus(
						message.getStatus());
				messages.get(message.getContent().get_id()).setMyMessage(
						message.isMyMessage());
				refreshAdapter(false, messages.size(), false);
			}
		}
		
	}

	@Override
	public void onNewUserMessageReceivedFromServer(
			HaduApplicationMessageData message) {
		if (HaduMessageUtils.isChatingUsersMessage(getChatUser(), message, true)) {
			if (!messages.containsKey(message.getContent().get_id())
					|| (messages.containsKey(message.getContent().get_id()) 
					&& !messages.get(message.getContent().get_id()).getContent().getBody().equalsIgnoreCase(message.getContent().getBody()))) {
				setUserCanSendMessage(true);
				messages.put(message.getContent().get_id(), message);
				messages.get(message.getContent().get_id()).setMyMessage(
						message.isMyMessage());
				sortListBasedOnTimeStamp();
				refreshAdapter(false, messages.size(), true);
			}
		}
	}

	@Override
	public void onGettingItsNotYourTurnError(
			HaduApplicationMessageData message) {
		if (messages.containsKey(message.getContent().getFailed_message()
				.get_id())
				&& messages.get(
						message.getContent().getFailed_message().get_id())
						.getStatus() == HaduMessageStatusIntf.MSG_STATUS_NOW_SEND) {
			setUserCanSendMessage(false);
			messages.get(message.getContent().getFailed_message().get_id())
					.setStatus(message.getStatus());
			messages.get(message.getContent().getFailed_message().get_id())
					.setMyMessage(message.isMyMessage());

			refreshAdapter(true, messages.size(), false);

		}

	}

	@Override
	public void onGettingProfileUpdateMessage(
			HaduApplicationMessageData message) {
		if (chatUser.getUsername()
				.equalsIgnoreCase(
						message.getContent().getUpdated_user_profile()
								.getUsername())) {
			HaduUser updatedProfile = message.getContent()
					.getUpdated_user_profile();
			if (updatedProfile != null) {
				chatUser.setName(updatedProfile.getName());
				chatUser.setThumbnail(updatedProfile.getThumbnail());
				chatUser.setImage(updatedProfile.getImage());
				chatUser.setVerified(updatedProfile.isVerified());
				conversationAdapter.setChatUser(chatUser);
				if (headingTv != null && chatUser.getName() != null) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							headingTv.setText(chatUser.getName());
						}
					});
				}
			}
			refreshAdapter(false, -1, false);
		} else if (user.getUsername().equalsIgnoreCase(
				message.getContent().getUpdated_user_profile().getUsername())) {
			user = HaduPreferences.getUserData();
			conversationAdapter.setUser(user);
			refreshAdapter(false, -1, false);
		}

	}

	@Override
	public void onGettingSessionExpiryMessage(
			HaduApplicationMessageData message) {
		finish();
	}

	@Override
	public void onNetworkAvailable() {
		super.onNetworkAvailable();
		setSendButtonState(true);
	}

	@Override
	public void onNetworkUnavailable() {
		super.onNetworkUnavailable();
		setSendButtonState(false);
	}

	@Override
	public void onSendinNewMessage(HaduApplicationMessageData message) {
		
		
	}

	@Override
	public void onClearAllMessages() {
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.hadu_conversation, menu);
		this.menu = menu;
		setKeyboardStateChangeListener();
		showMenus(menu);
		fetchCurrentChatUserStatus();
		return super.onCreateOptionsMenu(menu);
	}
	
	private void setKeyboardStateChangeListener()
	{
		keyboardStateHelper=new HaduSoftKeyboardStateHelper(conversationRootRl);
		keyboardStateHelper.addSoftKeyboardStateListener(this);
		
	}
	/**
	 * Shows unblock and hides block when the partner is blocked, and the reverse otherwise.
	 */
	private void showMenus(Menu menu)
	{
		if (chatUser.isIs_blocked()) {
			menu.getItem(MAIN_MENU_INDEX).getSubMenu().getItem(UNBLOCK_MENU_ITEM_INDEX).setVisible(true);
			menu.getItem(MAIN_MENU_INDEX).getSubMenu().getItem(BLOCK_MENU_ITEM_INDEX).setVisible(false);
		} else {
			menu.getItem(MAIN_MENU_INDEX).getSubMenu().getItem(UNBLOCK_MENU_ITEM_INDEX).setVisible(false);
			menu.getItem(MAIN_MENU_INDEX).getSubMenu().getItem(BLOCK_MENU_ITEM_INDEX).setVisible(true);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.blockSettings:
			
				HaduUtils
						.showDialog(createBlockConformationDialogData(getString(R.string.confirm_block_user)));
			
			break;
		case R.id.unblockSettings:
				new HaduBlockingUnblockingHelper(this)
				.unblockUser(chatUser.getUsername());
				saveBlockingStatusToSearchCache(chatUser.getUsername(),
						false);
				chatUser.setIs_blocked(false);
				
			break;

		default:
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	/**
	 * Swaps the menu items, sets the flag and persists chatUser to the user table. Unlike
	 * onUnblockUser, it does not touch the search cache.
	 */
	public void onBlockUser() {
		menu.getItem(MAIN_MENU_INDEX).getSubMenu()
				.getItem(BLOCK_MENU_ITEM_INDEX).setVisible(false);
		menu.getItem(MAIN_MENU_INDEX).getSubMenu()
				.getItem(UNBLOCK_MENU_ITEM_INDEX).setVisible(true);
		chatUser.setIs_blocked(true);
		HaduUserTableHelper.updateUser(chatUser, true);
	}

	public void onUnblockUser() {
		menu.getItem(MAIN_MENU_INDEX).getSubMenu()
				.getItem(UNBLOCK_MENU_ITEM_INDEX).setVisible(false);
		menu.getItem(MAIN_MENU_INDEX).getSubMenu()
				.getItem(BLOCK_MENU_ITEM_INDEX).setVisible(true);
		chatUser.setIs_blocked(false);
		HaduUserTableHelper.updateUser(chatUser, true);
		saveBlockingStatusToSearchCache(chatUser.getUsername(), false);
	}
	@Override
	public void onBlockingOrUnblocking(HaduApplicationMessageData receivedMessage) {
		if (chatUser.getUsername().equals(
				receivedMessage.getContent().getUser())) {
			if (receivedMessage.getContent().isBlocked()) {
				closeOpenMenu();
				menu.getItem(MAIN_MENU_INDEX).getSubMenu()
				.getItem(UNBLOCK_MENU_ITEM_INDEX).setVisible(true);
		menu.getItem(MAIN_MENU_INDEX).getSubMenu()
				.getItem(BLOCK_MENU_ITEM_INDEX).setVisible(false);
		chatUser.setIs_blocked(true);
			} else {
				closeOpenMenu();
					menu.getItem(MAIN_MENU_INDEX).getSubMenu()
				.getItem(UNBLOCK_MENU_ITEM_INDEX).setVisible(false);
		menu.getItem(MAIN_MENU_INDEX).getSubMenu()
				.getItem(BLOCK_MENU_ITEM_INDEX).setVisible(true);
		chatUser.setIs_blocked(false);
		}
			saveBlockingStatusToSearchCache(receivedMessage.getContent()
					.getUser(), receivedMessage.getContent().isBlocked());
		}
	}
	
	private void closeOpenMenu()
	{

		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				menu.close();
			}
		});
		
	}

	/**
	 * On a pool thread, rewrites the cached search list: each entry whose username matches exactly
	 * gets the block state and chatUser's current turn flag. Nothing is written when no list is
	 * stored.
	 */
	private void saveBlockingStatusToSearchCache(final String userName,
			final boolean isBlocked) {
		HaduThreadPool.getInstance().runTask(new Runnable() {
			@Override
			public void run() {
				ArrayList<HaduUser> haduUsers = HaduUtils
						.retreiveSearchListFromFile(getApplicationContext());
				if (haduUsers != null) {
					for (HaduUser user : haduUsers) {
						if (user.getUsername().equals(userName)) {
							user.setIs_blocked(isBlocked);
							user.setCanSendMessage(chatUser.canSendMessage());
						}
					}
					HaduUtils.writeSearchListToFile(getApplicationContext(),
							haduUsers, HaduPreferences.getSavedSearchTex());
				}
			}
		});

	}
	/**
	 * Reads the partner's row off the UI thread and falls back to the in-memory chatUser when the
	 * table has none.
	 */
	private void fetchCurrentChatUserStatus() {
		HaduThreadPool.getInstance().runTask(new Runnable() {
			@Override
			public void run() {
				HaduUser haduUser = HaduUserTableHelper.getUser(chatUser
						.getUsername());
				if (haduUser == null) {
					updateBlockingOrUnblockingStatus(chatUser);
				} else {
					updateBlockingOrUnblockingStatus(haduUser);
				}

			}
		});
	}
	/**
	 * Menu items can only be changed on the UI thread, so the swap and the flag update are posted
	 * there.
	 */
	private void updateBlockingOrUnblockingStatus(final HaduUser haduUser) 
	{
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (haduUser.isIs_blocked())
				{
					menu.getItem(MAIN_MENU_INDEX).getSubMenu()
					.getItem(UNBLOCK_MENU_ITEM_INDEX).setVisible(true);
			menu.getItem(MAIN_MENU_INDEX).getSubMenu()
					.getItem(BLOCK_MENU_ITEM_INDEX).setVisible(false);
			chatUser.setIs_blocked(true);
				} 
				else 
				{
					menu.getItem(MAIN_MENU_INDEX).getSubMenu()
					.getItem(UNBLOCK_MENU_ITEM_INDEX).setVisible(false);
			menu.getItem(MAIN_MENU_INDEX).getSubMenu()
					.getItem(BLOCK_MENU_ITEM_INDEX).setVisible(true);
			chatUser.setIs_blocked(false);
				}
				
			}
		});
		
	}

	@Override
	public void onGettingErrorYouAreBlocked(HaduApplicationMessageData receivedMessage) 
	{
		if(receivedMessage.getContent().getFailed_message().getTo().equals(chatUser.getUsername()))
		{
			HaduAlertDialogData alertDialogData = createAlertDialogData(receivedMessage.getMessage());
			HaduUtils.showDialog(alertDialogData);
			setUserCanSendMessage(true);
			messages.get(receivedMessage.getContent().getFailed_message().get_id())
					.setStatus(receivedMessage.getStatus());
			messages.get(receivedMessage.getContent().getFailed_message().get_id())
					.setMyMessage(receivedMessage.isMyMessage());
			refreshAdapter(true, messages.size(), false);
		}
	}
	
	/**
	 * Single-argument variant: the title is always the error heading, only a positive button is
	 * set and no listener is set.
	 */
	private HaduAlertDialogData createAlertDialogData(String errorString) {
		HaduAlertDialogData data = new HaduAlertDialogData();
		data.setActivity(this);
		data.setMessage(errorString);
		data.setTitle(getResources().getString(R.string.error_heading));
		data.setShowCancelButton(false);
		data.setPositiveButtonText(getResources().getString(
				R.string.positive_button_text));
		data.setId(HaduConstants.INFORMATION_ALERT);
		return data;
	}

	@Override
	public void onGettingErrorCannotSendToBlockedUser(
			HaduApplicationMessageData receivedMessage) 
	{
		// The dialog field only ever holds the not-your-turn dialog, and it is closed before the
		// error dialog is shown. Like the other error callbacks, only the chat with the failed
		// message's recipient takes it.
		if(chatUser.getUsername().equals(receivedMessage.getContent().getFailed_message().getTo()))
		{
		if(dialog!=null)
		{
			dialog.dismiss();
		}
		HaduAlertDialogData alertDialogData = createAlertDialogData(receivedMessage.getMessage());
		HaduUtils.showDialog(alertDialogData);
		setUserCanSendMessage(true);
		messages.get(receivedMessage.getContent().getFailed_message().get_id())
				.setStatus(receivedMessage.getStatus());
		messages.get(receivedMessage.getContent().getFailed_message().get_id())
				.setMyMessage(receivedMessage.isMyMessage());
		refreshAdapter(true, messages.size(), false);
		}
	}
	
	@Override
	public void onClickOkButton(Dialog dialog, int id) 
	{
		new HaduBlockingUnblockingHelper(this).unblockUser(chatUser.getUsername());
	}

	@Override
	public void onClickCancelButton(Dialog dialog, int id) 
	{
	
	}
	
	/**
	 * Sorts a copy of the values with Collections.sort, which uses the messages' natural ordering,
	 * and rebuilds a new map in that order, keyed by id.
	 */
	private void sortListBasedOnTimeStamp() 
	{
		LinkedHashMap<String, HaduApplicationMessageData> sortedMap = new LinkedHashMap<String, HaduApplicationMessageData>();
		ArrayList<HaduApplicationMessageData> values = getArrayListOfExistingLinkedHashMap();
		Collections.sort(values);
		for (HaduApplicationMessageData message : values) {
				sortedMap.put(message.getContent().get_id(), message);
		}
		messages = sortedMap;
	}
	
	private ArrayList<HaduApplicationMessageData> getArrayListOfExistingLinkedHashMap() 
	{
		return new ArrayList<HaduApplicationMessageData>(messages.values());
	}
	
	
	@Override
	public void onGettingErrorNotAValidUser(HaduApplicationMessageData receivedMessage) 
	{
		if(chatUser.getUsername().equals(receivedMessage.getContent().getFailed_message().getTo()))
		{
			if(dialog!=null)
			{
				dialog.dismiss();
			}
		HaduAlertDialogData alertDialogData = createAlertDialogData(receivedMessage.getMessage());
				HaduUtils.showDialog(alertDialogData);
		setUserCanSendMessage(true);
		messages.get(receivedMessage.getContent().getFailed_message().get_id())
				.setStatus(receivedMessage.getStatus());
		messages.get(receivedMessage.getContent().getFailed_message().get_id())
				.setMyMessage(receivedMessage.isMyMessage());
		refreshAdapter(true, messages.size(), false);
		}
	}

	@Override
	public void onGettingNewUserJoinedMessage(
			HaduApplicationMessageData receivedMessage) 
	{
		
		
	}
	
	/**
	 * new Handler() binds to the calling thread's looper; the only caller, onPostExecute, is on
	 * the main thread. toggleSoftInput flips the keyboard state after 100 ms.
	 */
	private void showKeyboard()
	{
		new Handler().postDelayed(new Runnable()
		{

			@Override
			public void run() 
			{
				InputMethodManager methodManager=(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				methodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
				
			}}, OPEN_INTERVAL);
	}

	@Override
	public void onGettingErrornotAValidMessage(
			HaduApplicationMessageData receivedMessage) 
	{
		if(chatUser.getUsername().equals(receivedMessage.getContent().getFailed_message().getTo()))
		{
			if(dialog!=null)
			{
				dialog.dismiss();
			}
		HaduAlertDialogData alertDialogData = createAlertDialogData(receivedMessage.getMessage());
				HaduUtils.showDialog(alertDialogData);
		setUserCanSendMessage(true);
		messages.get(receivedMessage.getContent().getFailed_message().get_id())
				.setStatus(receivedMessage.getStatus());
		messages.get(receivedMessage.getContent().getFailed_message().get_id())
				.setMyMessage(receivedMessage.isMyMessage());
		refreshAdapter(true, messages.size(), false);
		}
	}
	
	@Override
	protected void onDestroy() {
		// composeEt is set only after chatUser passed the null check, so chatUser is usable here.
		// The trimmed text is saved as a draft under the partner's username.
		if (composeEt != null && composeEt.getText().toString().trim().isEmpty() == false) {
			HaduMessageDraftListData draftListData = HaduPreferences
					.getMessageDraftData();
			if (draftListData == null) {
				draftListData = new HaduMessageDraftListData();
			}
			draftListData.addDraft(chatUser.getUsername(), composeEt.getText()
					.toString().trim());
			HaduPreferences.setMessageDraftData(draftListData);
		}
		if (keyboardStateHelper != null) {
			keyboardStateHelper.removeSoftKeyboardStateListener(this);
		}
		// Stops the refresh ticks that would otherwise keep calling back into this destroyed
		// activity.
		HaduChatTimeRefreshScheduler.getInstance().removeListener(this);
		super.onDestroy();
	}
	
	@Override
	public void onSoftKeyboardOpened(int keyboardHeightInPx) {
		menu.getItem(MAIN_MENU_INDEX).setVisible(false);
		nextRl.setVisibility(View.VISIBLE);
		if (composeEt != null) {
			composeEt.setHint("");
		}
	}

	@Override
	public void onSoftKeyboardClosed() {
		menu.getItem(MAIN_MENU_INDEX).setVisible(true);
		nextRl.setVisibility(View.GONE);
		if (composeEt != null) {
			composeEt.setHint(R.string.tap_for_keyboard);
		}

	}
}
