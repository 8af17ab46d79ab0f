package com.valvivik.patch;

import com.loopj.android.http.AsyncHttpRequest;
import com.valvivik.net.asynchttp.AsyncHttpClientProxy;

import java.io.IOException;
import java.lang.reflect.Field;

import cz.msebera.android.httpclient.impl.client.AbstractHttpClient;

/**
 * Hook bodies for AsyncHttpRequest.makeRequestWithRetries, loaded by AsyncHttpClientProxy.init.
 */
public class AsyncHttpPatch {

    public static void new_makeRequestWithRetries(Object request) throws IOException {
        try {
            Field clientField = AsyncHttpRequest.class.getDeclaredField("client");
            clientField.setAccessible(true);
            AsyncHttpClientProxy.injectInterceptor((AbstractHttpClient) clientField.get(request));
        } catch (Exception e) {
            e.toString();
        }
        old_makeRequestWithRetries(request);
    }

    // The hook's trampoline: the hook points it at the original body, so this placeholder never runs once hooked.
    public static void old_makeRequestWithRetries(Object request) throws IOException {
    }
}
