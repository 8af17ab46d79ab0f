/*
 * Exposes a static entry point that loads the native library and stores the application context,
 * plus per-URL client instances that hand header generation, response-header handling and body
 * encryption to native methods. Initialization stores the context once. initializedProp then
 * records file timestamps, starts the crash reporter when this process wins a file lock, and turns
 * on data collection if the native check allows it. initializeAllInOneStep also installs proxies
 * for network libraries chosen by the MSEC_USE_NET_LIB bit flags, some of them on a helper thread
 * while properties are set. Instances need a prior initialize call, because the constructor throws
 * when no context is stored.
 */
package com.valvivik;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valvivik.net.TsUrlProxy;
import com.valvivik.net.WebKit.WebViewProxy;
import com.valvivik.net.androidasync.TsAndroidAsyncProxy;
import com.valvivik.net.asynchttp.AsyncHttpClientProxy;
import com.valvivik.net.httpclient.HttpClientProxy;
import com.valvivik.net.mpaas.TsCoreHttpManager;
import com.valvivik.net.okhttp3.TsOkHttp3Proxy;
import com.valvivik.net.react.TsReactProxy;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.SynchronousQueue;

public final class MSecClient {
    /**
     * Values for the flag argument of getRequestHeader: the no-argument overload passes
     * MSEC_FLAG_NATIVE and getUrlWithToken passes MSEC_FLAG_URL.
     */
    public static final int MSEC_FLAG_ENCRYPTED = 2;
    public static final int MSEC_FLAG_LOCAL_WEBVIEW = 8;
    public static final int MSEC_FLAG_NATIVE = 0;
    public static final int MSEC_FLAG_WEBVIEW = 1;
    public static final int MSEC_FLAG_CORDOVA_PLUGIN = 16;
    public static final int MSEC_FLAG_URL = 32;
    public static final int MSEC_FLAG_DATA_COLL = 128;
    /**
     * Bit flags that initializeAllInOneStep tests with a bitwise AND. 65535 has every bit from 1
     * through 128 set, so it selects every library branch. For example, flags 6 (2|4) installs the
     * OkHttp3 proxy on the helper thread and the URL proxy after it.
     */
    public static final int MSEC_USE_NET_LIB_ALL = 65535;
    public static final int MSEC_USE_NET_LIB_WEB_VIEW = 1;
    public static final int MSEC_USE_NET_LIB_URL_OPEN_CONNECTION = 2;
    public static final int MSEC_USE_NET_LIB_OK_HTTP3 = 4;
    public static final int MSEC_USE_NET_LIB_ASYNC_HTTP_CLIENT = 8;
    public static final int MSEC_USE_NET_LIB_DEFAULT_HTTP_CLIENT = 16;
    public static final int MSEC_USE_NET_LIB_REACT_NATIVE = 32;
    public static final int MSEC_USE_NET_LIB_MS = 64;
    public static final int MSEC_USE_NET_LIB_ANDROID_ASYNC = 128;

    /**
     * Created again by each initializedProp call; saveCrash does nothing while this is null.
     */
    private static CrashReporter reporter;

    /**
     * Set once by initializedContext. A non-null value is the precondition checked by the
     * constructor, connectWebView, setUserId, startDataCollection and initializedProp.
     */
    public static Context appContext;

    /**
     * Application data directory with a trailing slash, or null when the package lookup failed.
     */
    private static String dataDir;
    /**
     * Normalized token stored by initializedProp; getAuthenticateToken returns null while this is
     * null or empty.
     */
    private static String authToken;
    /**
     * Shared by all instances, filled on the first getHeaderKey call and never reset.
     */
    private static String headerKeyCache;
    /**
     * Starts true; protectlocalHtml sets it to true again and nothing in this class sets it to
     * false.
     */
    private static boolean localHtmlProtected = true;
    private static boolean bodyProtected;
    /**
     * Result of the native check, refreshed by initializedProp and startDataCollection; it gates
     * abab and the record call in onResponseHeader.
     */
    private static boolean dataCollectionEnabled;

    /**
     * Derived from the URL in the constructor; every instance native call receives it together
     * with sessionMode.
     */
    private String sessionKey;
    private int sessionMode;

