package com.valvivik.net.react;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.ModuleSpec;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.network.NetworkingModule;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.shell.MainPackageConfig;
import com.valvivik.TestSupport;
import com.valvivik.net.okhttp3.TSInterceptor;

import java.lang.reflect.Field;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReactTest {

    private static boolean carriesTsInterceptor(OkHttpClient client) {
        for (Interceptor interceptor : client.networkInterceptors()) {
            if (interceptor instanceof TSInterceptor) {
                return true;
            }
        }
        return false;
    }

    private static boolean carriesTsInterceptor(NativeModule module) throws Exception {
        Field field = NetworkingModule.class.getDeclaredField("mClient");
        field.setAccessible(true);
        return carriesTsInterceptor((OkHttpClient) field.get(module));
    }

    @Test
    public void initMakesReactClientsCarryTsInterceptor() {
        TsReactProxy.init();
        assertTrue(carriesTsInterceptor(OkHttpClientProvider.createClient()));
    }

    @Test
    public void packageBuildsNetworkingWithTsInterceptor() throws Exception {
        TestSupport.reset();
        ReactApplicationContext context = new ReactApplicationContext(TestSupport.initialize());
        MainReactPackage reactPackage = new MainReactPackage();
        assertTrue(carriesTsInterceptor(reactPackage.getModule("Networking", context)));
        boolean found = false;
        for (ModuleSpec spec : reactPackage.getNativeModules(context)) {
            if ("Networking".equals(spec.getName())) {
                assertTrue(carriesTsInterceptor(spec.getProvider().get()));
                found = true;
            }
        }
        assertTrue(found);

        // the other modules are built by a React package that holds the app's config
        MainPackageConfig config = new MainPackageConfig.Builder().build();
        Object provider = new MainReactPackage(config).getNativeModules(context).get(0).getProvider();
        Field outer = provider.getClass().getDeclaredField("this$0");
        Field held = com.facebook.react.shell.MainReactPackage.class.getDeclaredField("mConfig");
        outer.setAccessible(true);
        held.setAccessible(true);
        assertSame(config, held.get(outer.get(provider)));
    }
}
