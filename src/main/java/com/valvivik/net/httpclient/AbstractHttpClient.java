/*
 * Wraps an Apache AbstractHttpClient so that each execute overload looks up the MSecClient for its
 * target, passes the request through encryptRequest, sends it through the delegate, and runs the
 * reply through decryptResponse before returning it or handing it to a ResponseHandler.
 * encryptRequest sets the MSec header and, when body encryption is on, swaps the request body for
 * an EncryptedHttpEntity. decryptResponse reports the response header to the client and, with body
 * encryption on, replaces the body with a decrypted stream, unpacking gzip itself when the length
 * is unknown. Every other method forwards to the delegate, many of them synchronized on this
 * wrapper. Both static helpers are also called by HttpClientProxy's interceptor.
 */
package com.valvivik.net.httpclient;

import com.valvivik.MLog;
import com.valvivik.MSecClient;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.ConnectionReuseStrategy;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.auth.AuthSchemeRegistry;
import org.apache.http.client.AuthenticationHandler;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.UserTokenHandler;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.cookie.CookieSpecRegistry;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.RequestWrapper;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 * 包装Apache AbstractHttpClient的{@link HttpClient}, 请求时加密, 响应时解密<br />
 */
public abstract class AbstractHttpClient implements HttpClient {
    /**
     * The wrapped Apache client that does the real work; the shown code assigns it only in the
     * constructor, so every network call and setting change lands on the same object.
     */
    private org.apache.http.impl.client.AbstractHttpClient delegate;
    /**
     * Number of leading bytes checked for the gzip magic, and also the mark limit, so reset() can
     * rewind over exactly the bytes that were peeked.
     */
    private static int GZIP_MAGIC_LENGTH = 2;

    /**
     * Subclasses supply the concrete Apache client; each construction logs that the wrapper is in
     * use.
     */
    protected AbstractHttpClient(org.apache.http.impl.client.AbstractHttpClient delegate) {
        this.delegate = delegate;
        MLog.printDetail(MLog.LOG_CODE_WRAPPER_HTTPCLIENT_WORK);
    }

    /**
     * 请求加密处理: 设置MSec请求头, 需要时用加密实体包装请求体
     * @param client
     * @param request
     * @return
     */
    static HttpRequest encryptRequest(MSecClient client, HttpRequest request) {
        // 只有启用了内容加密, 才需要去加密请求body
        boolean needBodyEncrypt = client.isNeedBodyEncrypt();

        // 没有任何加密的情况下 使用加密Mode-0
        int mode = MSecClient.MSEC_FLAG_NATIVE;
        // 加密的情况下 使用加密Mode-2
        if (needBodyEncrypt) {
            // The mode only changes which header value the client returns; the header itself is
            // set whether or not the body is encrypted.
            mode = MSecClient.MSEC_FLAG_ENCRYPTED;
        }

        // 头名或头值为空时不做处理
        String headerName = client.getHeaderKey();

        String headerValue = client.getRequestHeader(mode);

        // If either the header name or its value is null or empty, the request comes back
        // untouched, even with body encryption on, so an empty header also disables body wrapping.
        if (headerName != null && !"".equals(headerName) && headerValue != null && !"".equals(headerValue)) {
            request.setHeader(headerName, headerValue);

            if (needBodyEncrypt) {
                // Only requests that can carry a body, such as HttpPost or HttpPut, can get a new
                // entity; others keep just the header.
                if (request instanceof HttpEntityEnclosingRequest) {
                    HttpEntityEnclosingRequest envReq = (HttpEntityEnclosingRequest) request;
                    HttpEntity entity = envReq.getEntity();
                    if (entity == null) {
                        // A body-capable request with no entity set returns here with only the
                        // header added.
                        return request;
                    } else {
                        // 请求没有Content-Type时, 使用实体的Content-Type
                        if (request.getFirstHeader("Content-Type") == null) {
                            // The entity's Content-Type is moved onto the request before the body
                            // is replaced, so the original type stays visible once the body is
                            // encrypted.
                            request.setHeader(entity.getContentType());
                        }

                        if (request instanceof HttpEntityEnclosingRequestBase) {
                            // 克隆请求后再替换实体
                            try {
                                // Working on a clone leaves the caller's request object with its
                                // original entity; the clone keeps the headers set above. If
                                // cloning fails, the original request is changed in place instead.
                                request = (HttpUriRequest) ((HttpEntityEnclosingRequestBase) request).clone();
                            } catch (CloneNotSupportedException e) {
                            }
                        }

                        // 用加密实体包装原请求体
                        if (!(entity instanceof EncryptedHttpEntity)) {
                            // An entity that is already an EncryptedHttpEntity is left alone, so
                            // passing the same request through here twice does not encrypt the
                            // body twice.
                            HttpEntity encryptedEntity =
                                    new EncryptedHttpEntity(
                                            client,
                                            entity);
                            ((HttpEntityEnclosingRequest) request).setEntity(encryptedEntity);

                            // RequestWrapper的情况下同步更新Content-Length头
                            if (request instanceof RequestWrapper) {
                                // Only a RequestWrapper has its Content-Length rewritten to the
                                // encrypted size. For example, an encrypted length of 96 sets the
                                // header to "96", while 0 or -1 (unknown) leaves any existing
                                // header as it is.
                                long contentLength = encryptedEntity.getContentLength();
                                if (contentLength > 0) {
                                    request.setHeader("Content-Length", Long.toString(contentLength));
                                }
                            }
                        }
                    }
                }
            }
        }
        // This is either the input object or its clone, so callers must send the returned request
        // rather than the one they passed in.
        return request;
    }

