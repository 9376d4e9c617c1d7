/*
 * Searches users as the user types in the action-bar field, by name or by user id when the text
 * starts with "@", and lists paged results. Each text change restarts a 500 ms timer, so only a
 * pause in typing fires a page-0 search through the helper. Results come back through
 * onUserSearchCompleted, which drops pages for outdated text and appends later pages; scrolling
 * near the end asks for the next page while the last page was full. The list and its query text
 * are saved to a file on pause and read back once the action bar is set up. Tapping a result opens
 * a conversation, preferring the locally stored user record.
 */
package com.alledex.activitiy;

import android.app.ActionBar;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alledex.R;
import com.alledex.adapter.HaduUserSearchAdapter;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.db.HaduUserTableHelper;
import com.alledex.helper.HaduUserSearchActivityHelper;
import com.alledex.model.HaduAlertDialogData;
import com.alledex.model.HaduUser;
import com.alledex.util.HaduUtils;

import java.util.ArrayList;

public class HaduUserSearchActivity extends HaduBaseActivity implements
		AdapterView.OnItemClickListener, AbsListView.OnScrollListener {

	private ListView userSearchLv;
	private HaduUserSearchAdapter searchAdapter;
	/**
	 * Shared list behind the adapter, changed in UI-thread callbacks or in runnables posted to the
	 * UI thread.
	 */
	private ArrayList<HaduUser> searchUsers = new ArrayList<HaduUser>();
	private ImageButton userSearchClearBtn;
	private EditText userSearchEt;
	/**
	 * Trimmed field text as last seen by the watcher or the Go action; incoming results are
	 * matched against it.
	 */
	private String currentUserName = "";
	private ImageView backButton;
	private ProgressBar userSearchProgress;
	/**
	 * Delay in milliseconds between the last text change and the automatic search.
	 */
	public final int TYPING_THRESHOLD = 500;
	private HaduUserSearchActivityHelper userSearchHelper;
	/**
	 * True while the last page received held at least 10 users; cleared when a next page is
	 * requested, so one burst of scroll events asks only once.
	 */
	private boolean hasMoreUsers = true;
	/**
	 * Query whose results are shown; it is saved to file with the list on pause.
	 */
	private String searchCompletedString = "";
	/**
	 * Timestamp that came with the first page of the current query, sent again with each later
	 * page; reset to 0 for a page-0 search.
	 */
	private long timestamp = 0;
	private ImageView userSearchNoResultIv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_search);
		sendDataToGoogleAnalytics(getString(R.string.search_screen));
	}

	/**
	 * Called only from setUpActionBar, so the list view, adapter and helper exist only after the
	 * action bar is set up. If nothing was restored from file, the field text restored from
	 * preferences is emptied so it does not stand without results.
	 */
	private void initilizeActivityContent() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				initViews();
				searchUsers = HaduUtils.retreiveSearchListFromFile(HaduUserSearchActivity.this);
				if(searchUsers.isEmpty()){
					userSearchEt.setText("");
				}
			}
		});
		userSearchHelper = new HaduUserSearchActivityHelper(this);
		refreshAdapter(true);
	}

	@Override
	protected void onPause() {
		// Saved before super.onPause so the list and its query survive leaving the screen and are
		// read back in initilizeActivityContent.
		HaduUtils.writeSearchListToFile(this, searchUsers,searchCompletedString);
		super.onPause();
	}

	private void initViews() {
		userSearchLv = (ListView) findViewById(R.id.userSearchLv);
		searchAdapter = new HaduUserSearchAdapter(searchUsers, this);
		userSearchLv.setOnItemClickListener(this);
		userSearchLv.setAdapter(searchAdapter);
		userSearchLv.setOnScrollListener(this);
		userSearchNoResultIv =(ImageView) findViewById(R.id.userSearchNoResultIv);
	}

	@Override
	protected void setUpActionBar(ActionBar actionBar) {
		super.setUpActionBar(actionBar);
		actionBar.setCustomView(R.layout.action_bar_search);
		backButton = (ImageView) actionBar.getCustomView().findViewById(
				R.id.backIv);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				executeTransitionAnimation();
			}
		});
		
		userSearchProgress = (ProgressBar) actionBar.getCustomView().findViewById(R.id.searchProgressBar);
		userSearchEt = (EditText) actionBar.getCustomView().findViewById(
				R.id.searchviewEt);
		// The saved text goes into the field before the watcher is added below, so restoring it
		// starts no new search.
		userSearchEt.setText(HaduPreferences.getSavedSearchTex());
		searchCompletedString = HaduPreferences.getSavedSearchTex();
		userSearchEt
				.setOnEditorActionListener(new TextView.OnEditorActionListener() {

					public boolean onEditorAction(TextView v, int actionId,
							KeyEvent event) {
						boolean handled = true;
						// Go searches at once, bypassing the typing timer, after emptying the
						// list.
						if (actionId == EditorInfo.IME_ACTION_GO) {
							currentUserName = userSearchEt.getText().toString();
							searchUsers.clear();
							refreshAdapter(true);
							searchUserWithSearchText(0);
						} else {
							handled = false;
						}
						return handled;
					}
				});
		userSearchEt.addTextChangedListener(searchWatcher);
		userSearchEt.requestFocus();
		userSearchClearBtn = (ImageButton) actionBar.getCustomView()
				.findViewById(R.id.searchCloseBtn);
		// The clear button starts out matching the restored text; the watcher keeps it in step
		// afterwards.
		if (userSearchEt.getText().toString().isEmpty()) {
			userSearchClearBtn.setVisibility(View.INVISIBLE);
		} else {
			userSearchClearBtn.setVisibility(View.VISIBLE);
		}
		userSearchClearBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Emptying the field goes through the watcher, which schedules the list clear
				// after the threshold.
				userSearchEt.setText("");
				userSearchClearBtn.setVisibility(View.INVISIBLE);
			}
		});

		RelativeLayout parentView = (RelativeLayout) actionBar.getCustomView()
				.findViewById(R.id.backIvParentRl);
		HaduUtils.increaseClickableAreaForButton(parentView, backButton);
		initilizeActivityContent();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		executeTransitionAnimation();
	}

	private void executeTransitionAnimation() {
		HaduUtils.animateBackScreenTransition(this);
	}

	private void searchUser(String searchName, int page, long timestamp) {
		userSearchHelper.searchUserWithName(searchName, page, timestamp);
	}

	private void searchUserid(String userId, int page, long timestamp) {
		userSearchHelper.searchUserwithUserid(userId, page, timestamp);
	}

	/**
	 * May be called off the UI thread, so all list changes are posted to it. A page for a query
	 * that is no longer in the field (searchText is sent without the leading "@") is dropped.
	 */
	public void onUserSearchCompleted(final ArrayList<HaduUser> searchUsers, final long timestamp, final String searchText) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!currentUserName.equals(searchText) && !currentUserName.equals("@" + searchText)) {
					return;
				}

				// An empty list means this is the first page of the query, so its timestamp is
				// kept for requesting later pages.
				if(HaduUserSearchActivity.this.searchUsers.size()==0){
					HaduUserSearchActivity.this.timestamp = timestamp;
				}
				
				searchCompletedString = currentUserName;
				// A full page of 10 means more may follow; a shorter page ends paging.
				if(searchUsers.size()>=10){
					hasMoreUsers = true;
				}else{
					hasMoreUsers = false;
				}
				
				if (HaduUserSearchActivity.this.searchUsers == null) {
					HaduUserSearchActivity.this.searchUsers = new ArrayList<HaduUser>();
				}
				
				// With fewer than 10 held, no full page was shown yet, so the incoming page
				// replaces the list; otherwise it is appended. Example: 10 held plus a page of 7
				// gives 17, and hasMoreUsers is now false.
				if(HaduUserSearchActivity.this.searchUsers.size()<10){
					HaduUserSearchActivity.this.searchUsers.clear();
				}
				
				HaduUserSearchActivity.this.searchUsers.addAll(searchUsers);
				refreshAdapter(false);
			}
		});
	}

	/**
	 * The no-result image shows only when the list is empty, the field text is not blank and
	 * donotShowNoResult is false. Clears and new searches pass true, so the image does not show
	 * before results arrive.
	 */
	private void refreshAdapter(final boolean donotShowNoResult) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				userSearchProgress.setVisibility(View.INVISIBLE);
				searchAdapter.setSearchUsers(searchUsers);
				searchAdapter.notifyDataSetChanged();
				
				if(searchUsers.size() <= 0 && userSearchEt.getText().toString().trim().length() != 0 && !donotShowNoResult){
					userSearchNoResultIv.setVisibility(View.VISIBLE);
				}else{
					userSearchNoResultIv.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	@Override
	public void onItemClick(AdapterView<?> adpaterView, View view, int position,
			long id) {
		HaduUser selectedUser = searchUsers.get(position);
		// The can-send flag is set from the user's status before the user is handed to the
		// conversation.
		selectedUser.setCanSendMessage(selectedUser.getStatus());
		new FetchUserTask().execute(selectedUser);
	}

	/**
	 * Looks up the tapped user by username in the local user table off the UI thread. It then
	 * opens the conversation on the UI thread, using the stored record if one with a non-blank
	 * username exists and the search result otherwise.
	 */
	class FetchUserTask extends AsyncTask<HaduUser, Void, HaduUser> {

		private HaduUser searchedUser;

		@Override
		protected HaduUser doInBackground(HaduUser... searchUsers) {
			searchedUser = searchUsers[0];
			HaduUser dbUser = null;
			// A blank username skips the lookup and returns null, so the search result is used.
			if (searchedUser != null
					&& searchedUser.getUsername().trim().length() > 0) {
				dbUser = HaduUserTableHelper.getUser(searchedUser
						.getUsername());
			}
			return dbUser;
		}

		@Override
		protected void onPostExecute(HaduUser dbUser) {
			if (dbUser != null
					&& dbUser.getUsername().trim().length() > 0) {
				searchedUser = dbUser;
			}
			navigateToConverstaion(searchedUser);
			super.onPostExecute(dbUser);
		}

	}

	private void clearUsers() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				searchUsers.clear();
				refreshAdapter(true);
			}
		});
	}

	private TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Each keystroke cancels the pending search, so only the last change within the
			// threshold runs.
			stopThresholdTimer();
		}

		@Override
		public void afterTextChanged(Editable editable) {
			// The trimmed text becomes the current query before the timer restarts, so the
			// runnable reads the latest value.
			String editableString = editable.toString().trim();
			currentUserName = editableString;
			startThresholdTimer();
			if (userSearchClearBtn != null) {
				if (editableString.isEmpty()) {
					userSearchClearBtn.setVisibility(View.INVISIBLE);
				} else {
					userSearchClearBtn.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	private Handler thresholdHandler = new Handler();

	/**
	 * Runs 500 ms after the last change. It empties the list, then searches page 0, or for blank
	 * text only records that text as the completed query.
	 */
	private Runnable thresholdCalculatingRunnable = new Runnable() {

		@Override
		public void run() {
			clearUsers();
			if (!currentUserName.trim().isEmpty()) {
				searchUserWithSearchText(0);
			}else{
				searchCompletedString = currentUserName;
			}
		}
	};

	/**
	 * Page 0 resets the timestamp so a new query starts fresh. A leading "@" searches by the id
	 * after it, and a lone "@" sends nothing; other text searches by name. With no network, the
	 * spinner is hidden and an error dialog shows instead.
	 */
	private void searchUserWithSearchText(int page) {
		
		if (page == 0) {
			timestamp = 0;
		}
		
		if (HaduUtils.isNetworkAvailable(this)) {
			if (currentUserName != null
					&& currentUserName.trim().length() > 0) {
				if (currentUserName.substring(0, 1).contains("@")) {
					String userId = currentUserName.substring(1);
					if (!userId.isEmpty()) {
						userSearchProgress.setVisibility(View.VISIBLE);
						searchUserid(userId,page,timestamp);
					}
				} else {
					userSearchProgress.setVisibility(View.VISIBLE);
					searchUser(currentUserName,page,timestamp);
				}
			}
		} else {
			Log.e("", "No Network connection");
			userSearchProgress.setVisibility(View.INVISIBLE);
			HaduAlertDialogData alert = createAlertDialogData(getResources()
					.getString(R.string.network_error), getResources()
					.getString(R.string.error_heading));
			HaduUtils.showDialog(alert);
		}

	}

	/**
	 * Builds an information alert with no listener and no cancel button.
	 */
	private HaduAlertDialogData createAlertDialogData(String message,
			final String title) {
		HaduAlertDialogData data = new HaduAlertDialogData();
		data.setActivity(this);
		data.setListener(null);
		data.setMessage(message);
		data.setTitle(title);
		data.setShowCancelButton(false);
		data.setPositiveButtonText(getResources().getString(
				R.string.positive_button_text));
		data.setNegativeButtonText(getResources().getString(
				R.string.negative_button_text));
		data.setId(HaduConstants.INFORMATION_ALERT);
		return data;
	}

	private void startThresholdTimer() {
		thresholdHandler.postDelayed(thresholdCalculatingRunnable,
				TYPING_THRESHOLD);
	}

	private void stopThresholdTimer() {
		thresholdHandler.removeCallbacks(thresholdCalculatingRunnable);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// Returns early when the adapter is not set up, fewer than 10 users are held, the last
		// page was short or a request is pending, or the visible rows end before totalItemCount
		// minus 3.
		if (searchAdapter == null
				|| searchUsers.size() < 10
				|| !hasMoreUsers
				|| firstVisibleItem + visibleItemCount < totalItemCount-3) {
			return;
		}
		
		// Load the next page once the list is scrolled to within 3 rows of the bottom.
		hasMoreUsers = false;
		// Pages hold 10 rows, so the next page index is the row count divided by 10. Example: with
		// 10 rows and rows 0 to 6 visible, 0 + 7 is not less than 7, so page 1 is requested.
		int nextPage = totalItemCount/10;
		searchUserWithSearchText(nextPage);
	}

	private void navigateToConverstaion(HaduUser user) {
		Intent intent = new Intent(this, HaduConversationActivity.class);
		intent.putExtra(HaduConversationActivity.CHAT_USER_KEY, user);
		startActivity(intent);
	}
}
