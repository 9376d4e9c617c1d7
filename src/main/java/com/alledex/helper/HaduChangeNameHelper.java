package com.alledex.helper;

import android.app.Activity;
import android.app.Dialog;

import com.alledex.R;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.fragment.HaduAlertDialogFragment;
import com.alledex.fragment.HaduNameEditFragment;
import com.alledex.model.HaduChangeNameData;
import com.alledex.model.HaduResponse;
import com.alledex.parser.HaduResponseParserDirector;
import com.alledex.util.ErrorHandleUtils;
import com.alledex.util.HaduUtils;
import com.alledex.webservice.WebServiceClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

/**
 * Sends a name change. On success it stores the returned user and closes the screen. It also
 * listens for an alert dialog's OK button, which leads back the same way.
 */
public class HaduChangeNameHelper implements HaduAlertDialogFragment.DialogButtonClickListener {

	private Activity activity;

	public HaduChangeNameHelper(HaduNameEditFragment haduNameEditFragment) {

		// Only the host activity is kept, not the fragment. It is used for the progress bar, the
		// strings and finish().
		activity = haduNameEditFragment.getActivity();
	}

	/*
	 * This method do the actual job of changing hadu name. It makes a call to
	 * webservice and handles the success or failure of that call.
	 */
	public void changeName(HaduChangeNameData changeNameData) {

		HaduUtils.showProgressBar(activity);
		String requestJSON = HaduUtils.generateJSON(changeNameData, false);

		WebServiceClient wsClient = WebServiceClient.getInstance();
		StringEntity entity = HaduUtils.generateStringEntity(requestJSON);

		wsClient.addHeader(WebServiceClient.SESSION_HEADER_KEY, HaduPreferences.getSessionToken());
		wsClient.post(activity,
				activity.getString(R.string.change_name_url), entity,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						// The progress bar closes before the response is handled, so it is gone
						// even when handling finishes the activity.
						HaduUtils.dismissProgressBar();
						processSuccessResponse(statusCode, headers,
								responseBody);
						super.onSuccess(statusCode, headers, responseBody);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						HaduUtils.dismissProgressBar();
						processFailureResponse(statusCode, headers,
								responseBody, error);
						super.onFailure(statusCode, headers, responseBody,
								error);
					}
				}, true);
	}

	/*
	 * This method processes the failure response
	 */
	private void processFailureResponse(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {

		if (responseBody != null) {

			ErrorHandleUtils.handleFailureResponse(activity, responseBody,
					statusCode, HaduConstants.HADU_RESPONSE);

		}

	}

	/*
	 * This method does the processing of a success response.
	 */

	private void processSuccessResponse(int statusCode, Header[] headers,
			byte[] responseBody) {

		if (responseBody != null) {
			HaduResponseParserDirector parserDirector = new HaduResponseParserDirector();
			HaduResponse response = (HaduResponse) parserDirector.parse(
					new String(responseBody), HaduConstants.HADU_RESPONSE);

			// Only status "0" updates the stored user data and leaves the screen. Other statuses
			// keep the user on the edit screen with no message.
			if (response.getStatus().equals(HaduConstants.HADU_SUCCESS_RESPONSE_STATUS)) {
				// update the prefs
				HaduPreferences.setUserData(response.getData().getUser());
				navigateToSettingsPage();
			}

		}

	}

	/*
	 * This method simply navigate to the Hadu Settings tab
	 */
	private void navigateToSettingsPage() {

		// navigate the user to settings page once it is successfully changed
		activity.finish();
		HaduUtils.animateBackScreenTransition(activity);

	}

	@Override
	public void onClickOkButton(Dialog dialog, int id) {

		// The dialog is closed before the activity finishes and the transition runs.
		dialog.cancel();
		navigateToSettingsPage();
	}

	@Override
	public void onClickCancelButton(Dialog dialog, int id) {
		// "Cancel" button functionality won't be here

	}
}
