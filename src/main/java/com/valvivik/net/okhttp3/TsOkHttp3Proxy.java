/*
 * Gets TSInterceptor into OkHttp calls by hooking or patching
 * RealCall.getResponseWithInterceptorChain. init acts once and takes one of three routes: a direct
 * hook onto this class's private method when the SDK is enabled, an asset jar loaded into OkHttp's
 * class loader when the parsed version number is 4 or more, or a loaded patch class hooked with a
 * new and an old method. The hooked method calls injectInterceptor with the RealCall, adding
 * TSInterceptor to the client's network interceptors before the original builds its chain; the
 * second overload inserts one into a chain that is already built.
 */
package com.valvivik.net.okhttp3;

import android.content.Context;

import com.valvivik.Helper;
import com.valvivik.MSecClient;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;
import okhttp3.internal.Version;
import okhttp3.internal.http.BridgeInterceptor;
import okhttp3.internal.http.RealInterceptorChain;
import okhttp3.internal.http.CallServerInterceptor;

public class TsOkHttp3Proxy {

    private static boolean initialized = false;

    // Hook body for RealCall.getResponseWithInterceptorChain; the inner call is redirected by the hook.
    private Response getResponseWithInterceptorChain() throws IOException {
        // Injecting before calling into the original means the chain built for this very call
        // already holds the interceptor.
        injectInterceptor(this);

        return getResponseWithInterceptorChain();
    }

    public static void init(Context context) {
        if (initialized) {
            return;
        }

        // The flag is set before any work, so a failed attempt is not retried by later calls.
        initialized = true;
        try {
            Class<?> clazz = Class.forName("okhttp3.RealCall");
            if (MSecClient.isSdkEnabled()) {
                MSecClient.hookMethod(
                        clazz.getDeclaredMethod("getResponseWithInterceptorChain"),
                        TsOkHttp3Proxy.class.getDeclaredMethod("getResponseWithInterceptorChain"));
                MSecClient.reportObject(clazz);
            } else {
                // The number between the first and second dot is read, e.g. 12 from okhttp/3.12.1;
                // with fewer than two dots it stays 0 and the patch route is taken.
                String version = Version.userAgent();
                int dotIndex1 = version.indexOf(".");
                int dotIndex2 = version.indexOf(".", dotIndex1 + 1);
                int majorVersion = 0;
                if (dotIndex2 > dotIndex1) {
                    majorVersion = Integer.parseInt(version.substring(dotIndex1 + 1, dotIndex2));
                }

                boolean injected = false;
                if (majorVersion >= 4) {
                    Helper.injectAssetJar(context, "okhttp34", Version.class.getClassLoader());
                    // Success is judged only by whether BridgeInterceptor now has a declared field
                    // named injectInterceptor.
                    injected =  Helper.getDeclaredField(BridgeInterceptor.class, "injectInterceptor") != null;
                }
                new StringBuilder("TsOkHttp3Proxy.init: injected = ").append(injected);

                if (injected) {
                    MSecClient.reportObject(BridgeInterceptor.class);

                } else {
                    ClassLoader patchLoader = Helper.loadPatch(context);

                    Class<?> patchClass = patchLoader.loadClass("com.valvivik.patch.Okhttp3Patch");
                    patchClass.newInstance();

                    MSecClient.hookThreeMethods(
                            clazz.getDeclaredMethod("getResponseWithInterceptorChain"),
                            patchClass.getDeclaredMethod("new_getResponseWithInterceptorChain", Object.class),
                            patchClass.getDeclaredMethod("old_getResponseWithInterceptorChain", Object.class));

                    MSecClient.reportObject(patchClass);
                    MSecClient.reportObject(clazz);
                }
            }

            MSecClient.reportObject(TsOkHttp3Proxy.class);
        } catch (Throwable throwable) {
            // Any failure, including a missing okhttp3.RealCall, is discarded so init never
            // throws.
            throwable.toString();
        }
    }

    public static void injectInterceptor(Object call) {
        try {
            Class<?> clazz = Class.forName("okhttp3.RealCall");
            Field field = clazz.getDeclaredField("client");
            field.setAccessible(true);
            // The call's OkHttpClient is reached through RealCall's private client field; failures
            // in either lookup are swallowed and the call goes on without injection.
            OkHttpClient httpClient = (OkHttpClient) field.get(call);

            try {
                field = OkHttpClient.class.getDeclaredField("networkInterceptors");
                field.setAccessible(true);
                List<Interceptor> interceptorsList = (List<Interceptor>) field.get(httpClient);
                int size = interceptorsList.size();
                boolean injected = false;
                // A TSInterceptor already in the list means an earlier call on the same client did
                // the injection, so a client shared by many calls gets only one.
                for (int i = 0; i < size; i++) {
                    Interceptor interceptor = interceptorsList.get(i);
                    if (interceptor instanceof TSInterceptor) {
                        injected = true;
                        break;
                    }
                }

                if (!injected) {
                    // The list is replaced by an unmodifiable copy with TSInterceptor appended
                    // last, not changed in place, so it runs after the client's own network
                    // interceptors.
                    List<Interceptor> newList = new ArrayList<Interceptor>();
                    newList.addAll(interceptorsList);
                    newList.add(new TSInterceptor());
                    field.set(httpClient, Collections.unmodifiableList(newList));
                }
            } catch (Exception e) {
                e.toString();
            }
        } catch (Exception e){
            e.toString();
        }
    }

    /**
     * Inserts TSInterceptor into a running chain just before the first CallServerInterceptor.
     * Nothing is added if a TSInterceptor comes first or no CallServerInterceptor is present.
     */
    public static void injectInterceptor(Interceptor.Chain okRealInterceptorChain) {
        try {
            Field field = RealInterceptorChain.class.getDeclaredField("interceptors");
            field.setAccessible(true);
            List<Interceptor> interceptorsList = (List<Interceptor>) field.get(okRealInterceptorChain);

            int size = interceptorsList.size();
            int destIndex = -1;
            for (int i = 0; i < size; i++) {
                Interceptor interceptor = interceptorsList.get(i);

                if (interceptor instanceof TSInterceptor) {
                    destIndex = -1;
                    break;
                } else if (interceptor instanceof CallServerInterceptor) {
                    destIndex = i;
                    break;
                }
            }

            if (-1 != destIndex) {
                // The insert edits the list the running chain walks, so it needs a list that
                // accepts insertion; any exception is swallowed.
                interceptorsList.add(destIndex, new TSInterceptor());
            }
        }catch (Exception e){
            e.toString();
        }
    }
}
