package com.valvivik;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * Puts MSecClient back to a fresh, uninitialized state between tests: its state is static and the
 * Robolectric sandbox, with the loaded libmsec, is shared by all tests.
 */
public final class TestSupport {
    public static final String TOKEN = "app-token-1234";

    private TestSupport() {
    }

    public static void reset() throws Exception {
        MSecClient.appContext = null;
        set("authToken", null);
        set("bodyProtected", false);
        MLog.detailEnabled = false;
    }

    public static Context initialize() {
        Context context = RuntimeEnvironment.getApplication();
        MSecClient.initialize(context, TOKEN);
        return context;
    }

    static void set(String name, Object value) throws Exception {
        Field f = MSecClient.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    public static byte[] payload(int size) {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            data[i] = (byte) (i * 31 + 7);
        }
        return data;
    }

    public static byte[] echo(String method, String path, byte[] body) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((method + " " + path + "\n").getBytes("UTF-8"));
        out.write(body);
        return out.toByteArray();
    }
}
