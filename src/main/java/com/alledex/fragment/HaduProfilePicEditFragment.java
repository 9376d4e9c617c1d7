/*
 * Shows a user's profile picture and, unless view-only mode is on, lets the user replace it with a
 * camera or gallery image and then save it through the helper. onCreateView builds the header,
 * binds the views, creates the helper, loads the current picture and attaches listeners, and the
 * host must be a HaduSettingsDetailsActivity for its cast to succeed. A picked image's path
 * arrives in onActivityResult, is kept in imageUrl and previewed. The save control validates that
 * path before calling the helper. The header and save controls live in the activity's shared
 * action-bar view, and destroying this view cancels pending web and image requests.
 */
package com.alledex.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alledex.R;
import com.alledex.activitiy.HaduSettingsDetailsActivity;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.helper.HaduProfilePictureEditFragmentHelper;
import com.alledex.model.HaduAlertDialogData;
import com.alledex.model.HaduUser;
import com.alledex.util.HaduImageUtils;
import com.alledex.util.HaduUtils;
import com.alledex.validation.HaduProfileImageValidation;
import com.alledex.webservice.AsyncWebServiceClient;
import com.alledex.webservice.WebServiceClient;
import com.loopj.android.image.SmartImageView;

public class HaduProfilePicEditFragment  extends Fragment implements View.OnClickListener,HaduAlertDialogFragment.DialogButtonClickListener{

