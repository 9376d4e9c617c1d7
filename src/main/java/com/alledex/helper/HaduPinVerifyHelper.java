/*
 * Submits a phone number together with the verification code the user entered, and passes the
 * verified data to HaduSMSConfirmationActivity. verifyPin shows the progress bar and sends both
 * values as GET parameters through WebServiceClient. The handler routes the reply to
 * processSuccessResponse or processFailureResponse.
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

public class HaduPinVerifyHelper {

	private HaduSMSConfirmationActivity activity;
	private static final String KEY_PHONE_NO = "phone_number";
	/**
	 * Parameter name for the code the user entered, sent beside phone_number.
	 */
	private static final String KEY_CODE = "verification_code";
	private WebServiceClient webServiceClient;

	public HaduPinVerifyHelper(HaduSMSConfirmationActivity activity) {
		this.activity = activity;
	}

	/**
	 * On failure, and on a reply with an error status, the progress bar is dismissed in this class;
	 * the success path does not dismiss it here.
	 */
	public void verifyPin(String phoneNo, String pin) {
		RequestParams params = generateRequestParams(phoneNo, pin);
		HaduUtils.showProgressBar(activity);
		webServiceClient = WebServiceClient.getInstance();
		webServiceClient.get(
				activity.getString(R.string.pin_verify_url),
				params, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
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
		// Status "0" passes the response data to the activity; any other status carries the
		// server's error, shown as that of a 4xx reply is.
		if (haduResponse.getStatus().equals(HaduConstants.HADU_SUCCESS_RESPONSE_STATUS)) {
			// The callback receives getData() rather than the message, unlike the status handling
			// in the other verification helpers.
			activity.pinVerificationSuccessCallBack(haduResponse.getData());
		} else {
			// The bar is dismissed before the error is handled, the reverse of the order used in
			// processFailureResponse.
			HaduUtils.dismissProgressBar();
			// The raw bytes are passed rather than the parsed HaduResponse, so ErrorHandleUtils
			// reads the body itself; 400 is fixed whatever the real HTTP status was.
			ErrorHandleUtils.handleFailureResponse(activity, response, 400, HaduConstants.HADU_RESPONSE);
		}
	}

	private void processFailureResponse(int statusCode, Header[] headers,
			byte[] response, Throwable error) {
		// Unlike the other helpers, the failure body is not logged here.
		if (response != null) {
			ErrorHandleUtils.handleFailureResponse(activity, response,
					statusCode, HaduConstants.HADU_RESPONSE);
		}
		HaduUtils.dismissProgressBar();
	}

	/**
	 * Both values go into the request exactly as given.
	 */
	private RequestParams generateRequestParams(String encodedPhoneNo, String pin) {
		RequestParams params = new RequestParams();
		params.put(KEY_PHONE_NO, encodedPhoneNo);
		params.put(KEY_CODE, pin);
		return params;
	}

	private String getClassName() {
		return this.getClass().getName();
	}
}
