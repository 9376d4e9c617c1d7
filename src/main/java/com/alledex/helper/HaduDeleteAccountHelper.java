/*
 * Deletes the user's account on the server by posting a code, then tells the fragment when the
 * server confirms. deleteAccount shows a progress bar and sends the code with the session header.
 * Each callback dismisses the bar first, then hands off to processSuccessResponse or
 * processFailureResponse. Only a success status in the parsed body triggers
 * onGettingSuccessDeleteAccount.
 */
package com.alledex.helper;

import com.alledex.R;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.fragment.HaduDeleteUserFragment;
import com.alledex.log.HaduLog;
import com.alledex.model.HaduDeleteAccountData;
import com.alledex.model.HaduResponse;
import com.alledex.parser.HaduResponseParserDirector;
import com.alledex.util.ErrorHandleUtils;
import com.alledex.util.HaduUtils;
import com.alledex.webservice.WebServiceClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

/*
 * This class is responsible for dealing with business logic of deleting account
 * */

public class HaduDeleteAccountHelper {
	/**
	 * Provides the activity for the progress bar and error display, the URL string, and the
	 * success callback. Its getActivity() is read again when each callback runs.
	 */
	private HaduDeleteUserFragment fragment;

	public HaduDeleteAccountHelper(HaduDeleteUserFragment fragment) {
		this.fragment = fragment;
	}

	/*
	 * This method makes the delete account call to webservice
	 * */

	public void deleteAccount(String code) {

		HaduUtils.showProgressBar(fragment.getActivity());
		HaduDeleteAccountData accountData = new HaduDeleteAccountData();
		// The code is the only field in the request body.
		accountData.setCode(code);

		String requestJSON = HaduUtils.generateJSON(accountData, false);
		StringEntity stringEntity = HaduUtils
				.generateStringEntity(requestJSON);

		WebServiceClient client = WebServiceClient.getInstance();
		client.addHeader(WebServiceClient.SESSION_HEADER_KEY, HaduPreferences.getSessionToken());
		client.post(fragment.getActivity(),
				fragment.getString(R.string.delete_account_url), stringEntity,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						// Dismissed before processing, so the bar is gone before the fragment
						// reacts or an error appears.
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
	 * This method processes the failure response for the delete account call
	 */

	private void processFailureResponse(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {

		// A failure without a body shows no message at all.
		if (responseBody != null) {

			ErrorHandleUtils.handleFailureResponse(fragment.getActivity(),
					responseBody, statusCode, HaduConstants.HADU_RESPONSE);

		}

	}

	/*
	 * This method processes the success response for the delete account call
	 */
	private void processSuccessResponse(int statusCode, Header[] headers,
			byte[] responseBody) {

		if (responseBody != null) {
			HaduLog.d(getClass().getName(), new String(responseBody));

			HaduResponseParserDirector parserDirector = new HaduResponseParserDirector();
			HaduResponse response = (HaduResponse) parserDirector.parse(
					new String(responseBody), HaduConstants.HADU_RESPONSE);

			// A non-success status neither calls the fragment nor shows anything.
			if (response.getStatus().equals(HaduConstants.HADU_SUCCESS_RESPONSE_STATUS)) {
				fragment.onGettingSuccessDeleteAccount();
			}
		}

	}
}
