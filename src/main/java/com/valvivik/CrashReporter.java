package com.valvivik;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Saves crash reports under the data dir: Java crashes through an uncaught-exception handler, native
 * ones through MSecClient.saveCrash.
 */
final class CrashReporter implements Thread.UncaughtExceptionHandler {
    private static String sessionKey = "";

    private final Context context;
    private final String dataDir;
    private Thread.UncaughtExceptionHandler previous;

    CrashReporter(Context context, String dataDir) {
        this.context = context;
        this.dataDir = dataDir;
    }

    static String getSessionKey() {
        return sessionKey;
    }

    static void setSessionKey(String key) {
        sessionKey = key;
    }

    // one frame a line, from a ';'-separated call stack
    static String formatCallStack(String callStack) {
        StringBuilder sb = new StringBuilder();
        if (callStack != null) {
            for (String frame : callStack.split(";")) {
                if (!frame.trim().isEmpty()) {
                    sb.append("    ").append(frame.trim()).append('\n');
                }
            }
        }
        return sb.toString();
    }

    void start() {
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        saveReport("java crash", trace.toString(), thread.getName());
        if (previous != null) {
            previous.uncaughtException(thread, e);
        }
    }

    // writes crash/<time>.txt under the data dir; returns the file, or null when it can't be written
    File saveReport(String type, String content, String extra) {
        File dir = new File(dataDir, "crash");
        File report = new File(dir, System.currentTimeMillis() + ".txt");
        String text = "type: " + type + "\npackage: " + context.getPackageName() + "\nsession: " + sessionKey
                + "\nextra: " + extra + "\n" + content;
        FileOutputStream out = null;
        try {
            dir.mkdirs();
            out = new FileOutputStream(report);
            out.write(text.getBytes("UTF-8"));
            return report;
        } catch (IOException e) {
            return null;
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
