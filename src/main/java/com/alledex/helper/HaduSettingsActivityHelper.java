/*
 * Carries out the settings screen's actions: it shows the username fragment, opens a share intent
 * with an invitation text, and starts the details activity for a chosen settings entry.
 */
package com.alledex.helper;

import android.app.Fragment;
import android.content.Intent;

import com.alledex.R;
import com.alledex.activitiy.HaduSettingsActivity;
import com.alledex.activitiy.HaduSettingsDetailsActivity;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.fragment.HaduUsernameDetailsFragment;
import com.alledex.util.HaduUtils;

public class HaduSettingsActivityHelper {

	private HaduSettingsActivity activity;
	private static final String USERNAME_FRAGMENT = "username_fragment";
	private static final String TELL_A_FRIEND_FRAGMENT = "tell_a_friend_fragment";
	/**
	 * Passed as the container id to HaduUtils.showFragment for the username fragment.
	 */
	private static final int DEFAULT_VALUE = -1;

	public HaduSettingsActivityHelper(HaduSettingsActivity activity) {
		this.activity = activity;
	}

	public void showUserNameFragment() {
		// A fragment already registered under the tag is reused, so the same instance is shown
		// again rather than a second one being created.
		Fragment userNameFargment = activity.getFragmentManager()
				.findFragmentByTag(USERNAME_FRAGMENT);
		if (userNameFargment == null) {
			userNameFargment = new HaduUsernameDetailsFragment();
		}
		HaduUtils.showFragment(activity, DEFAULT_VALUE, userNameFargment,
				USERNAME_FRAGMENT, true);
	}

	public void callShareIntent() {
		// The format string takes two arguments, the username wrapped in single quotes and the
		// website link; a user named sam is inserted as 'sam'. Stored user data must be present.
		String message = String.format(
				activity.getString(R.string.tell_a_friend_text), "'"
						+ HaduPreferences.getUserData().getUsername() + "'",
				activity.getString(R.string.hadu_link_to_website));
		HaduUtils.showSharedIntent(activity, message);
	}

	public void startSettingsDetailsActivity(int fragmentId) {
		Intent intent = new Intent();
		intent.setClass(activity, HaduSettingsDetailsActivity.class);
		// The chosen entry's id is passed to the details activity as the SELECTED_SETTINGS extra.
		intent.putExtra(HaduConstants.SELECTED_SETTINGS, fragmentId);
		activity.startActivity(intent);
	}
}
