/*
 * Blocks or unblocks another user from the conversation screen. Each public method shows a
 * progress bar and posts the same one-field JSON body, built by getData, to its own URL with the
 * session header. The async callbacks then parse the reply, tell the activity and show an info
 * dialog on a success status, and dismiss the progress bar in every branch. Server and network
 * failures are passed to ErrorHandleUtils.
 */
package com.alledex.helper;

import com.alledex.R;
import com.alledex.activitiy.HaduConversationActivity;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.log.HaduLog;
import com.alledex.model.HaduAlertDialogData;
import com.alledex.model.HaduBlockUnblockData;
import com.alledex.model.HaduResponse;
import com.alledex.parser.HaduResponseParserDirector;
import com.alledex.util.ErrorHandleUtils;
import com.alledex.util.HaduUtils;
import com.alledex.webservice.WebServiceClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

/*
 * This class takes responsibility for BLOCKING and UNBLOCKING a hadu user.
 * */
public class HaduBlockingUnblockingHelper {
	/**
	 * The callbacks run after post returns and use this activity for onBlockUser or onUnblockUser.
	 * It also supplies the URLs, the strings and the host for the dialog.
	 */
	private HaduConversationActivity activity;

	public HaduBlockingUnblockingHelper(HaduConversationActivity activity) {
		this.activity = activity;
	}

	public void blockUser(final String userName) {

		HaduUtils.showProgressBar(activity);

		// create the request string for web service call
		String requestJSON = HaduUtils.generateJSON(getData(userName), false);

		// generate httpentity from json string
		StringEntity stringEntity = HaduUtils
				.generateStringEntity(requestJSON);

		WebServiceClient client = WebServiceClient.getInstance();
		client.addHeader(WebServiceClient.SESSION_HEADER_KEY, HaduPreferences.getSessionToken());
		client.post(activity, activity.getString(R.string.block_user_url),
				stringEntity, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						// Logged on every HTTP success before the body's status is checked, so
						// this line also appears when the body reports a non-success status.
						HaduLog.d(getClassName(), "User " + userName
								+ " has been successfully blocked!!!");
						HaduResponseParserDirector parserDirector = new HaduResponseParserDirector();
						HaduResponse response = (HaduResponse) parserDirector
								.parse(new String(responseBody), HaduConstants.HADU_RESPONSE);

						// Status "0" marks success. Only then is the activity told and the info
						// dialog shown. Any other status carries the server's error, shown as that
						// of a 4xx reply is.
						if (response.getStatus().equals(HaduConstants.HADU_SUCCESS_RESPONSE_STATUS)) {
							activity.onBlockUser();
							HaduUtils
									.showDialog(createAlertDialogData(
											activity.getString(R.string.block_success),
											userName));

						} else {
							ErrorHandleUtils.handleFailureResponse(activity,
									responseBody, 400, HaduConstants.HADU_RESPONSE);
						}

						// Runs after both branches, so the bar comes down whether or not the
						// status was success.
						HaduUtils.dismissProgressBar();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

						// A failure with no response body, such as a timeout, is shown as a
						// network error.
						if (responseBody != null) {
							ErrorHandleUtils.handleFailureResponse(activity,
									responseBody, statusCode, HaduConstants.HADU_RESPONSE);
						} else {
							ErrorHandleUtils.handleNoResponse(activity);
						}

						HaduUtils.dismissProgressBar();
					}
				}, true);
	}

	/*
	 * Method to unblock a user.
	 * */

	public void unblockUser(final String userName) {

		// Follows blockUser step for step; only the URL, the activity callback and the success
		// message differ.
		HaduUtils.showProgressBar(activity);

		// create the request string for web service call
		String requestJSON = HaduUtils.generateJSON(getData(userName), false);

		// generate httpentity from json string
		StringEntity stringEntity = HaduUtils
				.generateStringEntity(requestJSON);

		WebServiceClient client = WebServiceClient.getInstance();
		client.addHeader(WebServiceClient.SESSION_HEADER_KEY, HaduPreferences.getSessionToken());
		client.post(activity, activity.getString(R.string.unblock_user_url),
				stringEntity, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						HaduLog.d(getClassName(), "User " + userName
								+ " has been successfully unblocked!!!");
						HaduResponseParserDirector parserDirector = new HaduResponseParserDirector();
						HaduResponse response = (HaduResponse) parserDirector
								.parse(new String(responseBody), HaduConstants.HADU_RESPONSE);

						// Same status test as in blockUser. Here onUnblockUser runs before the
						// dialog, and a non-success status goes to ErrorHandleUtils with a fixed
						// 400.
						if (response.getStatus().equals(HaduConstants.HADU_SUCCESS_RESPONSE_STATUS)) {
							activity.onUnblockUser();
							HaduUtils
									.showDialog(createAlertDialogData(
											activity.getString(R.string.unblock_success),
											userName));
						} else {
							ErrorHandleUtils.handleFailureResponse(activity,
									responseBody, 400, HaduConstants.HADU_RESPONSE);
						}

						HaduUtils.dismissProgressBar();
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

						// As in blockUser, a reply with a body is shown with its real status code;
						// otherwise the generic no-response error is shown.
						if (responseBody != null) {
							ErrorHandleUtils.handleFailureResponse(activity,
									responseBody, statusCode, HaduConstants.HADU_RESPONSE);
						} else {
							ErrorHandleUtils.handleNoResponse(activity);
						}

						HaduUtils.dismissProgressBar();
					}
				}, true);
	}

	/**
	 * Both block and unblock send this body. Only the user field is set, so the target is named by
	 * userName alone.
	 */
	private HaduBlockUnblockData getData(final String userName) {
		HaduBlockUnblockData data = new HaduBlockUnblockData();
		data.setUser(userName);

		return data;
	}

	/*
	 * This method creates the data for the info dialog shown after a user
	 * has been blocked or unblocked.
	 * */

	private HaduAlertDialogData createAlertDialogData(String messageFormat,
			String userName) {

		// messageFormat is a format string that takes the user name. With a hypothetical "%s was
		// blocked" and userName "u1", the message reads "u1 was blocked". The id INFORMATION_ALERT
		// and setShowCancelButton(false) configure it as an information alert with no cancel
		// button.
		HaduAlertDialogData dialogData = new HaduAlertDialogData();
		dialogData.setActivity(activity);
		dialogData.setMessage(String.format(messageFormat, userName));
		dialogData.setTitle(activity.getString(R.string.info_heading));
		dialogData.setShowCancelButton(false);
		dialogData.setPositiveButtonText(activity
				.getString(R.string.positive_button_text));
		dialogData.setNegativeButtonText(activity
				.getString(R.string.negative_button_text));
		dialogData.setId(HaduConstants.INFORMATION_ALERT);

		return dialogData;
	}

	/**
	 * Called from inside the anonymous handlers, where a bare getClass() would name the inner
	 * class. This returns the helper's own class name for log tags.
	 */
	private String getClassName() {
		return getClass().getName();
	}
}
