/*
 * Shows the list of users with recent conversations, kept in a LinkedHashMap keyed by username
 * whose iteration order is the row order. Pages of users are read from the user table by an
 * AsyncTask and merged into the map. Application-layer message callbacks then edit, add or reorder
 * rows. Most changes build a new map and call refreshAdapter, which hands that map to the adapter
 * on the UI thread. Search text reloads the list after a short typing pause, scrolling near the
 * end loads the next page, and the action bar shows network and socket state. onCreate registers
 * the message and refresh listeners, and finish and onDestroy remove them.
 */
package com.alledex.activitiy;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alledex.R;
import com.alledex.adapter.HaduNewRecentConversationAdapter;
import com.alledex.app.HaduApp;
import com.alledex.db.HaduMessageTableHelper;
import com.alledex.db.HaduUserTableHelper;
import com.alledex.listener.HaduMessageSyncListener;
import com.alledex.listener.HaduWebSocketConnectionListener;
import com.alledex.log.HaduLog;
import com.alledex.model.HaduApplicationMessageData;
import com.alledex.model.HaduContent;
import com.alledex.model.HaduMessage;
import com.alledex.model.HaduUser;
import com.alledex.socketimpl.HaduApplicationLayerHandlerImpl;
import com.alledex.socketimpl.HaduWebSocketConnection;
import com.alledex.thread.HaduChatTimeRefreshScheduler;
import com.alledex.thread.HaduThreadPool;
import com.alledex.ui.view.SwipeListView;
import com.alledex.util.HaduMessageUtils;
import com.alledex.util.HaduUtils;
import com.alledex.viewintf.SwipeListViewListener;
import com.alledex.viewintf.SwipeListViewTouchListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;

