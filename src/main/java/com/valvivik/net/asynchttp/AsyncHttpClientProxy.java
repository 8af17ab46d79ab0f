/*
 * Arranges for loopj AsyncHttpRequest.makeRequestWithRetries to add ClientInterceptor to the
 * request's client, so requests are tagged and responses unwrapped through PDefaultHttpClient's
 * static helpers. init picks one route, once. When MSecClient.isSdkEnabled, it hooks the method to
 * this class's makeRequestWithRetries. Otherwise it tries an asset jar when the library's
 * httpClient field is a DefaultHttpClient, and falls back to a patch class hooked with
 * hookThreeMethods. ClientInterceptor does nothing when PDefaultHttpClient is on the stack, since
 * execute there already prepares the request and wraps the response.
 */
package com.valvivik.net.asynchttp;

import android.content.Context;

import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.BuildConfig;
import com.valvivik.Helper;
import com.valvivik.MLog;
import com.valvivik.MSecClient;
import com.valvivik.net.URL;

import cz.msebera.android.httpclient.HttpException;
import cz.msebera.android.httpclient.HttpRequest;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpResponseInterceptor;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.AbstractHttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.client.RequestWrapper;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AsyncHttpClientProxy {

    /**
     * Set before the attempt, so a failing init is not retried; clientField caches
     * AsyncHttpRequest.client for makeRequestWithRetries.
     */
    static private boolean initialized;
    static private Field clientField;

    /**
     * Init inject for AsyncHttpClient 1.4.9.
     *
     * @param context   running context.
     */
    static public void init(Context context) {
        if (initialized) return;
        initialized = true;

        // inject AsyncHttpClient-1.4.9 for HttpClient interception.
        boolean injected = false;

        try {
            if (MSecClient.isSdkEnabled()) {
                Method origM = AsyncHttpRequest.class.getDeclaredMethod("makeRequestWithRetries");
                Method newM = AsyncHttpClientProxy.class.getDeclaredMethod("makeRequestWithRetries");
                MSecClient.hookMethod(origM, newM);
            } else {
                Field field = com.loopj.android.http.AsyncHttpClient.class.getDeclaredField("httpClient");
                String fieldDesc = field.getType().getName();

                // The asset jar is tried only when the httpClient field has exactly type
                // DefaultHttpClient. It counts as injected when AsyncHttpRequest then has a field
                // named injectInterceptor.
                if (fieldDesc.equals(DefaultHttpClient.class.getName())) {
                    final ClassLoader coreLoader = BuildConfig.class.getClassLoader();
                    Helper.injectAssetJar(context, "asynchttpclient149", coreLoader);
                    String fieldName = "injectInterceptor";
                    Field f = Helper.getDeclaredField(AsyncHttpRequest.class, fieldName);
                    injected = (f != null);
                }

                // Reached when the jar was not tried or did not produce that field.
                if (!injected) {
                    ClassLoader patchLoader = Helper.loadPatch(context);
                    Class patchClass = patchLoader.loadClass("com.valvivik.patch.AsyncHttpPatch");
                    patchClass.newInstance();
                    Method newM = patchClass.getDeclaredMethod("new_makeRequestWithRetries", Object.class);
                    Method oldM = patchClass.getDeclaredMethod("old_makeRequestWithRetries", Object.class);
                    Method origM = AsyncHttpRequest.class.getDeclaredMethod("makeRequestWithRetries");
                    MSecClient.hookThreeMethods(origM, newM, oldM);
                    MSecClient.reportObject(patchClass);
                }
            }
            // Reached on all routes unless something above threw.
            MSecClient.reportObject(AsyncHttpRequest.class);
            MSecClient.reportObject(AsyncHttpClientProxy.class);
        } catch (Throwable ex) {
            ex.toString();
        }
    }

    /**
     * Insert interceptor for AsyncHttpRequest, before calling makeRequestWithRetries.
     *
     * @param httpClient    client handler
     */
    static public void injectInterceptor(AbstractHttpClient httpClient) {

        // Returns as soon as a ClientInterceptor is found, so calling this on every request adds
        // at most one. The request and response sides are added together, so checking the request
        // side covers both.
        final int count = httpClient.getRequestInterceptorCount();
        for (int i = 0; i < count; ++i) {
            if (httpClient.getRequestInterceptor(i) instanceof ClientInterceptor) {
                return;
            }
        }
        ClientInterceptor interceptor = new ClientInterceptor();
        httpClient.addRequestInterceptor(interceptor);
        httpClient.addResponseInterceptor(interceptor);
    }

    /**
     * Inject for makeRequestWithRetries.
     */
    private void makeRequestWithRetries() {
        try {
            if (clientField == null) {
                clientField = AsyncHttpRequest.class.getDeclaredField("client");
            }
            clientField.setAccessible(true);
            injectInterceptor((AbstractHttpClient) (clientField.get(this)));
        } catch (Exception ex) {
            ex.toString();
        }
        makeRequestWithRetries();
    }

    static final class ClientInterceptor
            implements HttpRequestInterceptor, HttpResponseInterceptor {

        /**
         * Looked up for each request, from its url, and kept for the response that follows on the
         * same thread.
         */
        private final ThreadLocal<MSecClient> client = new ThreadLocal<MSecClient>();

        /**
         * True when any frame on the current stack belongs to PDefaultHttpClient. Its execute has
         * then already prepared the request and will wrap the response, so the interceptor must
         * not set the header or decrypt a second time.
         */
        private static boolean isCalledByPatchedClient() {
            final StackTraceElement[] trace = (new Exception()).getStackTrace();
            for (StackTraceElement elem : trace) {
                if (PDefaultHttpClient.class.getName().equals(elem.getClassName())) {
                    return true;
                }
            }
            return false;
        }

        public final void process(HttpRequest request, HttpContext context)
                throws HttpException, IOException {
            // if called by PDefaultHttpClient, skip processing.
            if (isCalledByPatchedClient()) {
                return;
            }
            MLog.printDetail(MLog.LOG_CODE_WRAPPER_ASY_CLIENT_WORK);
            // Cleared first so that a failed lookup leaves null instead of the client of an
            // earlier request on this thread.
            client.remove();
            try {
                // The request must be a RequestWrapper; the URI comes from the original request
                // line and is normalised through com.valvivik.net.URL into the lookup key.
                String uri = ((RequestWrapper) request).getOriginal().getRequestLine().getUri();
                client.set(MSecClient.getClient((new URL(uri)).toExternalForm()));
                PDefaultHttpClient.prepareRequest((HttpUriRequest) request, client.get());
            } catch (Exception ex) {
                ex.toString();
            }
        }

        public final void process(HttpResponse response, HttpContext context)
                throws HttpException, IOException {
            // if called by PDefaultHttpClient, skip processing.
            if (isCalledByPatchedClient()) {
                return;
            }
            PDefaultHttpClient.wrapResponse(response, client.get());
        }
    }
}
