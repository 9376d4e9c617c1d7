/*
 * Callback contract receiving a finished request's response on success or failure.
 */
package com.alledex.webservice;

public interface ApiListener {
    public void onSuccess(HaduHttpResponse result);

    public void onFailure(HaduHttpResponse result);
}