public class HaduNewRecentConversationActivity extends HaduBaseActivity implements View.OnClickListener,
        HaduMessageSyncListener, HaduWebSocketConnectionListener, SwipeListViewListener,
        HaduApplicationLayerHandlerImpl.HaduApplicationLayerListener,
        HaduNewRecentConversationAdapter.HaduRecentConversationListListener,
        SwipeListViewTouchListener.HaduScrollListener , HaduChatTimeRefreshScheduler.HaduChatTimeRefreshListener {

    /**
     * Its first row is the inflated search header, so list positions run one ahead of map
     * positions.
     */
    private SwipeListView recentConversationListView;
    private RelativeLayout recentParentRl;

    private HaduNewRecentConversationAdapter adapter;

    /**
     * Row order is insertion order. Sorting, moving, clearing and fetching assign a new map to
     * this field rather than reorder this one. The adapter only sees the new map when
     * refreshAdapter passes it over.
     */
    private LinkedHashMap<String , HaduUser> recentMessageUsers = new LinkedHashMap<String , HaduUser>();

    private ImageView settingsIv;
    private ImageView searchIv;
    private ImageView haduLogoIv;
    private ViewGroup header;
    private EditText searchEt;

    /**
     * Blank means the list is unfiltered. Users met for the first time through messages are added
     * only while this is blank.
     */
    private String searchString = "";
    /**
     * Position 0 is the search header, so tapping the logo scrolls to the very top of the list.
     */
    private static final int LIST_INITIAL_POSITION = 0;
    private ImageView recentSearchForPeopleIv;
    private ImageView recentNoResultsIv;

    private ProgressBar networkProgress;
    private LinearLayout networkProgressLl;

	private FetchRecentMessageUsersTask fetchUserTask;
    /**
     * Serves as both the page size for the user query and the row count the list must reach before
     * scrolling fetches more. A page with fewer rows than this ends paging.
     */
    private final static int USER_FETCH_LIMIT = 50;
    /**
     * Delay after the last text change before a search reload runs; a new keystroke cancels the
     * pending one.
     */
    private final static int TYPING_THRESHOLD = 50; // in miliseconds
    /**
     * Cleared whenever a fetch starts and set again in onPostExecute. This stops onHaduScroll from
     * starting a second page load while one is running.
     */
    private boolean hasMoreUsers = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HaduApp.getSharedApplication().setLaunchFromBackground(true);
        setContentView(R.layout.activity_hadu_recent_conversation);
        initViews();
        HaduLog.d(getClass().getName(), "Before Data fetching!!");
		// A timestamp of 0 asks for the first page, and onPostExecute treats 0 as a full
		// replacement of the map.
		updateRecentConversationsFromDatabase(0, searchString, false);
        // Message callbacks can reach this object from now until finish or onDestroy removes it.
        HaduApplicationLayerHandlerImpl.getInstance().addListener(this);
        HaduApp.recentConversationActivity = this;
        sendDataToGoogleAnalytics(getString(R.string.recent_conversation_screen));
        // The scheduler calls onRefreshSchedulerTrigger, which redraws rows without changing the
        // data.
        HaduChatTimeRefreshScheduler.getInstance().startScheduler();
        HaduChatTimeRefreshScheduler.getInstance().setListener(this);
    }

    @Override
    protected void onStart() {
        // Asks for the socket connection each time the screen becomes visible, before the base
        // class runs its own onStart.
        HaduWebSocketConnection.getInstance().connect();
        super.onStart();
    }

    @Override
    public void finish() {
        // The listener is removed here as well as in onDestroy, so a session expiry that calls
        // finish stops further message callbacks at once.
        HaduApplicationLayerHandlerImpl.getInstance().removeListener(this);
        super.finish();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initViews(){
        recentConversationListView = (SwipeListView) findViewById(R.id.recentConversationLv);
        recentConversationListView.setHaduScrollListener(this);
        recentParentRl = (RelativeLayout) findViewById(R.id.recentParentRl);
        // Any touch on the background hides the keyboard. Returning false lets the touch go on to
        // the views beneath.
        recentParentRl.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(searchEt != null) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEt.getWindowToken(), 0);
				}
				return false;
			}
		});
        recentSearchForPeopleIv = (ImageView) findViewById(R.id.recentSearchForPeopleIv);
        recentNoResultsIv = (ImageView) findViewById(R.id.recentNoResultsIv);
        // Stays hidden until a search with text returns no rows; refreshAdapter decides this.
        recentNoResultsIv.setVisibility(View.INVISIBLE);
        addsearchHeaderToListView();
    }


    /**
     * The header is added before the adapter is set in refreshAdapter, and it scrolls with the
     * list.
     */
    private void addsearchHeaderToListView(){
        LayoutInflater inflater = getLayoutInflater();

        // The list is passed as the parent only to get layout params; attachToRoot is false
        // because addHeaderView attaches it.
        header = (ViewGroup)inflater.inflate(R.layout.list_user_searchtext_row,recentConversationListView, false);
        recentConversationListView.setFocusableInTouchMode(true);

        searchEt = (EditText) header.findViewById(R.id.localSearchEt);

        searchEt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// The keyboard's Go action reloads at once with the raw, untrimmed text, skipping
				// the typing delay.
				if (actionId == EditorInfo.IME_ACTION_GO) {
					searchString = searchEt.getText().toString();
					recentMessageUsers.clear();
					updateRecentConversationsFromDatabase(0, searchString, false);
					handled = true;
				}
				return handled;
			}
		});
		// Editing the text goes through searchWatcher, which waits TYPING_THRESHOLD ms before
		// reloading.
		searchEt.addTextChangedListener(searchWatcher);
		recentConversationListView.addHeaderView(header);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // -1 skips the scroll restore, so returning to the screen keeps the current scroll.
        refreshAdapter(-1);
        setNetworkPressBarLayoutVisibility();
        checkSocketConnection();
    }

    private void checkSocketConnection(){
        if(HaduWebSocketConnection.getInstance().isConnected() == false){
            showSocketConnectingIndicator();
        }
    }

    /**
     * Does nothing while the app is not in the foreground, but map changes made meanwhile are
     * kept, and onResume shows them. A non-negative scrollPosition is a list position to restore.
     */
    private void refreshAdapter(final int scrollPosition){
        if(HaduApp.isAppForeground()){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int distanceFromTop = 0;
                    if(adapter == null){
                        // The adapter is created on the first refresh, after the first fetch or
                        // message, and keeps being fed the current map below.
                        adapter = new HaduNewRecentConversationAdapter(recentMessageUsers, HaduNewRecentConversationActivity.this);
                        recentConversationListView.setSwipeListViewListener(HaduNewRecentConversationActivity.this);
                        recentConversationListView.setAdapter(adapter);
                    }
                    // Needed on every call because many paths replace recentMessageUsers with a
                    // new map, and without this the adapter would keep drawing the old one.
                    adapter.setRecentMessageUsers(recentMessageUsers);
                    adapter.notifyDataSetChanged();
                    // An empty search box shows the prompt icon. A non-empty search shows the
                    // no-results icon only when the map holds no rows.
                    if(searchEt.getText().toString().isEmpty() == true) {
                        recentSearchForPeopleIv.setVisibility(View.VISIBLE);
                        recentNoResultsIv.setVisibility(View.INVISIBLE);
                    } else {
                        recentSearchForPeopleIv.setVisibility(View.INVISIBLE);
                        if(recentMessageUsers.size() == 0){
                            recentNoResultsIv.setVisibility(View.VISIBLE);
                        } else {
                            recentNoResultsIv.setVisibility(View.INVISIBLE);
                        }
                    }
                    // Example: after a second page is appended to 50 rows, scrollPosition is 50.
                    // With the header at position 0, that is the last row of the first page, and
                    // it is placed at the current top offset of the first visible child, so the
                    // view does not jump.
                    if(scrollPosition >= 0){
                        View v = recentConversationListView.getChildAt(0);
                        distanceFromTop = (v == null) ? 0 : v.getTop();
                        recentConversationListView.setSelectionFromTop(scrollPosition, distanceFromTop);
                    }

                }
            });
        }
    }
    /**
     * Does nothing until setUpActionBar has found the three views. With a network, the logo shows
     * and the socket spinner follows the connection. Without one, the network bar replaces the
     * logo and the last call leaves the socket spinner hidden.
     */
    private void setNetworkPressBarLayoutVisibility(){
        if(networkProgressLl != null && haduLogoIv != null && networkProgress != null){
            if(HaduUtils.isNetworkAvailable(HaduNewRecentConversationActivity.this)){
                if(HaduWebSocketConnection.getInstance().isConnected() == false){
                    findViewById(R.id.socketProgressBar).setVisibility(View.VISIBLE);
                } else{
                    findViewById(R.id.socketProgressBar).setVisibility(View.GONE);
                }
                networkProgressLl.setVisibility(View.INVISIBLE);
                haduLogoIv.setVisibility(View.VISIBLE);
            } else {
                if(HaduWebSocketConnection.getInstance().isConnected()){
                    findViewById(R.id.socketProgressBar).setVisibility(View.GONE);
                } else{
                    findViewById(R.id.socketProgressBar).setVisibility(View.VISIBLE);
                }
                findViewById(R.id.socketProgressBar).setVisibility(View.GONE);
                haduLogoIv.setVisibility(View.INVISIBLE);
                networkProgressLl.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    protected void setUpActionBar(ActionBar actionBar) {
        super.setUpActionBar(actionBar);
        actionBar.setCustomView(R.layout.actionbar_conversation_screen);
		/*
		 * Gets the reference views of the action bar.
		 */
        settingsIv = (ImageView) actionBar.getCustomView().findViewById(R.id.backIv);
        RelativeLayout nextIvParentRl = (RelativeLayout)actionBar.getCustomView().findViewById(R.id.nextIvParentRl);
        nextIvParentRl.setVisibility(View.VISIBLE);
        // Found through the activity's own views, not the custom action-bar view, unlike the other
        // views here.
        haduLogoIv = (ImageView) findViewById(R.id.headerIv);
        haduLogoIv.setOnClickListener(this);
        networkProgressLl = (LinearLayout) actionBar.getCustomView().findViewById(R.id.networkProgressBarLl);
        networkProgressLl.setVisibility(View.INVISIBLE);
        networkProgress = (ProgressBar) actionBar.getCustomView().findViewById(R.id.networkProgressBar);
        searchIv = (ImageView) actionBar.getCustomView().findViewById(R.id.nextIv);
        searchIv.setVisibility(View.VISIBLE);
        searchIv.setBackgroundResource(R.drawable.search_icon);

        settingsIv.setOnClickListener(this);
        searchIv.setOnClickListener(this);

		/*
		 * Increases the clickable button area for the top left and
		 * top right buttons.
		 */

        RelativeLayout parentView= (RelativeLayout)actionBar.getCustomView().findViewById(R.id.backIvParentRl);
        HaduUtils.increaseClickableAreaForButton(parentView, settingsIv);
        HaduUtils.increaseClickableAreaForButton(nextIvParentRl, searchIv);

        // Runs again here because the visibility check in onResume skips its work while these
        // views are still null.
        setNetworkPressBarLayoutVisibility();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.backIv:
            /*
             * Handles the clicking of settings image.
             */
                startSettingsActivity();
                break;

            case R.id.nextIv:
            /*
             * Handles the clicking of search image.
             */
                startSearchActivity();
                break;
            case R.id.headerIv:
                // Scrolls to the top of the list.
                recentConversationListView.setSelection(LIST_INITIAL_POSITION);
                break;
            default:
                break;
        }
    }

    private void startSettingsActivity(){
        Intent intent = new Intent();
        intent.setClass(HaduNewRecentConversationActivity.this, HaduSettingsActivity.class);
        startActivity(intent);
        HaduUtils.animateNextScreenTransition(HaduNewRecentConversationActivity.this);
    }

    private void startSearchActivity(){
        Intent intent = new Intent();
        intent.setClass(HaduNewRecentConversationActivity.this, HaduUserSearchActivity.class);
        startActivity(intent);
        HaduUtils.animateNextScreenTransition(HaduNewRecentConversationActivity.this);
    }

    private void startConversationActivity(HaduUser user, int position){
        // Clears the unread mark on the map entry before opening the chat. A username missing from
        // the map throws here, and onClickFrontView catches it.
        recentMessageUsers.get(user.getUsername()).setHasUnReadMessages(false);
        Intent intent = new Intent();
        intent.setClass(HaduNewRecentConversationActivity.this, HaduConversationActivity.class);
        intent.putExtra(HaduConversationActivity.CHAT_USER_KEY,user);
        startActivity(intent);
        HaduUtils.animateNextScreenTransition(HaduNewRecentConversationActivity.this);
    }

    @Override
    public void onOpened(int position, boolean toRight) {

    }

    @Override
    public void onClosed(int position, boolean fromRight) {

    }

    @Override
    public void onListChanged() {

    }

    @Override
    public void onMove(int position, float x) {

    }

    @Override
    public void onStartOpen(int position, int action, boolean right) {

    }

    @Override
    public void onStartClose(int position, boolean right) {

    }

    @Override
    public void onClickFrontView(int position) {
        try{
            // position is the list's, which counts the search header; less the header it indexes
            // the map values in their current order. An out-of-range position, or a user missing
            // from the map, is caught and only logged.
            int row = position - recentConversationListView.getHeaderViewsCount();
            // Example: with one header view, a tap on list position 3 opens the user at map index
            // 2, the third row.
            startConversationActivity(new ArrayList<HaduUser>(recentMessageUsers.values()).get(row), row);
        } catch(Exception ex){
            HaduLog.d(getClass().getName(), "Exception while navigating to conversation screen.");
        }
    }

    @Override
    public void onClickBackView(int position) {
        // Tapping the revealed back view of a swiped row slides it closed again.
        recentConversationListView.closeAnimate(position);
    }

    @Override
    public void onDismiss(int[] reverseSortedPositions) {

    }

    @Override
    public int onChangeSwipeMode(int position) {
        // Every row may only be swiped to the left.
        return SwipeListView.SWIPE_MODE_LEFT;
    }

    @Override
    public void onChoiceChanged(int position, boolean selected) {

    }

    @Override
    public void onChoiceStarted() {

    }

    @Override
    public void onChoiceEnded() {

    }

    @Override
    public void onFirstListItem() {

    }

    @Override
    public void onLastListItem() {

    }

    /*
     * Method to be invoked when a new message from the user which
     * was already messaged previously.
     */
    private void updateListIfNewlyMessagedUserAlreadyInList(HaduApplicationMessageData message, String username){
        // Applies a message to a row that already exists. Nothing changes, not even the order,
        // when the message is older than the stored timestamp, unless the message timestamp is 0.
        // Example: stored 1000, message 1200 is applied; message 900 is ignored.
        HaduLog.e(getClass().getName(), "===6====");
        HaduUser haduUser = recentMessageUsers.get(username);
        // The chat time is set before the timestamp check, so it is updated even when the rest of
        // the message is ignored.
        haduUser.setLastChatTime(message.getDisplayTime());
        HaduLog.e(getClass().getName(), haduUser.getLastMessageTimestamp()+",,,"+message.getContent().getTimestamp());

		if(haduUser.getLastMessageTimestamp() <= message.getContent().getTimestamp() || message.getContent().getTimestamp() == 0) {
			try {
				HaduLog.e(getClass().getName(), "===7====");

			// Only messages from the other side move the stored timestamp forward, so the order
			// set by sortListBasedOnTimeStamp follows received messages.
			if (!message.isMyMessage())
			{
					haduUser.setLastMessageTimestamp(message.getContent().getTimestamp());

				}
				// A blank body keeps the previous preview text instead of clearing it.
				if(message.getContent().getBody() != null && message.getContent().getBody().trim().length() > 0){
					haduUser.setLast_message(message.getContent().getBody());
				}
				HaduLog.d(getClass().getName(), "Before setting my message");
				// Sending is marked possible only after a message comes in from the other side,
				// and is reset to false after one of ours.
				haduUser.setCanSendMessage(!message.isMyMessage());
				HaduLog.d(getClass().getName(), "After setting my message");
				boolean hasUnreadMessages = true;
				// Only an incoming message that is still unread leaves the row marked unread.
				if (message.isMyMessage() || !message.isUnread()) {
					hasUnreadMessages = false;
				}
				haduUser.setHasUnReadMessages(hasUnreadMessages);
			}
			catch(Exception e)
			{
				// Any failure while updating the fields is logged and swallowed, and the
				// reordering below still runs.
				HaduLog.e(getClass().getName(), "Error!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");

			}
				// Our own message lifts its row straight to the top. An incoming one resorts the
				// list by HaduUser's own ordering.
				if (message.isMyMessage()) {
					moveUserToTop(username);
				} else {
					HaduLog.d(getClass().getName(), "Going to sort");
					sortListBasedOnTimeStamp();
					HaduLog.d(getClass().getName(), "After sorting");
				}
				refreshAdapter(-1);
			}
    }

    /**
     * Sorts a copy of the values with HaduUser's compareTo, a stable sort, and rebuilds a new map
     * in that order. The adapter keeps its old map until refreshAdapter runs.
     */
    private void sortListBasedOnTimeStamp(){
        LinkedHashMap<String , HaduUser> localMap = new LinkedHashMap<String, HaduUser>();
        ArrayList<HaduUser> values = getArrayListOfExistingLinkedHashMap();
        Collections.sort(values);
        for (HaduUser user: values) {
            localMap.put(user.getUsername(), user);
        }
        this.recentMessageUsers = localMap;
    }

    /**
     * Rebuilds the map with the named user first and every other row in its previous relative
     * order. If the name is not present, the order stays the same.
     */
    private void moveUserToTop(String userName){
        LinkedHashMap<String , HaduUser> localMap = new LinkedHashMap<String, HaduUser>();
        ArrayList<HaduUser> values = getArrayListOfExistingLinkedHashMap();
        ArrayList<HaduUser> modifiedList = new ArrayList<HaduUser>();
        for (HaduUser user: values) {
            if(userName.equals(user.getUsername()))
                modifiedList.add(0, user);
            else
                modifiedList.add(user);
        }
        for (HaduUser user: modifiedList) {
            localMap.put(user.getUsername(), user);
        }
        this.recentMessageUsers = localMap;
    }

    /**
     * Returns a fresh list copy of the rows in display order, so callers can sort or index it
     * without touching the map.
     */
    private ArrayList<HaduUser> getArrayListOfExistingLinkedHashMap(){
        return new ArrayList<HaduUser>(recentMessageUsers.values());
    }

    /*
     * Method to be invoked when a new message from the user which
     * was not messaged previously.
     */
	private void updateListIfNewlyMessagedUserNotInList(HaduApplicationMessageData message, HaduUser user){
		// Only an incoming unread message marks the new row unread.
		boolean hasUnreadMessages = true;
		if (message.isMyMessage() || message.isUnread() == false) {
			hasUnreadMessages = false;
		}
		user.setHasUnReadMessages(hasUnreadMessages);
		user.setLast_message(message.getContent().getBody());
		user.setLastMessageTimestamp(message.getContent().getTimestamp());
		user.setCanSendMessage(!message.isMyMessage());
		user.setLastChatTime(message.getDisplayTime());
		// This can run off the UI thread, so the adapter's map is not grown here: the row goes into
		// a copy, which refreshAdapter hands to the adapter on the UI thread.
		recentMessageUsers = new LinkedHashMap<String, HaduUser>(recentMessageUsers);
		recentMessageUsers.put(user.getUsername(), user);
		// The new row was appended at the end; sorting then moves it to its place in the order.
		sortListBasedOnTimeStamp();
		refreshAdapter(-1);

	}

    private void addNewMessageToUserList(HaduApplicationMessageData message, boolean isFrom){
        // The row of a new conversation is the other side's profile: the sender's for an incoming
        // message, the recipient's for one sent from here.
        final HaduUser user = isFrom ? message.getContent().getSender_profile() : message.getContent().getRecipient_profile();
        // The key used to find the row is taken from the message on the same side as the profile
        // chosen above.
        final String username = HaduMessageUtils.getUserNameFromMessage(message, isFrom);
        /*
         * If the user which messaged is already in the list,
         */
        HaduLog.e(getClass().getName(), "===5====");

        // Covers three cases: update a known row, add a new row when a profile came with the
        // message, or reload from the database. Both the add and the reload are skipped while
        // search text is keyed.
        if(recentMessageUsers.containsKey(username)){
            HaduLog.e(getClass().getName(), "===5====");

            updateListIfNewlyMessagedUserAlreadyInList(message,username);
        } else
            if(user != null && searchString.trim().length() <= 0){
            /*
             * If the user is newly messaged and if there is no search
             * text keyed, add the newly messaged user to the list.
             */
                updateListIfNewlyMessagedUserNotInList(message, user);
            } else
            if(username != null && username.trim().length() > 0 && searchString.trim().length() <= 0){
                // Without a profile the row cannot be built here, so the first page is reloaded
                // from the database after 150 ms on the main thread, replacing the whole list.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        updateRecentConversationsFromDatabase(0, searchString, false);
                    }
                }, 150);
            }

    }

	/**
	 * Reuses the message paths with a message whose content is a new, empty HaduContent. A listed
	 * user gets the existing-row update, and an unlisted one is added only while no search text is
	 * keyed.
	 */
	public void addNewConversationAfterContactSync(HaduUser haduUser) {
		HaduApplicationMessageData applicationMessageData = new HaduApplicationMessageData();
		applicationMessageData.setContent(new HaduContent());
		if (recentMessageUsers.containsKey(haduUser.getUsername())) {
			updateListIfNewlyMessagedUserAlreadyInList(applicationMessageData, haduUser.getUsername());
		} else if (haduUser != null && searchString.trim().length() <= 0) {
			updateListIfNewlyMessagedUserNotInList(applicationMessageData, haduUser);
		}
	}
	/*
     * Map users from database.
     */
	private void updateRecentConversationsFromDatabase(long lastChatTime, String searchString , boolean fetchSingleUser) {
		// Cleared before the task runs so scrolling cannot queue another page; onPostExecute sets
		// it again.
		hasMoreUsers = false;
		// An earlier task still running is not cancelled. Each result is merged when it finishes,
		// and the last one to finish decides the map.
		fetchUserTask = new FetchRecentMessageUsersTask(lastChatTime, searchString , fetchSingleUser);
		fetchUserTask.execute();
	}

	@Override
	public void onClearButtonClicked(int position) {
		clearConversationOfUser(position , false);
	}

	/**
	 * position indexes the map rows in display order. In order, this clears the user's draft,
	 * wipes the conversation in the message table, and marks the user as deleted or as cleared.
	 */
	private void clearConversationOfUser(int position, boolean deleteUser) {
		LinkedHashMap<String, HaduUser> tempUsers = new LinkedHashMap<String, HaduUser>();
		ArrayList<HaduUser> values = getArrayListOfExistingLinkedHashMap();
		// The draft is cleared before anything else changes, for both clear and delete.
		HaduUtils.clearDraftData(values.get(position).getUsername());

		for (HaduUser user : values) {
			tempUsers.put(user.getUsername(), user);
		}
		if(deleteUser){
			tempUsers.remove(values.get(position).getUsername());
		}
		HaduUser user = values.get(position);
		user.setLast_message("");
		user.setLastChatTime(0L);
		HaduMessageTableHelper.clearAllConversationOfUser(user);
		if(deleteUser){
			HaduUserTableHelper.markUserAsDeleted(user);
		} else{
			HaduUserTableHelper.markUserAsConversationCleared(user);
		}

		if (deleteUser == false) {
			// Putting an existing key again leaves it in its old place in a LinkedHashMap, so a
			// cleared row keeps its position with an empty preview.
			tempUsers.put(user.getUsername(), user);
		}

		recentMessageUsers = tempUsers;
		refreshAdapter(-1);
		// Closes any row left swiped open, so the Clear and Delete buttons are hidden again.
		recentConversationListView.closeOpenedItems();
	}
	@Override
	public void onDeleteButtonClicked(int position) {
		clearConversationOfUser(position, true);
	}

	/*
               Search user starts.
     */
    TextWatcher searchWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            // Cancels any pending reload so only the last edit in a burst reaches the database.
            // Example: two keystrokes 30 ms apart give a single reload 50 ms after the second one.
            stopThresholdTimer();

        }
        @Override
        public void afterTextChanged(Editable s) {
            // The stored text is trimmed, so leading or trailing spaces alone count as an empty
            // search.
            searchString = s.toString().trim();
            startThresholdTimer();
			}
		};
	/**
	 * Created along with the activity, so it posts to the looper of the thread that builds the
	 * activity.
	 */
	private Handler thresholdHandler = new Handler();

	private Runnable thresholdCalculatingRunnable = new Runnable() {
		@Override
        public void run() {
            // The map is emptied first, so the fetch that follows, with timestamp 0, starts a
            // fresh result list for the new search text.
            recentMessageUsers.clear();
            updateRecentConversationsFromDatabase(0, searchString, false);

        }
    };

    private void startThresholdTimer(){
        thresholdHandler.postDelayed(thresholdCalculatingRunnable, TYPING_THRESHOLD);
    }
    private void stopThresholdTimer(){
        thresholdHandler.removeCallbacks(thresholdCalculatingRunnable);
    }
    /*
               Search user ends.
     */

	@Override
	public void onRefreshSchedulerTrigger() {
		// Before the first refresh there is no adapter and nothing to redraw. Otherwise the
		// adapter only redraws its current rows on the UI thread.
		if(adapter != null){
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					adapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
    public void onGettingSentMessageWithTimestamp(HaduApplicationMessageData message) {
        // Messages sent from here are marked as ours and matched to the recipient's row.
        message.setMyMessage(true);
        addNewMessageToUserList(message, false);
    }

    @Override
    public void onGettingMessageSentAcknowledgmentFromServer(HaduApplicationMessageData message) {
        message.setMyMessage(true);
        addNewMessageToUserList(message, false);
    }

    @Override
    public void onGettingDeliveryReportFromServer(HaduApplicationMessageData message) {

    }


    @Override
    public void onNewUserMessageReceivedFromServer(final HaduApplicationMessageData message) {

        HaduLog.e(getClass().getName(), "===3====");
    	// Sets the unread flag on a listed sender before the common path runs. The common path
    	// then applies it only if the message is not older than the row's timestamp.
    	if(recentMessageUsers.containsKey(HaduMessageUtils.getUserNameFromMessage(message , true))){
			recentMessageUsers.get(HaduMessageUtils.getUserNameFromMessage(message , true)).setHasUnReadMessages(message.isUnread());
		}
		if(message.getContent().getSender_profile() != null) {
			// Copies the message time onto the sender profile, so a row newly built from that
			// profile starts with this timestamp.
			message.getContent().getSender_profile().setLastMessageTimestamp(message.getContent().getTimestamp());
		}
        message.setMyMessage(false);
        addNewMessageToUserList(message, true);
    }

    @Override
    public void onGettingProfileUpdateMessage(HaduApplicationMessageData message) {
        // Profile updates only touch users already in the list; the name, thumbnail, image and
        // verified flag are copied onto the existing row.
        if(recentMessageUsers.containsKey(message.getContent().getUpdated_user_profile().getUsername())) {
            HaduUser updatedProfile = message.getContent().getUpdated_user_profile();
            HaduUser updatedUser = recentMessageUsers.get(updatedProfile.getUsername());
            updatedUser.setName(updatedProfile.getName());
            updatedUser.setThumbnail(updatedProfile.getThumbnail());
            updatedUser.setImage(updatedProfile.getImage());
            updatedUser.setVerified(updatedProfile.isVerified());
            // Putting the same key again keeps the row in its place.
            recentMessageUsers.put(updatedUser.getUsername(), updatedUser);
            refreshAdapter(-1);
        }
    }

    @Override
    public void onGettingSessionExpiryMessage(HaduApplicationMessageData message) {
        // Ending the session closes this screen, and finish also removes the message listener.
        finish();
    }

    @Override
    public void onGettingItsNotYourTurnError(HaduApplicationMessageData message) {

    }

	@Override
	public void onHaduScrollStateChanged(AbsListView absListView, int scrollState) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any change of scroll state hides the keyboard.
		imm.hideSoftInputFromWindow(searchEt.getWindowToken(), 0);
	}

	@Override
	public void onHaduScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

		// Paging applies only after the list holds at least a full page, and only while the last
		// fetch reported more rows.
		if (adapter != null && recentMessageUsers.size() >= USER_FETCH_LIMIT && hasMoreUsers) {
			// Example: totalItemCount 51, the header plus 50 rows, with first visible 40 and 10
			// visible, gives 50 >= 50, so the next page loads.
			boolean loadMore = firstVisibleItem + visibleItemCount >= totalItemCount - 1;
			if (loadMore) {
				hasMoreUsers = false;
				// The last row's timestamp is passed as the cursor, and onPostExecute appends the
				// rows it returns after the existing ones.
				long lastTimeStamp = getArrayListOfExistingLinkedHashMap().get(recentMessageUsers.size() - 1).getLastMessageTimestamp();
				updateRecentConversationsFromDatabase(lastTimeStamp, searchString, false);
			}
		}
	}

    @Override
    public void onNetworkAvailable() {
        setNetworkPressBarLayoutVisibility();
        super.onNetworkAvailable();
    }

    @Override
    public void onNetworkUnavailable() {
        setNetworkPressBarLayoutVisibility();
        super.onNetworkUnavailable();
    }

    @Override
    public void onSocketConnectionOpen() {
        super.onSocketConnectionOpen();
    }

    @Override
    public void onSocketConnectionClosed() {
        HaduLog.d(getClass().getName(), "Socket connection closed in recent conversation screen");
        showSocketConnectingIndicator();
        super.onSocketConnectionClosed();
    }

    /**
     * Does nothing while the offline bar is visible, so the offline state is not covered by the
     * socket spinner.
     */
    private void showSocketConnectingIndicator(){
        if(networkProgressLl != null && networkProgressLl.getVisibility() != View.VISIBLE){
            if(HaduWebSocketConnection.getInstance().isConnected() == false){
                findViewById(R.id.socketProgressBar).setVisibility(View.VISIBLE);
            } else{
                findViewById(R.id.socketProgressBar).setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onSendinNewMessage(final HaduApplicationMessageData message) {
        message.setMyMessage(true);
        addNewMessageToUserList(message, false);
    }

    @Override
    public void onMessageSyncStart() {
        HaduLog.d(getClass().getName(), "=====Sync indicator made visible======");
        View view = findViewById(R.id.socketProgressBar);
        if(view != null){
            view.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onMessageSyncFinish() {
        HaduLog.d(getClass().getName(), "=====Sync indicator made invisible======");
        View view = findViewById(R.id.socketProgressBar);
        if(view != null){
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClearAllMessages() {
        // Clearing all messages reloads the first page, replacing the whole list.
        updateRecentConversationsFromDatabase(0, searchString, false);
    }

    @Override
    public void onBlockingOrUnblocking(HaduApplicationMessageData receivedMessage) {

    }

    @Override
    public void onGettingErrorYouAreBlocked(HaduApplicationMessageData receivedMessage) {

    }

    @Override
    public void onGettingErrorCannotSendToBlockedUser(HaduApplicationMessageData receivedMessage) {
    	// A send rejected because of blocking updates the recipient's row from the failed message.
    	// The preview changes only to a non-blank last message from the server, sending is allowed
    	// again, the unread mark is cleared, and the list is resorted.
    	if(recentMessageUsers.containsKey(receivedMessage.getContent().getFailed_message().getTo())){
			recentMessageUsers.get(receivedMessage.getContent().getFailed_message().getTo()).setLastMessageTimestamp(receivedMessage.getContent().getFailed_message().getTimestamp());
			if(receivedMessage.getContent().getLast_message() != null && receivedMessage.getContent().getLast_message().getBody() != null && receivedMessage.getContent().getLast_message().getBody().trim().length() > 0){
				recentMessageUsers.get(receivedMessage.getContent().getFailed_message().getTo()).setLast_message(receivedMessage.getContent().getLast_message().getBody());
			}
			recentMessageUsers.get(receivedMessage.getContent().getFailed_message().getTo()).setCanSendMessage(true);
			recentMessageUsers.get(receivedMessage.getContent().getFailed_message().getTo()).setHasUnReadMessages(false);
			sortListBasedOnTimeStamp();
			refreshAdapter(-1);
		}
    }

    @Override
    public void onGettingErrorNotAValidUser(HaduApplicationMessageData receivedMessage) {
        if(recentMessageUsers.containsKey(receivedMessage.getContent().getFailed_message().getTo())){
            recentMessageUsers.get(receivedMessage.getContent().getFailed_message().getTo()).setLastMessageTimestamp(receivedMessage.getContent().getFailed_message().getTimestamp());
            // The preview is read from the message table for this failed message; if no stored
            // message is found, the old preview stays.
            HaduMessage haduMessage = HaduMessageTableHelper.getMessage(receivedMessage);
            if(haduMessage != null){
                recentMessageUsers.get(receivedMessage.getContent().getFailed_message().getTo()).setLast_message(haduMessage.getMessage());
            }
            recentMessageUsers.get(receivedMessage.getContent().getFailed_message().getTo()).setCanSendMessage(true);
            recentMessageUsers.get(receivedMessage.getContent().getFailed_message().getTo()).setHasUnReadMessages(false);
            sortListBasedOnTimeStamp();
            refreshAdapter(-1);
        }
    }

	@Override
	public void onGettingNewUserJoinedMessage(HaduApplicationMessageData receivedMessage) {
		HaduApplicationMessageData applicationMessageData = new HaduApplicationMessageData();
		applicationMessageData.setContent(new HaduContent());
		// A joined user goes through the same paths as a contact sync, with a message holding an
		// empty HaduContent.
		HaduUser haduUser = receivedMessage.getContent().getProfile();
		if (recentMessageUsers.containsKey(haduUser.getUsername())) {
			updateListIfNewlyMessagedUserAlreadyInList(applicationMessageData, haduUser.getUsername());
		} else if (haduUser != null && searchString.trim().length() <= 0) {
			updateListIfNewlyMessagedUserNotInList(applicationMessageData, haduUser);
		}
	}

	@Override
    public void onGettingErrornotAValidMessage(HaduApplicationMessageData receivedMessage) {
        if(recentMessageUsers.containsKey(receivedMessage.getContent().getFailed_message().getTo())){
            recentMessageUsers.get(receivedMessage.getContent().getFailed_message().getTo())
					.setLastMessageTimestamp(receivedMessage.getContent().getFailed_message().getTimestamp());
            // Handled like an invalid-user error: the preview is read from the stored message,
            // then the list is resorted.
            HaduMessage haduMessage = HaduMessageTableHelper.getMessage(receivedMessage);
            if(haduMessage != null){
                recentMessageUsers.get(receivedMessage.getContent().getFailed_message().getTo()).setLast_message(haduMessage.getMessage());
            }
            recentMessageUsers.get(receivedMessage.getContent().getFailed_message().getTo()).setCanSendMessage(true);
            recentMessageUsers.get(receivedMessage.getContent().getFailed_message().getTo()).setHasUnReadMessages(false);
            sortListBasedOnTimeStamp();
            refreshAdapter(-1);
        }
    }

    @Override
    protected void onDestroy() {
		// The listeners are removed before the scheduler is stopped, so no refresh or message
		// callback reaches a destroyed activity.
		HaduChatTimeRefreshScheduler.getInstance().removeListener(this);
        HaduApplicationLayerHandlerImpl.getInstance().removeListener(this);
        HaduChatTimeRefreshScheduler.getInstance().stopScheduler();
        // Shuts down the shared thread pool along with this screen.
        HaduThreadPool.getInstance().shutDown();
        super.onDestroy();
    }


	/**
	 * Returns the map as it is now. Later sorts and fetches assign a new map, so a caller holding
	 * this one stops seeing changes.
	 */
	public LinkedHashMap<String, HaduUser> getRecentMessageUsers() {
		return recentMessageUsers;
	}

	/**
	 * Reads one page of users on a background thread and merges it into the map on the UI thread.
	 * The timestamp is the paging cursor, with 0 meaning start over.
	 */
	class FetchRecentMessageUsersTask extends AsyncTask<Void, Void, ArrayList<HaduUser>> {

		private long timestamp;
		private String searchText;
		private boolean fetchSingleUser = false;

		public FetchRecentMessageUsersTask(long timestamp, String searchText , boolean fetchSingleUser) {
			super();
			this.timestamp = timestamp;
			this.searchText = searchText;
			this.fetchSingleUser = fetchSingleUser;
		}

		@Override
		protected ArrayList<HaduUser> doInBackground(
				Void... params) {

			HaduLog.e(getClass().getName(), "==inside == do=="+timestamp);
			// Runs off the UI thread. searchText filters the rows, timestamp is the cursor, and
			// USER_FETCH_LIMIT caps the page size.
			ArrayList<HaduUser> fetchedUsers = HaduUserTableHelper
					.getUserWithSearchText(searchText, timestamp,
							USER_FETCH_LIMIT, fetchSingleUser);
			HaduLog.d(getClass().getName(), "Contacts fetched!!");
			HaduLog.d(getClass().getName(), "Contacts no: "+fetchedUsers.size());
			return fetchedUsers;
		}

		@Override
		protected void onPostExecute(ArrayList<HaduUser> fetchedUsers) {
			LinkedHashMap<String, HaduUser> tempUsers = new LinkedHashMap<String, HaduUser>();
			ArrayList<HaduUser> values = new ArrayList<HaduUser>(recentMessageUsers.values());
			int prevPosition = 0;
			// A positive cursor keeps the current rows and appends after them, and prevPosition
			// records how many there were. With 0 the map is replaced and no scroll is restored
			// beyond position 0.
			if(timestamp > 0) {
				HaduLog.e(getClass().getName(), "==inside >0=="+timestamp);
				for (HaduUser user : values) {
					tempUsers.put(user.getUsername(), user);
				}
				prevPosition = tempUsers.size();
			}
			// A user already listed keeps its old position and takes the newly fetched object.
			for (HaduUser user : fetchedUsers) {
				tempUsers.put(user.getUsername(), user);
			}

			recentMessageUsers = tempUsers;
			if(!fetchSingleUser){
				// A full page means more rows may follow. Single-user fetches leave this flag as
				// it was, so they never reopen paging.
				hasMoreUsers = fetchedUsers != null && fetchedUsers.size() >= USER_FETCH_LIMIT;
			}
			HaduLog.e(getClass().getName(), "==inside prevPosition=="+prevPosition);
			refreshAdapter(prevPosition);
		}

	}
}
