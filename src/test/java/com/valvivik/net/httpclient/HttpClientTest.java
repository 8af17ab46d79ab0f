package com.valvivik.net.httpclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.alipay.mobile.common.transport.http.inner.CoreHttpManager;
import com.valvivik.GatewayTestCase;
import com.valvivik.MSecClient;
import com.valvivik.TestSupport;
import com.valvivik.net.mpaas.TsCoreHttpManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Test;

public class HttpClientTest extends GatewayTestCase {
    private static final ResponseHandler<byte[]> BYTES = response -> EntityUtils.toByteArray(response.getEntity());

    @Before
    public void setUp() {
        TestSupport.initialize();
    }

    private HttpPost post(byte[] body, boolean gzip) {
        HttpPost post = new HttpPost(gateway.url() + "/p");
        post.setEntity(new ByteArrayEntity(body));
        if (gzip) {
            post.setHeader("Accept-Encoding", "gzip");
        }
        return post;
    }

    // sends the body plain, then encrypted, then with a gzipped answer
    private void assertRoundTrips(HttpClient client) throws Exception {
        HttpResponse plain = client.execute(new HttpGet(gateway.url() + "/g"));
        assertEquals(200, plain.getStatusLine().getStatusCode());
        assertEquals("GET /g\n", EntityUtils.toString(plain.getEntity()));

        MSecClient.protectBody();
        byte[] body = TestSupport.payload(20000);
        byte[] expected = TestSupport.echo("POST", "/p", body);
        assertArrayEquals(expected, client.execute(post(body, false), BYTES));
        HttpEntity unzipped = client.execute(post(body, true)).getEntity();
        assertNull(unzipped.getContentEncoding());
        assertArrayEquals(expected, EntityUtils.toByteArray(unzipped));
    }

    @Test
    public void aResponseWithoutBodyPassesDecryption() {
        MSecClient.protectBody();
        HttpResponse noContent = new BasicHttpResponse(HttpVersion.HTTP_1_1, 204, "No Content");
        assertSame(noContent, AbstractHttpClient.decryptResponse(noContent, MSecClient.getClient(gateway.url())));
    }

    @Test
    public void wrapperClientSignsEncryptsAndDecrypts() throws Exception {
        DefaultHttpClient client = new DefaultHttpClient();
        // the hook's interceptor stands aside inside the wrapper, so nothing is done twice
        HttpClientProxy.Interceptor interceptor = new HttpClientProxy.Interceptor();
        client.addRequestInterceptor(interceptor);
        client.addResponseInterceptor(interceptor);
        assertRoundTrips(client);
    }

    @Test
    public void interceptorSignsEncryptsAndDecryptsAPlainClient() throws Exception {
        org.apache.http.impl.client.DefaultHttpClient client = new org.apache.http.impl.client.DefaultHttpClient();
        HttpClientProxy.Interceptor interceptor = new HttpClientProxy.Interceptor();
        client.addRequestInterceptor(interceptor);
        client.addResponseInterceptor(interceptor);
        assertRoundTrips(client);
    }

    @Test
    public void mpaasManagerHandsOutSigningClients() throws Exception {
        CoreHttpManager.DEFAULT_HTTP_MANAGER = null;
        TsCoreHttpManager.init(TestSupport.initialize());
        HttpResponse response = CoreHttpManager.getInstance(null).getHttpClient().execute(new HttpGet(gateway.url() + "/m"));
        assertEquals(200, response.getStatusLine().getStatusCode());
        assertEquals(401, new org.apache.http.impl.client.DefaultHttpClient().execute(new HttpGet(gateway.url()))
                .getStatusLine().getStatusCode());
    }
}
