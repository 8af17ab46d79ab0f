package com.valvivik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;

public class MSecClientTest extends GatewayTestCase {

    private Response post(String key, String value, byte[] body) throws IOException {
        Request.Builder request = new Request.Builder().url(gateway.url() + "/echo").header("Accept-Encoding", "identity")
                .post(RequestBody.create(MediaType.parse("application/octet-stream"), body));
        if (value != null) {
            request.header(key, value);
        }
        return new OkHttpClient().newCall(request.build()).execute();
    }

    @Test
    public void headerValueIsAcceptedByTheGatewayAndItsAnswerVerifies() throws Exception {
        TestSupport.initialize();
        MSecClient client = MSecClient.getClient(gateway.url() + "/echo");
        String key = client.getHeaderKey();
        Response response = post(key, client.getRequestHeader(), "hi".getBytes("UTF-8"));
        assertEquals(200, response.code());
        assertEquals(0, client.onResponseHeader(response.header(key)));
        assertEquals("POST /echo\nhi", response.body().string());

        Response tampered = post(key, client.getRequestHeader().replaceFirst("^0", "2"), new byte[0]);
        assertEquals(401, tampered.code());
        assertEquals(401, post(key, null, new byte[0]).code());

        MSecClient.protectKN("client-1", "17");
        String bound = client.getRequestHeader();
        MSecClient.protectKN();
        assertEquals("636c69656e742d313a3137", bound.split("\\.")[3]);
        assertEquals(200, post(key, bound, new byte[0]).code());
    }

    @Test
    public void encryptedBodyRoundTripsThroughTheGateway() throws Exception {
        TestSupport.initialize();
        MSecClient.protectBody();
        MSecClient client = MSecClient.getClient(gateway.url() + "/echo");
        assertTrue(client.isNeedBodyEncrypt());
        byte[] body = TestSupport.payload(20000);
        byte[] encrypted = client.encryptRequestBody(body);
        assertEquals(20000 + 3 * 46, encrypted.length);

        Response response = post(client.getHeaderKey(), client.getRequestHeader(MSecClient.MSEC_FLAG_ENCRYPTED), encrypted);
        assertEquals(200, response.code());
        byte[] answer = response.body().bytes();
        byte[] expected = TestSupport.echo("POST", "/echo", body);
        assertArrayEquals(expected, client.decryptResponseBody(answer));
        assertArrayEquals(expected, TestSupport.readAll(client.decryptResponseBody(new ByteArrayInputStream(answer))));
    }

    @Test
    public void tamperedBlockIsAnErrorNotText() throws Exception {
        TestSupport.initialize();
        MSecClient.protectBody();
        MSecClient client = MSecClient.getClient("https://example.com/");
        byte[] encrypted = client.encryptRequestBody(TestSupport.payload(100));
        encrypted[20] ^= 1;
        try {
            client.decryptResponseBody(encrypted);
            fail();
        } catch (IllegalStateException expected) {
        }
        try {
            TestSupport.readAll(client.decryptResponseBody(new ByteArrayInputStream(encrypted)));
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void sessionRules() throws Exception {
        try {
            MSecClient.getClient("https://example.com/");
            fail();
        } catch (RuntimeException e) {
            assertEquals("MSec: Uninitialized", e.getMessage());
        }
        MSecClient.initialize(org.robolectric.RuntimeEnvironment.getApplication());
        assertEquals("", MSecClient.getClient("https://example.com/").getRequestHeader());
        assertEquals(1, MSecClient.getClient("https://example.com/").onResponseHeader(""));

        TestSupport.reset();
        TestSupport.initialize();
        MSecClient.protectBody();
        assertFalse(MSecClient.getClient("not a url").isNeedBodyEncrypt());
        assertTrue(MSecClient.getClient("https://example.com/").isNeedBodyEncrypt());
        byte[] same = {1, 2, 3};
        assertArrayEquals(same, MSecClient.getClient("not a url").encryptRequestBody(same));

        MSecClient client = MSecClient.getClient("https://example.com/");
        int empty = client.onResponseHeader(null);
        int bad = client.onResponseHeader("1.abcd.0123");
        assertNotEquals(0, empty);
        assertNotEquals(0, bad);
        assertNotEquals(empty, bad);
        String auth = MSecClient.getAuthenticateToken();
        assertFalse(auth.contains(TestSupport.TOKEN));
    }

    @Test
    public void urlWithTokenAddsAndReplacesTheParameter() throws Exception {
        TestSupport.initialize();
        String key = MSecClient.getClient("https://example.com/").getHeaderKey();
        String url = MSecClient.getUrlWithToken("https://example.com/page?a=1#top");
        assertTrue(url, url.matches("https://example\\.com/page\\?a=1&" + key + "=[0-9a-f.]+#top"));
        String again = MSecClient.getUrlWithToken(url);
        assertTrue(again, again.matches("https://example\\.com/page\\?a=1&" + key + "=[0-9a-f.]+#top"));
        assertNotEquals(url, again);
        String first = MSecClient.getUrlWithToken("https://example.com/page");
        assertTrue(first, first.matches("https://example\\.com/page\\?" + key + "=[0-9a-f.]+"));
        Request signed = new Request.Builder().url(MSecClient.getUrlWithToken(gateway.url() + "/q")).build();
        assertEquals(200, new OkHttpClient().newCall(signed).execute().code());
    }

    @Test
    public void protectHtmlDataAddsTheMarkerOnce() throws Exception {
        TestSupport.initialize();
        byte[] page = "<html><body>hello</body></html>".getBytes("UTF-8");
        byte[] protectedPage = MSecClient.protectHtmlData(page);
        String text = new String(protectedPage, "UTF-8");
        assertTrue(text.endsWith("<html><body>hello</body></html>"));
        assertTrue(text.contains("ighsdfkjhghiure"));
        assertArrayEquals(protectedPage, MSecClient.protectHtmlData(protectedPage));
        byte[] head = new byte[30];
        System.arraycopy(protectedPage, 0, head, 0, 30);
        assertTrue(MSecClient.isSpecialFile(head));
        assertFalse(MSecClient.isSpecialFile(java.util.Arrays.copyOf(page, 30)));
    }
}
