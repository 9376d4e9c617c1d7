/*
 * Shows one settings fragment at a time inside the settingsContainer view of
 * HaduSettingsDetailsActivity. Each show method looks up its fragment by tag in the activity's
 * fragment manager, reuses that instance if found and otherwise creates a new one. It then hands
 * the fragment to HaduUtils.showFragment with the fixed container, the tag and false as the last
 * argument. The profile picture fragment is also configured before it is displayed.
 */
package com.alledex.helper;

import android.app.Fragment;
import android.app.FragmentManager;

import com.alledex.R;
import com.alledex.activitiy.HaduSettingsDetailsActivity;
import com.alledex.fragment.HaduClearCoversationFragment;
import com.alledex.fragment.HaduNameEditFragment;
import com.alledex.fragment.HaduNotificationsSettingsFragment;
import com.alledex.fragment.HaduProfilePicEditFragment;
import com.alledex.fragment.HaduVerifyPhoneNoForDeleteAccountFragment;
import com.alledex.model.HaduUser;
import com.alledex.util.HaduUtils;

public class HaduSettingsDetailsActivityHelper {
	private HaduSettingsDetailsActivity activity;
	/**
	 * Taken from the activity in the constructor, so every tag lookup searches the fragments that
	 * activity already holds.
	 */
	private FragmentManager manager;
	/**
	 * Every fragment shown by this helper goes into this one container.
	 */
	private int container = R.id.settingsContainer;
	/**
	 * Each tag is used for one fragment type only, which lets each lookup return its own type.
	 */
	private static final String CLEAR_CONVERSATION_FRAGMENT = "clear_conversation_fragment";
	private static final String NOTIFICATION_FRAGMENT = "notification_fragment";
	private static final String PHONE_NO_VERIFICATION_FOR_ACCOUNT_DELETION_FRAGMENT = "phone_no_verification_for_account_deletion_fragment";
	private static final String IMAGE_EDIT_FRAGMENT = "image_edit_fragment";
	private static final String NAME_FRAGMENT = "name_fragment";

	public HaduSettingsDetailsActivityHelper(HaduSettingsDetailsActivity activity) {
		this.activity = activity;
		this.initFragmentManager();
	}

	private void initFragmentManager() {
		this.manager = activity.getFragmentManager();
	}

	public void showClearConversationsFragment() {

		Fragment clearAllFragment = manager
				.findFragmentByTag(CLEAR_CONVERSATION_FRAGMENT);
		if (clearAllFragment == null) {
			clearAllFragment = new HaduClearCoversationFragment();
		}
		HaduUtils.showFragment(activity, container, clearAllFragment,
				CLEAR_CONVERSATION_FRAGMENT, false);
	}

	public void showNotificationsFragment() {
		Fragment notificationFragment = manager
				.findFragmentByTag(NOTIFICATION_FRAGMENT);
		if (notificationFragment == null) {
			notificationFragment = new HaduNotificationsSettingsFragment();

		}
		HaduUtils.showFragment(activity, container, notificationFragment,
				NOTIFICATION_FRAGMENT, false);
	}

	public void showPhoneNoVerificationFragment() {
		Fragment phoneNoVerificationFragment = manager
				.findFragmentByTag(PHONE_NO_VERIFICATION_FOR_ACCOUNT_DELETION_FRAGMENT);
		if (phoneNoVerificationFragment == null) {
			phoneNoVerificationFragment = new HaduVerifyPhoneNoForDeleteAccountFragment();
		}
		HaduUtils.showFragment(activity, container,
				phoneNoVerificationFragment,
				PHONE_NO_VERIFICATION_FOR_ACCOUNT_DELETION_FRAGMENT, false);
	}

	/**
	 * isViewProfile is applied on every call, whether the fragment is new or reused.
	 */
	public void showEditProfilePicFragment(boolean isViewProfile, HaduUser user) {
		Fragment editImageFragment = manager
				.findFragmentByTag(IMAGE_EDIT_FRAGMENT);
		if (editImageFragment == null) {
			editImageFragment = new HaduProfilePicEditFragment();
		}

		((HaduProfilePicEditFragment) editImageFragment)
				.setViewProfile(isViewProfile);
		// A null user leaves any user set earlier on a reused fragment in place.
		if (user != null) {
			((HaduProfilePicEditFragment) editImageFragment).setUser(user);
		}
		HaduUtils.showFragment(activity, container, editImageFragment,
				IMAGE_EDIT_FRAGMENT, false);
	}

	public void showEditNameFragment() {
		Fragment nameFragment = manager.findFragmentByTag(NAME_FRAGMENT);
		if (nameFragment == null) {
			nameFragment = new HaduNameEditFragment();
		}
		HaduUtils.showFragment(activity, container, nameFragment,
				NAME_FRAGMENT, false);
	}
}