    /**
     * Response解密方法
     * @param resp
     * @param client
     */
    static HttpResponse decryptResponse(HttpResponse resp, MSecClient client) {
        Header respHeader = resp.getFirstHeader(client.getHeaderKey());
        // A missing header is passed on as an empty string, so onResponseHeader runs for every
        // response, with or without the MSec header.
        String respHeaderValue = respHeader != null ? respHeader.getValue() : "";

        client.onResponseHeader(respHeaderValue);

        // Bodies are left untouched unless body encryption is on. A response without a body, such
        // as a HEAD answer or a 204, is left as it is.
        if (client.isNeedBodyEncrypt() && resp.getEntity() != null) {
            // Everything below sits in one try block: an IOException from reading, from gzip
            // header parsing or from the decryptor leaves the response with its original entity.
            HttpEntity entity = resp.getEntity();
            try {
                InputStream httpstream = entity.getContent();
                InputStream bodyStream = null;

                // -1 means the length is unknown, as with a chunked body; a gzip body of known
                // length is not unpacked here and keeps its Content-Encoding.
                long contentLength = entity.getContentLength();
                Header encodingHeader = resp.getFirstHeader("Content-Encoding");
                // 长度未知且声明为gzip时, 检查gzip魔数后自行解压
                if (contentLength == -1 && encodingHeader != null &&
                        encodingHeader.getValue().equalsIgnoreCase("gzip")) {
                    // BufferedInputStream provides mark/reset, which the raw content stream may
                    // not, so the peeked bytes can be pushed back.
                    httpstream = new BufferedInputStream(httpstream);
                    byte[] magic = new byte[GZIP_MAGIC_LENGTH];
                    httpstream.mark(GZIP_MAGIC_LENGTH);
                    // A read that returns fewer than two bytes counts as not gzip. The magic is
                    // compared low byte first, the order in which it appears in the stream.
                    if (httpstream.read(magic) == GZIP_MAGIC_LENGTH
                            && magic[0] == (byte) (GZIPInputStream.GZIP_MAGIC)
                            && magic[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8)) {
                        // Rewinding lets GZIPInputStream read the header bytes it parses itself.
                        httpstream.reset();
                        bodyStream = new GZIPInputStream(httpstream);
                        // 已经解压, 移除Content-Encoding头
                        resp.removeHeaders("Content-Encoding");
                    } else {
                        // Declared gzip but without the magic: the stream is rewound, passed on
                        // unchanged, and Content-Encoding stays.
                        httpstream.reset();
                    }
                }

                if (bodyStream == null) {
                    bodyStream = httpstream;
                }
                // 去解密
                if (client.isNeedBodyEncrypt()) {
                    // The decryptor gets the unpacked stream when gzip was handled above, and the
                    // buffered or raw content stream otherwise.
                    bodyStream = client.decryptResponseBody(bodyStream);
                }

                // 封装成新的HttpEntity并重新设置回响应实体中
                // The decrypted length differs from the encrypted one, so it is left unknown.
                InputStreamEntity httpEntity = new InputStreamEntity(bodyStream, -1);
                // Chunking and type are copied from the old entity, and so is the encoding unless
                // the gzip path above has already unpacked the body.
                httpEntity.setContentEncoding(resp.containsHeader("Content-Encoding") ? entity.getContentEncoding() : null);
                httpEntity.setChunked(entity.isChunked());
                httpEntity.setContentType(entity.getContentType());

                // The new entity reads from the same underlying content stream, so the old entity
                // should not be read after this.
                resp.setEntity(httpEntity);
            } catch (IOException e) {
                // 读取失败时返回原响应
            }
        }

        // The same response object is returned, changed in place; it is unchanged when body
        // encryption is off, it has no entity, or an IOException occurred.
        return resp;
    }

