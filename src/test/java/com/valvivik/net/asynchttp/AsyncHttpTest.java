package com.valvivik.net.asynchttp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.valvivik.GatewayTestCase;
import com.valvivik.MSecClient;
import com.valvivik.TestSupport;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpRequestInterceptor;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpVersion;
import cz.msebera.android.httpclient.entity.ByteArrayEntity;
import cz.msebera.android.httpclient.impl.client.AbstractHttpClient;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicHttpResponse;

import gateway.Gateway;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class AsyncHttpTest extends GatewayTestCase {

    @Before
    public void setUp() {
        TestSupport.initialize();
    }

    static final class Answer extends AsyncHttpResponseHandler {
        int status;
        byte[] body;

        @Override
        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
            status = statusCode;
            body = responseBody;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            status = statusCode;
        }
    }

    @Test
    public void syncClientSendsTheHeaderAndAddedHeaders() throws Exception {
        SyncHttpClient client = new SyncHttpClient();
        client.addHeader("X-App", "7");
        final List<String> sent = new ArrayList<String>();
        ((AbstractHttpClient) client.getHttpClient()).addRequestInterceptor((HttpRequestInterceptor) (request, context) -> {
            sent.add(request.getFirstHeader("X-App").getValue());
            sent.add(request.getFirstHeader(Gateway.HEADER).getValue());
        });
        MSecClient.protectBody();
        byte[] body = TestSupport.payload(20000);
        Answer answer = new Answer();
        client.post(null, gateway.url() + "/a", new ByteArrayEntity(body), "application/octet-stream", answer);
        assertEquals(200, answer.status);
        assertArrayEquals(TestSupport.echo("POST", "/a", body), answer.body);
        assertEquals("7", sent.get(0));
        assertEquals('2', sent.get(1).charAt(0));
    }

    @Test
    public void injectedInterceptorSignsAPlainClientOnce() throws Exception {
        com.loopj.android.http.SyncHttpClient client = new com.loopj.android.http.SyncHttpClient();
        AbstractHttpClient httpClient = (AbstractHttpClient) client.getHttpClient();
        AsyncHttpClientProxy.injectInterceptor(httpClient);
        AsyncHttpClientProxy.injectInterceptor(httpClient);
        int count = 0;
        for (int i = 0; i < httpClient.getRequestInterceptorCount(); i++) {
            count += httpClient.getRequestInterceptor(i) instanceof AsyncHttpClientProxy.ClientInterceptor ? 1 : 0;
        }
        assertEquals(1, count);
        for (String path : new String[] { "/s", "/t" }) {
            Answer answer = new Answer();
            client.get(gateway.url() + path, answer);
            assertEquals(200, answer.status);
            assertEquals("GET " + path + "\n", new String(answer.body, "UTF-8"));
        }
        assertEquals(401, new DefaultHttpClient().execute(new cz.msebera.android.httpclient.client.methods.HttpGet(
                gateway.url())).getStatusLine().getStatusCode());
    }

    @Test
    public void aResponseWithoutBodyPassesDecryption() {
        MSecClient.protectBody();
        HttpResponse noContent = new BasicHttpResponse(HttpVersion.HTTP_1_1, 204, "No Content");
        assertSame(noContent, PDefaultHttpClient.wrapResponse(noContent, MSecClient.getClient(gateway.url())));
    }
}
