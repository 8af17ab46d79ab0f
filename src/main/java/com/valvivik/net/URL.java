package com.valvivik.net;

import java.net.MalformedURLException;

/**
 * A request's url as the HttpClient interceptors read it from the request line.
 */
public final class URL {
    private final java.net.URL url;

    public URL(String spec) throws MalformedURLException {
        url = new java.net.URL(spec);
    }

    public String toExternalForm() {
        return url.toExternalForm();
    }
}
