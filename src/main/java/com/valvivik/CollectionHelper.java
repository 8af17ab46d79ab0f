package com.valvivik;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Data collection: appends a line a record to a file under the data dir, with the user id, the app's
 * name and the battery state; nothing is recorded while collection is pending.
 */
final class CollectionHelper {
    static final String RECORD_FILE = ".msec_records";

    private static boolean pending = true;
    private static String userId = "";

    private CollectionHelper() {
    }

    static String normalizeToken(String token) {
        return token.trim();
    }

    static synchronized void init(Context ctx, String token, boolean collectionPending) {
        pending = collectionPending;
        if (!pending) {
            startCollection();
        }
    }

    static synchronized void startCollection() {
        pending = false;
        MSecClient.startCollectBattery(MSecClient.appContext);
    }

    static synchronized void setUserId(String id) {
        userId = id == null ? "" : id;
    }

    static synchronized void record(String value, boolean session) {
        if (pending) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(System.currentTimeMillis()).append('|').append(session ? "session" : "event").append('|')
                .append(userId).append('|').append(MSecClient.appName).append('|');
        MSecClient.addBatteryInfo(sb, "|");
        sb.append(value).append('\n');
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(MSecClient.appContext.getApplicationInfo().dataDir, RECORD_FILE), true);
            out.write(sb.toString().getBytes("UTF-8"));
        } catch (IOException e) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
