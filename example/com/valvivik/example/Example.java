package com.valvivik.example;

import com.valvivik.MSecClient;
import com.valvivik.net.okhttp3.TSInterceptor;

import gateway.Gateway;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app's part, under Robolectric (the Android host here): start the SDK against the gateway
 * stand-in, protect bodies, send one request through OkHttp and one through java.net.URL.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private static final String TOKEN = "example-app-token";

    @Test
    public void run() throws Exception {
        Gateway gateway = Gateway.start(TOKEN);
        try {
            MSecClient.initializeAllInOneStep(RuntimeEnvironment.getApplication(), TOKEN,
                    MSecClient.MSEC_USE_NET_LIB_OK_HTTP3 | MSecClient.MSEC_USE_NET_LIB_URL_OPEN_CONNECTION);
            MSecClient.protectBody();

            OkHttpClient okHttp = new OkHttpClient.Builder().addNetworkInterceptor(new TSInterceptor()).build();
            Response response = okHttp.newCall(new Request.Builder().url(gateway.url() + "/okhttp")
                    .post(RequestBody.create(MediaType.parse("text/plain"), "hello through OkHttp")).build()).execute();
            System.out.println("OkHttp:       " + response.code() + " " + response.body().string());

            HttpURLConnection connection = (HttpURLConnection) new URL(gateway.url() + "/url").openConnection();
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            out.write("hello through java.net.URL".getBytes("UTF-8"));
            out.close();
            System.out.println("java.net.URL: " + connection.getResponseCode() + " " + read(connection.getInputStream()));
        } finally {
            gateway.stop();
        }
    }

    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toString("UTF-8");
    }
}
