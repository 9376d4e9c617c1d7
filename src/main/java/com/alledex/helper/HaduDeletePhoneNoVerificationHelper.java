/*
 * Verifies a phone number with the server for the delete-account flow. On a success status, the
 * code from the reply's data is passed to the fragment through
 * onGettingPhoneNoVerificationConfirmation. The request carries the session header. The progress
 * bar is shown before the post and dismissed at the start of both callbacks. Error replies are
 * shown with their status code, and a failure with no reply at all is shown as a network error.
 */
package com.alledex.helper;

import com.alledex.R;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.fragment.HaduVerifyPhoneNoForDeleteAccountFragment;
import com.alledex.log.HaduLog;
import com.alledex.model.HaduPhoneNoVerificationData;
import com.alledex.model.HaduResponse;
import com.alledex.parser.HaduResponseParserDirector;
import com.alledex.util.ErrorHandleUtils;
import com.alledex.util.HaduUtils;
import com.alledex.webservice.WebServiceClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

/*
 * This class is responsible for dealing with business logic of phone no verification for deleting the account
 * */

public class HaduDeletePhoneNoVerificationHelper {

	/**
	 * Supplies the activity, the URL string and the callback. Its getActivity() is read again in
	 * each callback, after the request returns.
	 */
	private HaduVerifyPhoneNoForDeleteAccountFragment deleteAccountFragment;

	public HaduDeletePhoneNoVerificationHelper(
			HaduVerifyPhoneNoForDeleteAccountFragment deleteAccountFragment) {

		this.deleteAccountFragment = deleteAccountFragment;
	}

	/*
	 * This method sends the phone no provided in the UI to the webservice
	 * for verification
	 */

	public void verifyPhoneNo(String phoneNo) {

		HaduUtils.showProgressBar(deleteAccountFragment.getActivity());

		HaduPhoneNoVerificationData verificationData = new HaduPhoneNoVerificationData();
		// The number is sent as passed in; no formatting or checks happen here.
		verificationData.setPhone_number(phoneNo);
		String requestJSON = HaduUtils.generateJSON(verificationData, false);

		StringEntity stringEntity = HaduUtils
				.generateStringEntity(requestJSON);

		WebServiceClient client = WebServiceClient.getInstance();
		client.addHeader(WebServiceClient.SESSION_HEADER_KEY, HaduPreferences.getSessionToken());
		client.post(deleteAccountFragment.getActivity(),
				deleteAccountFragment
						.getString(R.string.verify_phone_no_for_delete_account_url),
				stringEntity, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						HaduUtils.dismissProgressBar();
						processSuccessResponse(statusCode, headers,
								responseBody);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

						HaduUtils.dismissProgressBar();
						processFailureResponse(statusCode, headers,
								responseBody, error);
					}
				}, true);
	}

	/*
	 * This method processes the failure response for the phone no verification call
	 */

	private void processFailureResponse(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {

		if (responseBody != null) {

			ErrorHandleUtils.handleFailureResponse(deleteAccountFragment
					.getActivity(), responseBody, statusCode, HaduConstants.HADU_RESPONSE);

		} else {
			// Unlike an error body, no reply at all (for example a timeout or no connection) gets
			// the generic no-response message.
			ErrorHandleUtils.handleNoResponse(deleteAccountFragment.getActivity());
		}

	}

	/*
	 * This method processes the success response for the phone no verification call
	 */
	private void processSuccessResponse(int statusCode, Header[] headers,
			byte[] responseBody) {

		if (responseBody != null) {
			HaduLog.d(getClass().getName(), new String(responseBody));

			HaduResponseParserDirector parserDirector = new HaduResponseParserDirector();
			HaduResponse response = (HaduResponse) parserDirector.parse(
					new String(responseBody), HaduConstants.HADU_RESPONSE);

			// Any other status does nothing: no callback and no message, and the bar is already
			// dismissed.
			if (response.getStatus().equals(HaduConstants.HADU_SUCCESS_RESPONSE_STATUS)) {
				// The code is taken from the reply's data and handed on unchanged.
				deleteAccountFragment
						.onGettingPhoneNoVerificationConfirmation(response
								.getData().getCode());
			}

		}

	}

}
