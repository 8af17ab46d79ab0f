package com.valvivik.net.httpclient;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;

/**
 * The app's HttpClient: Apache's DefaultHttpClient with its requests encrypted and responses decrypted.
 */
public class DefaultHttpClient extends AbstractHttpClient {

    public DefaultHttpClient() {
        super(new org.apache.http.impl.client.DefaultHttpClient());
    }

    public DefaultHttpClient(ClientConnectionManager connectionManager, HttpParams params) {
        super(new org.apache.http.impl.client.DefaultHttpClient(connectionManager, params));
    }
}
