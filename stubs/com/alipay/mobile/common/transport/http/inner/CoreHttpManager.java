// Stand-in for mPaaS's CoreHttpManager, which can't be had here: the process-wide manager that hands
// out the transport's four HttpClients, one each, made on first use.
package com.alipay.mobile.common.transport.http.inner;

import android.content.Context;

import com.alipay.mobile.common.transport.http.AndroidHttpClient;

public class CoreHttpManager {
    public static CoreHttpManager DEFAULT_HTTP_MANAGER;

    private final AndroidHttpClient[] clients = new AndroidHttpClient[4];

    protected CoreHttpManager() {
    }

    public static synchronized CoreHttpManager getInstance(Context context) {
        if (DEFAULT_HTTP_MANAGER == null) {
            DEFAULT_HTTP_MANAGER = new CoreHttpManager();
        }
        return DEFAULT_HTTP_MANAGER;
    }

    private synchronized AndroidHttpClient client(int index) {
        if (clients[index] == null) {
            clients[index] = new AndroidHttpClient();
        }
        return clients[index];
    }

    public AndroidHttpClient getHttpClient() {
        return client(0);
    }

    public AndroidHttpClient getLogHttpClient() {
        return client(1);
    }

    public AndroidHttpClient getH5HttpClient() {
        return client(2);
    }

    public AndroidHttpClient getDjgHttpClient() {
        return client(3);
    }
}