    /**
     * Battery percentage written by BatteryReceiver; stays 0 until the first broadcast arrives.
     */
    static int batteryLevel;
    /**
     * Set by initializeWithDataCollectionPending before initialize runs; startDataCollection acts
     * only while it is true and then clears it.
     */
    private static boolean dataCollectionPending;

    /**
     * Last-modified times recorded by initializedProp for the APK file and for a marker file in
     * the data directory; both stay 0 if the lookups fail.
     */
    private static long apkModified;
    private static long markerModified;
    /**
     * Only the stream from the most recent getProcessLock call is kept, because each call
     * overwrites this field.
     */
    private static FileOutputStream lockStream;

    static {
        // Runs when the class is first loaded, so every native method is bound before any static
        // or instance call reaches it. A missing library makes loading fail with
        // UnsatisfiedLinkError.
        System.loadLibrary("msec");
    }

    /**
     * Reachable only through getClient. It throws before any native call if no context is stored.
     * A null or malformed URL such as "not a url" is logged and replaced by an empty string, so
     * key derivation always gets a non-null string. The mode is derived from the key, which fixes
     * the order of the two native calls.
     */
    private MSecClient(String url) {
        if (appContext == null) {
            throw new RuntimeException("MSec: Uninitialized");
        }
        
        boolean validUrl = false;
        
        if (url != null) {
            // Building a java.net.URL serves only as a syntax check: the object is discarded and
            // the original string is kept.
            try {
                new URL(url);
                validUrl = true;
            } catch (MalformedURLException e) {}
        }
        
        if (!validUrl) {
            MLog.print(MLog.LOG_CODE_INVALID_URL);
            url = "";
        }

        sessionKey = _ce0043eb660436268ac26bb04b0f56a89(url);
        sessionMode = _4367dfa2e8889466d91854090233c1e86(sessionKey);
    }

    /**
     * Null yields false without a native call; any other input is true unless the native transform
     * of str returns an empty string.
     */
    public static boolean hasContent(String str) {
        return str == null ? false : !"".equals(_aadf8c9c44380e3296dc6e090e3b598e13(str));
    }

    private static native void _157b52f8cb0cf7321799f7d2b3b35dd026(Method target, Method hook);

    /**
     * Instance native methods like this one receive sessionMode and sessionKey from the calling
     * client; they are declared without any Java-side checks.
     */
    private native int _18fd97ba9762b5cced42a7b5dfac7d198(int mode, String header, String key);

    static native String _1bb85d739d29439b59eeaa014992c22417();

    private static native Object _236692ccd4f76d463394a6317c89d35831(Context context, Class clazz) throws Throwable;

    private static native void _299fd34b333e871fb09da3add6975a6230(boolean pending);

    static native String _2cdc52364233551e93dd2c533e98b02710();

    private static native void _34892475e8e7f9ab3ad07bde812bbc7527(Method target, Method hook, Method backup);

    public static void reportObject(Object obj) {
        MSecClient._f7d09b15032574dda348a305c8064de925(obj);
    }

    private static native byte[] _3f14ba85791c88e9e2528190db79b1a323(byte[] data);

    static native int _43628db489cd3a707da5d8002afea4be11(String first, String second);

    private native int _4367dfa2e8889466d91854090233c1e86(String key);

    static native String _466e59f6a5528630b7b7a1312b34b2cf15();

    public static String getSdkInfo() {
        return MSecClient._a3c56c6ae9af3cabcadc82ae2d905a6818();
    }

    public static boolean isSdkEnabled() {
        return MSecClient._a5a4e0a43fd8866fa83af4a0ec2b43d928();
    }

    static native String _6e0de0644ebbce005eaf427c40648f0519();

    private static native boolean _6f41ab4dbaae63af8fcb5bf4f7e0fea420(String url);

    public static boolean isLocalHtmlProtected() {
        return localHtmlProtected;
    }

    private static native void _797f0027a583749052bb56ef1f9ee35d29(String clientId, String timestamp);

    private static native boolean _7f5d93c5d062a91441f820bd7bbd4d0224(byte[] data);

    private native byte[] _81e39277810de23ec98857f70c92027a3(int mode, String key, byte[] body);

    private static native boolean _82f6af58e390cb278039346f735b444622(String key);

