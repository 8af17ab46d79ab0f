package com.valvivik.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valvivik.GatewayTestCase;
import com.valvivik.MLog;
import com.valvivik.MSecClient;
import com.valvivik.TestSupport;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

public class UrlConnectionTest extends GatewayTestCase {

    @Before
    public void setUp() {
        MSecClient.initializeAllInOneStep(RuntimeEnvironment.getApplication(), TestSupport.TOKEN,
                MSecClient.MSEC_USE_NET_LIB_URL_OPEN_CONNECTION);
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
