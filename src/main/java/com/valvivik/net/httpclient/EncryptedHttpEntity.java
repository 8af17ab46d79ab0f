package com.valvivik.net.httpclient;

import com.valvivik.MSecClient;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * A request entity written encrypted: each started 8192-byte block grows by 46 bytes.
 */
public class EncryptedHttpEntity extends HttpEntityWrapper {
    private final MSecClient client;

    public EncryptedHttpEntity(MSecClient client, HttpEntity entity) {
        super(entity);
        this.client = client;
    }

    @Override
    public long getContentLength() {
        long length = wrappedEntity.getContentLength();
        return length < 0 ? -1 : length + (length + 8191) / 8192 * 46;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        OutputStream encrypted = client.encryptRequestBody(out);
        wrappedEntity.writeTo(encrypted);
        encrypted.close();
    }
}
