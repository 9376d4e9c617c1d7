/*
 * Sends a list of phone numbers to the server and reports back which of them belong to app users.
 * checkForHaduUsers serializes the list and posts it with the session header, and the callbacks
 * route the reply. On a success status, the sync time is saved and the listener receives the user
 * list. On HTTP failure, the progress bar is dismissed and any error body is shown.
 */
package com.alledex.helper;

import android.app.Activity;

import com.alledex.R;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.listener.HaduContactSyncListener;
import com.alledex.log.HaduLog;
import com.alledex.model.HaduContactListData;
import com.alledex.model.HaduResponse;
import com.alledex.model.HaduUser;
import com.alledex.parser.HaduResponseParserDirector;
import com.alledex.util.ErrorHandleUtils;
import com.alledex.util.HaduUtils;
import com.alledex.webservice.WebServiceClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

/*
 * This class handle the business logic of sync the phone contacts with webservice
 * 
 * */

public class HaduContactSyncHelper {

	private Activity activity;
	/**
	 * Receives the matched users through contactSyncCallBack, which is called only when the
	 * reply's status is success.
	 */
	private HaduContactSyncListener listener;

	public HaduContactSyncHelper(Activity activity,
			HaduContactSyncListener listener) {

		this.activity = activity;
		this.listener = listener;
	}

	/*
	 * This method calls the web service to obtain hadu users from a list of
	 * phone contacts
	 * */

	public void checkForHaduUsers(List<String> phoneNos) {

		HaduContactListData contactListData = new HaduContactListData();
		contactListData.setContact_list(phoneNos);

		// The list is sent as given; no filtering or deduplication happens here.
		String requestJSON = HaduUtils.generateJSON(contactListData, true);
		HaduLog.d(getClass().getName(), "Phone Contacts: " + requestJSON);

		WebServiceClient wsClient = WebServiceClient.getInstance();
		// generate stringentity from the json representation of the contact list

		StringEntity sEntity = HaduUtils.generateStringEntity(requestJSON);
		wsClient.addHeader(WebServiceClient.SESSION_HEADER_KEY, HaduPreferences.getSessionToken());

		wsClient.post(activity, activity.getString(R.string.sync_contacts_url),
				sEntity, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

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
	 * This method processes the failure response for the contact sync call
	 */

	private void processFailureResponse(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {

		// A failure without a body (no reply at all) shows nothing and does not call the listener.
		if (responseBody != null) {

			ErrorHandleUtils.handleFailureResponse(activity, responseBody,
					statusCode, HaduConstants.HADU_RESPONSE);

		}

	}

	/*
	 * This method processes the success response for the contact sync call
	 */
	private void processSuccessResponse(int statusCode, Header[] headers,
			byte[] responseBody) {

		if (responseBody != null) {
			// Logs the raw reply; the same bytes are parsed again just below.
			HaduLog.d(getClass().getName(), new String(responseBody));

			HaduResponseParserDirector parserDirector = new HaduResponseParserDirector();
			HaduResponse response = (HaduResponse) parserDirector.parse(
					new String(responseBody), HaduConstants.HADU_RESPONSE);

			// Any other status is dropped silently, with no timestamp and no callback. The
			// timestamp is written before the callback, so a listener that reads it already sees
			// the new last-sync time.
			if (response.getStatus().equals(HaduConstants.HADU_SUCCESS_RESPONSE_STATUS)) {
				List<HaduUser> haduUsers = response.getData().getContacts();
				HaduPreferences
						.setContactLastSyncTimeStamp(new Date());
				listener.contactSyncCallBack(haduUsers);
			}

		}

	}

}
