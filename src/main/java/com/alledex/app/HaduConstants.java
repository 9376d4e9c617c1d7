/*
 * Shared constants for the app: input validation patterns, server status codes, broadcast actions
 * and extra names, websocket states, date-format patterns, alert keys and ids, and request codes
 * for settings screens and image sources. HaduApp builds its broadcasts from the action, extra and
 * state values here, and HaduPreferences uses EMPTY_STRING as its default for string reads.
 */
package com.alledex.app;

import android.os.Environment;

public interface HaduConstants {

    public static final String EMPTY_STRING = "";

    /**
     * Accepts an optional leading plus sign followed by 10 to 15 digits only. For example,
     * "+1234567890" matches, but a 9-digit string fails.
     */
    public static final String PHONE_NO_REGEX = "^\\+?\\d{10,15}$";
    /**
     * Requires a leading letter followed by up to 14 letters, digits, underscores or dots, so 15
     * characters at most. There is no end anchor, so that limit holds only under a whole-string
     * match such as String.matches.
     */
    public static final String USERNAME_REGEX = "^[a-zA-Z]{1}[a-zA-Z0-9_.]{0,14}";
    /**
     * Allows letters and spaces only, 0 to 25 of them, so an empty string also matches.
     */
    public static final String ALPHABETS_ONLY = "^([a-zA-Z ]{0,25})";
    public static final String KEY_E164_PHONE_NO = "e164UserPhoneNoFormat";
    public static final String DELETE_CODE = "deleteCode";

    // GCM connection related constants..

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    public static final String HADU_SUCCESS_RESPONSE_STATUS = "0";
    public static final String HADU_USER_NAME_UNAVAILABLE_STATUS = "19";

    public static final String HADU_ERROR_LOG_TAG = "Hadu error";
    public static final String HADU_ERROR_TAG = "Hadu error";

    public static final String NETWORK_ERROR = "Network Error";
    public static final String REQUEST_ERROR = "Request Error";

    public static final boolean DEBUG_MODE = false;

    public static final int ASYNC_REQUEST_POOL_SIZE = 5;

    public static final int HADU_RESPONSE = 1;
    public static final int HADU_SEARCH_RESPONSE = 2;

    public static final String MESSAGE_SYNC_BROADCAST_INTENT = "com.alledex.MESSAGE_SYNC_ACTION";
    /**
     * Action used by HaduApp.sendHaduWebSocketConnectionBroadCast, with the state carried under
     * WEBSOCKET_CONNETCION_NEW_STATE.
     */
    public static final String WEBSOCKET_CONNETCION_BROADCAST_INTENT = "com.android.hadu.websocket.broadcastreceiver.intent";
    public static final String WEBSOCKET_CONNETCION_NEW_STATE = "webSocketConnectionNewState";

    /**
     * These are the two state values put into that extra.
     */
    public static final int WEBSOCKET_CONNETCION_OPENED = 1;
    public static final int WEBSOCKET_CONNETCION_CLOSED = 10;
    public static final String YEAR_FORMAT = "dd/MM/yyyy";
    /**
     * These are SimpleDateFormat patterns: hh is a 12-hour clock with a for AM/PM, LLL a short
     * standalone month name and EE a short weekday name.
     */
    public static final String YEAR_TIME_FORMAT = "dd/MM/yyyy, hh:mm a";

    public static final String DAY_HOUR_MINUTE_FORMAT = "EE, hh:mm a";
    public static final String MONTH_HOUR_MINUTE_FORMAT = "LLL d, hh:mm a";

    public static final String HOUR_MINUTE_FORMAT = "hh:mm a";
    public static final String DAY_FORMAT = "EE";
    public static final String MONTH_DATE_FORMAT = "LLL d";

    /**
     * This is not a compile-time constant: it is computed from the external storage directory
     * once, when the interface is initialized. It ends in a slash so file names can be appended
     * directly.
     */
    public static final String FOLDER_LOCATION = Environment.getExternalStorageDirectory() + "/hadu/";

    public static final String ALERT_TITLE = "title";
    public static final String ALERT_MESSAGE = "message";
    public static final String ALERT_POSITIVE_BUTTON_TITLE = "positive_button_title";
    public static final String ALERT_NEGATIVE_BUTTON_TITLE = "negative_button_title";
    public static final String ALERT_ID = "alert_id";
    public static final String ALERT_SHOW_CANCEL_BUTTON = "show_cancel_button";

    public static final int INFORMATION_ALERT = 0;
    public static final int SHOW_ALERT_AND_FINISH_ACTIVITY = 1;
    public static final int SHOW_ALERT_AND_LOGOUT = 2;
    public static final int DELETE_MY_ACCOUNT = 7;

    public static final int EDIT_NAME_FRAGMENT = 0;
    public static final int EDIT_USERNAME_FRAGMENT = 1;
    public static final int EDIT_IMAGE_FRAGMENT = 2;
    public static final int CROP_IMAGE = 3;
    public static final int SYNC_CONTACTS = 4;
    public static final int NOTIFICATIONS_FRAGMENT = 5;
    public static final int CLEAR_CONVERSATIONS_FRAGMENT = 3;
    
    public static final int TELL_A_FRIEND_FRAGMENT = 6;

    public static final int	 CAMERA = 1;
    public static final int GALLERY = 2;

    public static final String VIEW_PROFILE_IMAGE = "viewProfileImage";

    public static final String SELECTED_SETTINGS = "selected_settings";
    
    public static final int CONNECTION_TIME_OUT = 30000;

}
