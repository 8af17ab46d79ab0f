/*
 * Installs, at most once, a hook on DefaultHttpClient.createHttpProcessor, so that processors the
 * Apache client builds carry an Interceptor that encrypts requests and decrypts responses with
 * AbstractHttpClient's static helpers. init hooks in this class's own replacement method when the
 * SDK is enabled, and otherwise hooks through a class loaded from a patch; it swallows any
 * failure. The Interceptor keeps a per-thread MSecClient from request to response. It steps aside
 * when the call chain already passes through the AbstractHttpClient wrapper, so no message is
 * handled twice.
 */
package com.valvivik.net.httpclient;

import android.content.Context;

import com.valvivik.Helper;
import com.valvivik.MLog;
import com.valvivik.MSecClient;
import com.valvivik.net.URL;

import java.io.IOException;
import java.lang.reflect.Method;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;

/**
 * 动态Hook Apache HttpClient方案
 */
public class HttpClientProxy {
    private static boolean initialized = false;

    /**
     * 用于替换DefaultHttpClient.createHttpProcessor, 给处理器装上Interceptor
     *
     * @return
     */
    private BasicHttpProcessor createHttpProcessor() {
        // One Interceptor object is registered as both request and response interceptor, so the
        // per-thread client it stores for a request is there when that thread's response arrives.
        // Any exception makes this return null.
        try {
            Interceptor interceptor = new Interceptor();
            BasicHttpProcessor processor = createHttpProcessor();
            processor.addRequestInterceptor(interceptor);
            processor.addResponseInterceptor(interceptor);
            return processor;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 给Http初始化Hook使用
     *
     * @param context
     */
    public static void init(Context context) {
        if (initialized) {
            return;
        }
        // The flag is set before the hook is tried, so a failed attempt is not retried on later
        // calls.
        initialized = true;
        try {
            if (MSecClient.isSdkEnabled()) {
                Method origM = DefaultHttpClient.class.getDeclaredMethod("createHttpProcessor");

                Method newM =
                        HttpClientProxy.class.getDeclaredMethod(
                                "createHttpProcessor");
                MSecClient.hookMethod(origM, newM);

            } else {

                // 从补丁中动态装载Hook类
                Class<?> patchClass =
                        Helper.loadPatch(
                                context)
                                .loadClass(
                                        "com.valvivik.patch.HttpClientPatch");
                // Creating an instance runs the patch class's static initialiser and constructor
                // before its methods are hooked in.
                patchClass.newInstance();

                MSecClient.hookThreeMethods(DefaultHttpClient.class.getDeclaredMethod("createHttpProcessor"),
                        patchClass.getDeclaredMethod("new_createHttpProcessor", Object.class),
                        patchClass.getDeclaredMethod("old_createHttpProcessor", Object.class));

                MSecClient.reportObject(patchClass);
            }

            MSecClient.reportObject(HttpClientProxy.class);
            MSecClient.reportObject(DefaultHttpClient.class);
        } catch (Throwable throwable) {
            // Any failure ends here without rethrowing, so init returns normally and HTTP traffic
            // is simply not hooked.
            throwable.toString();
        }
    }

    /**
     * HttpClient的请求和响应拦截器, 请求时加密, 响应时解密
     */
    public static class Interceptor implements HttpRequestInterceptor, HttpResponseInterceptor {
        // 当前请求对应的客户端, per thread: a request and its response are processed on the
        // thread that sends it
        private final ThreadLocal<MSecClient> client = new ThreadLocal<MSecClient>();

        /**
         * 判断调用栈中是否已经经过{@link AbstractHttpClient}, 是的话已经处理过了
         *
         * @return
         */
        private static boolean isInsideHttpClient() {
            // Walks the current stack; a frame from the wrapper class means the wrapper's own
            // execute is handling encryption, so the interceptor must not do it again.
            for (StackTraceElement s : new Exception().getStackTrace()) {
                if (AbstractHttpClient.class.getName().equals(s.getClassName())) {
                    return true;
                }
            }

            return false;
        }

        /**
         * 请求发出前执行, 对请求加密
         *
         * @param request 请求对象
         * @param context
         * @throws HttpException
         * @throws IOException
         */
        public void process(HttpRequest request, HttpContext context)
                throws HttpException, IOException {
            // Cleared first, so a skip or failure below cannot leave an earlier request's client
            // on this thread to be used for this response.
            client.remove();
            try {
                if (isInsideHttpClient()) {
                    return;
                }

                MLog.printDetail(MLog.LOG_CODE_WRAPPER_HTTPCLIENT_WORK);

                HttpRequest realRequest = request;

                // RequestWrapper时取原始请求的地址
                if (request instanceof RequestWrapper) {
                    // The original request holds the URI as the caller built it, which is used for
                    // the client lookup.
                    realRequest = ((RequestWrapper) request).getOriginal();
                }
                String reqUriStr = realRequest.getRequestLine().getUri();
                // The client is kept for the matching response process call on this thread.
                client.set(MSecClient.getClient(new URL(reqUriStr).toExternalForm()));

                // A RequestWrapper is not an HttpEntityEnclosingRequestBase, so encryptRequest
                // changes it in place instead of cloning, and the returned value can be ignored.
                AbstractHttpClient.encryptRequest(client.get(), request);
            } catch (Exception e) {
                // On any failure the request goes out with whatever changes were already made, and
                // no client is kept unless the lookup succeeded.
                e.toString();
            }
        }

        /**
         * 请求结束回调, 可以解密响应了
         *
         * @param response 响应对象
         * @param context
         * @throws HttpException
         * @throws IOException
         */
        public void process(HttpResponse response, HttpContext context)
                throws HttpException, IOException {
            // Within the wrapper's execute, decryptResponse is already called by the wrapper
            // itself.
            if (isInsideHttpClient()) {
                return;
            }

            // If request processing was skipped or failed before the lookup, there is no client
            // and the response is left as it is.
            if (client.get() != null) {
                // decryptResponse replaces the entity on this same response object, so its return
                // value is not needed.
                AbstractHttpClient.decryptResponse(response, client.get());
            }
        }
    }
}
