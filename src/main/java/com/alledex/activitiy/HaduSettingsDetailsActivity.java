package com.alledex.activitiy;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;

import com.alledex.R;
import com.alledex.app.HaduConstants;
import com.alledex.helper.HaduSettingsDetailsActivityHelper;
import com.alledex.model.HaduUser;

/**
 * Shows one settings detail fragment, chosen by the "selected_settings" int extra using the
 * positions from HaduSettingsActivity.
 */
public class HaduSettingsDetailsActivity extends HaduBaseActivity {

	/**
	 * Settings data to be shown
	 */
	private int selectedSetting;

	/**
	 * Settings activity helper class reference
	 */
	private HaduSettingsDetailsActivityHelper helper;

	/**
	 * Default value
	 */
	private static final int DEFAULT_VALUE = -1;

	/**
	 * Key for putting extras in bundles
	 */
	public static final String HADU_USER_KEY = "profile_user";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_details);
		getDataFromBundle();
		initHelper();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Setup the action bar
	 */
	@Override
	protected void setUpActionBar(ActionBar actionBar) {
		super.setUpActionBar(actionBar);
		showDetailsFragment();
	}

	/**
	 * Initialize helper class
	 */
	private void initHelper() {
		helper = new HaduSettingsDetailsActivityHelper(this);
	}

	/**
	 * Get data from the bundle
	 * */
	private void getDataFromBundle() {
		if (getIntent() != null) {
			// A missing extra leaves -1, which hits the default case and shows no fragment.
			selectedSetting = getIntent().getIntExtra(
					HaduConstants.SELECTED_SETTINGS, DEFAULT_VALUE);
		}
	}

	/**
	 * Show the corresponding details fragment
	 */
	private void showDetailsFragment() {
		switch (selectedSetting) {
		case HaduConstants.EDIT_IMAGE_FRAGMENT: // Change profile picture
			boolean viewProfile = false;
			HaduUser user = null;
			// If reading the extras fails, for example when getExtras() returns null, viewProfile
			// stays false and user stays null, and the fragment is still shown.
			try {
				viewProfile = getIntent().getBooleanExtra(
						HaduConstants.VIEW_PROFILE_IMAGE, false);
				user = (HaduUser) getIntent().getExtras().get(HADU_USER_KEY);
			} catch (Exception e) {

			}
			helper.showEditProfilePicFragment(viewProfile, user);
			break;
		case HaduConstants.EDIT_NAME_FRAGMENT: // Edit name
			helper.showEditNameFragment();
			break;
		case HaduConstants.NOTIFICATIONS_FRAGMENT: // Notifications
			helper.showNotificationsFragment();
			break;
		case HaduConstants.CLEAR_CONVERSATIONS_FRAGMENT: // Clear conversations
			helper.showClearConversationsFragment();
			break;
		case 7: // Phone number verification
			helper.showPhoneNoVerificationFragment();
			break;
		default:
			break;
		}
	}

}
