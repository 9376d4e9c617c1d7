/*
 * Shows the settings screen and runs a contact sync from it. Each resume rebuilds the rows from
 * paired string and image resource arrays, binds them to a new adapter and routes row clicks by
 * position. The sync row first asks for confirmation. On OK, phone numbers are read on the thread
 * pool and passed to the sync helper, whose callback updates the adapter and queues a save on the
 * DB write worker. That worker stores each user not yet in the user table with an empty first
 * message, adds them to the recent-conversation screen on the UI thread, dismisses the progress
 * bar and shows a toast.
 */
package com.alledex.activitiy;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alledex.R;
import com.alledex.adapter.HaduSettingsAdapter;
import com.alledex.app.HaduApp;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.db.HaduUserTableHelper;
import com.alledex.fragment.HaduAlertDialogFragment;
import com.alledex.helper.HaduContactSyncHelper;
import com.alledex.helper.HaduPhoneContactsFetchHelper;
import com.alledex.helper.HaduSettingsActivityHelper;
import com.alledex.listener.HaduContactSyncListener;
import com.alledex.model.HaduAlertDialogData;
import com.alledex.model.HaduApplicationMessageData;
import com.alledex.model.HaduSettingsData;
import com.alledex.model.HaduUser;
import com.alledex.thread.HaduDBWriteWorkerThread;
import com.alledex.thread.HaduThreadPool;
import com.alledex.util.HaduMessageUtils;
import com.alledex.util.HaduUtils;
import com.alledex.webservice.WebServiceClient;

import java.util.ArrayList;
import java.util.List;