    /**
     * Interceptors go into the delegate's processor; an HttpClientProxy.Interceptor added there
     * does nothing during this wrapper's execute calls, because its stack check finds this class
     * in the call chain.
     */
    public synchronized void addRequestInterceptor(HttpRequestInterceptor httprequestinterceptor) {
        delegate.addRequestInterceptor(httprequestinterceptor);
    }

    public synchronized void addRequestInterceptor(HttpRequestInterceptor httprequestinterceptor, int i) {
        delegate.addRequestInterceptor(httprequestinterceptor, i);
    }

    public synchronized void addResponseInterceptor(HttpResponseInterceptor httpresponseinterceptor) {
        delegate.addResponseInterceptor(httpresponseinterceptor);
    }

    public synchronized void addResponseInterceptor(HttpResponseInterceptor httpresponseinterceptor, int i) {
        delegate.addResponseInterceptor(httpresponseinterceptor, i);
    }

    public synchronized void clearRequestInterceptors() {
        delegate.clearRequestInterceptors();
    }

    public synchronized void clearResponseInterceptors() {
        delegate.clearResponseInterceptors();
    }

    /**
     * Every execute overload follows the same order: client lookup, encryptRequest, delegate send,
     * decryptResponse. The handler-less delegate call is used so the handler sees the decrypted
     * response, not the raw one.
     */
    public <T> T execute(HttpHost httphost, HttpRequest httprequest, ResponseHandler<? extends T> responsehandler)
            throws IOException {
        // Host-based overloads key the client by httphost.toURI(), which holds the scheme, host
        // and port but no path.
        MSecClient client =
                MSecClient.getClient(
                        httphost.toURI());
        // 先进行加密
        HttpRequest req = encryptRequest(client, httprequest);

        // 再请求 再进行解密,
        HttpResponse response = decryptResponse(delegate.execute(httphost, req), client);

        // The handler is called directly on the decrypted response, and whatever it returns or
        // throws passes straight to the caller.
        return responsehandler.handleResponse(response);
    }

    public <T> T execute(HttpHost httphost, HttpRequest httprequest, ResponseHandler<? extends T> responsehandler,
                         HttpContext httpcontext)
            throws IOException {
        MSecClient client =
                MSecClient.getClient(
                        httphost.toURI());
        // Uses the same steps as the overload above, with the caller's context passed unchanged to
        // the delegate.
        HttpRequest req = encryptRequest(client, httprequest);
        HttpResponse response = decryptResponse(
                delegate.execute(httphost, req, httpcontext), client);

        return responsehandler.handleResponse(response);
    }