    static native byte[] _9a5132f24495fb2abe3f6ccb1c7459da16(byte[] data);

    static native String _a3c56c6ae9af3cabcadc82ae2d905a6818();

    private static native boolean _a5a4e0a43fd8866fa83af4a0ec2b43d928();

    static native String _aadf8c9c44380e3296dc6e090e3b598e13(String str);

    private native String _ac47c0907af4a860441f123b444bcd597(int mode, int flag, String key);

    static native String _aeeca69794298797eb16de9f4449ef7914();

    static boolean isAllowedUrl(String url) {
        return MSecClient._6f41ab4dbaae63af8fcb5bf4f7e0fea420(url);
    }

    private native byte[] _be8a86ede7d62127031292f4197d66442(int mode, String key, byte[] data);

    private native byte[] _c220468687a8e66a18b5aa0f27a7f6ea1(int mode, String key, byte[] data);

    /**
     * Public wrappers such as this one pass their arguments unchanged to a native method, so
     * behaviour on any input, null included, is decided in native code.
     */
    public static void hookMethod(Method target, Method hook) {
        MSecClient._157b52f8cb0cf7321799f7d2b3b35dd026(target, hook);
    }

    private static native boolean _c83e80db237f842602ef89baab0d105c0();

    public static String getVersionName() {
        return MSecClient._6e0de0644ebbce005eaf427c40648f0519();
    }

    private native String _ce0043eb660436268ac26bb04b0f56a89(String url);

    static native String _d47049f2f5abcd7a4b9b9ffa6fcc68e912(String str, int value);

    private native byte[] _dd86dea1a0ff74b06804b891ce836f1a4(int mode, String key, byte[] data);

    private static native String _ec72f286dc7053253c93ee7af4df7e6121(String token);

    private static native boolean _ed05cbb906adcff53cc6f453c869f16a5();

    public static void hookThreeMethods(Method target, Method hook, Method backup) {
        MSecClient._34892475e8e7f9ab3ad07bde812bbc7527(target, hook, backup);
    }

    private static native void _f7d09b15032574dda348a305c8064de925(Object obj);

    public static native void _384840d8977a0c31930ec47d38d6f17457(Object obj);

    public static native boolean _0aaad99f6425a26335e22906812e185046(String url);

    /**
     * Appends a slash so callers can add file names directly: a data directory D becomes D/. Any
     * lookup exception yields null instead.
     */
    private static String getDataDirPath(Context context) {
        String path;
        try {
            path = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).dataDir + "/";
        }
        catch(Exception e) {
            path = null;
        }

