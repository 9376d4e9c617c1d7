/*
 * Collects a username, a full name and a profile picture, then runs sign-up through the helper.
 * Each edit to the username restarts a one-second timer. When it fires, a name that fails local
 * validation gets a cross icon; otherwise an availability check is sent if the network is up. The
 * picture comes from the helper's chooser and returns in onActivityResult, where the resolved path
 * is stored and drawn. The sign-up button or the done/enter key checks the network, validates all
 * three inputs together and shows every error in one dialog; on success the helper calls
 * signUpSuccessCallBack to open contact sync.
 */
package com.alledex.activitiy;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.alledex.R;
import com.alledex.app.HaduConstants;
import com.alledex.fragment.HaduAlertDialogFragment;
import com.alledex.helper.HaduPhoneContactsFetchHelper;
import com.alledex.helper.HaduSignUpActivityHelper;
import com.alledex.model.HaduAlertDialogData;
import com.alledex.model.HaduVerifyUserNameData;
import com.alledex.ui.view.HaduCircularImageView;
import com.alledex.util.AnimUtils;
import com.alledex.util.HaduImageUtils;
import com.alledex.util.HaduUtils;
import com.alledex.validation.HaduNameValidation;
import com.alledex.validation.HaduProfileImageValidation;
import com.alledex.validation.HaduUsernameValidation;
import com.alledex.webservice.AsyncWebServiceClient;

/**
 * Acts as its own click, focus, editor-action and dialog listener; the handlers tell views apart
 * by id.
 */