    public <T> T execute(HttpUriRequest httpurirequest, ResponseHandler<? extends T> responsehandler)
            throws IOException {
        // URI-based overloads key the client by the full URL, path included. A relative URI makes
        // URI.toURL throw IllegalArgumentException before anything is sent.
        MSecClient client =
                MSecClient.getClient(
                        httpurirequest.getURI().toURL().toExternalForm());

        // The cast holds because encryptRequest returns either this request or a clone of an
        // HttpEntityEnclosingRequestBase, and both are HttpUriRequest.
        HttpUriRequest req = (HttpUriRequest) encryptRequest(client, httpurirequest);
        HttpResponse response = decryptResponse(delegate.execute(req), client);

        return responsehandler.handleResponse(response);
    }

    public <T> T execute(HttpUriRequest httpurirequest, ResponseHandler<? extends T> responsehandler,
                         HttpContext httpcontext)
            throws IOException {
        MSecClient client =
                MSecClient.getClient(
                        httpurirequest.getURI().toURL().toExternalForm());
        HttpUriRequest req = (HttpUriRequest) encryptRequest(client, httpurirequest);
        HttpResponse response = decryptResponse(delegate.execute(req, httpcontext), client);
        return responsehandler.handleResponse(response);
    }

    public HttpResponse execute(HttpHost httphost, HttpRequest httprequest)
            throws IOException {
        MSecClient client =
                MSecClient.getClient(
                        httphost.toURI());
        HttpRequest req = encryptRequest(client, httprequest);
        // Without a handler, the caller gets the response with its entity already replaced and
        // reads the decrypted body from it.
        return decryptResponse(delegate.execute(httphost, req), client);
    }

    public HttpResponse execute(HttpHost httphost, HttpRequest httprequest, HttpContext httpcontext)
            throws IOException {
        MSecClient client =
                MSecClient.getClient(
                        httphost.toURI());
        HttpRequest req = encryptRequest(client, httprequest);
        return decryptResponse(delegate.execute(httphost, req, httpcontext), client);
    }

    public HttpResponse execute(HttpUriRequest httpurirequest) throws IOException {
        MSecClient client =
                MSecClient.getClient(
                        httpurirequest.getURI().toURL().toExternalForm());
        HttpUriRequest req = (HttpUriRequest) encryptRequest(client, httpurirequest);
        // The lookup key comes from the request URI, so two URIs on the same host but with
        // different paths may map to different clients.
        return decryptResponse(delegate.execute(req), client);
    }

    public HttpResponse execute(HttpUriRequest httpurirequest, HttpContext httpcontext)
            throws IOException {
        MSecClient client =
                MSecClient.getClient(
                        httpurirequest.getURI().toURL().toExternalForm());
        HttpUriRequest req = (HttpUriRequest) encryptRequest(client, httpurirequest);
        return decryptResponse(delegate.execute(req, httpcontext), client);
    }

    public AuthSchemeRegistry getAuthSchemes() {
        return delegate.getAuthSchemes();
    }

    /**
     * The configuration accessors that follow hold no state in this wrapper; each reads from or
     * writes to the delegate, so changes take effect on it at once.
     */
    public synchronized ConnectionKeepAliveStrategy getConnectionKeepAliveStrategy() {
        return delegate.getConnectionKeepAliveStrategy();
    }

    public ClientConnectionManager getConnectionManager() {
        return delegate.getConnectionManager();
    }

    public ConnectionReuseStrategy getConnectionReuseStrategy() {
        return delegate.getConnectionReuseStrategy();
    }

    public CookieSpecRegistry getCookieSpecs() {
        return delegate.getCookieSpecs();
    }

    public synchronized CookieStore getCookieStore() {
        return delegate.getCookieStore();
    }

    public synchronized CredentialsProvider getCredentialsProvider() {
        return delegate.getCredentialsProvider();
    }

