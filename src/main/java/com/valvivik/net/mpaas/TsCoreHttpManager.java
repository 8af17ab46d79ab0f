/*
 * Swaps the process-wide default mPaaS CoreHttpManager for a subclass whose client getters
 * delegate to the original manager. Before each AndroidHttpClient is handed out, a
 * HttpClientProxy.Interceptor is added to the underlying Apache client's processor as both request
 * and response interceptor. init captures the original instance in a static field before replacing
 * the default, so the subclass always delegates to the real manager. Every failure is swallowed,
 * and callers then get clients without the interceptor.
 */
package com.valvivik.net.mpaas;

import android.content.Context;

import com.alipay.mobile.common.transport.http.AndroidHttpClient;
import com.alipay.mobile.common.transport.http.inner.CoreHttpManager;
import com.valvivik.MSecClient;
import com.valvivik.net.httpclient.HttpClientProxy;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.BasicHttpProcessor;

public class TsCoreHttpManager {

    /**
     * Original manager captured by init, which the overridden getters delegate to.
     */
    private static CoreHttpManager coreHttpManager;

    // Adds the HttpClientProxy interceptor to the wrapped HttpClient's processor, once
    @SuppressWarnings("unchecked")
    private static synchronized AndroidHttpClient injectInterceptor(AndroidHttpClient androidHttpClient) {
        try {
            Class cls = AndroidHttpClient.class;
            Field[] fields = cls.getDeclaredFields();
            // Only the first declared field whose type is exactly HttpClient is used; the break
            // below stops the scan after it.
            for (Field field : fields) {
                if (field.getType() == HttpClient.class) {
                    field.setAccessible(true);
                    HttpClient client = (HttpClient) field.get(androidHttpClient);
                    // getHttpProcessor is protected, hence reflection; if the wrapped client is
                    // not an AbstractHttpClient, invoke throws and the catch returns the client
                    // unchanged.
                    Method getHttpProcessorMethod = AbstractHttpClient.class.getDeclaredMethod("getHttpProcessor");
                    getHttpProcessorMethod.setAccessible(true);
                    BasicHttpProcessor basicHttpProcessor = (BasicHttpProcessor) getHttpProcessorMethod.invoke(client);
                    boolean injected = false;
                    // Looks for an existing instance so that repeated getter calls do not stack
                    // duplicates; synchronized keeps two threads from both adding one.
                    for (int i = 0, size = basicHttpProcessor.getRequestInterceptorCount(); i < size; i++) {
                        if (basicHttpProcessor.getRequestInterceptor(i) instanceof HttpClientProxy.Interceptor) {
                            injected = true;
                            break;
                        }
                    }
                    if (!injected) {
                        HttpClientProxy.Interceptor interceptor = new HttpClientProxy.Interceptor();
                        // One interceptor object serves both directions.
                        basicHttpProcessor.addRequestInterceptor(interceptor);
                        basicHttpProcessor.addResponseInterceptor(interceptor);
                    }
                    break;
                }
            }

        } catch (Exception ignore) {

        }
        return androidHttpClient;
    }

    public static void init(Context context) {
        try {
            coreHttpManager = CoreHttpManager.getInstance(context);
            // getInstance runs before DEFAULT_HTTP_MANAGER is overwritten, so the captured
            // delegate is the original manager rather than the replacement.
            MSecClient._384840d8977a0c31930ec47d38d6f17457(CoreHttpManager.DEFAULT_HTTP_MANAGER = (CoreHttpManager) MSecClient.createMPassCoreHttpManager(context, InterceptingCoreHttpManager.class));
        } catch (Throwable ignore) {

        }
    }

    /**
     * Each override fetches the client from the original manager and routes it through
     * injectInterceptor.
     */
    static class InterceptingCoreHttpManager extends CoreHttpManager {

        private InterceptingCoreHttpManager() {}

        @Override
        public AndroidHttpClient getHttpClient() {
            return injectInterceptor(coreHttpManager.getHttpClient());
        }


        @Override
        public AndroidHttpClient getLogHttpClient() {
            return injectInterceptor(coreHttpManager.getLogHttpClient());
        }

        @Override
        public AndroidHttpClient getH5HttpClient() {
            return injectInterceptor(coreHttpManager.getH5HttpClient());
        }

        @Override
        public AndroidHttpClient getDjgHttpClient() {
            return injectInterceptor(coreHttpManager.getDjgHttpClient());
        }

    }

}