public class HaduSettingsActivity extends HaduBaseActivity implements
		HaduAlertDialogFragment.DialogButtonClickListener,
		HaduContactSyncListener {

	/**
	 * Default value
	 */
	private static final int DEFAULT_VALUE = -1;

	/**
	 * ListView reference
	 */
	private ListView settingsListView;

	/**
	 * Helper reference
	 */
	private HaduSettingsActivityHelper helper;

	/**
	 * Settings data list reference
	 */
	private ArrayList<HaduSettingsData> settingsList;

	/**
	 * User profile verified image view reference
	 */
	private ImageView verifiedIv;

	/**
	 * Recreated on every resume; kept as a field so contactSyncCallBack updates whichever adapter
	 * is currently bound.
	 */
	private HaduSettingsAdapter adapter;

	/**
	 * Built with this activity as both context and sync listener, so its results arrive in
	 * contactSyncCallBack.
	 */
	private HaduContactSyncHelper contactsSyncHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		initViews();
		initHelper();
		sendDataToGoogleAnalytics(getString(R.string.settings_screen));
		contactsSyncHelper = new HaduContactSyncHelper(this, this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilding here rather than in onCreate sets up the rows and a fresh adapter again each
		// time the screen comes back to the front.
		settingsList = setUpListViewData();
		setUpListView();
	}

	/**
	 * Initialize the Helper
	 */
	private void initHelper() {
		helper = new HaduSettingsActivityHelper(this);
	}

	/**
	 * Setup the action bar
	 */
	@Override
	protected void setUpActionBar(ActionBar actionBar) {
		super.setUpActionBar(actionBar);
		((TextView) actionBar.getCustomView().findViewById(R.id.headingTv)).setText(getResources().getString(R.string.settings_header));
	}

	/**
	 * Initialize the views
	 */
	private void initViews() {

		settingsListView = (ListView) findViewById(R.id.settingsListView);
		verifiedIv = (ImageView) findViewById(R.id.verifiedIv);

		// With no stored user, the verified badge keeps the visibility the layout gives it.
		HaduUser user = HaduPreferences.getUserData();

		if (user != null) {
			if (user.isVerified()) {
				verifiedIv.setVisibility(View.VISIBLE);
			} else {
				verifiedIv.setVisibility(View.GONE);
			}
		}

	}

	/**
	 * Set up data for the list view
	 * 
	 * @return Returns the contructed settings data list
	 * */
	private ArrayList<HaduSettingsData> setUpListViewData() {
		String[] settingsArray = getResources().getStringArray(
				R.array.settings_array);
		// Entry i of this typed array is the icon for row i of the string array, so both arrays
		// must list items in the same order; an entry that is not a resource reference yields
		// DEFAULT_VALUE (-1).
		TypedArray settingsImagesArray = getResources().obtainTypedArray(
				R.array.settings_image_array);
		ArrayList<HaduSettingsData> settingsList = new ArrayList<HaduSettingsData>(
				settingsArray.length);

		for (int i = 0; i < settingsArray.length; i++) {
			HaduSettingsData data = new HaduSettingsData();
			data.setContent(settingsArray[i]);
			data.setContentImage(settingsImagesArray.getResourceId(i,
					DEFAULT_VALUE));
			settingsList.add(data);
		}
		// The typed array is released once every id has been read and must not be used after this.
		settingsImagesArray.recycle();
		return settingsList;
	}

	/**
	 * Set and populate the custom list view adapter
	 * */
	private void setUpListView() {
		adapter = new HaduSettingsAdapter(settingsList,
				this);
		settingsListView.setAdapter(adapter);

		settingsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Positions are compared with HaduConstants values, so the order of the settings
				// array must match them; any other position opens the details activity, passing
				// that position.
				switch (position) {
				case HaduConstants.EDIT_USERNAME_FRAGMENT: // User name
					helper.showUserNameFragment();
					sendDataToGoogleAnalytics(getString(R.string.user_name));
					break;
				case HaduConstants.SYNC_CONTACTS: // Sync contacts
					// Only the confirmation dialog is shown here; the sync itself starts in
					// onClickOkButton when the positive button is pressed.
					HaduUtils.showDialog(createAlertDialogData(getString(R.string.sync_contacts_now)));
					break;
				case HaduConstants.TELL_A_FRIEND_FRAGMENT: // Tell a friend
					helper.callShareIntent();
					sendDataToGoogleAnalytics(getString(R.string.tell_a_friend));
					break;

				default:
					// Fire the corresponding start settings detail intent
					helper.startSettingsDetailsActivity(position);
					break;
				}
			}
		});
	}
	
	private HaduAlertDialogData createAlertDialogData(String message) {

		HaduAlertDialogData data = new HaduAlertDialogData();
		data.setActivity(this);
		data.setListener(this);
		data.setMessage(message);
		data.setTitle(getResources().getString(R.string.heading_sync));
		data.setShowCancelButton(true);
		data.setPositiveButtonText(getResources().getString(
				R.string.option_sync));
		data.setNegativeButtonText(getResources().getString(
				R.string.negative_button_text));
		// The id is 0; onClickOkButton does not check the id, so any dialog routed to this
		// listener starts a sync.
		data.setId(0);
		return data;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		WebServiceClient.getInstance().cancelRequest(this);
	}
	
	@Override
	public void onClickOkButton(Dialog dialog, int id) {
		// This progress bar is dismissed by the DB write task in saveContactsToDatabase after the
		// users are saved.
		HaduUtils.showProgressBar(this);
		HaduThreadPool.getInstance().runTask(new Runnable() {
			
			@Override
			public void run() {
				// Contacts are read on the thread pool, off the UI thread; the sync helper reports
				// back through contactSyncCallBack.
				List<String> phoneNos = new HaduPhoneContactsFetchHelper(getContentResolver()).fetchContacts();
				contactsSyncHelper.checkForHaduUsers(phoneNos);
			}
		});
	}
	
	@Override
	public void onClickCancelButton(Dialog dialog, int id) {
		
	}
	
	@Override
	public void contactSyncCallBack(List<HaduUser> haduUsers) {
		adapter.setContactSyncTv();
		saveContactsToDatabase(haduUsers);
	}
	
	private void showUsersInUI(final HaduUser haduUser) {
		if(haduUser != null) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// Posted to the UI thread because this method is called from the DB write
					// worker.
					HaduApp.recentConversationActivity.addNewConversationAfterContactSync(haduUser);
				}
			});
		}
	}
	
	private void saveContactsToDatabase(
			final List<HaduUser> haduUsers) {
		HaduDBWriteWorkerThread.getInstance().runTask(new Runnable() {
			
			@Override
			public void run() {
				
				// A null or empty list stores nothing but still reaches the progress-bar dismissal
				// and the completion toast.
				if(haduUsers != null && haduUsers.size() > 0) {
					
					for (HaduUser contact : haduUsers) {
						// Users already in the table are skipped, so repeating a sync does not add
						// them twice.
						if(!HaduUserTableHelper
								.userExists(contact)) {
							showUsersInUI(contact);
							// Each new user gets an empty message addressed to their username with
							// timestamp 1, and both are stored in one call; the same empty text
							// and timestamp are set on the user as the last message.
							HaduApplicationMessageData messageData = HaduMessageUtils
									.modelSendMessage("",
											contact.getUsername());
							messageData.getContent().setTimestamp(1L);
							contact.setLast_message("");
							contact.setLastMessageTimestamp(1L);
							messageData.getContent().setSender_profile(contact);
							// The message is marked as this device's own only when the contact's
							// status is false.
							messageData.setMyMessage(!contact.getStatus());

							HaduUserTableHelper
									.addUserToUserTableWithMessage(messageData);
						}
					}
				}
				HaduUtils.dismissProgressBar();
				showContactSycnCompleteNotification();
			}
		});
	}
	
	private void showContactSycnCompleteNotification() {
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), getString(R.string.info_contact_sync_completed), Toast.LENGTH_SHORT).show();
			}
		});
	}
}
