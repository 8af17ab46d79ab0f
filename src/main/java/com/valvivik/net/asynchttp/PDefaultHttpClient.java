/*
 * DefaultHttpClient whose execute prepares each outgoing request and unwraps its response, using
 * the MSecClient chosen by the request URL. prepareRequest sets the client's header and, when body
 * encryption is needed, replaces the request body with an EncryptedEntity. wrapResponse passes the
 * response header to the client and, when encryption is needed, replaces the body with a decrypted
 * stream, ungzipping it first when it detects gzip. Both helpers are static and protected so that
 * AsyncHttpClientProxy.ClientInterceptor can apply them to requests this class does not execute.
 * prepareRequest must run before the request is sent and wrapResponse after the response arrives.
 */
package com.valvivik.net.asynchttp;

import com.valvivik.MLog;
import com.valvivik.MSecClient;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpEntityEnclosingRequest;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpEntityEnclosingRequestBase;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.conn.ClientConnectionManager;
import cz.msebera.android.httpclient.entity.HttpEntityWrapper;
import cz.msebera.android.httpclient.entity.InputStreamEntity;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.impl.client.RequestWrapper;
import cz.msebera.android.httpclient.params.HttpParams;
import cz.msebera.android.httpclient.protocol.HttpContext;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class PDefaultHttpClient extends DefaultHttpClient {

    /**
     * Number of leading bytes peeked to detect the gzip signature.
     */
    private static int headerLength = 2;

    static protected HttpResponse wrapResponse(HttpResponse response, MSecClient client) {

        Header respHeader = response.getFirstHeader(client.getHeaderKey());
        // A missing header reaches the client as an empty string, not null.
        String respHeaderValue = (respHeader != null) ? respHeader.getValue() : "";
        client.onResponseHeader(respHeaderValue);

        // A response without a body, such as a HEAD answer or a 204, is left as it is.
        if (client.isNeedBodyEncrypt() && response.getEntity() != null) {

            HttpEntity entity = response.getEntity();

            InputStream is;

            try {
                is = entity.getContent();
            } catch (IOException ex) {
                return response;
            }

            long length = entity.getContentLength();

            // Test if this is gzipped stream.
            Header encoding = response.getFirstHeader("Content-Encoding");
            // The peek runs only for an unknown length (-1) with Content-Encoding gzip; a known
            // length is passed on as it is. GZIP_MAGIC holds the two-byte signature low byte
            // first, so magic[0] is compared with its low byte and magic[1] with its high byte.
            if (length == -1L && encoding != null && encoding.getValue().equalsIgnoreCase("gzip")) {
                is = new BufferedInputStream(is);
                byte [] magic = new byte [headerLength];
                // Mark and reset rewind the buffered stream, so the body is read from its first
                // byte whether or not it was gzip.
                is.mark(headerLength);
                try {
                    int read = is.read(magic);
                    if (read == headerLength && magic[0] == (byte) GZIPInputStream.GZIP_MAGIC && magic[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8)) {
                        is.reset();
                        is = new GZIPInputStream(is);
                        // Removing the header stops the caller from decompressing again, and it
                        // makes the new entity below get a null encoding.
                        response.removeHeaders("Content-Encoding");
                    } else {
                        is.reset();
                    }
                } catch (IOException ex) {
                    return response;
                }
            }

            if (client.isNeedBodyEncrypt()) {
                is = client.decryptResponseBody(is);
            }

            // The decrypted length differs from the original one, so it is left unknown. A body
            // unpacked here no longer declares gzip.
            InputStreamEntity decryptedEntity = new InputStreamEntity(is, -1L);
            decryptedEntity.setContentEncoding(response.containsHeader("Content-Encoding") ? entity.getContentEncoding() : null);
            decryptedEntity.setChunked(entity.isChunked());
            decryptedEntity.setContentType(entity.getContentType());

            response.setEntity(decryptedEntity);
        }

        return response;
    }

    static protected HttpUriRequest prepareRequest(HttpUriRequest request, MSecClient client) {

        final boolean needEncrypt = client.isNeedBodyEncrypt();
        final int mode = needEncrypt ? MSecClient.MSEC_FLAG_ENCRYPTED : MSecClient.MSEC_FLAG_NATIVE;

        String headerKey = client.getHeaderKey();
        String headerValue = client.getRequestHeader(mode);
        // Nothing changes when the key or value is null or empty. Otherwise the header is set,
        // replacing one of the same name, even when there is no body to encrypt.
        if (headerKey == null || "".equals(headerKey) || headerValue == null || "".equals(headerValue)) {
            return request;
        }
        request.setHeader(headerKey, headerValue);

        if (!needEncrypt) {
            return request;
        }

        if (!(request instanceof HttpEntityEnclosingRequest)) {
            return request;
        }
        HttpEntityEnclosingRequest enclosingRequest = (HttpEntityEnclosingRequest) request;
        HttpEntity reqEntity = enclosingRequest.getEntity();

        if (reqEntity == null) {
            return request;
        }

        // The Content-Type is taken from the original entity before that entity is replaced.
        if (request.getFirstHeader("Content-Type") == null) {
            request.setHeader(reqEntity.getContentType());
        }
        // clone request to a brand new one, for it will be used in
        // auto-retry routines.
        if (request instanceof HttpEntityEnclosingRequestBase) {
            // Later changes apply to the clone; if cloning fails, the original request is changed
            // instead.
            try {
                request = (HttpUriRequest) ((HttpEntityEnclosingRequestBase) request).clone();
            } catch (CloneNotSupportedException x) {
            }
        }

        // Unwraps one level of HttpEntityWrapper, so the check below also catches an
        // EncryptedEntity that has been wrapped once.
        if (reqEntity instanceof HttpEntityWrapper) {
            try {
                Field f = HttpEntityWrapper.class.getDeclaredField("wrappedEntity");
                f.setAccessible(true);
                reqEntity = (HttpEntity) f.get(reqEntity);
            } catch (Exception ex) {
            }
        }

        HttpEntity entity;
        // A body that is already an EncryptedEntity is not encrypted again, so a request prepared
        // twice is encrypted once.
        if (reqEntity instanceof EncryptedEntity) {
            return request;
        } else {
            entity = new EncryptedEntity(client, reqEntity);
        }
        ((HttpEntityEnclosingRequest) request).setEntity(entity);

        // Only a RequestWrapper gets a new Content-Length, and only when the encrypted length is
        // positive; an unknown length of -1 or a length of 0 leaves the header as it was.
        if (request instanceof RequestWrapper) {
            long contentLength = entity.getContentLength();
            if (contentLength > 0L) {
                request.setHeader("Content-Length", Long.toString(contentLength));
            }
        }
        return request;
    }

    @Override
    public CloseableHttpResponse execute(HttpUriRequest request, HttpContext context)
            throws IOException {
        URL url = request.getURI().toURL();
        MSecClient client = MSecClient.getClient(url.toExternalForm());

        // The response is unwrapped by the same client that tagged the request.
        request = prepareRequest(request, client);
        HttpResponse response = super.execute(request, context);
        response = wrapResponse(response, client);

        return (CloseableHttpResponse) response;
    }

    public PDefaultHttpClient(ClientConnectionManager connectionManager, HttpParams params) {
        super(connectionManager, params);
        MLog.printDetail(MLog.LOG_CODE_WRAPPER_ASY_CLIENT_WORK);
    }

    public PDefaultHttpClient(ClientConnectionManager connectionManager, HttpParams params, AsyncHttpClient client) {
        super(connectionManager, params);
        MLog.printDetail(MLog.LOG_CODE_WRAPPER_ASY_CLIENT_WORK);
    }

}
