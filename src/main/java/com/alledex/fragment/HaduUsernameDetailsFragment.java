/*
 * A full-screen dialog that shows the stored user's username with buttons to copy it, share it
 * through a tell-a-friend screen, or cancel. The views are bound first, then the helper is
 * created, then listeners are attached. Both actions pass the shown username, trimmed, to the
 * helper and then dismiss the dialog.
 */
package com.alledex.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.alledex.R;
import com.alledex.app.HaduPreferences;
import com.alledex.helper.HaduUsernameDetailsFragmentHelper;

public class HaduUsernameDetailsFragment extends DialogFragment implements
		View.OnClickListener {
	private TextView usernameTv;
	private Button copyButton;
	private Button tellAFriendButton;
	private Button cancelButton;
	private HaduUsernameDetailsFragmentHelper helper;
	
	public HaduUsernameDetailsFragment() {
		// Empty constructor is required for DialogFragment
		// Make sure not to add arguments to the constructor
	}
	
	/**
	 * Creates the dialog window with no title, full-screen flags and a layout that fills the
	 * screen.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Repeats the style and window settings on the dialog that onCreateDialog returned.
		setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog()
				.getWindow()
				.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
						WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getDialog()
				.getWindow()
				.setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		View view = inflater.inflate(R.layout.fragment_username_details,
				container, false);
		
		// initViews must come before initClickListeners, which uses the buttons bound there.
		initViews(view);
		
		initHelper();

		initClickListeners();
		
		
		return view;
	}

	private void initHelper() {		
		helper = new HaduUsernameDetailsFragmentHelper(this);
		
	}

	private void initClickListeners() {

		copyButton.setOnClickListener(this);
		tellAFriendButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	private void initViews(View view) {
		usernameTv = (TextView)view.findViewById(R.id.nametv);
		// Requires a user saved in preferences; a null from getUserData would throw here.
		usernameTv.setText(HaduPreferences.getUserData().getUsername());
		copyButton = (Button)view.findViewById(R.id.copyButton);
		tellAFriendButton = (Button)view.findViewById(R.id.tellAFriendButton);
		cancelButton = (Button)view.findViewById(R.id.cancelButton);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.copyButton:		
			// Copies the trimmed text that is on screen rather than reading preferences again, so
			// the copied value matches what the user sees.
			helper.copyToClipBoard(usernameTv.getText().toString().trim());
			getDialog().dismiss();
			break;

		case R.id.tellAFriendButton:			
			// The share screen gets the same trimmed username, and the dialog closes right after
			// the helper call.
			helper.showTellAFriendFragment(usernameTv.getText().toString().trim());
			getDialog().dismiss();
			break;
		case R.id.cancelButton:
			getDialog().dismiss();
			break;
		default:
			break;
		}

	}
}
