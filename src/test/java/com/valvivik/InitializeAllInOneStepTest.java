package com.valvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.alipay.mobile.common.transport.http.inner.CoreHttpManager;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.valvivik.net.okhttp3.TSInterceptor;

import gateway.Gateway;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InitializeAllInOneStepTest {

    @Test
    public void everyHookIsFollowedAsFarAsTheHostLetsIt() throws Exception {
        TestSupport.reset();
        CoreHttpManager.DEFAULT_HTTP_MANAGER = null;
        ShadowLog.clear();
        MSecClient.initializeAllInOneStep(RuntimeEnvironment.getApplication(), TestSupport.TOKEN,
                MSecClient.MSEC_USE_NET_LIB_ALL);
        Gateway gateway = Gateway.start(TestSupport.TOKEN);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(gateway.url()).openConnection();
            assertEquals(200, connection.getResponseCode());
        } finally {
            gateway.stop();
        }
        assertTrue(OkHttpClientProvider.createClient().networkInterceptors().get(0) instanceof TSInterceptor);
        assertEquals("InterceptingCoreHttpManager", CoreHttpManager.DEFAULT_HTTP_MANAGER.getClass().getSimpleName());
        // off ART no method is hooked, and this JVM keeps AndroidAsync's static final ThreadLocal in place
        assertTrue(!MSecClient.isSdkEnabled());
        assertEquals(MLog.LOG_CODE_HOOK_ANDROID_ASYNC_NG + ": AndroidAsync hook not installed",
                ShadowLog.getLogsForTag("MSec").get(0).msg);
    }
}
