/*
 * Sends a phone number to the verification endpoint and reports the server's answer back to
 * HaduVerifyPhoneNoActivity. verifyPhoneNo shows the progress bar and issues an asynchronous GET
 * through WebServiceClient. The anonymous handler forwards to processSuccessResponse or
 * processFailureResponse, and each ends by dismissing the progress bar. A successful HTTP reply is
 * parsed into a HaduResponse, and its status decides which activity callback receives the server's
 * message.
 */
package com.alledex.helper;

import com.alledex.R;
import com.alledex.activitiy.HaduVerifyPhoneNoActivity;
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

public class HaduPhoneNoVerificationHelper {

	/**
	 * Provides the URL string resource and the progress bar context, and receives both result
	 * callbacks.
	 */
	private HaduVerifyPhoneNoActivity activity;
	private static final String KEY_PHONE_NO = "phone_number";
	private WebServiceClient webServiceClient;

	public HaduPhoneNoVerificationHelper(HaduVerifyPhoneNoActivity activity) {
		this.activity = activity;
	}

	public void verifyPhoneNo(String phoneNo) {
		RequestParams params = generateRequestParams(phoneNo);
		HaduUtils.showProgressBar(activity);
		webServiceClient = WebServiceClient.getInstance();
		webServiceClient.get(
				activity.getString(R.string.phone_no_verification_url), params,
				new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						// The helper's own handling runs before the base handler's.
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
		// Any status other than the success constant goes to the failure callback, still with the
		// server's message.
		if (haduResponse.getStatus().equals(HaduConstants.HADU_SUCCESS_RESPONSE_STATUS)) {
			activity.verifyPhoneNoSuccessCallBack(haduResponse.getMessage());
		} else {
			activity.verifyPhoneNofailureCallBack(haduResponse.getMessage());
		}
		// Dismissed after the callback, so the activity's callback runs while the bar is still
		// shown.
		HaduUtils.dismissProgressBar();
	}

	private void processFailureResponse(int statusCode, Header[] headers,
			byte[] response, Throwable error) {
		// With no body, as when no reply arrived, nothing is reported to the user and only the
		// progress bar is dismissed.
		if (response != null) {
			HaduLog.d(getClassName(), new String(response));
			ErrorHandleUtils.handleFailureResponse(activity, response,
					statusCode, HaduConstants.HADU_RESPONSE);
		}
		HaduUtils.dismissProgressBar();
	}

	/**
	 * The value is put under phone_number exactly as given; no encoding happens here.
	 */
	private RequestParams generateRequestParams(String encodedPhoneNo) {
		RequestParams params = new RequestParams();
		params.put(KEY_PHONE_NO, encodedPhoneNo);
		return params;
	}

	private String getClassName() {
		return this.getClass().getName();
	}
}
