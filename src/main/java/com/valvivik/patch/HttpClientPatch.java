package com.valvivik.patch;

import com.valvivik.net.httpclient.HttpClientProxy;

import org.apache.http.protocol.BasicHttpProcessor;

/**
 * Hook bodies for DefaultHttpClient.createHttpProcessor, loaded by HttpClientProxy.init.
 */
public class HttpClientPatch {

    public static Object new_createHttpProcessor(Object client) {
        try {
            HttpClientProxy.Interceptor interceptor = new HttpClientProxy.Interceptor();
            BasicHttpProcessor processor = (BasicHttpProcessor) old_createHttpProcessor(client);
            processor.addRequestInterceptor(interceptor);
            processor.addResponseInterceptor(interceptor);
            return processor;
        } catch (Exception e) {
            return null;
        }
    }

    // The hook's trampoline: the hook points it at the original body, so this placeholder never runs once hooked.
    public static Object old_createHttpProcessor(Object client) {
        return null;
    }
}
