/*
 * Adds the MSecClient request header to outgoing AndroidAsync requests and hands the response
 * header back, choosing the MSecClient by the request's URI. Only onRequest and onResponseComplete
 * do any work; the other callbacks do nothing or return false or null.
 */
package com.valvivik.net.androidasync;

import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.http.AsyncHttpClientMiddleware;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.valvivik.MSecClient;

/**
 *  A customized AsyncHttpClientMiddleware.
 */
public class TsAsyncHttpClientMiddleware implements AsyncHttpClientMiddleware {

    /**
     * The client is looked up by the full URI string, and a missing header is passed on as null.
     */
    static private void handleResponseHeader(AsyncHttpRequest request, ResponseHead response) {
        MSecClient client = MSecClient.getClient(request.getUri().toString());
        String respHeaderValue = response.headers().get(client.getHeaderKey());
        client.onResponseHeader(respHeaderValue);
    }

    public boolean exchangeHeaders(OnExchangeHeaderData exchangeHeaderData) {
        return false;
    }

    public Cancellable getSocket(GetSocketData socketData) {
        return null;
    }

    public void onBodyDecoder(OnBodyDecoderData bodyDecoderData) {
    }

    public void onHeadersReceived(OnHeadersReceivedData headersReceivedData) {
    }

    public void onRequest(OnRequestData requestData) {
        AsyncHttpRequest request = requestData.request;
        MSecClient client = MSecClient.getClient(request.getUri().toString());
        // The mode value is MSEC_FLAG_ENCRYPTED when the client needs body encryption and
        // MSEC_FLAG_NATIVE otherwise.
        int mode = client.isNeedBodyEncrypt() ? MSecClient.MSEC_FLAG_ENCRYPTED : MSecClient.MSEC_FLAG_NATIVE;
        String headerValue = client.getRequestHeader(mode);
        String headerKey = client.getHeaderKey();
        // The header is skipped only when the key or value is null; empty strings are still added.
        if (headerKey != null && headerValue != null) {
            request.addHeader(headerKey, headerValue);
        }
    }

    public void onRequestSent(OnRequestSentData requestSentData) {
    }

    /**
     * Response handlers
     */
    public void onResponseComplete(OnResponseCompleteData responseCompleteData) {
        handleResponseHeader(responseCompleteData.request, responseCompleteData.response);
    }

    public AsyncHttpRequest onResponseReady(OnResponseReadyData responseReadyData) {
        return null;
    }
}
