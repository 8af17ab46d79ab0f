/*
 * Makes React Native's shared OkHttpClientProvider build its clients with TSInterceptor as a
 * network interceptor. init swaps the provider's private static sFactory for a dynamic proxy of
 * OkHttpClientFactory, and the handler builds each client; it answers createNewNetworkModuleClient
 * and toString and returns null for every other method.
 */
package com.valvivik.net.react;

import android.os.Build;

import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.network.ReactCookieJarContainer;
import com.facebook.react.modules.network.TLSSocketFactory;
import com.valvivik.MSecClient;
import com.valvivik.net.okhttp3.TSInterceptor;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.TlsVersion;

public class TsReactProxy {

    static final class ClientFactoryHandler implements InvocationHandler {

        private static OkHttpClient.Builder applyTlsCompat(OkHttpClient.Builder builder) {
            // Applies only on API 19 and below: TLS sockets come from React's TLSSocketFactory,
            // and a modern spec limited to TLS 1.2 is tried first, then compatible TLS, then
            // cleartext. An exception is ignored and leaves the builder with whatever was already
            // set.
            if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT) {
                try {
                    builder.sslSocketFactory(new TLSSocketFactory());
                    ConnectionSpec cs = new ConnectionSpec.Builder(ConnectionSpec.MODERN_TLS).tlsVersions(TlsVersion.TLS_1_2).build();

                    List<ConnectionSpec> specs = new ArrayList<ConnectionSpec>();
                    specs.add(cs);
                    specs.add(ConnectionSpec.COMPATIBLE_TLS);
                    specs.add(ConnectionSpec.CLEARTEXT);
                    builder.connectionSpecs(specs);
                } catch (Exception e) {

                }
            }

            return builder;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {

            if ("createNewNetworkModuleClient".equals(method.getName())) {
                // Zero timeouts mean no connect, read or write limit in OkHttp; the cookie jar is
                // React's container type.
                OkHttpClient.Builder clientBuilder =
                        new OkHttpClient.Builder()
                                .connectTimeout(0L, TimeUnit.MILLISECONDS)
                                .readTimeout(0L, TimeUnit.MILLISECONDS)
                                .writeTimeout(0L, TimeUnit.MILLISECONDS)
                                .cookieJar(new ReactCookieJarContainer())
                                .addNetworkInterceptor(new TSInterceptor());
                try {
                    // Conscrypt's provider is put at priority 1 when its class can be loaded; only
                    // if that fails is the old-API TLS setup applied, and its return value is not
                    // needed because it changes clientBuilder itself.
                    Security.insertProviderAt((Provider) Class.forName("org.conscrypt.OpenSSLProvider").newInstance(), 1);
                } catch (Exception e) {
                    applyTlsCompat(clientBuilder);
                }

                return clientBuilder.build();
            } else if ("toString".equals(method.getName())) {
                return toString();
            }

            return null;
        }
    }

    public static void init() {
        try {
            Class<?> clazz = OkHttpClientProvider.class;
            Field sFactoryField = clazz.getDeclaredField("sFactory");
            Class okHttpClientFactoryClass = Class.forName("com.facebook.react.modules.network.OkHttpClientFactory");

            Object proxyFactory =
                    Proxy.newProxyInstance(
                            clazz.getClassLoader(),
                            new Class[]{okHttpClientFactoryClass}, new ClientFactoryHandler());
            sFactoryField.setAccessible(true);
            // The field is static, so the null target sets it for the whole process;
            // setAccessible(false) afterwards only resets the reflective access flag.
            sFactoryField.set(null, proxyFactory);
            sFactoryField.setAccessible(false);

            MSecClient.reportObject(clazz);

        } catch (Throwable throwable) {
            // A failure before the set leaves the provider's factory as it was; every failure is
            // discarded so init never throws.
            throwable.toString();
        }
    }
}
