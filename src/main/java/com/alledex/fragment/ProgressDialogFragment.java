/*
 * A full-screen dialog on a transparent background that shows a rotating image as a progress
 * indicator. The dialog is marked not cancelable and not cancelled by outside touches. The
 * animation starts when the view is built and is cleared when the view is destroyed.
 */
package com.alledex.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.alledex.R;

public class ProgressDialogFragment extends DialogFragment {

	private ImageView progressIv;

	public Dialog onCreateDialog(Bundle savedInstanceState) {

		Dialog dialog = new Dialog(getActivity());
		setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		// A transparent background leaves only the rotating image visible over the screen beneath.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setStyle(DialogFragment.STYLE_NORMAL, R.style.DialogTheme);
		View view = inflater.inflate(R.layout.fragment_progress_layout, container, false);
		initViews(view);
		return view;
	}

	private void initViews(View view) {
		
		progressIv = (ImageView)view.findViewById(R.id.progressBarIv);
		// The rotate animation starts as soon as the view is inflated, so it is already running
		// when the dialog appears.
		progressIv.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.rotate));
		
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the rotation when the view is torn down; progressIv is always bound by then,
		// because initViews runs in onCreateView.
		progressIv.clearAnimation(); 
	}
}