        return path;
    }

    /**
     * Forwards p to CollectionHelper.record with false only while data collection is enabled;
     * otherwise the value is dropped.
     */
    public static void abab(String p) {
        if(MSecClient.dataCollectionEnabled) {
            CollectionHelper.record(p, false);
        }
    }

    /**
     * Registered by startCollectBattery for battery-changed broadcasts; it writes the shared
     * static battery fields that addBatteryInfo reads.
     */
    static final class BatteryReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            try {
                // Any Throwable, for example from a null action, is swallowed. Fields assigned
                // before the failing statement keep their new values and later ones keep their old
                // values.
                if(intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
                    // Scales the raw level to a percentage: level 45 with scale 50 gives 4500 / 50
                    // = 90. Multiplying before dividing keeps integer division from truncating the
                    // result to 0.
                    MSecClient.batteryLevel = (intent.getIntExtra("level", 0) * 100) / intent.getIntExtra("scale", 100);
                    MSecClient.batteryPlugged = intent.getIntExtra("plugged", -1);
                    // Any plug value other than AC, USB or wireless, including 0 for unplugged, is
                    // normalized to -1.
                    if(MSecClient.batteryPlugged != BatteryManager.BATTERY_PLUGGED_AC && MSecClient.batteryPlugged != BatteryManager.BATTERY_PLUGGED_USB && MSecClient.batteryPlugged != BatteryManager.BATTERY_PLUGGED_WIRELESS) {
                        MSecClient.batteryPlugged = -1;
                    }

                    MSecClient.batteryStatus = intent.getIntExtra("status", -1);
                    // Statuses other than charging, discharging, not charging or full, such as
                    // unknown, are normalized to -1.
                    if(MSecClient.batteryStatus != BatteryManager.BATTERY_STATUS_CHARGING && MSecClient.batteryStatus != BatteryManager.BATTERY_STATUS_DISCHARGING && MSecClient.batteryStatus != BatteryManager.BATTERY_STATUS_NOT_CHARGING && MSecClient.batteryStatus != BatteryManager.BATTERY_STATUS_FULL) {
                        MSecClient.batteryStatus = -1;
                    }
                }
            }
            catch(Throwable e) {
            }
        }
    }

    public static class A {
        private native void m1();

        private native void m2();
    }

    /**
     * The static block below sets this and batteryStatus to -1, the same value BatteryReceiver
     * uses for an unrecognized reading.
     */
    static int batteryPlugged;
    /**
     * Application label filled by getAppName; it stays empty if the lookup fails.
     */
    static String appName;
    static int batteryStatus;

    static {
        MSecClient.appName = "";
        MSecClient.batteryStatus = -1;
        MSecClient.batteryPlugged = -1;
    }

    /**
     * Appends status, plug source and level, each followed by the separator, so the output always
     * has three fields. When the status is not-charging, the plug field is empty. For example,
     * status 4, level 80 and separator | give 4||80|.
     */
    static void addBatteryInfo(StringBuilder sb, String seperator) {
        sb.append(MSecClient.batteryStatus + seperator);
        if(MSecClient.batteryStatus != BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            sb.append(MSecClient.batteryPlugged + seperator);
        }
        else {
            sb.append(seperator);
        }

        sb.append(MSecClient.batteryLevel + seperator);
    }

    /**
     * Same as calling the two-argument overload with a null client.
     */
    public static int connectWebView(WebView webView) throws IllegalArgumentException {
        return MSecClient.connectWebView(webView, null);
    }

    /**
     * Turns on JavaScript, adds a Helper object under a fixed interface name and wraps the
     * caller's client (possibly null) in the package's own WebViewClient. A later setWebViewClient
     * call by the caller would replace that wrapper. Returns -1 for a null view and 0 otherwise; a
     * missing context throws instead.
     */
    @TargetApi(Build.VERSION_CODES.N)
    public static int connectWebView(WebView webView, WebViewClient webClient) throws IllegalArgumentException {
        if (appContext == null) {
            throw new RuntimeException("MSec: Uninitialized");
        }
        if (webView == null) {
            MLog.print(MLog.LOG_CODE_WEBVIEW_NULL);
            return -1;
        }

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Helper(),"Z8XHJJY");
        webView.setWebViewClient(new com.valvivik.net.WebKit.WebViewClient(webClient));

        // Removes interface names that some older WebView versions register by default. JavaScript
        // was just enabled, so this runs whenever that setting took effect.
        if (settings.getJavaScriptEnabled()) {
            webView.removeJavascriptInterface("searchBoxJavaBridge_");
            webView.removeJavascriptInterface("accessibility");
            webView.removeJavascriptInterface("accessibilityTraversal");
        }

        MLog.print(MLog.LOG_CODE_WEBVIEW_CONNECTED);

        return 0;
    }

    /**
     * Delegates to native code and lets any Throwable from it propagate to the caller.
     */
    public static Object createMPassCoreHttpManager(Context ctx, Class clz) throws Throwable {
        return MSecClient._236692ccd4f76d463394a6317c89d35831(ctx, clz);
    }

    /**
     * A failed lookup leaves appName at its previous value.
     */
    static void getAppName(Context context) {
        try {
            MSecClient.appName = (String)context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
        }
        catch(Exception e) {
        }
    }

    /**
     * Returns null until initializedProp has stored a non-empty token; otherwise it returns the
     * native transform of that token, computed anew on each call.
     */
    public static String getAuthenticateToken() {
        MLog.printDetail(MLog.LOG_CODE_GET_AUTH_TOKEN);

        String token = null;
        if(MSecClient.authToken != null && !MSecClient.authToken.equals("")) {
            token = MSecClient._ec72f286dc7053253c93ee7af4df7e6121(MSecClient.authToken);
        }

        return token;
    }

    /**
     * Each call builds a new instance with its own key and mode; no client is cached.
     */
    public static MSecClient getClient(String url) {
        return new MSecClient(url);
    }

    /**
     * Tries a non-blocking exclusive lock on a file in the data directory, so only the process
     * holding the lock gets true. Exceptions rethrown by the inner handler are caught by the outer
     * one, so only Errors escape. Every other failure returns false.
     */
    static boolean getProcessLock(Context context, String lockFileName) {
        boolean success = false;
        try {
            String dataDirPath = getDataDirPath(context);
            File file = new File(dataDirPath + lockFileName);
            try {
                // the stream is kept in a static field so the lock stays held
                MSecClient.lockStream = new FileOutputStream(file);
                // tryLock returns null when another process holds the lock; the stream is then
                // closed and false is returned, while on success the stream stays open.
                if(MSecClient.lockStream.getChannel().tryLock() != null) {
                    success = true;
                } else {
                    MSecClient.lockStream.close();
                }
            }
            catch(FileNotFoundException e) {
            }
            catch(Throwable t) {
                throw t;
            }
        }
        catch(Exception e) {
        }
        return success;
    }

    /**
     * Returns the URL unchanged when no header key exists or no token is produced. Otherwise it
     * first removes any existing parameter named by the key, builds a client for the shortened
     * URL, and then adds the new token with ? or &, or inserts it before a # fragment.
     */
    public static String getUrlWithToken(String url) {
        MSecClient client = MSecClient.getClient(url);
        String tokenKey = client.getHeaderKey();
        if (tokenKey != null && !"".equals(tokenKey)) {
            Uri uri = Uri.parse(url);
            String tokenValue = uri.getQueryParameter(tokenKey);
            if (tokenValue != null) {
                // strip the existing token parameter before requesting a new one
                int pos = url.indexOf(tokenKey + "=");
                // For a?k=old&x=1 with key k, the character before k is ? and the character after
                // k=old is &, so the text removed is k=old& and the URL becomes a?x=1. For
                // a?x=1&k=old the text removed is &k=old.
                String tokenParam = tokenKey + "=" + tokenValue;
                StringBuilder sb = new StringBuilder();
                sb.append(url.charAt(pos - 1));
                sb.append(tokenParam);
                if (url.charAt(pos - 1) == '?' && url.length() > pos + tokenParam.length() && url.charAt(pos + tokenParam.length()) == '&') {
                    sb = new StringBuilder();
                    sb.append(tokenParam);
                    sb.append(url.charAt(pos + tokenParam.length()));
                }

                // String.replace removes every occurrence of the built text, not only the one
                // found at pos.
                url = url.replace(sb.toString(), "");
                // Rebuilt so the session key is derived from the URL without the old token.
                client = MSecClient.getClient(url);

            }
            String token = client.getRequestHeader(MSecClient.MSEC_FLAG_URL);
            if (token != null && !"".equals(token)) {
                // For example, a?x=1#f with key k and token T becomes a?x=1&k=T#f; without a
                // fragment the parameter is simply appended.
                String separator = url.contains("?") ? "&" : "?";
                int fragmentPos = url.indexOf("#");
                if (fragmentPos == -1) {
                    return url + separator + tokenKey + "=" + token;
                }
                url = new StringBuilder(url).insert(fragmentPos, separator + tokenKey + "=" + token).toString();
            }
        }
        return url;
    }

    /**
     * Same as initializing with a null token.
     */
    public static void initialize(Context context) {
        MSecClient.initialize(context, null);
    }

    /**
     * Only the first call with a non-null context does any work, because initializedContext
     * returns false once a context is stored. Later calls, even with another token, are ignored.
     */
    public static synchronized void initialize(Context context, String authToken) {
        if (context == null) {
            MLog.print(MLog.LOG_CODE_CONTEXT_NULL);
        } else if (MSecClient.initializedContext(context)) {
            MSecClient.initializedProp(authToken);
        }
    }

    /**
     * Returns early, without installing any proxies, if a context was already stored. The first
     * group of proxies is installed on a new thread while initializedProp runs on the caller's
     * thread. The caller then waits for that thread before installing the rest.
     */
    public static synchronized void initializeAllInOneStep(final Context context, String authToken, final int flags) {
        if(context == null) {
            MLog.print(MLog.LOG_CODE_CONTEXT_NULL);
            return;
        }

        if(!MSecClient.initializedContext(context)) {
            return;
        }

        // A zero-capacity handoff: put blocks until take is called. The finally block always
        // performs the put, so take is released even when a proxy init throws.
        final SynchronousQueue<Integer> taskDone = new SynchronousQueue<>();
        new Thread(new Runnable() {
            @Override public final void run() {
                try {
                    if ((flags & MSEC_USE_NET_LIB_DEFAULT_HTTP_CLIENT) != 0) {
                        HttpClientProxy.init(context);
                    }
                    if ((flags & MSEC_USE_NET_LIB_OK_HTTP3) != 0) {
                        TsOkHttp3Proxy.init(context);
                    }
                    if ((flags & MSEC_USE_NET_LIB_ASYNC_HTTP_CLIENT) != 0) {
                        AsyncHttpClientProxy.init(context);
                    }
                    if ((flags & MSEC_USE_NET_LIB_WEB_VIEW) != 0) {
                        WebViewProxy.hookWebView(context);
                    }
                } catch (Exception e) {
                    // ignored
                } finally {
                    try {
                        taskDone.put(0);
                    } catch (Exception e) {
                        // ignored
                    }
                }
            }
        }).start();

        MSecClient.initializedProp(authToken);

        try {
            taskDone.take();
        } catch (Exception e) {
            // ignored
        }

        // These proxies are installed only after the worker thread has finished and
        // initializedProp has run.
        if ((flags & MSEC_USE_NET_LIB_URL_OPEN_CONNECTION) != 0) {
            TsUrlProxy.init();
        }
        if ((flags & MSEC_USE_NET_LIB_REACT_NATIVE) != 0) {
            TsReactProxy.init();
        }
        if((flags & MSEC_USE_NET_LIB_MS) != 0) {
            TsCoreHttpManager.init(appContext);
        }
        if((flags & MSEC_USE_NET_LIB_ANDROID_ASYNC) != 0) {
            // The class lookup checks whether the AndroidAsync library is present. If it is
            // absent, the exception skips the proxy and a log line is written instead.
            try {
                Class.forName("com.koushikdutta.async.http.AsyncHttpClientMiddleware");
                TsAndroidAsyncProxy.init();
            } catch (Exception e) {
                MLog.printDetail(MLog.LOG_CODE_HOOK_ANDROID_ASYNC_NG);
            }
        }
    }

    /**
     * Marks collection as pending in both Java and native state before initializing, so
     * initializedProp passes pending=true to CollectionHelper.init; startDataCollection releases
     * it later.
     */
    public static synchronized void initializeWithDataCollectionPending(final Context context, final String authToken) {
        MSecClient.dataCollectionPending = true;
        MSecClient._299fd34b333e871fb09da3add6975a6230(true);
        MSecClient.initialize(context, authToken);
    }

    /**
     * Stores the application context only on the first call and returns true only for that call.
     * The context must be non-null, since getApplicationContext is called on it.
     */
    public static synchronized boolean initializedContext(Context context) {
        boolean contextSet = false;
        if(MSecClient.appContext == null) {
            MSecClient.appContext = context.getApplicationContext();
            contextSet = true;
        }

        return contextSet;
    }

    /**
     * Public and callable more than once; each call repeats every step below, including creating a
     * new CrashReporter. Without a stored context it only logs.
     */
    public static void initializedProp(String authToken) {
        if(MSecClient.appContext == null) {
            MLog.print(MLog.LOG_CODE_CONTEXT_NULL);
            return;
        }

        Context appCtx = MSecClient.appContext;
        MSecClient.dataDir = MSecClient.getDataDirPath(appCtx);
        String prefixPath = MSecClient.dataDir;
        FileOutputStream stream = null;
        try {
            // Records the APK file time. The marker file is created with one byte when absent, so
            // on later runs markerModified is the time it was written.
            ApplicationInfo appInfo = appCtx.getPackageManager().getApplicationInfo(MSecClient.appContext.getPackageName(), 0);
            String markerName = prefixPath + ".035ed2";
            MSecClient.apkModified = new File(appInfo.sourceDir).lastModified();
            File marker = new File(markerName);
            if(marker.exists()) {
                MSecClient.markerModified = marker.lastModified();
            }
            else {
                stream = new FileOutputStream(markerName);
                stream.write("-".getBytes());
                stream.flush();
                MSecClient.markerModified = new File(markerName).lastModified();
            }
        } catch(Exception e) {
        }
        finally {
            if(stream != null) {
                try {
                    stream.close();
                } catch(IOException e) {
                }
            }
        }

        MSecClient.getAppName(appCtx);
        _c83e80db237f842602ef89baab0d105c0();
        MSecClient.reporter = new CrashReporter(MSecClient.appContext, MSecClient.dataDir);

        // Only the process that wins the .tmplock file lock starts the reporter; the others create
        // it without starting it.
        if(getProcessLock(appCtx, ".tmplock")) {
            MSecClient.reporter.start();
        }

        // A null token leaves any previously stored token in place. CollectionHelper.init below
        // receives the raw argument, not the normalized value.
        if(authToken != null) {
            MSecClient.authToken = CollectionHelper.normalizeToken(authToken);
        }

        MSecClient.dataCollectionEnabled = _ed05cbb906adcff53cc6f453c869f16a5();
        if(MSecClient.dataCollectionEnabled) {
            CollectionHelper.init(MSecClient.appContext, authToken, MSecClient.dataCollectionPending);
        }
    }

    public static boolean isLogDetail() {
        return MLog.detailEnabled;
    }

    /**
     * Set only by protectBody and never cleared.
     */
    public static boolean isProtectBody() {
        return MSecClient.bodyProtected;
    }

    public static boolean isSpecialFile(byte[] bytes) {
        return MSecClient._7f5d93c5d062a91441f820bd7bbd4d0224(bytes);
    }

    /**
     * Logs before changing the flag, so the log call runs under the previous setting.
     */
    public static void logDetail(boolean enable) {
        MLog.print(MLog.LOG_CODE_LOG_DETAIL);
        MLog.detailEnabled = enable;
    }

    public static void protectBody() {
        MLog.print(MLog.LOG_CODE_WRAPPER_ENCRYPT);
        MSecClient.bodyProtected = true;
    }

    /**
     * Null returns null without a native call.
     */
    public static byte[] protectHtmlData(byte[] data) {
        return (data != null) ? MSecClient._3f14ba85791c88e9e2528190db79b1a323(data) : null;
    }

    /**
     * Same as passing empty strings for both values.
     */
    public static void protectKN() {
        MSecClient.protectKN("", "");
    }

    public static void protectKN(String clientId, String timestamp) {
        MSecClient._797f0027a583749052bb56ef1f9ee35d29(clientId, timestamp);
    }

    /**
     * Uses the stored context, which is null before initialization.
     */
    public static void protectLocalHtml() {
        WebViewProxy.hookWebView(MSecClient.appContext);
    }

    /**
     * Differs from protectLocalHtml only in letter case; it just sets the flag, which already
     * starts true.
     */
    public static void protectlocalHtml() {
        MSecClient.localHtmlProtected = true;
    }

    /**
     * Ignored until initializedProp has created the reporter. For extraInfo d.dmp the message
     * starts with dumpFile=d.dmp, followed by a call stack built from signalCode.
     */
    public static void saveCrash(String extraInfo, String signalCode) {
        if (MSecClient.reporter != null) {
            MSecClient.reporter.saveReport("segment fault", "dumpFile=" + extraInfo + "\ncall stack:\n" + CrashReporter.formatCallStack(signalCode), extraInfo);
        }
    }

    /**
     * Throws when uninitialized, whereas startDataCollection only logs in that case.
     */
    public static void setUserId(String userId) {
        if(MSecClient.appContext == null) {
            throw new RuntimeException("MSec: Uninitialized");
        }
        CollectionHelper.setUserId(userId);
    }

    /**
     * Battery-changed is a sticky broadcast, so the receiver gets the current state right after
     * registration. Each call registers one more receiver.
     */
    static void startCollectBattery(Context context) {
        context.registerReceiver(new BatteryReceiver(), new IntentFilter("android.intent.action.BATTERY_CHANGED"));
    }

    /**
     * Does nothing unless collection is pending. It clears the pending state in Java and native
     * code before re-running the native check, so a second call does nothing.
     */
    public static synchronized void startDataCollection() {
        if(MSecClient.appContext == null) {
            MLog.print(MLog.LOG_CODE_CONTEXT_NULL);
            return;
        }

        if(!MSecClient.dataCollectionPending) {
            return;
        }

        MSecClient.dataCollectionPending = false;
        MSecClient._299fd34b333e871fb09da3add6975a6230(false);
        MSecClient.dataCollectionEnabled = _ed05cbb906adcff53cc6f453c869f16a5();
        if(MSecClient.dataCollectionEnabled) {
            CollectionHelper.startCollection();
        }
    }

    static void updateCollectionConfig(int config) {
        TsCollectionConfig.setCollectionConfig(config);
    }

    /**
     * Package-private; uses the same session mode and key as the public body methods, but other
     * native entry points.
     */
    final byte[] encryptBytes(byte[] bytes) {
        return _c220468687a8e66a18b5aa0f27a7f6ea1(sessionMode, sessionKey, bytes);
    }

    final byte[] decryptBytes(byte[] bytes) {
        return _be8a86ede7d62127031292f4197d66442(sessionMode, sessionKey, bytes);
    }

    /**
     * Returns a new TSInputStream built on input and this client, which carries the session key
     * and mode.
     */
    public final InputStream decryptResponseBody(InputStream input) {
        return new TSInputStream(input, this);
    }

    public final byte[] decryptResponseBody(byte[] data) {
        MLog.printDetail(MLog.LOG_CODE_DECRYPT_RESPONSE_BODY);
        return _dd86dea1a0ff74b06804b891ce836f1a4(sessionMode, sessionKey, data);
    }

    public final OutputStream encryptRequestBody(OutputStream output) {
        return new TSOutputStream(output, this);
    }

    public final byte[] encryptRequestBody(byte[] body) {
        MLog.printDetail(MLog.LOG_CODE_ENCRYPT_REQUEST_BODY);
        return _81e39277810de23ec98857f70c92027a3(sessionMode, sessionKey, body);
    }

    /**
     * The cache is static, so the first result is shared by every client, whatever its URL.
     */
    public final String getHeaderKey() {
        MLog.printDetail(MLog.LOG_CODE_GET_HEADER_KEY);
        if (MSecClient.headerKeyCache == null) {
            MSecClient.headerKeyCache = _1bb85d739d29439b59eeaa014992c22417();
        }

        return MSecClient.headerKeyCache;
    }

    /**
     * Uses MSEC_FLAG_NATIVE, which is 0.
     */
    public final String getRequestHeader() {
        return getRequestHeader(MSEC_FLAG_NATIVE);
    }

    public final String getRequestHeader(int flag) {
        MLog.printDetail(MLog.LOG_CODE_GET_REQUEST_HEADER);
        return _ac47c0907af4a860441f123b444bcd597(sessionMode, flag, sessionKey);
    }

    /**
     * Makes the same native call with the session key as isNeedBodyEncrypt, so both return the
     * same result.
     */
    public final boolean isBodyEncryptActive() {
        return _82f6af58e390cb278039346f735b444622(sessionKey);
    }

    public final boolean isNeedBodyEncrypt() {
        return _82f6af58e390cb278039346f735b444622(sessionKey);
    }

    /**
     * Null is treated as an empty header, and the native result is returned unchanged. Only a
     * result of 0 with a non-empty header records the session key for collection (when enabled).
     * It also hands the key to CrashReporter if that has none yet, so the first such response sets
     * the reporter's key.
     */
    public final int onResponseHeader(String header) {
        MLog.printDetail(MLog.LOG_CODE_ON_RESPONSE_HEADER);
        if (header == null) {
            header = "";
        }
        if ("".equals(header)) {
            MLog.printDetail(MLog.LOG_CODE_EMPTY_RESPONSE_HEADER);
        }

        int code = _18fd97ba9762b5cced42a7b5dfac7d198(sessionMode, header, sessionKey);
        if (code == 0) {
            if(MSecClient.dataCollectionEnabled && !"".equals(header)) {
                CollectionHelper.record(sessionKey, true);
            }
            if("".equals(CrashReporter.getSessionKey()) && !"".equals(header)) {
                CrashReporter.setSessionKey(sessionKey);
            }
        }

        return code;
    }
}
