/*
 * Runs POST requests off the caller's thread on a fixed-size pool and reports each outcome to an
 * ApiListener. executePost wraps the request and listener in a RequestWorker, which calls the
 * inherited executePostRequest and picks onSuccess or onFailure. The pool is built by the private
 * constructor behind a lazily created static instance. finalize shuts the pool down and clears
 * that instance, so the next getInstance builds a fresh client.
 */
package com.alledex.webservice;

import com.alledex.app.HaduConstants;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncWebServiceClient extends AbstractWebServiceBase {

    private ExecutorService httpExecuter;
    private static AsyncWebServiceClient asyncWebServiceClient = null;

    public static AsyncWebServiceClient getInstance() {
        if (asyncWebServiceClient == null) {
            asyncWebServiceClient = new AsyncWebServiceClient();
        }
        return asyncWebServiceClient;
    }

    private AsyncWebServiceClient() {
        startup();
    }

    private void shutdown() {
        try {
            if (httpExecuter != null) {
                // shutdownNow interrupts running workers and discards queued ones. Any exception
                // here is ignored.
                httpExecuter.shutdownNow();
                httpExecuter = null;
            }

        } catch (Exception e) {
        }
    }

    @Override
    public void finalize() {
        shutdown();
        asyncWebServiceClient = null;
    }

    private void startup() {
        httpExecuter = Executors.newFixedThreadPool(HaduConstants.ASYNC_REQUEST_POOL_SIZE);
    }

    public void executePost(final HaduHttpRequest request, final ApiListener apiListener) {
        RequestWorker requestWorker = new RequestWorker(apiListener, request);

        // After shutdown the executor is null, so the request is dropped and the listener is never
        // called.
        if (httpExecuter != null) {
            httpExecuter.execute(requestWorker);
        }
    }

    private class RequestWorker implements Runnable {

        private ApiListener apiListener;
        private HaduHttpRequest request;

        public RequestWorker(ApiListener apiListener, final HaduHttpRequest request) {
            this.apiListener = apiListener;
            this.request = request;
        }

        /**
         * Runs on a pool thread, so both listener callbacks arrive on that thread, not the
         * caller's.
         */
        public void run() {
            executeRequest();
        }

        private void executeRequest() {
            HaduHttpResponse response = executePostRequest(request);
            // A response whose body is null also counts as failure, and onFailure may be handed a
            // null response.
            if (response != null && response.getResponse() != null) {
                notifySuccess(response, apiListener);
            } else {
                notifyFailure(response, apiListener);
            }
        }
    }

    private void notifySuccess(HaduHttpResponse response, ApiListener apiListener) {
        apiListener.onSuccess(response);
    }

    private void notifyFailure(HaduHttpResponse response, ApiListener apiListener) {
        apiListener.onFailure(response);
    }

}
