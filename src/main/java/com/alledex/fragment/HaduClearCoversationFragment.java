/*
 * The Clear button opens a confirmation alert whose listener is this fragment and whose id is
 * CLEAR_CONFIRMATION_ALERT. Its OK reaches onClickOkButton, which checks that id before calling
 * clearAllConversations. That method shows a progress bar, deletes the messages and the draft in
 * an AsyncTask, then dismisses the progress bar and shows a result alert. The result alert has no
 * listener, so its OK only closes it and never starts another clear.
 */
package com.alledex.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.alledex.R;
import com.alledex.activitiy.HaduSettingsDetailsActivity;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.db.HaduMessageTableHelper;
import com.alledex.log.HaduLog;
import com.alledex.model.HaduAlertDialogData;
import com.alledex.socketimpl.HaduApplicationLayerHandlerImpl;
import com.alledex.util.HaduUtils;

/**
 * Clears every conversation after a confirmation. The messages are deleted off the UI thread,
 * then the application layer listeners (the recent conversations screen) are told to reload.
 */
public class HaduClearCoversationFragment extends Fragment implements View.OnClickListener,
		HaduAlertDialogFragment.DialogButtonClickListener {

	/**
	 * Id of the confirmation dialog; its OK starts the clearing.
	 */
	private static final int CLEAR_CONFIRMATION_ALERT = HaduConstants.CLEAR_CONVERSATIONS_FRAGMENT;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Not attached to the container, since the fragment manager adds the returned view itself.
		View view = inflater.inflate(R.layout.fragment_clear_all, container, false);
		// Writes into the activity's shared action bar custom view, so the activity must already
		// have that custom view set.
		setHeader();
		Button clearButton = (Button) view.findViewById(R.id.clearButton);
		clearButton.setOnClickListener(this);
		((HaduSettingsDetailsActivity) getActivity())
				.sendDataToGoogleAnalytics(getString(R.string.clear_all_conversation_screen));
		return view;
	}

	private void setHeader() {
		TextView headerTv = (TextView) getActivity().getActionBar().getCustomView()
				.findViewById(R.id.headingTv);
		headerTv.setText(getString(R.string.settings_clear_conversation_header));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.clearButton) {
			// The cancel button is shown so the user can back out; only OK on this alert leads to
			// deletion.
			HaduUtils.showDialog(createAlertDialogData(getActivity(),
					getString(R.string.clear_conversation),
					getString(R.string.settings_clear_all_conversations),
					getString(R.string.text_clear_btn), true, this,
					CLEAR_CONFIRMATION_ALERT));
		}
	}

	/**
	 * Deletes all messages on a background thread. The result dialog and the listeners' reload run
	 * on the UI thread afterwards, against the activity held when clearing started.
	 */
	private void clearAllConversations() {
		// Read once, before the task starts, because getActivity() returns null if the fragment is
		// detached while the deletion runs; every later step uses this captured activity.
		final Activity activity = getActivity();
		HaduUtils.showProgressBar(activity);
		new AsyncTask<Void, Void, Boolean>() {

			@Override
			protected Boolean doInBackground(Void... params) {
				// Any exception from the delete or the draft reset becomes false, so the user sees
				// the failure alert instead of the task crashing.
				try {
					HaduMessageTableHelper.clearAllMessages();
					// Clearing conversations also drops the saved message draft.
					HaduPreferences.setMessageDraftData(null);
					return true;
				} catch (Exception e) {
					HaduLog.e(HaduClearCoversationFragment.class.getName(),
							activity.getString(R.string.error_clear_conversation), e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean cleared) {
				HaduUtils.dismissProgressBar();
				String message;
				if (cleared) {
					// Listeners are told to reload only after a successful clear, so a failed
					// clear leaves the conversation list as it was.
					HaduApplicationLayerHandlerImpl.getInstance().onClearAllMessages();
					message = activity.getString(R.string.conversations_cleared);
				} else {
					message = activity.getString(R.string.clear_conversation_failed);
				}
				// Reaches onClickOkButton with INFORMATION_ALERT only if a listener is given; here
				// it is null, so the alert just closes.
				HaduUtils.showDialog(createAlertDialogData(activity,
						activity.getString(R.string.settings_clear_conversation_header), message,
						activity.getString(R.string.positive_button_text), false, null,
						HaduConstants.INFORMATION_ALERT));
			}
		}.execute();
	}

	private HaduAlertDialogData createAlertDialogData(Activity activity, String title,
			String message, String positiveButtonText, boolean showCancelButton,
			HaduAlertDialogFragment.DialogButtonClickListener listener, int id) {
		HaduAlertDialogData data = new HaduAlertDialogData();
		data.setActivity(activity);
		data.setListener(listener);
		data.setMessage(message);
		data.setTitle(title);
		data.setShowCancelButton(showCancelButton);
		data.setPositiveButtonText(positiveButtonText);
		// Always filled in, but the alert only uses it when showCancelButton is true.
		data.setNegativeButtonText(activity.getResources().getString(
				R.string.negative_button_text));
		data.setId(id);
		return data;
	}

	@Override
	public void onClickOkButton(Dialog dialog, int id) {
		dialog.dismiss();
		// The id check keeps an OK from any other alert that reports here from starting a clear.
		if (id == CLEAR_CONFIRMATION_ALERT) {
			clearAllConversations();
		}
	}

	@Override
	public void onClickCancelButton(Dialog dialog, int id) {
		// Cancel only closes the confirmation; nothing is deleted.
		dialog.dismiss();
	}
}
