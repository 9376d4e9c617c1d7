package com.alledex.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;

import com.alledex.R;
import com.alledex.activitiy.HaduSMSConfirmationActivity;
import com.alledex.activitiy.HaduSignUpActivity;
import com.alledex.activitiy.HaduVerifyPhoneNoActivity;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.fragment.HaduAlertDialogFragment;
import com.alledex.log.HaduLog;
import com.alledex.model.HaduAlertDialogData;
import com.alledex.model.HaduBaseResponse;
import com.alledex.model.HaduResponse;
import com.alledex.parser.HaduResponseParserDirector;
import com.alledex.socketimpl.HaduWebSocketConnection;
import com.alledex.webservice.HaduHttpResponse;

/**
 * This class is used to handle the failure response in the application.
 */
public class ErrorHandleUtils {
	/**
	 * Holds the activity from the latest handleFailureResponse call; the shared listener finishes
	 * or restarts from it, so a newer failure retargets dialogs already on screen.
	 */
	private static Activity activity;
	/**
	 * Compared with equals against the parsed status string, so "3" matches but " 3" or 3 as a
	 * number does not.
	 */
	private static final String SESSION_TIMEOUT_STATUS_CODE = "3";
	private static final String VERIFICATION_CODE_EXPIRED = "6";

	/**
	 * One listener serves every dialog built here. For the OK button, id 0 dismisses, 1 finishes
	 * the activity and 2 ends the session; other ids do nothing.
	 */
	static HaduAlertDialogFragment.DialogButtonClickListener listener = new HaduAlertDialogFragment.DialogButtonClickListener() {
		@Override
		public void onClickOkButton(Dialog dialog, int id) {
			switch (id) {
			case HaduConstants.INFORMATION_ALERT:
				dialog.dismiss();
				break;
			case HaduConstants.SHOW_ALERT_AND_FINISH_ACTIVITY:
				activity.finish();
				break;

			case HaduConstants.SHOW_ALERT_AND_LOGOUT:
				// Session expired: clear the stored session and restart phone verification
				HaduPreferences.setSessionToken(null);
				HaduPreferences.setWebSocketUID(null);
				HaduPreferences.setSignUpCompleted(false);
				HaduWebSocketConnection.getInstance().disconnect();
				HaduPreferences.setMessageDraftData(null);
				HaduUtils.writeSearchListToFile(activity, null, "");
				Intent openVerifyPhoneNoActivity = new Intent(activity,
						HaduVerifyPhoneNoActivity.class);
				// NEW_TASK with CLEAR_TASK removes every activity in the task, so Back cannot
				// return to screens of the expired session.
				openVerifyPhoneNoActivity
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TASK);
				activity.startActivity(openVerifyPhoneNoActivity);
				break;

			default:
				break;
			}

		}

