/*
 * Loads each user's last message from the message table and hands the list to the listener given
 * at construction. Dialog button clicks are accepted but do nothing.
 */
package com.alledex.helper;

import android.app.Dialog;

import com.alledex.db.HaduMessageTableHelper;
import com.alledex.fragment.HaduAlertDialogFragment;
import com.alledex.model.HaduApplicationMessageData;
import com.alledex.model.HaduUser;

import java.util.ArrayList;

public class HaduRecentConversationActivityHelper implements
		HaduAlertDialogFragment.DialogButtonClickListener {

	/**
	 * May be null, in which case the fetch still runs and its result is discarded.
	 */
	private HaduRecentConversationActivityHelperListener listener;

	public HaduRecentConversationActivityHelper(
			HaduRecentConversationActivityHelperListener listener) {
		this.listener = listener;
	}

	public interface HaduRecentConversationActivityHelperListener {
		void onRecentConversationUsersFetched(ArrayList<HaduUser> users);

		void onRecentConversationFetched(
				ArrayList<HaduApplicationMessageData> data);
	}

	@Override
	public void onClickOkButton(Dialog dialog, int id) {

	}

	@Override
	public void onClickCancelButton(Dialog dialog, int id) {

	}

	/**
	 * Synchronized on the helper, so concurrent calls run one after another. A null result from
	 * the table becomes an empty list, so the listener never receives null, and the callback runs
	 * on the calling thread.
	 */
	public synchronized void getRecentConversationGroupedByUser() {
		ArrayList<HaduApplicationMessageData> messages = HaduMessageTableHelper
				.getUsersLastMessages();

		if (messages == null) {
			messages = new ArrayList<>();
		}

		if (listener != null) {
			listener.onRecentConversationFetched(messages);
		}
	}

}
