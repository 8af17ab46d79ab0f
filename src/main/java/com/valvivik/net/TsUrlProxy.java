package com.valvivik.net;

import com.valvivik.MSecClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.List;
import java.util.Map;

/**
 * Sends java.net.URL's http connections through a connection that sets the header before it
 * connects, hands the response header to onResponseHeader and, when the client needs body
 * encryption, encrypts what is written and decrypts what is read.
 */
public final class TsUrlProxy {
    private static boolean initialized;

    private TsUrlProxy() {
    }

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        try {
            Field handlerField = URL.class.getDeclaredField("handler");
            handlerField.setAccessible(true);
            final URLStreamHandler platform = (URLStreamHandler) handlerField.get(new URL("http://localhost/"));
            final Method open = URLStreamHandler.class.getDeclaredMethod("openConnection", URL.class);
            open.setAccessible(true);
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    if (!"http".equals(protocol)) {
                        return null;
                    }
                    return new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            try {
                                return new Connection((HttpURLConnection) open.invoke(platform, url));
                            } catch (InvocationTargetException e) {
                                throw (IOException) e.getCause();
                            } catch (IllegalAccessException e) {
                                throw new IOException(e);
                            }
                        }
                    };
                }
            });
        } catch (Throwable e) {
            e.toString();
        }
    }

    static final class Connection extends HttpURLConnection {
        private final HttpURLConnection conn;
        private final MSecClient client;
        private final boolean encrypt;
        private boolean prepared;
        private boolean answered;

        Connection(HttpURLConnection conn) {
            super(conn.getURL());
            this.conn = conn;
            client = MSecClient.getClient(conn.getURL().toExternalForm());
            encrypt = client.isNeedBodyEncrypt();
        }

        // sets the header once, before anything is sent
        private void prepare() {
            if (prepared) {
                return;
            }
            prepared = true;
            String key = client.getHeaderKey();
            String value = client.getRequestHeader(encrypt ? 2 : 0);
            if (key != null && !"".equals(key) && value != null && !"".equals(value)) {
                conn.setRequestProperty(key, value);
            }
        }

        private void answer() {
            if (!answered) {
                answered = true;
                client.onResponseHeader(conn.getHeaderField(client.getHeaderKey()));
            }
        }

        @Override
        public void connect() throws IOException {
            prepare();
            conn.connect();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            prepare();
            OutputStream out = conn.getOutputStream();
            return encrypt ? client.encryptRequestBody(out) : out;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            prepare();
            InputStream in = conn.getInputStream();
            answer();
            return encrypt ? client.decryptResponseBody(in) : in;
        }

        @Override
        public int getResponseCode() throws IOException {
            prepare();
            int code = conn.getResponseCode();
            answer();
            return code;
        }

        @Override
        public void setFixedLengthStreamingMode(int length) {
            setFixedLengthStreamingMode((long) length);
        }

        @Override
        public void setFixedLengthStreamingMode(long length) {
            conn.setFixedLengthStreamingMode(encrypt ? length + (length + 8191) / 8192 * 46 : length);
        }

        @Override
        public long getContentLengthLong() {
            long length = conn.getContentLengthLong();
            return encrypt && length >= 0 ? length - (length + 8237) / 8238 * 46 : length;
        }

        @Override
        public int getContentLength() {
            long length = getContentLengthLong();
            return length > Integer.MAX_VALUE ? -1 : (int) length;
        }

        @Override
        public void disconnect() {
            conn.disconnect();
        }

        @Override
        public boolean usingProxy() {
            return conn.usingProxy();
        }

        @Override
        public InputStream getErrorStream() {
            return conn.getErrorStream();
        }

        @Override
        public String getResponseMessage() throws IOException {
            prepare();
            return conn.getResponseMessage();
        }

        @Override
        public String getHeaderField(String name) {
            return conn.getHeaderField(name);
        }

        @Override
        public String getHeaderField(int n) {
            return conn.getHeaderField(n);
        }

        @Override
        public String getHeaderFieldKey(int n) {
            return conn.getHeaderFieldKey(n);
        }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            return conn.getHeaderFields();
        }

        @Override
        public void setRequestMethod(String method) throws ProtocolException {
            conn.setRequestMethod(method);
        }

        @Override
        public String getRequestMethod() {
            return conn.getRequestMethod();
        }

        @Override
        public void setRequestProperty(String key, String value) {
            conn.setRequestProperty(key, value);
        }

        @Override
        public void addRequestProperty(String key, String value) {
            conn.addRequestProperty(key, value);
        }

        @Override
        public String getRequestProperty(String key) {
            return conn.getRequestProperty(key);
        }

        @Override
        public Map<String, List<String>> getRequestProperties() {
            return conn.getRequestProperties();
        }

        @Override
        public void setDoOutput(boolean doOutput) {
            conn.setDoOutput(doOutput);
        }

        @Override
        public boolean getDoOutput() {
            return conn.getDoOutput();
        }

        @Override
        public void setDoInput(boolean doInput) {
            conn.setDoInput(doInput);
        }

        @Override
        public boolean getDoInput() {
            return conn.getDoInput();
        }

        @Override
        public void setUseCaches(boolean useCaches) {
            conn.setUseCaches(useCaches);
        }

        @Override
        public boolean getUseCaches() {
            return conn.getUseCaches();
        }

        @Override
        public void setConnectTimeout(int timeout) {
            conn.setConnectTimeout(timeout);
        }

        @Override
        public int getConnectTimeout() {
            return conn.getConnectTimeout();
        }

        @Override
        public void setReadTimeout(int timeout) {
            conn.setReadTimeout(timeout);
        }

        @Override
        public int getReadTimeout() {
            return conn.getReadTimeout();
        }

        @Override
        public void setInstanceFollowRedirects(boolean followRedirects) {
            conn.setInstanceFollowRedirects(followRedirects);
        }

        @Override
        public boolean getInstanceFollowRedirects() {
            return conn.getInstanceFollowRedirects();
        }

        @Override
        public void setChunkedStreamingMode(int chunkLength) {
            conn.setChunkedStreamingMode(chunkLength);
        }

        @Override
        public void setIfModifiedSince(long ifModifiedSince) {
            conn.setIfModifiedSince(ifModifiedSince);
        }

        @Override
        public void setAllowUserInteraction(boolean allowUserInteraction) {
            conn.setAllowUserInteraction(allowUserInteraction);
        }

        @Override
        public String toString() {
            return conn.toString();
        }
    }
}