public class HaduSignUpActivity extends HaduBaseActivity implements View.OnClickListener, View.OnFocusChangeListener,
TextView.OnEditorActionListener, HaduAlertDialogFragment.DialogButtonClickListener {

	private HaduSignUpActivityHelper helper;

	private ImageView backIv;

	private Button signUpButton;

	private HaduCircularImageView profileImageView;

	private Button editButton;

	// User entered data
	private EditText usernameEt;
	/**
	 * Last non-empty, trimmed text of the username field, written by searchWatcher and read by the
	 * delayed check; it is not cleared when the field is emptied.
	 */
	private String username;
	private EditText nameEt;
	private EditText passwordEt;
	/**
	 * Chosen picture path; onActivityResult passes it to the cropping lookup and stores the
	 * result, and validate checks it with the profile image validation.
	 */
	private String imageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the layout is set; regid, sent with sign-up, is a field inherited from the
		// base activity.
		initGCMPushNotification();
		getActionBar().hide();
		setContentView(R.layout.activity_sign_up);
		initViews();
		initHelper();
		initClickListeners();
		
		sendDataToGoogleAnalytics(getString(R.string.signup_screen));

		contactsFetchHelper = new HaduPhoneContactsFetchHelper(getContentResolver());
	}

	private void initHelper() {
		helper = new HaduSignUpActivityHelper(this);
	}

	/**
	 * Initialize the click listeners
	 */
	private void initClickListeners() {
		signUpButton.setOnClickListener(this);
		profileImageView.setOnClickListener(this);
		backIv.setOnClickListener(this);
		editButton.setOnClickListener(this);
		usernameEt.setOnFocusChangeListener(this);
		nameEt.setOnFocusChangeListener(this);
		nameEt.setOnEditorActionListener(this);
		passwordEt.setOnFocusChangeListener(this);
	}

	/**
	 * Initializing the views
	 */
	private void initViews() {
		
		signUpButton = (Button) findViewById(R.id.signUpButton);
		profileImageView = (HaduCircularImageView) findViewById(R.id.profilePicIv);
		profileImageView.setBorderWidth(0);
		backIv = (ImageView) findViewById(R.id.signUpBackIv);
		backIv.setEnabled(true);
		backIv.setClickable(true);
		// The back icon is enabled and clickable but invisible, and an invisible view takes no
		// taps, so it cannot be used until made visible.
		backIv.setVisibility(View.INVISIBLE);

		editButton = (Button) findViewById(R.id.profilePicEditButton);

		usernameEt = (EditText) findViewById(R.id.usernameEt);
		// Every edit cancels and reposts the availability check through searchWatcher.
		usernameEt.addTextChangedListener(searchWatcher);

		// The length filter cuts typed or pasted text at 15 characters, after the username filter.
		usernameEt.setFilters(new InputFilter[] {HaduUtils.getUsernameInputFilter(), new InputFilter.LengthFilter(15)});

		passwordEt = (EditText) findViewById(R.id.passwordEt);
		passwordEt.setTypeface(Typeface.DEFAULT);
		passwordEt.setTransformationMethod(new PasswordTransformationMethod());
		// The password field is hidden, and its text is never passed to signUp.
		passwordEt.setVisibility(View.GONE);

		nameEt = (EditText) findViewById(R.id.nameEt);

		nameEt.setFilters(new InputFilter[] {HaduUtils.getFullnameInputFilter(), new InputFilter.LengthFilter(25)});
	}

	/**
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result other than OK leaves the shown picture and imageUrl unchanged.
		if(resultCode == Activity.RESULT_OK)  {
			editButton.setVisibility(View.VISIBLE);
			// The stored imageUrl and the request code go to the image utility, which returns the
			// path to use; a null or empty path is ignored.
			String path = HaduImageUtils.getAbsoluteImagePathAfterImageCropping(data, imageUrl, requestCode, this, null);

			if(path != null && !path.isEmpty()) {
				setImageUrl(path);
				addBitmapToView(path);
			}
		}
	}

	/**
	 * Method to add bitmap of the imageUrl in the imageview
	 *
	 */
	private void addBitmapToView(String path) {

		Bitmap bitmap = null;

		// The bitmap is requested at the view's current size; if none comes back, the old image
		// stays.
		if (path != null)
			bitmap = helper.fetchImage(path, profileImageView.getHeight(), profileImageView.getWidth());

		if (bitmap != null) {
			profileImageView.setImageBitmap(bitmap);
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.signUpBackIv:
			finish();
			break;

		case R.id.profilePicIv:
			helper.showProfilePicChooser();
			break;

		case R.id.profilePicEditButton:
			// The edit button and the picture itself open the same chooser.
			helper.showProfilePicChooser();
			break;

		case R.id.signUpButton:
			callSignUpAction();
			break;
		}
	}

	/**
	 * Method to process the sign up action
	 *
	 */
	private void callSignUpAction() {
		// The network is checked before validation, so an offline user sees only the network
		// error, not field errors.
		if(HaduUtils.isNetworkAvailable(this)) {
			if(validate()) {
				// Both fields are trimmed here as in validate, so surrounding spaces are not sent.
				helper.signUp(usernameEt.getText().toString().trim(),nameEt.getText().toString().trim(), regid);
			}
		} else {
			showNetworkError(this);
		}
	}

	/**
	 * Called when the sign up succeeded; dismisses the progress bar and starts
	 * the contact sync activity
	 *
	 */
	public void signUpSuccessCallBack() {
		// This activity is not finished here, so pressing back from contact sync returns to it.
		HaduUtils.dismissProgressBar();
		startContactSyncActivity();
	}
	
	/**
	 * Start the contacts sync activity
	 *
	 */
	private void startContactSyncActivity() {
		Intent contactSyncIntent = new Intent(this, HaduContactSyncActivity.class);
		startActivity(contactSyncIntent);
		HaduUtils.animateNextScreenTransition(this);
	}

	/**
	 * Method to validate data entered by the user
	 *
	 * @return validated or not
	 */
	private boolean validate() {
		String username = usernameEt.getText().toString().trim();
		String name = nameEt.getText().toString().trim();
		// Errors are collected instead of returning early, so one dialog lists every failing
		// input, separated by blank lines; for example, a bad name and no picture give the name
		// error, a blank line, then the picture error.
		StringBuilder errorMessage = new StringBuilder();
		boolean isValid = true;

		if (!(new HaduNameValidation().validate(name))) {
			errorMessage.append(getString(R.string.enter_sign_up_name_error));
			isValid = false;
		}

		if (!(new HaduUsernameValidation().validate(username))) {
			if (errorMessage.length() > 0) {
				errorMessage.append("\n\n");
			}
			errorMessage.append(getString(R.string.enter_sign_up_username_error));
			isValid = false;
		}

		// Checks the stored imageUrl, so a picture counts only after onActivityResult has saved a
		// path.
		if (!(new HaduProfileImageValidation()).validate(getImageUrl())) {
			if (errorMessage.length() > 0) {
				errorMessage.append("\n\n");
			}
			errorMessage.append(getString(R.string.enter_sign_up_profile_pic_error));
			isValid = false;
		}
		
		if(!isValid) {
			HaduAlertDialogData data = createAlertDialogData(errorMessage.toString());
			HaduUtils.showDialog(data);
		}

		return isValid;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {

		// A field left blank or holding only spaces shakes when it loses focus; gaining focus
		// never triggers it.
		if (view.getId() == R.id.usernameEt) {
			if (!hasFocus && usernameEt.getText().toString().trim().length() == 0) {
				AnimUtils.shakeAnim(usernameEt, this);
			}
		}

		if (view.getId() == R.id.nameEt) {
			if (!hasFocus && nameEt.getText().toString().trim().length() == 0) {
				AnimUtils.shakeAnim(nameEt, this);
			}
		}

		if (view.getId() == R.id.passwordEt) {
			if (!hasFocus && passwordEt.getText().toString().trim().length() == 0) {
				AnimUtils.shakeAnim(passwordEt, this);
			}
		}
	}

	/**
	 * @return the imageUrl
	 */
	public String getImageUrl() {
		return imageUrl;
	}

	/**
	 * @param imageUrl
	 *            the imageUrl to set
	 */
	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Fires on an Enter key event or the Done action; only the name field has this listener.
		// Returning false leaves the event unconsumed for the editor's own handling.
		if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || (actionId == EditorInfo.IME_ACTION_DONE)) {
			callSignUpAction();
		}
		return false;
	}

	private HaduAlertDialogData createAlertDialogData(String errorString) {

		HaduAlertDialogData data = new HaduAlertDialogData();
		data.setActivity(this);
		data.setListener(this);
		data.setMessage(errorString);
		data.setTitle(getResources().getString(R.string.error_heading));
		data.setShowCancelButton(false);
		data.setPositiveButtonText(getResources().getString(R.string.positive_button_text));
		data.setNegativeButtonText(getResources().getString(R.string.negative_button_text));
		// Uses this activity as listener, so pressing OK reaches onClickOkButton and closes the
		// dialog.
		data.setId(HaduConstants.INFORMATION_ALERT);
		return data;

	}

	@Override
	public void onClickOkButton(Dialog dialog, int id) {
		// Every dialog routed here is dismissed, whatever its id.
		dialog.dismiss();
	}


	@Override
	public void onClickCancelButton(Dialog dialog, int id) {

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A username check still waiting for typing to pause is dropped with the screen.
		stopThresholdTimer();
		AsyncWebServiceClient.getInstance().finalize();
	}

	// Time(milliseconds) after which we calculate the username availability from the server
	private final int TYPING_THRESHOLD = 1000;

	private HaduPhoneContactsFetchHelper contactsFetchHelper;

	/**
	 * Built while the activity is constructed on the main thread, so the delayed runnable also
	 * runs there and may touch views.
	 */
	private Handler thresholdHandler = new Handler();

	// Will make the request after the Typing threshold is elapsed
	private Runnable thresholdCalculatingRunnable = new Runnable() {

		@Override
		public void run() {

			// The runnable is only posted after the watcher has stored non-empty text, so username
			// is set when this runs.
			if (!username.trim().isEmpty()) {
				if (!username.equalsIgnoreCase("")) {
					// A name that fails local validation gets the cross icon and no server call.
					if (!(new HaduUsernameValidation().validate(username))) {
						// Invalid username: mark the field with a cross icon
						Drawable drawable = getResources().getDrawable(R.drawable.cross_icon);
						usernameEt.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
					} else {
						HaduVerifyUserNameData data = new HaduVerifyUserNameData();
						data.setUsername(username);
						// When offline, the check is skipped and no icon changes.
						if(HaduUtils.isNetworkAvailable(HaduSignUpActivity.this)) {
							helper.checkUserNameAvailability(data);
						}
					}
				} else if (username.equalsIgnoreCase("")) {
					usernameEt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
				}

			}
		}
	};

	private TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			// Stop the Threshold timer
			stopThresholdTimer();
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Empty trimmed text clears the icon and leaves the timer stopped. Otherwise the text
			// is stored and the timer restarted, so typing "ab" and pausing cancels the check for
			// "a" and runs only one check, for "ab", a second after the last key.
			String editableString = s.toString().trim();

			if (editableString.isEmpty()) {
				usernameEt.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			} else {
				HaduSignUpActivity.this.username = editableString;
				// Start the Threshold timer
				startThresholdTimer();
			}
		}
	};

	private void startThresholdTimer() {
		// beforeTextChanged removes any earlier post first, so at most one check is pending at a
		// time.
		thresholdHandler.postDelayed(thresholdCalculatingRunnable, TYPING_THRESHOLD);
	}

	private void stopThresholdTimer() {
		thresholdHandler.removeCallbacks(thresholdCalculatingRunnable);
	}

	private void showNetworkError(Context context) {
		// The Context is cast to Activity when the dialog data is built, so callers must pass an
		// activity.
		if(context != null) {
			HaduAlertDialogData data = createAlertDialogData(context.getResources().getString(
					R.string.network_error), (Activity) context);
			HaduUtils.showDialog(data);
		}
	
	}

	/**
	 * Like the one-argument version but with no listener, so pressing OK on this dialog calls
	 * nothing in this class.
	 */
	private HaduAlertDialogData createAlertDialogData(String errorString, Activity context) {

		HaduAlertDialogData data = new HaduAlertDialogData();
		data.setActivity(context);
		data.setListener(null);
		data.setMessage(errorString);
		data.setTitle(context.getResources().getString(R.string.error_heading));
		data.setShowCancelButton(false);
		data.setPositiveButtonText(context.getResources().getString(R.string.positive_button_text));
		data.setNegativeButtonText(context.getResources().getString(R.string.negative_button_text));
		data.setId(HaduConstants.INFORMATION_ALERT);
		return data;

	}
}
