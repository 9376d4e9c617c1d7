/*
 * Runs the sign-up screen's server calls. signUp builds a multipart request from the username,
 * name, device token and an optional picture file, posts it asynchronously with the session token,
 * and receives the outcome through the ApiListener callbacks. On a success status it saves the
 * returned user and web-socket endpoint, clears stored messages and contacts, and tells the
 * activity. On any other status it dismisses the progress bar and shows the error. A separate GET
 * checks whether a username is free, and updateUi marks the username field with a tick or a cross
 * for both flows.
 */
package com.alledex.helper;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.EditText;

import com.alledex.R;
import com.alledex.activitiy.HaduSignUpActivity;
import com.alledex.app.HaduConstants;
import com.alledex.app.HaduPreferences;
import com.alledex.db.HaduMessageTableHelper;
import com.alledex.db.HaduUserTableHelper;
import com.alledex.fragment.HaduProfilePictureChooserFragment;
import com.alledex.log.HaduLog;
import com.alledex.model.HaduResponse;
import com.alledex.model.HaduVerifyUserNameData;
import com.alledex.parser.HaduResponseParserDirector;
import com.alledex.util.AnimUtils;
import com.alledex.util.ErrorHandleUtils;
import com.alledex.util.HaduImageUtils;
import com.alledex.util.HaduUtils;
import com.alledex.webservice.ApiListener;
import com.alledex.webservice.AsyncWebServiceClient;
import com.alledex.webservice.HaduHttpRequest;
import com.alledex.webservice.HaduHttpResponse;
import com.alledex.webservice.WebServiceClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class HaduSignUpActivityHelper implements ApiListener {
	private HaduSignUpActivity activity;
	private static final String IMAGE = "image";
	private static final String KEY_USER_NAME = "username";
	private static final String DEVICE = "Android";
	private static final String NAME = "name";
	private static final String DEVICE_TYPE = "device_type";
	private static final String DEVICE_TOKEN = "device_token";
	private static final String USERNAME = "username";

	public HaduSignUpActivityHelper(HaduSignUpActivity activity) {
		this.activity = activity;
	}

	/**
	 * Shows the progress bar first; this helper is passed as the listener, so the result arrives
	 * later in onSuccess or onFailure.
	 */
	public void signUp(String userName, String name, String deviceToken) {
		HaduUtils.showProgressBar(activity);
		HaduHttpRequest request = createRequest(userName, name, deviceToken);
		request.setHeader(HaduPreferences.getSessionToken());
		AsyncWebServiceClient client = AsyncWebServiceClient.getInstance();
		client.executePost(request, this);
	}

	private HaduHttpRequest createRequest(String userName, String name,
			String deviceToken) {
		HaduHttpRequest request = new HaduHttpRequest();
		request.setStringMap(getStringMap(userName, name, deviceToken));
		request.setFileMap(getFileMap());
		// The endpoint is two string resources joined with no separator, so base_url must carry
		// any trailing slash.
		request.setUrl(activity.getResources().getString(R.string.base_url)
				+ activity.getResources().getString(R.string.signup));
		return request;
	}

	/**
	 * For example, ("user1", "User One", "tok") gives {username=user1, name=User One,
	 * device_token=tok, device_type=Android}; the platform value is fixed.
	 */
	private HashMap<String, String> getStringMap(String userName,
			String name, String deviceToken) {
		HashMap<String, String> stringMap = new HashMap<>();
		stringMap.put(USERNAME, userName);
		stringMap.put(NAME, name);
		stringMap.put(DEVICE_TOKEN, deviceToken);
		stringMap.put(DEVICE_TYPE, DEVICE);
		return stringMap;
	}

	/**
	 * When the activity has no image path (null or empty), the map stays empty and the request
	 * carries only the string fields. Otherwise the path is sent under the key "image".
	 */
	private HashMap<String, File> getFileMap() {
		HashMap<String, File> fileMap = new HashMap<>();
		String path = activity.getImageUrl();
		if (path != null && !path.equalsIgnoreCase("")) {
			File file = new File(path);
			fileMap.put(IMAGE, file);
		}
		return fileMap;
	}

	public void showProfilePicChooser() {
		DialogFragment fragment = new HaduProfilePictureChooserFragment();
		FragmentManager manager = activity.getFragmentManager();
		// The tag lets the fragment manager find this chooser later.
		fragment.show(manager, "PicChooserFragment");
	}

	/**
	 * Decodes the picture at the given file path, scaled toward the requested height and width.
	 */
	public Bitmap fetchImage(String url, int reqHeight, int reqWidth) {
		return HaduImageUtils.decodeScaledBitmapFromSdCard(url, reqHeight,
				reqWidth, true);
	}

	@Override
	public void onSuccess(final HaduHttpResponse response) {
		if (response != null) {
			// A response without a body is a failure: the progress bar goes and an error shows.
			if (response.getResponse() == null || response.getResponse().trim().isEmpty()) {
				onFailure(response);
				return;
			}
			// The body is parsed into the generic response model; its status string alone picks
			// the branch below.
			HaduResponseParserDirector director = new HaduResponseParserDirector();
			final HaduResponse responseObject = (HaduResponse) director.parse(
					response.getResponse(), HaduConstants.HADU_RESPONSE);
			if (responseObject.getStatus().equalsIgnoreCase(HaduConstants.HADU_SUCCESS_RESPONSE_STATUS)) {
				// Store the new user, reset local data and notify the
				// activity.
				storedataToPreferences(responseObject);
				HaduMessageTableHelper.clearAllMessages();
				HaduUserTableHelper.clearAllContacts();
				HaduPreferences.checkAndSaveLastTimestamp(0L, false);
				HaduPreferences.setSignUpCompleted(true);
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						activity.signUpSuccessCallBack();
					}
				});
			}
			else {
				// Dismissing the progress bar and changing views must happen on the UI thread, on
				// either path.
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						HaduUtils.dismissProgressBar();
						ErrorHandleUtils.handleFailureResponse(activity,
								response);
						// A rejected name also gets the cross icon and shake on the username
						// field, on top of the generic error handling.
						if (responseObject.getStatus().equalsIgnoreCase(HaduConstants.HADU_USER_NAME_UNAVAILABLE_STATUS)) {
							updateUi(false);
						}
					}

				});
			}
		}
	}

	/**
	 * Both values come from the response's data object: the user record and the web-socket
	 * endpoint.
	 */
	private void storedataToPreferences(HaduResponse responseObject) {
		HaduPreferences.setUserData(responseObject.getData().getUser());
		HaduPreferences.setWebSocketUID(responseObject.getData()
				.getWebSocketEndPoint());
	}

	@Override
	public void onFailure(final HaduHttpResponse response) {
		// Also reached from onSuccess for an empty body. The progress bar is dismissed even when
		// response is null, but an error is shown only when a response exists.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				HaduUtils.dismissProgressBar();
				if (response != null) {
					ErrorHandleUtils.handleFailureResponse(activity, response);
				}
			}
		});
	}

	/**
	 * The shared client is given the session header before the GET. The result only changes the
	 * username field's icon, not the sign-up request.
	 */
	public void checkUserNameAvailability(HaduVerifyUserNameData data) {
		WebServiceClient serviceClient = WebServiceClient.getInstance();
		serviceClient.addHeader(
				WebServiceClient.SESSION_HEADER_KEY,
				HaduPreferences.getSessionToken());
		serviceClient.get(
				activity.getString(R.string.username_availability_check_url),
				generateRequestParams(data.getUsername()),
				new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] response) {
						if (response != null) {
							// Raw bytes are turned into a string with the platform default charset
							// before parsing.
							boolean isAvailable = parseData(new String(response));
							updateUi(isAvailable);
						}
						super.onSuccess(statusCode, headers, response);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] response, Throwable error) {
						// On failure the body is only printed, so the field's icon is left as it
						// was.
						if (response != null) {
							System.out.println(new String(response));
						}
						super.onFailure(statusCode, headers, response, error);
					}

				}, false, activity);
	}

	private RequestParams generateRequestParams(String userName) {
		RequestParams params = new RequestParams();
		params.put(KEY_USER_NAME, userName);

		return params;
	}

	/**
	 * Needs a view with id usernameEt in the activity's layout. The icon goes into the right-hand
	 * compound drawable slot, so a new result replaces the previous tick or cross.
	 */
	protected void updateUi(boolean isAvailable) {
		EditText usernameEt = (EditText) activity.findViewById(R.id.usernameEt);
		Drawable drawable;
		if (isAvailable) {
			drawable = activity.getResources().getDrawable(
					R.drawable.tick_icon);
		}
		else {
			AnimUtils.shakeAnim(usernameEt, activity);
			drawable = activity.getResources().getDrawable(
					R.drawable.cross_icon);
		}
		usernameEt.setCompoundDrawablesWithIntrinsicBounds(null, null,
				drawable, null);
	}

	private boolean parseData(String response) {
		HaduLog.d(getClass().getName(), "Availability: " + response);
		boolean isAvailable = false;
		try {

			JSONObject object = new JSONObject(response);
			// For example, {"data":{"available":true}} gives true. A null or missing "data", a
			// missing or null "available", or malformed JSON all give false, because the caught
			// JSONException leaves the default.
			if (object.has("data") && !object.isNull("data")) {
				JSONObject dataObject = object.getJSONObject("data");
				if (dataObject.has("available")
						&& !dataObject.isNull("available")) {
					isAvailable = dataObject.getBoolean("available");
				}
			}
		}
		catch (JSONException e) {
		}
		return isAvailable;
	}
}
