package com.alledex.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alledex.R;
import com.alledex.activitiy.HaduSettingsDetailsActivity;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.helper.HaduChangeNameHelper;
import com.alledex.model.HaduAlertDialogData;
import com.alledex.model.HaduChangeNameData;
import com.alledex.model.HaduUser;
import com.alledex.util.HaduUtils;
import com.alledex.validation.HaduNameValidation;

/**
 * Edits the user's name, prefilled with the stored one. Save in the action bar (or Done on the
 * keyboard) validates the name and sends it through HaduChangeNameHelper, which stores the
 * returned user and closes the screen.
 */
public class HaduNameEditFragment extends Fragment implements View.OnClickListener,
		TextView.OnEditorActionListener {

	/**
	 * Same limit as the name field on the sign-up screen and HaduNameValidation.
	 */
	private static final int MAX_NAME_LENGTH = 25;
	private EditText nameEt;
	private RelativeLayout saveIvParentRl;
	private HaduUser user;
	private HaduChangeNameHelper helper;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_name_edit, container, false);
		setHeader();
		initViews(view);
		helper = new HaduChangeNameHelper(this);
		((HaduSettingsDetailsActivity) getActivity())
				.sendDataToGoogleAnalytics(getString(R.string.edit_name_screen));
		return view;
	}

	/**
	 * The save control lives in the activity's shared action bar custom view, so it is shown and
	 * wired here, as in HaduProfilePicEditFragment.
	 */
	private void setHeader() {
		View customView = getActivity().getActionBar().getCustomView();
		TextView headerTv = (TextView) customView.findViewById(R.id.headingTv);
		headerTv.setText(getString(R.string.settings_name));
		saveIvParentRl = (RelativeLayout) customView.findViewById(R.id.nextIvParentRl);
		saveIvParentRl.setVisibility(View.VISIBLE);
		saveIvParentRl.setOnClickListener(this);
		TextView saveTv = (TextView) customView.findViewById(R.id.saveTv);
		saveTv.setText(getString(R.string.save));
		saveTv.setVisibility(View.VISIBLE);
		TextView nextTv = (TextView) customView.findViewById(R.id.nextTv);
		nextTv.setVisibility(View.GONE);
		ImageView nextIv = (ImageView) customView.findViewById(R.id.nextIv);
		nextIv.setVisibility(View.GONE);
	}

	private void initViews(View view) {
		nameEt = (EditText) view.findViewById(R.id.nameEt);
		nameEt.setFilters(new InputFilter[] { HaduUtils.getFullnameInputFilter(),
				new InputFilter.LengthFilter(MAX_NAME_LENGTH) });
		nameEt.setOnEditorActionListener(this);
		user = HaduPreferences.getUserData();
		if (user != null && user.getName() != null) {
			nameEt.setText(user.getName());
			nameEt.setSelection(nameEt.getText().length());
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.nextIvParentRl) {
			saveName();
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// Enter or the Done action saves like the action bar Save.
		if ((event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
				|| actionId == EditorInfo.IME_ACTION_DONE) {
			saveName();
		}
		return false;
	}

	/**
	 * An invalid name shows an error. The unchanged name shows a notice whose OK, handled by the
	 * helper, goes back to settings. Any other name is sent to the server.
	 */
	private void saveName() {
		String name = nameEt.getText().toString().trim();
		if (!new HaduNameValidation().validate(name)) {
			HaduUtils.showDialog(createAlertDialogData(getString(R.string.error_heading),
					getString(R.string.enter_sign_up_name_error), null));
		} else if (user != null && name.equals(user.getName())) {
			HaduUtils.showDialog(createAlertDialogData(getString(R.string.info_heading),
					getString(R.string.edit_name_with_old_name), helper));
		} else {
			HaduChangeNameData changeNameData = new HaduChangeNameData();
			changeNameData.setName(name);
			helper.changeName(changeNameData);
		}
	}

	private HaduAlertDialogData createAlertDialogData(String title, String message,
			HaduAlertDialogFragment.DialogButtonClickListener listener) {
		HaduAlertDialogData data = new HaduAlertDialogData();
		data.setActivity(getActivity());
		data.setListener(listener);
		data.setMessage(message);
		data.setTitle(title);
		data.setShowCancelButton(false);
		data.setPositiveButtonText(getResources().getString(
				R.string.positive_button_text));
		data.setNegativeButtonText(getResources().getString(
				R.string.negative_button_text));
		data.setId(HaduConstants.INFORMATION_ALERT);
		return data;
	}
}
