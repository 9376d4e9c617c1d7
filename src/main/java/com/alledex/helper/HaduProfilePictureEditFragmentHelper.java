/*
 * Uploads a new profile picture for the user and handles the server's reply. updateProfilePicture
 * shows the progress bar and posts, through AsyncWebServiceClient with this helper as the
 * ApiListener, a request built from the session token, the image path held by the fragment and the
 * change-profile-pic URL. onSuccess and onFailure dismiss the progress bar on the UI thread. On a
 * success status the returned user replaces the stored user data and a success dialog is shown,
 * whose OK button finishes the activity. Error replies go to ErrorHandleUtils on the UI thread.
 */
package com.alledex.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;

import com.alledex.R;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.fragment.HaduAlertDialogFragment;
import com.alledex.fragment.HaduProfilePicEditFragment;
import com.alledex.model.HaduAlertDialogData;
import com.alledex.model.HaduResponse;
import com.alledex.parser.HaduResponseParserDirector;
import com.alledex.util.ErrorHandleUtils;
import com.alledex.util.HaduUtils;
import com.alledex.webservice.ApiListener;
import com.alledex.webservice.AsyncWebServiceClient;
import com.alledex.webservice.HaduHttpRequest;
import com.alledex.webservice.HaduHttpResponse;

import java.io.File;
import java.util.HashMap;

public class HaduProfilePictureEditFragmentHelper implements ApiListener, HaduAlertDialogFragment.DialogButtonClickListener {

	/**
	 * Must be a HaduProfilePicEditFragment, since getFileMap casts it to read the image path.
	 */
	private Fragment fragment;
	private Activity activity;
	
	public HaduProfilePictureEditFragmentHelper(Fragment fragment) {
		this.fragment = fragment;
		// Read once at construction; Fragment.getActivity returns null if the fragment is not
		// attached at that moment.
		this.activity = fragment.getActivity();
	}
	
	private HashMap<String, File> getFileMap() {

		HashMap<String, File> fileMap = new HashMap<>();
		// The path is read at request time, so the fragment must already hold the chosen image's
		// path when updateProfilePicture is called.
		String path = ((HaduProfilePicEditFragment) fragment).getImageUrl();
		File file = new File(path);
		// The file is keyed as "image" in the request's file map.
		fileMap.put("image", file);
		return fileMap;
	}
	
	private HaduHttpRequest createRequest() {
		HaduHttpRequest request = new HaduHttpRequest();
		request.setHeader(HaduPreferences.getSessionToken());
		request.setFileMap(getFileMap());
		// The full URL is the base URL followed directly by the path resource, with nothing
		// inserted between them.
		request.setUrl(activity.getResources().getString(R.string.base_url)
				+ activity.getResources().getString(R.string.change_profile_pic_url));
		return request;
	}

	@Override
	public void onSuccess(final HaduHttpResponse response) {
		// UI work in these callbacks is posted through runOnUiThread.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				HaduUtils.dismissProgressBar();
			}
		});
		
		if (response != null) {
			HaduResponseParserDirector parserDirector = new HaduResponseParserDirector();
			HaduResponse haduResponse = (HaduResponse) parserDirector.parse(
					response.getResponse(), HaduConstants.HADU_RESPONSE);
			// A null parse result ends handling with only the progress bar dismissed.
			if(haduResponse!=null)
			{
				if (haduResponse.getStatus().equals(HaduConstants.HADU_SUCCESS_RESPONSE_STATUS)) {
					// The user object from the reply replaces the stored user data before the
					// dialog is shown.
					HaduPreferences.setUserData(haduResponse.getData().getUser());
					HaduAlertDialogData data = createAlertDialogData();
					HaduUtils.showDialog(data);
				} else {
					if (response != null) {
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								ErrorHandleUtils
										.handleFailureResponse(
												activity,
												response);
							}
						});
					}
				}
			}
			
		}
	}

	private HaduAlertDialogData createAlertDialogData() {
		HaduAlertDialogData data = new HaduAlertDialogData();
		data.setActivity(activity);
		// This helper receives the dialog's button clicks.
		data.setListener(this);
		data.setMessage(activity.getResources().getString(
				R.string.profile_pic_updated_successfully));
		data.setTitle(activity.getResources().getString(R.string.success));
		data.setShowCancelButton(false);
		data.setPositiveButtonText(activity.getResources().getString(
				R.string.positive_button_text));
		data.setNegativeButtonText(activity.getResources().getString(
				R.string.negative_button_text));
		// This id is matched in onClickOkButton to finish the activity.
		data.setId(HaduConstants.SHOW_ALERT_AND_FINISH_ACTIVITY);
		return data;
	}

	@Override
	public void onFailure(final HaduHttpResponse response) {
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				HaduUtils.dismissProgressBar();
			}
		});
		
		
		// With a null response only the progress bar is dismissed.
		if (response != null) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					ErrorHandleUtils.handleFailureResponse(
							activity, response
							);
				}
			});

		}
	}

	public void updateProfilePicture() {
		// Shown before the request is built; it is dismissed in onSuccess or onFailure.
		HaduUtils.showProgressBar(activity);
		HaduHttpRequest request = createRequest();
		AsyncWebServiceClient client = AsyncWebServiceClient.getInstance();
		client.executePost(request, this);
	}

	@Override
	public void onClickOkButton(Dialog dialog, int id) {
		if (id == HaduConstants.SHOW_ALERT_AND_FINISH_ACTIVITY) {
			// Finishes the hosting activity once the user acknowledges success; any other id is
			// ignored.
			activity.finish();
			HaduUtils.animateBackScreenTransition(activity);
		}
	}

	@Override
	public void onClickCancelButton(Dialog dialog, int id) {

	}
}