		@Override
		public void onClickCancelButton(Dialog dialog, int id) {
		}
	};

	/**
	 * This method is used to handle the failure response codes in
	 * application.This method will check the response code and if response code
	 * matches the corresponding error message will be displayed in ui
	 * 
	 * @param context
	 *            activity in which the error is displayed.
	 * @param errorResponse
	 *            raw body of the failure response.
	 * @param statusCode
	 *            HTTP status code of the response.
	 * @param responseType
	 *            type used to parse the response body.
	 */
	public static void handleFailureResponse(Context context,
			byte[] errorResponse, int statusCode, int responseType) {
		// Throws ClassCastException if context is not an Activity.
		activity = (Activity) context;
		// Throws NullPointerException on a null body; bytes are decoded with the platform default
		// charset.
		HaduLog.e(getClassName(), "Failure response code: " + statusCode
				+ " Response message: " + new String(errorResponse));
		// Only 4xx bodies are parsed. 5xx shows a generic message, and codes below 400 show
		// nothing.
		if (statusCode >= 400
				&& statusCode < 500) {
			HaduResponseParserDirector parser = new HaduResponseParserDirector();
			HaduBaseResponse failureResponse = (HaduBaseResponse)parser.parse(new String(errorResponse), responseType);
			// An unparseable body leaves the user with no dialog.
			if (failureResponse != null) {
				if (failureResponse.getStatus().equals(
						SESSION_TIMEOUT_STATUS_CODE)) {
					HaduAlertDialogData haduAlertDialogData = createAlertDialogData(
							failureResponse.getMessage(),
							HaduConstants.SHOW_ALERT_AND_LOGOUT,
							(Activity) context);
					HaduUtils.showDialog(haduAlertDialogData,false);
				} else if (failureResponse.getStatus().equals(
						VERIFICATION_CODE_EXPIRED)) {
					// An expired verification code is reported only on the SMS confirmation screen
					// and ignored elsewhere.
					if (activity instanceof HaduSMSConfirmationActivity) {
						((HaduSMSConfirmationActivity) activity)
								.resendPinFailureCallBack(failureResponse);
					}
				} else {
					HaduAlertDialogData haduAlertDialogData = createAlertDialogData(
							failureResponse.getMessage(),
							HaduConstants.INFORMATION_ALERT,
							(Activity) context);
					HaduUtils.showDialog(haduAlertDialogData);
				}
			}
		} else if (statusCode >= 500) {
			HaduAlertDialogData haduAlertDialogData = createAlertDialogData(
					context.getString(R.string.internal_server_error),
					HaduConstants.INFORMATION_ALERT, (Activity) context);
			HaduUtils.showDialog(haduAlertDialogData);
		}
	}

	/**
	 * Reports a request that got no reply at all, such as a timeout, as the network error.
	 */
	public static void handleNoResponse(Context context) {
		HaduHttpResponse noResponse = new HaduHttpResponse();
		noResponse.setErrorType(HaduConstants.NETWORK_ERROR);
		handleFailureResponse(context, noResponse);
	}

	/**
	 * This method is used to handle the failure response codes in
	 * application.This method will check the response code and if response code
	 * matches the corresponding error message will be displayed in ui
	 * 
	 * @param context
	 *            activity in which the error is displayed.
	 * @param response
	 *            Object holding all the data about the response.
	 */
	public static void handleFailureResponse(Context context,
			HaduHttpResponse response) {
		activity = (Activity) context;
		String error_type = response.getErrorType();
		// A non-empty body takes priority over the error type and is always parsed with response
		// type 1.
		if (response.getResponse() != null
				&& !response.getResponse().equalsIgnoreCase("")) {
			HaduResponseParserDirector parser = new HaduResponseParserDirector();
			HaduResponse failureResponse = (HaduResponse) parser.parse(
					response.getResponse(), HaduConstants.HADU_RESPONSE);
			// An unparseable body leaves the user with no dialog, as in the other overload.
			if (failureResponse == null) {
				return;
			}
			if (failureResponse.getStatus().equals(SESSION_TIMEOUT_STATUS_CODE)) {
				HaduAlertDialogData haduAlertDialogData = createAlertDialogData(
						failureResponse.getMessage(),
						HaduConstants.SHOW_ALERT_AND_LOGOUT,
						(Activity) context);
				HaduUtils.showDialog(haduAlertDialogData);
			} else if (activity instanceof HaduSignUpActivity) {
				HaduAlertDialogData haduAlertDialogData = createAlertDialogData(
						failureResponse.getMessage(),
						HaduConstants.INFORMATION_ALERT,
						(Activity) context);
				HaduUtils.showDialog(haduAlertDialogData);
			} else {
				HaduAlertDialogData haduAlertDialogData = createAlertDialogData(
						failureResponse.getMessage(),
						HaduConstants.SHOW_ALERT_AND_FINISH_ACTIVITY,
						(Activity) context);
				HaduUtils.showDialog(haduAlertDialogData);

			}
		} else if ((error_type != null)
				&& error_type.equalsIgnoreCase(HaduConstants.NETWORK_ERROR)) {
			HaduAlertDialogData haduAlertDialogData = createAlertDialogData(
					context.getString(R.string.network_error),
					HaduConstants.INFORMATION_ALERT, (Activity) context);
			HaduUtils.showDialog(haduAlertDialogData);

		} else {
			// Any other failure with an empty body finishes the activity on OK.
			HaduAlertDialogData haduAlertDialogData = createAlertDialogData(
					context.getString(R.string.internal_server_error),
					HaduConstants.SHOW_ALERT_AND_FINISH_ACTIVITY, (Activity) context);
			HaduUtils.showDialog(haduAlertDialogData);
		}
	}

	/**
	 * Create the {@link HaduAlertDialogData}.
	 * 
	 * @param msg
	 *            message that needs to be displayed in the dialog
	 * @param id
	 *            unique id. On the basis of this id the dialog is dismissed,
	 *            the current {@link Activity} is finished or the user is
	 *            logged out.
	 * @param activity
	 *            activity context from where dialog box is going to be shown
	 * @return the dialog data
	 */
	private static HaduAlertDialogData createAlertDialogData(String msg, int id,
			Activity activity) {
		HaduAlertDialogData haduAlertDialogData = new HaduAlertDialogData();
		haduAlertDialogData.setActivity(activity);
		haduAlertDialogData.setListener(listener);
		haduAlertDialogData.setMessage(msg);
		haduAlertDialogData.setTitle(activity.getResources().getString(
				R.string.error_heading));
		haduAlertDialogData.setShowCancelButton(false);
		haduAlertDialogData.setPositiveButtonText(activity.getResources()
				.getString(R.string.positive_button_text));
		haduAlertDialogData.setNegativeButtonText(activity.getResources()
				.getString(R.string.negative_button_text));
		haduAlertDialogData.setId(id);
		return haduAlertDialogData;
	}

	private static String getClassName() {
		return ErrorHandleUtils.class.getName();
	}
}
