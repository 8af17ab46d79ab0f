package com.valvivik.net.okhttp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.valvivik.GatewayTestCase;
import com.valvivik.MSecClient;
import com.valvivik.TestSupport;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;

import org.junit.Before;
import org.junit.Test;

public class OkHttpTest extends GatewayTestCase {
    private static final MediaType BINARY = MediaType.parse("application/octet-stream");

    @Before
    public void setUp() {
        TestSupport.initialize();
    }

    private static long count(OkHttpClient client) {
        return client.networkInterceptors().stream().filter(i -> i instanceof TSInterceptor).count();
    }

    private byte[] post(OkHttpClient client, RequestBody body, boolean gzip) throws IOException {
        Request.Builder request = new Request.Builder().url(gateway.url() + "/p").post(body);
        if (!gzip) {
            request.header("Accept-Encoding", "identity");
        }
        Response response = client.newCall(request.build()).execute();
        assertEquals(200, response.code());
        return response.body().bytes();
    }

    // a body of unknown length, so that it is encrypted as it streams
    private static RequestBody streamed(final byte[] data) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return BINARY;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(data);
            }
        };
    }

    @Test
    public void tsInterceptorSignsEncryptsAndDecrypts() throws Exception {
        OkHttpClient client = new OkHttpClient.Builder().addNetworkInterceptor(new TSInterceptor()).build();
        Response plain = client.newCall(new Request.Builder().url(gateway.url() + "/get").build()).execute();
        assertEquals("GET /get\n", plain.body().string());

        MSecClient.protectBody();
        byte[] small = TestSupport.payload(100);
        assertArrayEquals(TestSupport.echo("POST", "/p", small), post(client, RequestBody.create(BINARY, small), false));
        byte[] large = TestSupport.payload(20000);
        byte[] expected = TestSupport.echo("POST", "/p", large);
        assertArrayEquals(expected, post(client, RequestBody.create(BINARY, large), false));
        assertArrayEquals(expected, post(client, streamed(large), true));

        // the gzipped answer with its length, as a server that sends Content-Length gives it
        OkHttpClient knownLength = client.newBuilder().addNetworkInterceptor(chain -> {
            Response response = chain.proceed(chain.request());
            byte[] gzipped = response.body().bytes();
            return response.newBuilder().header("Content-Length", String.valueOf(gzipped.length))
                    .body(ResponseBody.create(BINARY, gzipped)).build();
        }).build();
        assertArrayEquals(expected, post(knownLength, streamed(large), true));
    }

    @Test
    public void tnInterceptorAddsTheHeaderOnly() throws Exception {
        MSecClient.protectBody();
        OkHttpClient client = new OkHttpClient.Builder().addNetworkInterceptor(new TNInterceptor()).build();
        byte[] body = TestSupport.payload(100);
        assertArrayEquals(TestSupport.echo("POST", "/p", body), post(client, RequestBody.create(BINARY, body), false));
    }

    @Test
    public void injectInterceptorAddsTsInterceptorOnce() throws Exception {
        OkHttpClient client = new OkHttpClient();
        Object call = client.newCall(new Request.Builder().url(gateway.url()).build());
        TsOkHttp3Proxy.injectInterceptor(call);
        TsOkHttp3Proxy.injectInterceptor(call);
        assertEquals(1, count(client));

        OkHttpClient chained = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                TsOkHttp3Proxy.injectInterceptor(chain);
                TsOkHttp3Proxy.injectInterceptor(chain);
                return chain.proceed(chain.request());
            }
        }).build();
        Response response = chained.newCall(new Request.Builder().url(gateway.url() + "/c").build()).execute();
        assertEquals(200, response.code());
        assertEquals(0, count(chained));
    }
}
