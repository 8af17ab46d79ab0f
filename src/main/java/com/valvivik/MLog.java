package com.valvivik;

import android.util.Log;

/**
 * The SDK's log: one plain message per code, written through android.util.Log.
 */
public final class MLog {
    public static final int LOG_CODE_CONTEXT_NULL = 1;
    public static final int LOG_CODE_INVALID_URL = 2;
    public static final int LOG_CODE_WEBVIEW_NULL = 3;
    public static final int LOG_CODE_WEBVIEW_CONNECTED = 4;
    public static final int LOG_CODE_LOG_DETAIL = 5;
    public static final int LOG_CODE_WRAPPER_ENCRYPT = 6;
    public static final int LOG_CODE_HOOK_ANDROID_ASYNC_OK = 7;
    public static final int LOG_CODE_HOOK_ANDROID_ASYNC_NG = 8;
    public static final int LOG_CODE_GET_AUTH_TOKEN = 9;
    public static final int LOG_CODE_GET_HEADER_KEY = 10;
    public static final int LOG_CODE_GET_REQUEST_HEADER = 11;
    public static final int LOG_CODE_ON_RESPONSE_HEADER = 12;
    public static final int LOG_CODE_EMPTY_RESPONSE_HEADER = 13;
    public static final int LOG_CODE_ENCRYPT_REQUEST_BODY = 14;
    public static final int LOG_CODE_DECRYPT_RESPONSE_BODY = 15;
    public static final int LOG_CODE_WRAPPER_WEBVIEW_WORK = 16;
    public static final int LOG_CODE_WRAPPER_OKHTTP_WORK = 17;
    public static final int LOG_CODE_WRAPPER_HTTPCLIENT_WORK = 18;
    public static final int LOG_CODE_WRAPPER_ASY_CLIENT_WORK = 19;

    private static final String TAG = "MSec";

    private static final String[] MESSAGES = {
            "",
            "context is null",
            "invalid url",
            "webview is null",
            "webview connected",
            "detail log switched",
            "request and response bodies are protected",
            "AndroidAsync hook installed",
            "AndroidAsync hook not installed",
            "authenticate token requested",
            "header key requested",
            "request header requested",
            "response header received",
            "response header is empty",
            "request body encrypted",
            "response body decrypted",
            "webview wrapper at work",
            "okhttp interceptor at work",
            "httpclient wrapper at work",
            "async http client wrapper at work",
    };

    public static boolean detailEnabled;

    private MLog() {
    }

    public static void print(int code) {
        Log.i(TAG, code + ": " + MESSAGES[code]);
    }

    public static void printDetail(int code) {
        if (detailEnabled) {
            print(code);
        }
    }
}
