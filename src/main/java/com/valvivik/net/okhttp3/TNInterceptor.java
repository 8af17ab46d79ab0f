/*
 * OkHttp interceptor that asks MSecClient, keyed by the request URL, for a header name and value.
 * It sets that header only when both are non-empty, proceeds down the chain, then reports the
 * response's value for the same header name back to the client.
 */
package com.valvivik.net.okhttp3;

import com.valvivik.MLog;
import com.valvivik.MSecClient;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.RealInterceptorChain;

public class TNInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        MLog.printDetail(MLog.LOG_CODE_WRAPPER_OKHTTP_WORK);
        // Throws ClassCastException if the chain is not OkHttp's RealInterceptorChain.
        RealInterceptorChain realChain = (RealInterceptorChain) chain;
        Request request = realChain.request();
        String url = request.url().url().toExternalForm();

        final MSecClient client = MSecClient.getClient(url);
        String headerKey = client.getHeaderKey();
        String headerValue = client.getRequestHeader();

        // For example, key "X" with value "" adds no header, yet the response header is still read
        // below because the key is non-empty.
        boolean hasKeyValue = !(headerKey == null || "".equals(headerKey)) && !(headerValue == null || "".equals(headerValue));

        Response response;
        if (hasKeyValue) {
            Request.Builder builder = request.newBuilder();
            // header() replaces any existing values for that name instead of appending.
            builder.header(headerKey, headerValue);
            request = builder.build();
        }

        response = realChain.proceed(request);
        if (!(headerKey == null || "".equals(headerKey))) {
            // Passes null when the response lacks the header.
            client.onResponseHeader(response.header(headerKey));
        }

        return response;
    }
}
