package com.valvivik.patch;

import com.valvivik.net.okhttp3.TsOkHttp3Proxy;

/**
 * Hook bodies for okhttp3.RealCall.getResponseWithInterceptorChain, loaded by TsOkHttp3Proxy.init.
 */
public class Okhttp3Patch {

    public static Object new_getResponseWithInterceptorChain(Object call) throws Throwable {
        TsOkHttp3Proxy.injectInterceptor(call);
        return old_getResponseWithInterceptorChain(call);
    }

    // The hook's trampoline: the hook points it at the original body, so this placeholder never runs once hooked.
    public static Object old_getResponseWithInterceptorChain(Object call) throws Throwable {
        return null;
    }
}
