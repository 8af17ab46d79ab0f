package com.valvivik;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decrypts what is read, 8192+46 encrypted bytes a block; a block that fails its check is an IOException.
 */
public final class TSInputStream extends InputStream {
    static final int BLOCK = TSOutputStream.BLOCK + 46;

    private final InputStream in;
    private final MSecClient client;
    private byte[] plain = new byte[0];
    private int pos;
    private boolean eof;

    public TSInputStream(InputStream in, MSecClient client) {
        this.in = in;
        this.client = client;
    }

    private boolean fill() throws IOException {
        while (pos == plain.length && !eof) {
            byte[] block = new byte[BLOCK];
            int count = 0;
            int n;
            while (count < BLOCK && (n = in.read(block, count, BLOCK - count)) != -1) {
                count += n;
            }
            eof = count < BLOCK;
            if (count > 0) {
                byte[] data = new byte[count];
                System.arraycopy(block, 0, data, 0, count);
                try {
                    plain = client.decryptBytes(data);
                } catch (RuntimeException e) {
                    throw new IOException(e.getMessage(), e);
                }
                pos = 0;
            }
        }
        return pos < plain.length;
    }

    @Override
    public int read() throws IOException {
        return fill() ? plain[pos++] & 0xff : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (!fill()) {
            return -1;
        }
        int n = Math.min(len, plain.length - pos);
        System.arraycopy(plain, pos, b, off, n);
        pos += n;
        return n;
    }

    @Override
    public int available() {
        return plain.length - pos;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
