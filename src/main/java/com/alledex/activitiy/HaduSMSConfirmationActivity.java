package com.alledex.activitiy;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alledex.R;
import com.alledex.app.HaduApp;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.broadcastreceiver.HaduSMSBroadcastReceiver;
import com.alledex.db.HaduMessageTableHelper;
import com.alledex.db.HaduUserTableHelper;
import com.alledex.fragment.HaduAlertDialogFragment;
import com.alledex.helper.HaduAddDeviceTokenHelper;
import com.alledex.helper.HaduPinResendHelper;
import com.alledex.helper.HaduPinVerifyHelper;
import com.alledex.model.HaduAlertDialogData;
import com.alledex.model.HaduBaseResponse;
import com.alledex.model.HaduData;
import com.alledex.model.HaduUser;
import com.alledex.thread.HaduThreadPool;
import com.alledex.util.HaduUtils;

/**
 * Activity class which accepts user confirmation code.
 * This activity inherits from HaduBaseActivit class.
 * 
 *
 */
public class HaduSMSConfirmationActivity extends HaduBaseActivity implements HaduAlertDialogFragment.DialogButtonClickListener {
	private HaduSMSBroadcastReceiver smsBroadcastReceiver;
	private EditText smsEt;
	private String userPhoneNo;
	private HaduPinVerifyHelper helper; 
	private HaduAlertDialogFragment dialog;
	private static final String EMPTY_STRING = "";
	private static final String ENDING_PERIOD = ".";
	private static final String SMS_BODY_START = "Your hadu sms pin code is ";
	
	
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// GCM registration is asynchronous, so regid may still be null when pin verification
		// succeeds.
		initGCMPushNotification();
		helper = new HaduPinVerifyHelper(this);
		// Callers must pass the e164UserPhoneNoFormat extra; getExtras() is dereferenced with no
		// check.
		userPhoneNo = getIntent().getExtras().getString(HaduConstants.KEY_E164_PHONE_NO);
		smsBroadcastReceiver = new HaduSMSBroadcastReceiver(this);
		// This receiver is unregistered in onDestroy.
		smsBroadcastReceiver.registerSMSReceiver();
		setContentView(R.layout.activity_hadu_smsconfirmation);
		smsEt = (EditText) findViewById(R.id.smsEt);
		sendDataToGoogleAnalytics(getString(R.string.sms_confirmation_screen));
		final RelativeLayout parentLayout = (RelativeLayout) findViewById(R.id.smsConfirmationRl);
		final TextView resendTv = (TextView) findViewById(R.id.resendCodeTv);
		HaduUtils.slightlyIncreaseClickableAreaForButton(parentLayout, resendTv);
	}
	
	@Override
	protected void setUpActionBar(ActionBar actionBar) {
		super.setUpActionBar(actionBar);
		final TextView headingTv = (TextView) actionBar.getCustomView().findViewById(R.id.headingTv);
		headingTv.setVisibility(View.VISIBLE);
		headingTv.setText(getString(R.string.confirmation_text));
	}
	
	
	/**
	 * Method which resends pin number.
	 * Associated with xml file android:onClick attribute
	 * @param view
	 */
	public void resendCodeAction(View view){
		//register sms broadcast
		smsBroadcastReceiver.registerSMSReceiver();
		new HaduPinResendHelper(this).resendPinNumber(userPhoneNo);
	}
	/**
	 * Method to perform verify button action.
	 * Associated with xml file android:onClick attribute
	 * @param view
	 */
	public void verifyBtnAction(View view){
		if(validate()){
			verifyPinNo(smsEt.getText().toString().trim());
		}
		else{
			dialog = HaduUtils.showDialog(createAlertDialogData(getString(R.string.error_enter_pin), null, false));
		}
	}
	
	/**
	 * Method to perform user credential validation.
	 * @return - true if validation success otherwise false
	 */
	private boolean validate(){
		return smsEt.getText().toString().trim().length() > 0;
	}
	
	/**
	 * Method to perform pin verification.
	 * @param pin
	 */
	private void verifyPinNo(String pin){
		helper.verifyPin(userPhoneNo, pin);
	}
	/**
	 * Method to display sms number and update the UI.
	 * @param senderPhoneNo
	 */
	public void smsCallBack(String senderPhoneNo,String smsBody){
		//check for text starts with above string
		if(smsBody.startsWith(SMS_BODY_START)){
			// Example: "Your hadu sms pin code is 1234." becomes "1234." here, then "1234" once
			// the period is removed.
			String pin = smsBody.substring(SMS_BODY_START.length()).trim();
			//check for ending with a period then remove it
			if(pin.endsWith(ENDING_PERIOD)){
				// replace removes every period in the pin, not only the trailing one.
				pin = pin.replace(ENDING_PERIOD, EMPTY_STRING);
			}
			smsEt.setText(pin);
			// Places the cursor after the filled-in pin.
			smsEt.setSelection(smsEt.getText().length());
			//dismiss dialog
			if(dialog != null){
				// Closes any open dialog, such as the empty-pin error, before verification starts
				// on its own.
				dialog.dismiss();
			}
			verifyPinNo(pin);
		} 
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		smsBroadcastReceiver.unRegisterSMSReceiver();
	}
	

	
	/**
	 * Method to perform after successful PIN verification.
	 */
	public void pinVerificationSuccessCallBack(HaduData data){
		HaduUtils.dismissProgressBar();
		//Registered user
		if(data.isMember()){
			// Members get the session token, the websocket endpoint and the sign-up flag, which
			// are all needed before the websocket service may start.
			HaduPreferences.setSessionToken(data.getSessionToken().trim());
			HaduPreferences.setWebSocketUID(data.getWebSocketEndPoint().trim());
			HaduPreferences.setSignUpCompleted(true);
			//clear stored data when a different user logs in
			HaduUser haduUser = HaduPreferences.getUserData();
			// Runs before setUserData, since comparing afterwards would always match; a different
			// username wipes messages, contacts, the last timestamp (reset to 0), notification
			// preferences and the search list.
			if(haduUser != null && !haduUser.getUsername().equals(data.getUser().getUsername())){
				HaduMessageTableHelper.clearAllMessages();
				HaduUserTableHelper.clearAllContacts();
				HaduPreferences.checkAndSaveLastTimestamp(0L, false);
				HaduPreferences.clearNotificationPreferences();
				((HaduApp)HaduApp.getSharedContext()).setNotificationPreferences();
				HaduUtils.writeSearchListToFile(HaduApp.getSharedApplication().getApplicationContext(), null, "");
			}
			HaduPreferences.setUserData(data.getUser());
			//check and send device token to server
			if(regid != null && !regid.isEmpty()){
				// This runs only if GCM registration has already stored an id; otherwise no token
				// is sent from here.
				sendDeviceTokenToServer(regid);
			}
			startContactSyncActivity();
		}
		//Not a registered user will redirect user to sign up activity.
		else{
			// Non-members store only the token, and sign-up stays incomplete, so the websocket
			// service is not started.
			HaduPreferences.setSessionToken(data.getSessionToken().trim());
			startSignUpActivity();
		}
  }
	/**
	 * Method to start contact sync activity.
	 */
	private void startContactSyncActivity(){
		Intent contactSyncIntent = new Intent(this,HaduContactSyncActivity.class);
		startActivity(contactSyncIntent);
		HaduUtils.animateNextScreenTransition(this);
	}
	
	/**
	 *Method to send device token to server 
	 */
	private void sendDeviceTokenToServer(final String deviceToken){
		HaduThreadPool.getInstance().runTask(new Runnable() {
			public void run() {
				new HaduAddDeviceTokenHelper(HaduSMSConfirmationActivity.this).addDeviceToken(deviceToken);		
			}
		});
		
	}

	private void startSignUpActivity(){
		Intent intent = new Intent(this, HaduSignUpActivity.class);
	    // Clearing the task means back from sign-up cannot return to the pin screen.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);	
		startActivity(intent);
	}
	
	/**
	 * Method which dismisses the current dialog and displays a custom alert dialog.
	 */
	public void resendPinCallBack(String message){
		if(dialog != null){
			dialog.dismiss();
		}
		// This dialog has no listener, so OK does not close the activity.
		dialog = HaduUtils.showDialog(createAlertDialogData(getString(R.string.alert_verification_sent_shortly), null ,false));
	}
	
	/**
	 * Method to display custom error dialog with errors returned from server.
	 */
	public void resendPinFailureCallBack(HaduBaseResponse baseResponse){
		if(dialog != null){
			dialog.dismiss();
		}
		// This activity is the listener here, so OK on a resend failure finishes it.
		dialog = HaduUtils.showDialog(createAlertDialogData(baseResponse.getMessage(), this , false));
	}
	
	/**
	 * Method to return instance of alert dialog data.
	 * @param errorString
	 * @param listener
	 * @param showCancelButton
	 * @return
	 */
	private HaduAlertDialogData createAlertDialogData(String errorString, HaduAlertDialogFragment.DialogButtonClickListener listener, boolean showCancelButton) {
		HaduAlertDialogData data = new HaduAlertDialogData();
		data.setActivity(this);
		data.setListener(listener);
		data.setMessage(errorString);
		data.setTitle(getResources().getString(R.string.error_heading));
		data.setShowCancelButton(showCancelButton);
		data.setPositiveButtonText(getResources().getString(R.string.positive_button_text));
		data.setNegativeButtonText(getResources().getString(R.string.negative_button_text));
		data.setId(0);
		return data;
	}
	/**
	 * This method is invoked when OK is clicked in the
	 * custom error dialog.
	 */
	@Override
	public void onClickOkButton(Dialog dialog, int id) {
		// Only the resend-failure dialog has this activity as its listener, so only that dialog
		// reaches this method.
		finish();		
	}
	/**
	 * This method is invoked when Cancel is clicked in the
	 * custom error dialog.
	 */
	@Override
	public void onClickCancelButton(Dialog dialog, int id) {
	}
	

}
