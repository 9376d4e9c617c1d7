package com.alledex.helper;

import android.app.Activity;

import com.alledex.R;
import com.alledex.activitiy.HaduUserSearchActivity;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.log.HaduLog;
import com.alledex.model.HaduSearchResponse;
import com.alledex.parser.HaduResponseParserDirector;
import com.alledex.util.ErrorHandleUtils;
import com.alledex.webservice.WebServiceClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

/**
 * Runs paged user searches by name or by username; results reach the screen only when the activity
 * is a HaduUserSearchActivity.
 */
public class HaduUserSearchActivityHelper {

	private Activity activity;
	/**
	 * Created lazily in createClientAndParams, so that call has to come before any use of this
	 * field.
	 */
	private WebServiceClient webServiceClient;

	/**
	 * The maximum limit for user search
	 */

	public static final int USER_SEARCH_LIMIT = 10;

	/**
	 * Default page from where search should start
	 */

	public static final int DEFAULT_INITIAL_PAGE = 0;

	public HaduUserSearchActivityHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Makes the HTTP request to search users by name
	 * 
	 * @param searchString
	 *            The string to be searched
	 * @param searchPageIndex
	 *            The page to be fetched
	 * @param timestamp
	 *            The timestamp of the previously received data
	 */

	public void searchUserWithName(final String searchString, int searchPageIndex,
			long timestamp) {
		HaduLog.e(getClassName(), "searchPageIndex == " + searchPageIndex);
		// Must run before the get below: it creates the client and sets the session header.
		RequestParams params = createClientAndParams(searchString,
				searchPageIndex, timestamp);
		webServiceClient.get(
				activity.getString(R.string.search_user_url), params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						processSuccessResponse(statusCode, headers,
								responseBody, searchString);
						super.onSuccess(statusCode, headers, responseBody);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						processFailureResponse(statusCode, headers,
								responseBody, error);
						super.onFailure(statusCode, headers, responseBody,
								error);
					}

				}, false, activity);
	}

	/**
	 * Makes the HTTP request to search users by username
	 * 
	 * @param searchString
	 *            The string to be searched
	 * @param searchPageIndex
	 *            The page to be fetched
	 * @param timstamp
	 *            The timestamp of the previously received data
	 */

	public void searchUserwithUserid(final String searchString, int searchPageIndex,
			long timstamp) {
		RequestParams params = createClientAndParams(searchString,
				searchPageIndex, timstamp);
		webServiceClient.get(
				activity.getString(R.string.search_username_url), params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						processSuccessResponse(statusCode, headers,
								responseBody, searchString);
						super.onSuccess(statusCode, headers, responseBody);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						processFailureResponse(statusCode, headers,
								responseBody, error);
						super.onFailure(statusCode, headers, responseBody,
								error);
					}

				}, false, activity);
	}

	/**
	 * This call is responsible for generating the Request Parameters along with
	 * Session Token in header
	 * 
	 * @param searchString
	 *            >> The String that is to be searched for
	 * @param timestamp
	 *            >> The timestamp of the previously received data, in case of
	 *            the 1st time call the initial call should be 0.
	 * @return RequestParams >> params to be sent along with the Http request
	 */

	private RequestParams createClientAndParams(String searchString,
			int searchPageIndex, long searchTimestamp) {
		// The header is set again on every request so the current session token is always sent.
		if (webServiceClient == null) {
			webServiceClient = WebServiceClient.getInstance();
		}
		webServiceClient.addHeader(
				WebServiceClient.SESSION_HEADER_KEY,
				HaduPreferences.getSessionToken());
		RequestParams params = new RequestParams();
		params.put("query", searchString);
		// The page size is fixed at 10; the page index is passed through, with 0 as the first
		// page.
		params.put("limit",
				USER_SEARCH_LIMIT + "");
		params.put("page",
				searchPageIndex + "");
		// The timestamp is left out when it is 0 or negative, so a first request carries none.
		if (searchTimestamp > 0) {
			params.put("timestamp",
					searchTimestamp + "");
		}
		HaduLog.e(getClassName(), "searchTimestamp==" + searchTimestamp);
		return params;
	}

	/**
	 * This will return the Parsed Search Response
	 * 
	 * @param responseBody
	 *            >> The responseBody received from the
	 *            AsyncHttpResponsehandler
	 */

	private void processSuccessResponse(int statusCode, Header[] headers,
			byte[] responseBody, String searchString) {
		if (responseBody != null) {
			HaduResponseParserDirector parserDirector = new HaduResponseParserDirector();
			String response = new String(responseBody);
			HaduSearchResponse haduSearchResponse = (HaduSearchResponse) parserDirector
					.parse(response, HaduConstants.HADU_SEARCH_RESPONSE);
			// Only status "0" delivers results; any other status is dropped without notice.
			if (haduSearchResponse.getStatus().equalsIgnoreCase(HaduConstants.HADU_SUCCESS_RESPONSE_STATUS)) {
				// The constructor takes any Activity, so the callback needs this type check.
				if (activity instanceof HaduUserSearchActivity) {
					((HaduUserSearchActivity) activity).onUserSearchCompleted(
							haduSearchResponse.getData().getUsersList(),
							haduSearchResponse.getData().getTimestamp(), searchString);
				}
			}
		}
	}

	private void processFailureResponse(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {
		if (responseBody != null) {
			// Errors are shown only for a non-empty body; a failure with no body shows nothing.
			if (responseBody != null && responseBody.length > 0) {
				ErrorHandleUtils.handleFailureResponse(activity, responseBody,
						statusCode, HaduConstants.HADU_SEARCH_RESPONSE);
			}
		}
	}

	private String getClassName() {
		return getClass().getName();
	}

}
