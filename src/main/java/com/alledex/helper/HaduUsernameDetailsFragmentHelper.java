/*
 * Backs the username details screen with two actions: copying a username to the clipboard and
 * opening a share chooser with an invitation message.
 */
package com.alledex.helper;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;

import com.alledex.R;
import com.alledex.fragment.HaduUsernameDetailsFragment;
import com.alledex.util.HaduUtils;

public class HaduUsernameDetailsFragmentHelper {
	private HaduUsernameDetailsFragment fragment;
	private Activity activity;

	public HaduUsernameDetailsFragmentHelper(HaduUsernameDetailsFragment fragment) {
		this.fragment = fragment;
		// The activity is read once here, so the fragment must already be attached; the share
		// action uses this cached reference.
		this.activity = fragment.getActivity();
	}

	/**
	 * Copy username to Clipboard
	 */
	public void copyToClipBoard(String username) {
		ClipboardManager clipboardManager = (ClipboardManager) fragment.getActivity()
				.getSystemService(Activity.CLIPBOARD_SERVICE);
		ClipData clipData = ClipData.newPlainText("Copied text", username);
		clipboardManager.setPrimaryClip(clipData);
	}

	/**
	 * Tell a friend about username
	 */

	public void showTellAFriendFragment(String username) {
		// The username goes in single quotes as the first format argument and the website link as
		// the second; for example, bob becomes 'bob'.
		String message = String.format(
				activity.getString(R.string.tell_a_friend_text_username), "'"
						+ username + "'", activity
						.getString(R.string.hadu_link_to_website));
		HaduUtils.showSharedIntent(activity, message);
	}
}
