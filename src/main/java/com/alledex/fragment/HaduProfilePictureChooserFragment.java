/*
 * A full-screen, untitled dialog that offers to take a photo, choose an existing one or cancel.
 * Each button dismisses the dialog, and the camera and gallery are started through HaduImageUtils
 * with the host activity as the argument rather than this fragment.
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

import com.alledex.R;
import com.alledex.util.HaduImageUtils;

public class HaduProfilePictureChooserFragment extends DialogFragment implements View.OnClickListener {

	private Button takePhotoButton;
	private Button chooseExistingButton;
	private Button cancelButton;

	public HaduProfilePictureChooserFragment() {
		// Empty constructor is required for DialogFragment
		// Make sure not to add arguments to the constructor
	}

	/**
	 * Builds the dialog window before any content exists, with no title, full-screen flags and a
	 * layout that fills the screen.
	 */
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = new Dialog(getActivity());
		setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
		// The title feature is removed here before a content view is attached, which
		// requestFeature requires.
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
		// Applies the same style and window settings again, this time to the dialog returned by
		// getDialog().
		setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		getDialog().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getDialog().getWindow().setLayout(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		View view = inflater.inflate(R.layout.fragment_profile_picture_chooser, container,false);
		
		initViews(view);
		
		setClickListeners();
		
		return view;
	}

	private void setClickListeners() {
		takePhotoButton.setOnClickListener(this);
		chooseExistingButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		
	}

	private void initViews(View view) {
		takePhotoButton = (Button)view.findViewById(R.id.takePhotoButton);
		chooseExistingButton = (Button)view.findViewById(R.id.chooseExistingButton);
		cancelButton = (Button)view.findViewById(R.id.cancelButton);
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.takePhotoButton:
			// The picker is started with the host activity before the dialog is dismissed.
			startCamera();
			dismiss();
			break;
		case R.id.chooseExistingButton:
			openGallery();
			dismiss();			
			break;
		case R.id.cancelButton:
			dismiss();
			break;

		default:
			break;
		}
		
	}

	private void openGallery() {
		// Passes the activity rather than this fragment, unlike the edit screen, which passes
		// itself to the same utility.
		HaduImageUtils.openGallery(getActivity());
	}

	private void startCamera() {
		HaduImageUtils.pickFromCamera(getActivity());	
	}

}