    public synchronized HttpRequestRetryHandler getHttpRequestRetryHandler() {
        return delegate.getHttpRequestRetryHandler();
    }

    public final synchronized HttpParams getParams() {
        return delegate.getParams();
    }

    public synchronized AuthenticationHandler getProxyAuthenticationHandler() {
        return delegate.getProxyAuthenticationHandler();
    }

    public synchronized RedirectHandler getRedirectHandler() {
        return delegate.getRedirectHandler();
    }

    public synchronized HttpRequestExecutor getRequestExecutor() {
        return delegate.getRequestExecutor();
    }

    public synchronized HttpRequestInterceptor getRequestInterceptor(int i) {
        return delegate.getRequestInterceptor(i);
    }

    public synchronized int getRequestInterceptorCount() {
        return delegate.getRequestInterceptorCount();
    }

    public synchronized HttpResponseInterceptor getResponseInterceptor(int i) {
        return delegate.getResponseInterceptor(i);
    }

    public synchronized int getResponseInterceptorCount() {
        return delegate.getResponseInterceptorCount();
    }

    public synchronized HttpRoutePlanner getRoutePlanner() {
        return delegate.getRoutePlanner();
    }

    public synchronized AuthenticationHandler getTargetAuthenticationHandler() {
        return delegate.getTargetAuthenticationHandler();
    }

    public synchronized UserTokenHandler getUserTokenHandler() {
        return delegate.getUserTokenHandler();
    }

    public synchronized void removeRequestInterceptorByClass(
            Class<? extends HttpRequestInterceptor> clazz) {
        delegate.removeRequestInterceptorByClass(clazz);
    }

    public synchronized void removeResponseInterceptorByClass(
            Class<? extends HttpResponseInterceptor> clazz) {
        delegate.removeResponseInterceptorByClass(clazz);
    }

    /**
     * Not synchronized, unlike most setters here, so it runs without this wrapper's lock and
     * relies on the delegate alone.
     */
    public void setAuthSchemes(AuthSchemeRegistry authschemeregistry) {
        delegate.setAuthSchemes(authschemeregistry);
    }

    public void setCookieSpecs(CookieSpecRegistry cookiespecregistry) {
        delegate.setCookieSpecs(cookiespecregistry);
    }

    public synchronized void setCookieStore(CookieStore cookiestore) {
        delegate.setCookieStore(cookiestore);
    }

    public synchronized void setCredentialsProvider(CredentialsProvider credentialsprovider) {
        delegate.setCredentialsProvider(credentialsprovider);
    }

    public synchronized void setHttpRequestRetryHandler(HttpRequestRetryHandler httprequestretryhandler) {
        delegate.setHttpRequestRetryHandler(httprequestretryhandler);
    }

    public synchronized void setKeepAliveStrategy(ConnectionKeepAliveStrategy connectionkeepalivestrategy) {
        delegate.setKeepAliveStrategy(connectionkeepalivestrategy);
    }

    public void setParams(HttpParams httpparams) {
        delegate.setParams(httpparams);
    }

    public synchronized void setProxyAuthenticationHandler(AuthenticationHandler authenticationhandler) {
        delegate.setProxyAuthenticationHandler(authenticationhandler);
    }

    public synchronized void setRedirectHandler(RedirectHandler redirecthandler) {
        delegate.setRedirectHandler(redirecthandler);
    }

    public void setReuseStrategy(ConnectionReuseStrategy connectionreusestrategy) {
        delegate.setReuseStrategy(connectionreusestrategy);
    }

    public synchronized void setRoutePlanner(HttpRoutePlanner httpRouteplanner) {
        delegate.setRoutePlanner(httpRouteplanner);
    }

    public synchronized void setTargetAuthenticationHandler(AuthenticationHandler authenticationhandler) {
        delegate.setTargetAuthenticationHandler(authenticationhandler);
    }

    public synchronized void setUserTokenHandler(UserTokenHandler usertokenhandler) {
        delegate.setUserTokenHandler(usertokenhandler);
    }
}
