/*
 * Asks the server to send the verification code to a phone number again, on behalf of
 * HaduSMSConfirmationActivity. resendPinNumber shows the progress bar and issues an asynchronous
 * GET to the resend URL with the number as its only parameter. The handler routes the reply to
 * processSuccessResponse or processFailureResponse, and both end by dismissing the progress bar.
 */
package com.alledex.helper;

import com.alledex.R;
import com.alledex.activitiy.HaduSMSConfirmationActivity;
import com.alledex.app.HaduConstants;
import com.alledex.log.HaduLog;
import com.alledex.model.HaduResponse;
import com.alledex.parser.HaduResponseParserDirector;
import com.alledex.util.ErrorHandleUtils;
import com.alledex.util.HaduUtils;
import com.alledex.webservice.WebServiceClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

public class HaduPinResendHelper {

	private HaduSMSConfirmationActivity activity;
	private static final String KEY_PHONE_NO = "phone_number";
	private WebServiceClient webServiceClient;

	public HaduPinResendHelper(HaduSMSConfirmationActivity activity) {
		this.activity = activity;
	}

	/**
	 * phoneNo is sent unchanged as the phone_number query parameter.
	 */
	public void resendPinNumber(String phoneNo) {
		RequestParams params = generateRequestParams(phoneNo);
		HaduUtils.showProgressBar(activity);
		webServiceClient = WebServiceClient.getInstance();
		webServiceClient.get(
				activity.getString(R.string.resend_verification_code_url),
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						// The helper's handling runs first, then the base handler's.
						processSuccessResponse(statusCode, headers, response);
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable error) {
						processFailureResponse(statusCode, headers, response,
								error);
						super.onFailure(statusCode, headers, response, error);
					}

				},

				true, activity);
	}

	private void processSuccessResponse(int statusCode, Header[] headers,
			byte[] response) {
		HaduLog.d(getClassName(), new String(response));
		HaduResponseParserDirector parserDirector = new HaduResponseParserDirector();
		HaduResponse haduResponse = (HaduResponse) parserDirector.parse(
				new String(response), HaduConstants.HADU_RESPONSE);
		// Only a success status reaches the activity; a reply with any other status is logged and
		// the bar dismissed, with no message shown to the user.
		if (haduResponse.getStatus().equals(HaduConstants.HADU_SUCCESS_RESPONSE_STATUS)) {
			activity.resendPinCallBack(haduResponse.getMessage());
		}
		HaduUtils.dismissProgressBar();
	}

	private void processFailureResponse(int statusCode, Header[] headers,
			byte[] response, Throwable error) {
		// Without a response body only the progress bar is dismissed; with one, ErrorHandleUtils
		// receives the raw bytes and the real status code.
		if (response != null) {
			HaduLog.d(getClassName(), new String(response));
			ErrorHandleUtils.handleFailureResponse(activity, response,
					statusCode, HaduConstants.HADU_RESPONSE);
		}
		HaduUtils.dismissProgressBar();
	}

	private RequestParams generateRequestParams(String encodedPhoneNo) {
		RequestParams params = new RequestParams();
		params.put(KEY_PHONE_NO, encodedPhoneNo);
		return params;
	}

	private String getClassName() {
		return this.getClass().getName();
	}
}
