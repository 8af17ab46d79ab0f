package com.valvivik;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Encrypts what is written, 8192 plain bytes a block; close() writes the last, partial block.
 */
public final class TSOutputStream extends FilterOutputStream {
    static final int BLOCK = 8192;

    private final MSecClient client;
    private final byte[] block = new byte[BLOCK];
    private int count;

    public TSOutputStream(OutputStream out, MSecClient client) {
        super(out);
        this.client = client;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = Math.min(len, BLOCK - count);
            System.arraycopy(b, off, block, count, n);
            count += n;
            off += n;
            len -= n;
            if (count == BLOCK) {
                writeBlock();
            }
        }
    }

    private void writeBlock() throws IOException {
        byte[] plain = new byte[count];
        System.arraycopy(block, 0, plain, 0, count);
        count = 0;
        out.write(client.encryptBytes(plain));
    }

    @Override
    public void close() throws IOException {
        if (count > 0) {
            writeBlock();
        }
        super.close();
    }
}
