/*
 * Wraps one shared AsyncHttpClient behind a lazily created singleton for GET and POST calls. Each
 * request method first checks connectivity. When online, it resolves the path against the base_url
 * string resource and hands the call to the client. When offline, it dismisses the progress bar
 * and, if asked, shows an error dialog whose OK click this class handles. Headers added through
 * addHeader and cancellations through cancelRequest act on the shared client, so they reach every
 * caller.
 */
package com.alledex.webservice;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

import com.alledex.R;
import com.alledex.app.HaduApp;
import com.alledex.app.HaduConstants;
import com.alledex.fragment.HaduAlertDialogFragment;
import com.alledex.model.HaduAlertDialogData;
import com.alledex.util.HaduUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

public class WebServiceClient implements HaduAlertDialogFragment.DialogButtonClickListener {

    private static WebServiceClient webserviceClient;
    /**
     * Static and shared, so the timeout and any header set through addHeader apply to every later
     * request from any caller.
     */
    private static AsyncHttpClient client;
    public static final String SESSION_HEADER_KEY = "session_token";
    private static final String CONTENT_TYPE = "application/json";

    private WebServiceClient() {
        client = new AsyncHttpClient();
        // The timeout is in milliseconds, so CONNECTION_TIME_OUT means 30 seconds.
        client.setTimeout(HaduConstants.CONNECTION_TIME_OUT);

    }

    public static WebServiceClient getInstance() {
        if (webserviceClient == null) {
            webserviceClient = new WebServiceClient();
        }
        return webserviceClient;
    }

    /**
     * Delegates with isAbsoluteURL false, so url is always resolved against base_url.
     */
    public void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, boolean showNetworkError, Context context) {
        get(url, false, params, responseHandler, showNetworkError, context);
    }

    public void get(String url, boolean isAbsoluteURL, RequestParams params, AsyncHttpResponseHandler responseHandler, boolean showNetworkError, Context context) {
        // Connectivity is checked with the application's shared context, while the offline dialog
        // uses the context passed in.
        if (HaduUtils.isNetworkAvailable(HaduApp.getSharedContext())) {
            if (isAbsoluteURL) {
                client.get(url, params, responseHandler);
            } else {
                client.get(getAbsoluteUrl(url), params, responseHandler);
            }
        } else {
            HaduUtils.dismissProgressBar();
            if (showNetworkError) {
                showNetworkError(context);
            }
        }
    }

    /**
     * Takes no context, so the offline dialog is shown over whichever activity the app reports as
     * current.
     */
    public void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler, boolean showNetworkError) {
        if (HaduUtils.isNetworkAvailable(HaduApp.getSharedContext())) {
            client.post(getAbsoluteUrl(url), params, responseHandler);
        } else {
            HaduUtils.dismissProgressBar();
            if (showNetworkError) {
                Activity activity = HaduApp.getSharedApplication().getCurrentActivity();
                showNetworkError(activity);
            }
        }
    }

    public void post(Context context, String url, HttpEntity entity, AsyncHttpResponseHandler responseHandler, boolean showNetworkError) {
        if (HaduUtils.isNetworkAvailable(context)) {
            // The entity is sent with a JSON content type.
            client.post(context, getAbsoluteUrl(url), entity, CONTENT_TYPE, responseHandler);
        } else {
            HaduUtils.dismissProgressBar();
            if (showNetworkError) {
                showNetworkError(context);
            }
        }
    }

    public void post(Context context, String url, HttpEntity entity, Header[] headers, ResponseHandlerInterface responseHandler, boolean showNetworkError) {
        if (HaduUtils.isNetworkAvailable(context)) {
            // The caller's headers go with this request only, and an empty content type is passed
            // instead of CONTENT_TYPE.
            client.post(context, getAbsoluteUrl(url), headers, entity, "", responseHandler);
        } else {
            HaduUtils.dismissProgressBar();
            if (showNetworkError) {
                showNetworkError(context);
            }
        }
    }

    /**
     * Prepends base_url only when that resource is non-empty; for example, base "B/" with "login"
     * gives "B/login". Otherwise the path is returned unchanged.
     */
    private String getAbsoluteUrl(String relativeUrl) {
        if (!HaduApp.getSharedContext().getString(R.string.base_url).equals("")) {
            return HaduApp.getSharedContext().getString(R.string.base_url) + relativeUrl;
        } else {
            return relativeUrl;
        }
    }

    public void addHeader(String header, String value) {
        client.addHeader(header, value);
    }

    /**
     * A null context skips the dialog without notice. A non-null one must be an Activity, because
     * it is cast to one here and in createAlertDialogData.
     */
    private void showNetworkError(Context context) {
        if (context != null) {
            final HaduAlertDialogData alertDialogData = createAlertDialogData(context.getResources().getString(R.string.network_error), (Activity) context);
            HaduUtils.showDialog(alertDialogData);
        }
    }

    /**
     * The cancel button is hidden and this client is the listener, so the OK click is routed back
     * to onClickOkButton.
     */
    private HaduAlertDialogData createAlertDialogData(String errorString, Activity context) {
        HaduAlertDialogData alertDialogData = new HaduAlertDialogData();
        alertDialogData.setActivity(context);
        alertDialogData.setListener(this);
        alertDialogData.setMessage(errorString);
        alertDialogData.setTitle(context.getResources().getString(R.string.error_heading));
        alertDialogData.setShowCancelButton(false);
        alertDialogData.setPositiveButtonText(context.getResources().getString(R.string.positive_button_text));
        alertDialogData.setNegativeButtonText(context.getResources().getString(R.string.negative_button_text));
        alertDialogData.setId(HaduConstants.INFORMATION_ALERT);
        return alertDialogData;
    }


    /**
     * Closing the dialog is the whole response, since the alert is only informational.
     */
    @Override
    public void onClickOkButton(Dialog dialog, int requestCode) {
        dialog.dismiss();

    }




    /**
     * Does nothing, because dialogs built by createAlertDialogData hide the cancel button.
     */
    @Override
    public void onClickCancelButton(Dialog dialog, int requestCode) {
        
    }

    public void cancelRequest(Context context) {
        // Cancels the requests tied to this context, and true lets the library interrupt ones
        // already running.
        client.cancelRequests(context, true);
    }

}
