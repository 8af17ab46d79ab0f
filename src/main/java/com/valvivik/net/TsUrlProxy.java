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
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

/**
 * Sends java.net.URL's http and https connections through a connection that sets the header before it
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
            final URLStreamHandler http = (URLStreamHandler) handlerField.get(new URL("http://localhost/"));
            final URLStreamHandler https = (URLStreamHandler) handlerField.get(new URL("https://localhost/"));
            final Method open = URLStreamHandler.class.getDeclaredMethod("openConnection", URL.class);
            final Method openProxied = URLStreamHandler.class.getDeclaredMethod("openConnection", URL.class, Proxy.class);
            open.setAccessible(true);
            openProxied.setAccessible(true);
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    final boolean secure = "https".equals(protocol);
                    if (!secure && !"http".equals(protocol)) {
                        return null;
                    }
                    return new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL url) throws IOException {
                            return wrap(secure, open, secure ? https : http, url);
                        }

                        @Override
                        protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                            return wrap(secure, openProxied, secure ? https : http, url, proxy);
                        }

                        @Override
                        protected int getDefaultPort() {
                            return secure ? 443 : 80;
                        }
                    };
                }
            });
        } catch (Throwable e) {
            e.toString();
        }
    }

    // the platform's connection, in the wrapper that does the SDK's work
    private static URLConnection wrap(boolean secure, Method open, URLStreamHandler platform, Object... args)
            throws IOException {
        try {
            Object conn = open.invoke(platform, args);
            return secure ? new SecureConnection((HttpsURLConnection) conn) : new Connection((HttpURLConnection) conn);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) {
                throw (RuntimeException) e.getCause();
            }
            throw e.getCause() instanceof IOException ? (IOException) e.getCause() : new IOException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IOException(e);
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
            String value = client.getRequestHeader(encrypt ? MSecClient.MSEC_FLAG_ENCRYPTED : MSecClient.MSEC_FLAG_NATIVE);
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

    // an https connection: the same work through a Connection, and the TLS members from the platform's
    static final class SecureConnection extends HttpsURLConnection {
        private final HttpsURLConnection tls;
        private final Connection conn;

        SecureConnection(HttpsURLConnection tls) {
            super(tls.getURL());
            this.tls = tls;
            conn = new Connection(tls);
        }

        @Override
        public String getCipherSuite() {
            return tls.getCipherSuite();
        }

        @Override
        public Certificate[] getLocalCertificates() {
            return tls.getLocalCertificates();
        }

        @Override
        public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
            return tls.getServerCertificates();
        }

        @Override
        public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
            return tls.getPeerPrincipal();
        }

        @Override
        public Principal getLocalPrincipal() {
            return tls.getLocalPrincipal();
        }

        @Override
        public void setHostnameVerifier(HostnameVerifier verifier) {
            tls.setHostnameVerifier(verifier);
        }

        @Override
        public HostnameVerifier getHostnameVerifier() {
            return tls.getHostnameVerifier();
        }

        @Override
        public void setSSLSocketFactory(SSLSocketFactory factory) {
            tls.setSSLSocketFactory(factory);
        }

        @Override
        public SSLSocketFactory getSSLSocketFactory() {
            return tls.getSSLSocketFactory();
        }

        @Override
        public void connect() throws IOException {
            conn.connect();
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
            return conn.getOutputStream();
        }

        @Override
        public InputStream getInputStream() throws IOException {
            return conn.getInputStream();
        }

        @Override
        public int getResponseCode() throws IOException {
            return conn.getResponseCode();
        }

        @Override
        public void setFixedLengthStreamingMode(int length) {
            conn.setFixedLengthStreamingMode(length);
        }

        @Override
        public void setFixedLengthStreamingMode(long length) {
            conn.setFixedLengthStreamingMode(length);
        }

        @Override
        public long getContentLengthLong() {
            return conn.getContentLengthLong();
        }

        @Override
        public int getContentLength() {
            return conn.getContentLength();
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
