package com.alledex.activitiy;

import android.app.ActionBar;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.alledex.R;
import com.alledex.db.HaduUserTableHelper;
import com.alledex.helper.HaduContactSyncHelper;
import com.alledex.helper.HaduPhoneContactsFetchHelper;
import com.alledex.listener.HaduContactSyncListener;
import com.alledex.model.HaduApplicationMessageData;
import com.alledex.model.HaduUser;
import com.alledex.thread.HaduDBWriteWorkerThread;
import com.alledex.thread.HaduThreadPool;
import com.alledex.util.HaduMessageUtils;
import com.alledex.util.HaduUtils;

import java.util.List;

/**
 * Activity class which displays a progress bar while performing contact sync.
 * This class is a subclass for HaduBaseActivity.
 *
 */
public class HaduContactSyncActivity extends HaduBaseActivity implements HaduContactSyncListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The sync starts in onCreate, so every creation of this activity, including a recreation,
		// starts another sync.
		super.onCreate(savedInstanceState);
        //set content view
		setContentView(R.layout.activity_hadu_contact_sync);
		//set progress bar color
		setProgressBarColor();
		//start contact sync in background
		syncContacts();
	}

	@Override
	protected void setUpActionBar(ActionBar actionBar) {
		super.setUpActionBar(actionBar);
		// The back button container is hidden, so this screen offers no way back.
		findViewById(R.id.backIvParentRl).setVisibility(View.INVISIBLE);
		final TextView heading = (TextView) findViewById(R.id.headingTv);
		heading.setText(getString(R.string.contact_sync_heading));
	}
	
	/**
	 * Method to set progress bar color
	 */
	private void setProgressBarColor(){
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.contactSyncPb);
		progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.light_green), PorterDuff.Mode.SRC_IN);
	}
	
	/**
	 * Method to sync contacts	
	 */
	private void syncContacts(){
		
		// Fetching phone contacts and checking them against the server run on a pool thread.
		HaduThreadPool.getInstance().runTask(new Runnable(){

			@Override
			public void run() {
				HaduPhoneContactsFetchHelper helper = new HaduPhoneContactsFetchHelper(getContentResolver());
				List<String> phoneNos = helper.fetchContacts();
				//fetch synced logged in user contacts
				HaduContactSyncHelper contactSyncHelper = new HaduContactSyncHelper(HaduContactSyncActivity.this,HaduContactSyncActivity.this);
				contactSyncHelper.checkForHaduUsers(phoneNos);
			}});

	}
	
	@Override
	public void contactSyncCallBack(List<HaduUser> haduUsers) {

		//persist contacts to database
		saveContactsToDatabase(haduUsers);
	}
	
	/**
	 * Method to save contacts to database
	 * @param haduUsers
	 */
	private void saveContactsToDatabase(final List<HaduUser> haduUsers){
		// Database writes go to the DB write worker, not the caller's thread.
		HaduDBWriteWorkerThread.getInstance().runTask(new Runnable(){

			@Override
			public void run() {
				
				// A null or empty list skips the inserts but still opens recents and shows the
				// toast.
				if(haduUsers != null && haduUsers.size() > 0){
					for(HaduUser contact:haduUsers){
						
						// Users that already exist are skipped, so repeated syncs add no duplicate
						// rows.
						if(!HaduUserTableHelper.userExists(contact)){
							HaduApplicationMessageData messageData = HaduMessageUtils.modelSendMessage("",contact.getUsername());
							// New contacts get an empty last message stamped 1L, on both the
							// message and the user.
							messageData.getContent().setTimestamp(1L);
							contact.setLast_message("");
							contact.setLastMessageTimestamp(1L);
							messageData.getContent().setSender_profile(contact);
							// myMessage is set to the inverse of the contact's status.
							messageData.setMyMessage(!contact.getStatus());
							//add message to table
							HaduUserTableHelper.addUserToUserTableWithMessage(messageData);
						}
					}
				}
				//start recent conversation screen
				startRecentConversationActivity();
				showContactSyncCompleteNotification();
				
			}
		});	
	}
	
	/**
	 * Method to show contact sync complete notification 
	 */
	private void showContactSyncCompleteNotification(){
		
		// This runs on the worker thread, so the toast is posted to the UI thread.
		this.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), getString(R.string.info_contact_sync_completed), Toast.LENGTH_SHORT).show();
				
			}
		});
		
	}
	
	/**
	 * Method to start recent conversation screen
	 */
	private void startRecentConversationActivity(){
		HaduUtils.startRecentConverstaion(getApplicationContext());
	}
	

	
	
}
