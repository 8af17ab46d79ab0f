// Stand-in for mPaaS's AndroidHttpClient, which can't be had here: an Apache HttpClient field that
// executes the requests, as TsCoreHttpManager finds it by reflection.
package com.alipay.mobile.common.transport.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

public class AndroidHttpClient {
    private final HttpClient delegate = new DefaultHttpClient();

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return delegate.execute(request);
    }
}
