/*
 * Registers this device's push token with the server. The token and the fixed type "Android" go
 * into a data object, which is serialized to JSON and posted with the saved session token as a
 * header. The reply is only logged: nothing is shown to the user, and no state changes on success
 * or failure.
 */
package com.alledex.helper;

import android.app.Activity;

import com.alledex.R;
import com.alledex.app.HaduPreferences;
import com.alledex.log.HaduLog;
import com.alledex.model.HaduDeviceTokenData;
import com.alledex.util.HaduUtils;
import com.alledex.webservice.WebServiceClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class HaduAddDeviceTokenHelper {
	private static final String DEVICE_TYPE = "Android";
	private Activity activity;

	public HaduAddDeviceTokenHelper(Activity activity) {
		this.activity = activity;
	}

	public void addDeviceToken(String deviceToken) {

		HaduDeviceTokenData deviceTokenData = new HaduDeviceTokenData();
		deviceTokenData.setDevice_token(deviceToken);
		deviceTokenData.setDevice_type(DEVICE_TYPE);

		String requestJSON = HaduUtils.generateJSON(deviceTokenData, false);
		StringEntity stringEntity = HaduUtils
				.generateStringEntity(requestJSON);

		WebServiceClient client = WebServiceClient.getInstance();
		client.addHeader(WebServiceClient.SESSION_HEADER_KEY, HaduPreferences.getSessionToken());
		client.post(activity, activity.getString(R.string.add_device_token_url),
				stringEntity, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {

						// Inside the anonymous handler, getClass() returns the handler's own inner
						// class, so the log tag is that inner class name and not
						// HaduAddDeviceTokenHelper.
						HaduLog.d(getClass().getName(),
								"Add device token response: "
										+ new String(responseBody));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {

						// Only the status code is logged; the failure body and the Throwable are
						// not used.
						HaduLog.d(getClass().getName(),
								"Add device token response: " + statusCode);

					}
				}, true);

	}

}