	View view;
	private ImageView cameraIv;
	private ImageView galleryIv;
	private ImageView profilePicIv;
	private HaduProfilePictureEditFragmentHelper helper;
	/**
	 * Path of the newly chosen image; null until onActivityResult gets a non-empty path, and
	 * passed back to HaduImageUtils as the previous value when the next result is processed.
	 */
	private String imageUrl;
	private RelativeLayout profilIvContainerRl;
	private HaduUser user;
	private RelativeLayout saveIvParentRl;
	/**
	 * Read in initViews, so setViewProfile must be called before the view is created; true hides
	 * the camera, gallery and save controls.
	 */
	private boolean isViewProfile;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.framgment_edit_profile_picture,
				container, false);

		// The order matters: initViews binds the views and user that setUpValuesToViews reads, and
		// setUpClickListeners needs saveIvParentRl from initViews.
		setHeader();
		initViews(view);
		initHelper();
		setUpValuesToViews();
		setUpClickListeners();
		// Send Data to GA
		((HaduSettingsDetailsActivity) getActivity())
				.sendDataToGoogleAnalytics(getString(R.string.edit_profile_pic_screen));
		return view;
	}

	private void initHelper() {
		helper = new HaduProfilePictureEditFragmentHelper(this);		
	}

	private void setUpClickListeners() {
		cameraIv.setOnClickListener(this);
		galleryIv.setOnClickListener(this);
		saveIvParentRl.setOnClickListener(this);	
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled, so a cancelled pick leaves imageUrl and the preview
		// unchanged; a null or empty path from cropping is ignored too.
		if(resultCode==Activity.RESULT_OK){			
			String path = HaduImageUtils.getAbsoluteImagePathAfterImageCropping(data, imageUrl, requestCode, getActivity(), this);
			if(path!=null && !path.equalsIgnoreCase("")){
				setImageUrl(path);
				addBitmapToView(path);
			}
		}		
	}

	private void setUpValuesToViews() {
		HaduUtils.setProfileImage(user, profilePicIv, false, true, getActivity(), profilIvContainerRl);
	}

	private void initViews(View view) {
		if (getActivity() != null) {
			profilIvContainerRl = (RelativeLayout)view.findViewById(R.id.profilIvContainerRl);
			profilePicIv = (ImageView) view.findViewById(R.id.profileIv);
			cameraIv = (ImageView) view.findViewById(R.id.cameraIv);
			galleryIv = (ImageView) view.findViewById(R.id.galleryIv);
			// Repeats setHeader's fallback, so user is still loaded if setHeader's lookup threw
			// before reaching setUser.
			if(user==null){
				setUser(HaduPreferences.getUserData());
			}
			// The save row belongs to the activity's action bar, not to this layout, so its
			// visibility is set explicitly here in both modes.
			saveIvParentRl = (RelativeLayout)getActivity().getActionBar().getCustomView().findViewById(R.id.nextIvParentRl);
			saveIvParentRl.setVisibility(View.VISIBLE);
			if (isViewProfile) {
				cameraIv.setVisibility(View.INVISIBLE);
				galleryIv.setVisibility(View.INVISIBLE);
				saveIvParentRl.setVisibility(View.INVISIBLE);
			} else {
				cameraIv.setVisibility(View.VISIBLE);
				galleryIv.setVisibility(View.VISIBLE);
				saveIvParentRl.setVisibility(View.VISIBLE);
			}
			TextView saveTv = (TextView)getActivity().getActionBar().getCustomView().findViewById(R.id.saveTv);
			
			saveTv.setVisibility(View.VISIBLE);
			
			// Keeps the soft keyboard hidden whenever this window takes focus.
			getActivity().getWindow().setSoftInputMode(
	                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			
		}
	}

	private void setHeader() {
		// Any NullPointerException from a missing activity, action bar, custom view or subheading
		// is swallowed; the header then stays as it was and, if the first lookup failed, user
		// stays unloaded.
		try {
			TextView headerTv = (TextView) getActivity()
					.getActionBar().getCustomView()
					.findViewById(R.id.headingTv);
			// With no user set from outside, the stored user is loaded and a generic title is
			// shown; with a user set, that user's name and "@" plus the username are shown
			// instead.
			if(user==null){
				setUser(HaduPreferences.getUserData());
				headerTv.setText(getActivity().getResources().getString(R.string.settings_edit_prof_pic));
			}else{
				headerTv.setText(user.getName());
				TextView subHeading = (TextView)getActivity().findViewById(R.id.subHeading2Tv);
				subHeading.setVisibility(View.VISIBLE);
				subHeading.setText("@" + user.getUsername());
			}
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.nextIvParentRl:
				HaduProfileImageValidation validation = new HaduProfileImageValidation();
				// imageUrl is still null if no pick has succeeded; when the validator rejects it,
				// an error dialog with this fragment as listener is shown instead of saving.
				if(validation.validate(getImageUrl())){
					helper.updateProfilePicture();
					
				}else{
					 HaduAlertDialogData data = createAlertDialogData(getActivity().getResources().getString(R.string.no_change_in_profile_picture));
					 HaduUtils.showDialog(data);
				}
		break;
		case R.id.cameraIv:
			pickImageFromCamera();
			break;
		case R.id.galleryIv:
			pickImageframGallery();
			break;

		default:
			break;
		}

	}

	private void pickImageframGallery() {
		HaduImageUtils.openGallery(this);		
	}

	private void pickImageFromCamera() {
		HaduImageUtils.pickFromCamera(this);
	}
	private void addBitmapToView(String path) {
		Bitmap bitmap = null;
		if(path!=null){
			 // Decodes the file to the image view's current height and width; a null bitmap leaves
			 // the previous picture in place.
			 bitmap = HaduImageUtils.decodeScaledBitmapFromSdCard(path, profilePicIv.getHeight(),profilePicIv.getWidth(),true);
		}
		if(bitmap!=null){
		profilePicIv.setImageBitmap(bitmap);
		}
	}
	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
	
	 private HaduAlertDialogData createAlertDialogData(String errorString) {
			HaduAlertDialogData data = new HaduAlertDialogData();
			data.setActivity(getActivity());
			// OK dismisses through onClickOkButton; the cancel button is hidden, so
			// onClickCancelButton has nothing to do.
			data.setListener(this);
			data.setMessage(errorString);
			data.setTitle(getResources().getString(R.string.error_heading));
			data.setShowCancelButton(false);
			data.setPositiveButtonText(getResources().getString(
					R.string.positive_button_text));
			data.setNegativeButtonText(getResources().getString(
					R.string.negative_button_text));
			data.setId(HaduConstants.INFORMATION_ALERT);
			return data;
		}

		@Override
		public void onClickOkButton(Dialog dialog, int id) {
			dialog.dismiss();
		}

		@Override
		public void onClickCancelButton(Dialog dialog, int id) {

		}
		
		 @Override
			public void onDestroyView() {
				super.onDestroyView();
				// Cancel pending web service and image requests when the view is destroyed.
				WebServiceClient.getInstance().cancelRequest(getActivity());
				AsyncWebServiceClient.getInstance().finalize();				
				SmartImageView.cancelAllTasks();
			}
		 
		 public boolean isViewProfile() {
				return isViewProfile;
			}

			public void setViewProfile(boolean isViewProfile) {
				this.isViewProfile = isViewProfile;
			}

		public HaduUser getUser() {
			return user;
		}

		/**
		 * Setting a user before the view is created makes the header show that user's name and
		 * skips loading the stored user.
		 */
		public void setUser(HaduUser user) {
			this.user = user;
		}
}
