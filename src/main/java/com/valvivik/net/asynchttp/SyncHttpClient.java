/*
 * Runs each request on the calling thread: sendRequest builds the request task with
 * newAsyncHttpRequest and runs it directly, with the response handler set to synchronous mode.
 */
package com.valvivik.net.asynchttp;

import android.content.Context;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.HttpContext;

public class SyncHttpClient extends AsyncHttpClient {

    @Override
    protected RequestHandle sendRequest(DefaultHttpClient client,
                                        HttpContext httpContext, HttpUriRequest uriRequest,
                                        String contentType,
                                        ResponseHandlerInterface responseHandler, Context context) {
        // Content-Type is added here because this path never reaches the superclass sendRequest.
        if (contentType != null) {
            uriRequest.addHeader("Content-Type", contentType);
        }
        responseHandler.setUseSynchronousMode(true);

        // Call this directly, blocking the calling thread.
        newAsyncHttpRequest(client, httpContext, uriRequest, contentType,
                responseHandler, context).run();

        // The request has already completed when this returns, so the handle holds null.
        return new RequestHandle(null);
    }
}
