package com.valvivik.net.asynchttp;

import com.valvivik.MSecClient;

import java.io.IOException;
import java.io.OutputStream;

import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.entity.HttpEntityWrapper;

/**
 * A request entity written encrypted: each started 8192-byte block grows by 46 bytes.
 */
public class EncryptedEntity extends HttpEntityWrapper {
    private final MSecClient client;

    public EncryptedEntity(MSecClient client, HttpEntity entity) {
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
