package com.valvivik.net.androidasync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.valvivik.MLog;
import com.valvivik.MSecClient;
import com.valvivik.TestSupport;

import gateway.Gateway;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidAsyncTest {

    @Test
    public void middlewareSignsRequestsAndChecksAnswers() throws Exception {
        TestSupport.reset();
        TestSupport.initialize();
        MSecClient.logDetail(true);
        Gateway gateway = Gateway.start(TestSupport.TOKEN);
        AsyncServer server = new AsyncServer();
        try {
            AsyncHttpClient client = new AsyncHttpClient(server);
            client.insertMiddleware(new TsAsyncHttpClientMiddleware());
            ShadowLog.clear();
            String body = client.executeString(new AsyncHttpGet(gateway.url() + "/aa"), null).get(10, TimeUnit.SECONDS);
            assertEquals("GET /aa\n", body);
            boolean answered = false;
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MSec")) {
                answered |= item.msg.startsWith(MLog.LOG_CODE_ON_RESPONSE_HEADER + ":");
            }
            assertTrue(answered);
        } finally {
            server.stop();
            gateway.stop();
        }
    }
}
