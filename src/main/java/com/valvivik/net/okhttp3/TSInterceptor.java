/*
 * Encrypts outgoing request bodies and decrypts incoming response bodies for calls whose per-URL
 * MSecClient asks for body encryption, and stamps each request with that client's header.
 * intercept looks up the client by the request's full URL and reads the header name, the encrypt
 * flag and a header value chosen by that flag. It rewrites the request, proceeds down the chain,
 * passes the response header back to the client, then swaps the response body for a decrypting
 * one. Small bodies of known length are converted in one pass in memory; the others are wrapped so
 * the conversion streams while the body is written or read.
 */
package com.valvivik.net.okhttp3;

import com.valvivik.MLog;
import com.valvivik.MSecClient;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.RealInterceptorChain;

import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class TSInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        MLog.printDetail(MLog.LOG_CODE_WRAPPER_OKHTTP_WORK);
        final Request request = ((RealInterceptorChain) chain).request();
        final MSecClient client = MSecClient.getClient(request.url().url().toExternalForm());
        String headerName = client.getHeaderKey();
        final boolean isEncrypt = client.isNeedBodyEncrypt();
        RequestBody originRequestBody = request.body();
        String headerValue = client.getRequestHeader(isEncrypt ? MSecClient.MSEC_FLAG_ENCRYPTED : MSecClient.MSEC_FLAG_NATIVE);

        RequestBody nowBody = null;
        if (isEncrypt && originRequestBody != null) {
            // A known length under 24576 bytes (three 8192-byte blocks) is buffered and encrypted
            // whole; an unknown length (-1) or a larger body goes to the streaming wrapper below.
            if (originRequestBody.contentLength() != -1 &&
                originRequestBody.contentLength() < 24576L) {
                Buffer okBuffer = new Buffer();
                originRequestBody.writeTo(okBuffer);
                byte[] encryptData = client.encryptRequestBody(okBuffer.readByteArray());
                nowBody = okhttp3.RequestBody.create(originRequestBody.contentType(), encryptData);
            } else {
                nowBody = new okhttp3.RequestBody() {

                    // every started 8192-byte block grows by 46 bytes when encrypted
                    @Override
                    public final long contentLength() throws IOException {
                        // Worked example: orgLen 20000 gives 2 full blocks plus a remainder of
                        // 3616, so 3 blocks and 20000 + 3 * 46 = 20138. An unknown source length
                        // stays -1.
                        long length = -1;
                        long orgLen = originRequestBody.contentLength();
                        if (-1 != orgLen) {
                            long blocks = (orgLen / 8192L);
                            blocks = (orgLen % 8192L != 0) ? (blocks + 1) : blocks;
                            length = orgLen + (blocks * 46L);
                        }
                        return length;
                    }

                    @Override
                    public final MediaType contentType() {
                        return originRequestBody.contentType();
                    }

                    @Override
                    public final void writeTo(BufferedSink realSink) throws IOException {
                        // The original body writes into a buffered sink over the stream MSecClient
                        // wraps around the real sink's output; closing mySink flushes the buffered
                        // bytes through that stream.
                        BufferedSink mySink = Okio.buffer(Okio.sink(client.encryptRequestBody(realSink.outputStream())));
                        originRequestBody.writeTo(mySink);
                        mySink.close();
                    }
                };
            }
        }
        Request newRequest = request;
        // Header and body are rewritten only when both the header name and the value are
        // non-empty; otherwise the original request goes out as it is, including its unencrypted
        // body.
        if (!(headerName == null || "".equals(headerName) || headerValue == null || "".equals(headerValue))) {
            Request.Builder builder = request.newBuilder();
            builder.removeHeader(headerName);
            builder.header(headerName, headerValue);
            if (isEncrypt && nowBody != null) {
                builder.method(request.method(), nowBody);
                // OkHttp matches header names ignoring case, so an explicit Content-Length is
                // found and replaced with the encrypted length, which is -1 for a streamed body of
                // unknown size.
                if (request.header("content-Length") != null) {
                    builder.removeHeader("content-Length").header("content-Length", String.valueOf(nowBody.contentLength()));
                }
            }
            newRequest = builder.build();
        }
        Response response = ((RealInterceptorChain) chain).proceed(newRequest);
        if (!(headerName == null || "".equals(headerName))) {
            // The client gets the named response header on every call, or null when the server
            // sent none.
            client.onResponseHeader(response.header(headerName));
        }
        ResponseBody originResponseBody = response.body();
        ResponseBody responseBody;
        if (originResponseBody != null && isEncrypt) {
            Response.Builder b = response.newBuilder();
            long orgLen = originResponseBody.contentLength();
            // A known length under 8238 bytes (one 8192-byte block plus 46) that is not gzipped is
            // read and decrypted whole; other bodies are unzipped first if gzipped and then
            // decrypted as a stream.
            if (-1 != orgLen && orgLen < 8238L && !"gzip".equalsIgnoreCase(response.header("Content-Encoding"))) {
                byte[] decryptData = client.decryptResponseBody(originResponseBody.bytes());
                responseBody = ResponseBody.create(originResponseBody.contentType(), decryptData);
            } else {
                final InputStream decInputStream = "gzip".equalsIgnoreCase(response.header("Content-Encoding")) ? client.decryptResponseBody(new GZIPInputStream(originResponseBody.byteStream())) : client.decryptResponseBody(originResponseBody.byteStream());
                if ("gzip".equalsIgnoreCase(response.header("Content-Encoding"))) {
                    // The body passed on is plain, so the gzip encoding and the compressed length
                    // no longer describe it.
                    b.removeHeader("Content-Encoding").removeHeader("Content-Length");
                }
                final MediaType type = originResponseBody.contentType();
                // An unzipped body's length is not known from the gzipped one.
                final long encryptedLength = "gzip".equalsIgnoreCase(response.header("Content-Encoding")) ? -1 : originResponseBody.contentLength();
                responseBody = new ResponseBody() {

                    @Override
                    public final MediaType contentType() {
                        return type;
                    }

                    // every started 8238-byte encrypted block shrinks by 46 bytes when decrypted
                    @Override
                    public final long contentLength() {
                        if (-1 == encryptedLength) {
                            return -1;
                        }
                        // Worked example: an encrypted length of 20138 gives 2 full blocks plus
                        // 3662, so 3 blocks and 20138 - 138 = 20000, the inverse of the
                        // request-side formula.
                        long blocks = encryptedLength / 8238L;
                        blocks = encryptedLength % 8238L == 0 ? blocks : blocks + 1;
                        return encryptedLength - blocks * 46L;
                    }

                    @Override
                    public final BufferedSource source() {
                        // Each call wraps the same decrypting stream, so the body can be consumed
                        // only once.
                        return Okio.buffer(Okio.source(decInputStream));
                    }
                };
            }
            // response.header above reads the original response, so the gzip checks agree even
            // after b dropped Content-Encoding; the rebuilt response carries the decrypting body.
            response = b.body(responseBody).build();
        }
        return response;
    }
}
