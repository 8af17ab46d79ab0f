/*
 * Subclass of the loopj AsyncHttpClient in which every constructor calls initHttpClient. That
 * method swaps the library's private httpClient for a PDefaultHttpClient built on the same
 * connection manager and params, so requests go through PDefaultHttpClient.execute. addHeader
 * stores values in a local map, and a request interceptor on the new client applies them to each
 * request, replacing any header of the same name.
 */
package com.valvivik.net.asynchttp;

import android.content.Context;

import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.ResponseHandlerInterface;

import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.conn.scheme.SchemeRegistry;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * A customized HttpClient. It does exactly the
 * same thing as original HttpClient does, except that it does
 * wrap the request body before sent out, and wrap the response on
 * the return.
 */
public class AsyncHttpClient extends com.loopj.android.http.AsyncHttpClient {

    /**
     * Written by addHeader and read by the interceptor at each request; adding the same name again
     * overwrites its value.
     */
    Map<String, String> headers;

    private final void initHttpClient() {

        headers = new HashMap<String, String>();

        try {
            // replace with custom HttpClient in order to hook the request without
            // change the original codes
            // com.loopj.android.http.AsyncHttpClient
            // private DefaultHttpClient httpClient.
            Field f = com.loopj.android.http.AsyncHttpClient.class.getDeclaredField("httpClient");
            f.setAccessible(true);
            DefaultHttpClient dhc = (DefaultHttpClient) f.get(this);

            // Reusing the old client's connection manager and params keeps its connection handling
            // and configured settings.
            PDefaultHttpClient httpClient = new PDefaultHttpClient(
                    dhc.getConnectionManager(), dhc.getParams(), this);
            f.set(this, httpClient);

            httpClient.addRequestInterceptor(new HttpRequestInterceptor () {

                public final void process (HttpRequest request, HttpContext context) {
                    // Only the first existing header of a name is removed: a request with two
                    // "X-A" headers ends with one original plus the new value.
                    for (String k : headers.keySet()) {
                        if (request.containsHeader(k)) {
                                request.removeHeader(request.getFirstHeader(k));
                        }
                        request.addHeader(k,headers.get(k));
                    }
                }
            });
        } catch (NoSuchFieldException x) {
        } catch (IllegalAccessException x) {
        }
    }

    public AsyncHttpClient() {
        // Plain HTTP on port 80, HTTPS on port 443, and fixNoHttpResponseException off.
        super(false, 80, 443);
        initHttpClient();
    }

    public AsyncHttpClient(int port) {
        super(false, port, 443);
        initHttpClient();
    }

    public AsyncHttpClient(int httpPort, int httpsPort) {
        super(false, httpPort, httpsPort);
        initHttpClient();
    }

    public AsyncHttpClient(SchemeRegistry schemeRegistry) {
        super(schemeRegistry);
        initHttpClient();
    }

    public AsyncHttpClient(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
        super(fixNoHttpResponseException, httpPort, httpsPort);
        initHttpClient();
    }

    @Override
    protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext,
                                        HttpUriRequest uriRequest, String contentType,
                                        ResponseHandlerInterface responseHandler,
                                        Context context) {
        // Delegates unchanged; SyncHttpClient overrides this to run the request on the calling
        // thread.
        return super.sendRequest(client, httpContext, uriRequest, contentType, responseHandler, context);
    }

    @Override
    public void addHeader(String header, String value) {
        // The superclass method is not called, so the header reaches requests only through the
        // interceptor added in initHttpClient.
        headers.put(header, value);
    }
}
