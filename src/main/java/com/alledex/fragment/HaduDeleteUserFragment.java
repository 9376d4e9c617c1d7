package com.alledex.fragment;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alledex.R;
import com.alledex.activitiy.HaduSettingsDetailsActivity;
import com.alledex.activitiy.HaduVerifyPhoneNoActivity;
import com.alledex.app.HaduApp;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.db.HaduMessageTableHelper;
import com.alledex.db.HaduUserTableHelper;
import com.alledex.helper.HaduDeleteAccountHelper;
import com.alledex.messagequeue.HaduMessageQueue;
import com.alledex.model.HaduAlertDialogData;
import com.alledex.service.HaduWebSocketService;
import com.alledex.socketimpl.HaduWebSocketConnection;
import com.alledex.util.HaduUtils;

/**
 * Last step of account deletion, opened by HaduVerifyPhoneNoForDeleteAccountFragment with the
 * server's "deleteCode" argument. After a confirmation the account is deleted through
 * HaduDeleteAccountHelper; on success every local trace of the user is removed and phone
 * verification starts afresh.
 */
public class HaduDeleteUserFragment extends Fragment implements View.OnClickListener,
		HaduAlertDialogFragment.DialogButtonClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_delete_account, container, false);
		setHeader();
		TextView deleteAccountDescTv = (TextView) view.findViewById(R.id.deleteAccountDescTv);
		deleteAccountDescTv.setText(getString(R.string.delete_account_desc_text));
		Button deleteAccountBtn = (Button) view.findViewById(R.id.deleteAccountBtn);
		deleteAccountBtn.setText(getString(R.string.delete_my_account_btn_text));
		deleteAccountBtn.setOnClickListener(this);
		hideKeyboard();
		((HaduSettingsDetailsActivity) getActivity())
				.sendDataToGoogleAnalytics(getString(R.string.delete_account_screen));
		return view;
	}

	/**
	 * The phone number screen before this one showed its Next button in the shared action bar;
	 * it is hidden here, since this screen has its own delete button.
	 */
	private void setHeader() {
		View customView = getActivity().getActionBar().getCustomView();
		TextView headerTv = (TextView) customView.findViewById(R.id.headingTv);
		headerTv.setText(getString(R.string.delete_my_account_heading));
		RelativeLayout saveIvParentRl = (RelativeLayout) customView
				.findViewById(R.id.nextIvParentRl);
		saveIvParentRl.setVisibility(View.GONE);
	}

	/**
	 * The phone number screen opened the keyboard; nothing is typed here.
	 */
	private void hideKeyboard() {
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(getActivity().getWindow().getDecorView()
				.getWindowToken(), 0);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.deleteAccountBtn) {
			HaduUtils.showDialog(createAlertDialogData());
		}
	}

	private HaduAlertDialogData createAlertDialogData() {
		HaduAlertDialogData data = new HaduAlertDialogData();
		data.setActivity(getActivity());
		data.setListener(this);
		data.setMessage(getString(R.string.delete_account_desc_text));
		data.setTitle(getString(R.string.delete_my_account_heading));
		data.setShowCancelButton(true);
		data.setPositiveButtonText(getString(R.string.delete_my_account_btn_text));
		data.setNegativeButtonText(getString(R.string.negative_button_text));
		data.setId(HaduConstants.DELETE_MY_ACCOUNT);
		return data;
	}

	@Override
	public void onClickOkButton(Dialog dialog, int id) {
		dialog.dismiss();
		if (id == HaduConstants.DELETE_MY_ACCOUNT) {
			new HaduDeleteAccountHelper(this).deleteAccount(getArguments().getString(
					HaduConstants.DELETE_CODE));
		}
	}

	@Override
	public void onClickCancelButton(Dialog dialog, int id) {
		dialog.dismiss();
	}

	/**
	 * Called by HaduDeleteAccountHelper when the server has deleted the account. Works through
	 * the application context, so it does not depend on this fragment still being attached.
	 */
	public void onGettingSuccessDeleteAccount() {
		Context context = HaduApp.getSharedApplication().getApplicationContext();
		// Preferences go first: with no session token the socket does not reconnect after the
		// disconnect below. Clearing them also drops the notification settings, whose defaults
		// the banner code needs, so they are written again.
		HaduPreferences.clearPreferences();
		HaduApp.getSharedApplication().setNotificationPreferences();
		HaduWebSocketConnection.getInstance().disconnect();
		context.stopService(new Intent(context, HaduWebSocketService.class));
		HaduMessageQueue.getInstance().clearQueue();
		HaduMessageTableHelper.clearAllMessages();
		HaduUserTableHelper.clearAllContacts();
		HaduUtils.writeSearchListToFile(context, null, "");
		// NEW_TASK with CLEAR_TASK removes every screen of the deleted account.
		Intent intent = new Intent(context, HaduVerifyPhoneNoActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}
}
