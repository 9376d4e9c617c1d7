/*
 * Fetches the web-socket endpoint for the session and reports the result to the connection handler
 * given at construction. A parsed success status stores the endpoint in preferences and passes it
 * to connectionCallBackSuccess. Every other outcome ends in connectionCallBackFailure: no body, a
 * null parse result, another status, or a transport failure.
 */
package com.alledex.helper;

import com.alledex.R;
import com.alledex.app.HaduApp;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.model.HaduResponse;
import com.alledex.parser.HaduResponseParserDirector;
import com.alledex.socketintf.HaduSocketConnectionHandler;
import com.alledex.util.ErrorHandleUtils;
import com.alledex.webservice.WebServiceClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

public class HaduWebSocketHelper {
	private HaduSocketConnectionHandler mSocketConnectionHandler;
	public HaduWebSocketHelper(HaduSocketConnectionHandler handler) {
		this.mSocketConnectionHandler = handler;
	}
	
	/**
	 * Create the Get Web SocketToken Request
	 */
	public void getWebSocketToken() {

		// The session token goes on the shared client as a header before the request is sent. The
		// request has no parameters.
		WebServiceClient serviceClient = WebServiceClient.getInstance();
		serviceClient
				.addHeader(
						WebServiceClient.SESSION_HEADER_KEY,
						HaduPreferences
								.getSessionToken());
		serviceClient.get(
				HaduApp.getSharedContext().getString(
						R.string.ws_token_url), null,
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode,
							Header[] headers, byte[] responseBody) {
						if (responseBody != null) {
							HaduResponseParserDirector parserDirector = new HaduResponseParserDirector();
							String response = new String(responseBody);
							HaduResponse haduResponse = (HaduResponse) parserDirector
									.parse(response, HaduConstants.HADU_RESPONSE);
							// Only status "0" stores the endpoint and notifies the handler of
							// success; any other status, like no body, is a failure.
							if (haduResponse != null && haduResponse.getStatus().equals(HaduConstants.HADU_SUCCESS_RESPONSE_STATUS)) {
								// Store the endpoint and hand it to the connection handler.
								HaduPreferences
										.setWebSocketUID(haduResponse
												.getData()
												.getWebSocketEndPoint());
								// The endpoint is saved before the handler is notified, so the
								// stored value is already set when the handler starts connecting.
								mSocketConnectionHandler
										.connectionCallBackSuccess(haduResponse
												.getData()
												.getWebSocketEndPoint());
							} else {
								mSocketConnectionHandler.connectionCallBackFailure();
							}
						} else {
							mSocketConnectionHandler.connectionCallBackFailure();
						}
						super.onSuccess(statusCode, headers,
								responseBody);
					}

					@Override
					public void onFailure(int statusCode,
							Header[] headers, byte[] responseBody,
							Throwable error) {
						// The handler hears of the failure first. The error is then shown against
						// the application's current activity, and only when a body came back.
						mSocketConnectionHandler
								.connectionCallBackFailure();
						if (responseBody != null) {
							ErrorHandleUtils.handleFailureResponse(
									HaduApp.getSharedApplication()
											.getCurrentActivity(),
									responseBody, statusCode, HaduConstants.HADU_RESPONSE);
						}
						super.onFailure(statusCode, headers,
								responseBody, error);
					}
				}, true, HaduApp
						.getSharedApplication().getCurrentActivity());
	}
	
	private String getClassName(){
		return getClass().getName();
	}
}
