package com.valvivik.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvivik.MLog;
import com.valvivik.MSecClient;
import com.valvivik.TestSupport;

import gateway.Gateway;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UrlConnectionTest {
    private Gateway gateway;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        MSecClient.initializeAllInOneStep(RuntimeEnvironment.getApplication(), TestSupport.TOKEN,
                MSecClient.MSEC_USE_NET_LIB_URL_OPEN_CONNECTION);
        gateway = Gateway.start(TestSupport.TOKEN);
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void urlConnectionsAreSignedAndTheirAnswersChecked() throws Exception {
        MSecClient.logDetail(true);
        ShadowLog.clear();
        HttpURLConnection get = (HttpURLConnection) new URL(gateway.url() + "/u").openConnection();
        assertEquals(200, get.getResponseCode());
        assertEquals("GET /u\n", new String(TestSupport.readAll(get.getInputStream()), "UTF-8"));
        boolean answered = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MSec")) {
            assertTrue(!item.msg.startsWith(MLog.LOG_CODE_EMPTY_RESPONSE_HEADER + ":"));
            answered |= item.msg.startsWith(MLog.LOG_CODE_ON_RESPONSE_HEADER + ":");
        }
        assertTrue(answered);
        assertTrue(new URL("https://localhost/").openConnection() instanceof TsUrlProxy.SecureConnection);
    }

    @Test
    public void urlConnectionBodiesAreEncryptedBothWays() throws Exception {
        MSecClient.protectBody();
        byte[] body = TestSupport.payload(20000);
        HttpURLConnection post = (HttpURLConnection) new URL(gateway.url() + "/b").openConnection();
        post.setDoOutput(true);
        post.setFixedLengthStreamingMode(body.length);
        OutputStream out = post.getOutputStream();
        out.write(body);
        out.close();
        assertEquals(200, post.getResponseCode());
        byte[] expected = TestSupport.echo("POST", "/b", body);
        assertEquals(expected.length, post.getContentLength());
        assertArrayEquals(expected, TestSupport.readAll(post.getInputStream()));
    }
}
