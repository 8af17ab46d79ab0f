/*
 * Routes WebView loads through a provider object reached by reflection, diverting local HTML files
 * when MSecClient reports local HTML protection. The loadUrl(Object[]) and
 * loadDataWithBaseURL(Object[]) methods receive the argument array of an intercepted call: one
 * either hands the URL to WebView.loadFileUrl or lets the call go on, and the other rewrites the
 * HTML data in place. doLoadUrl and doLoadDataWithBaseURL perform the real load by invoking
 * WebViewProvider methods on the stored provider. Those methods are looked up on first use and
 * cached in static fields that all instances share. doLoadUrl checks its direct caller so that a
 * load coming back from WebView.loadFileUrl goes to the provider instead of being diverted again.
 */
package com.valvivik.net.WebKit;

import android.os.Build;

import com.valvivik.MSecClient;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.Map;

public class WebViewProxyClient extends WebViewClient implements WebViewLoader {

    private android.webkit.WebView webView;
    private Object provider;

    /**
     * Cached across all instances on first use; each stays null when its lookup fails, and the
     * lookup is then retried on the next call.
     */
    private static Method loadUrlMethod;
    private static Method loadDataWithBaseUrlMethod;
    private static Method webViewHookMethod;

    WebViewProxyClient(android.webkit.WebView webView, Object provider) {
        this.webView = webView;
        this.provider = provider;
    }

    /**
     * Returns the declared method of android.webkit.WebViewProvider with this name and these
     * parameter types, or null when the class or method is not found, in which case the caller's
     * catch absorbs the failed invoke.
     */
    private static Method findProviderMethod(String name, Class[] params) {
        try {
            Class providerClass = Class.forName("android.webkit.WebViewProvider");
            return providerClass.getDeclaredMethod(name, params);
        } catch (Exception ex) {
            ex.toString();
            return null;
        }
    }

    @Override
    public void doLoadDataWithBaseURL(String baseUrl, String data,
                                      String mimeType, String encoding, String historyUrl) {
        if (loadDataWithBaseUrlMethod == null) {
            // The five String parameters match the order in which the arguments are passed to
            // invoke below.
            loadDataWithBaseUrlMethod = findProviderMethod("loadDataWithBaseURL", new Class[] {
                    String.class, String.class, String.class, String.class, String.class});
        }
        try {
            loadDataWithBaseUrlMethod.invoke(provider, baseUrl, data, mimeType, encoding, historyUrl);
        } catch (Exception ex) {
            ex.toString();
        }
    }

    @Override
    public void doLoadUrl(String url) {
        if (webViewHookMethod == null) {
            try {
                webViewHookMethod = WebView.class.getDeclaredMethod("loadFileUrl", String.class, WebViewLoader.class);
            } catch (NoSuchMethodException ex) {
                ex.toString();
            }
        }

        // Index 1 of the stack trace is the direct caller of this method. It is compared with
        // WebView.loadFileUrl to detect re-entry from that method.
        StackTraceElement[] stackTraces = new Throwable().getStackTrace();
        // When loadFileUrl cannot be found the caller check is off, so every file URL that
        // qualifies is diverted.
        boolean checkCaller = webViewHookMethod != null;
        boolean calledByPatch = (checkCaller
                && stackTraces[1].getClassName().equals(webViewHookMethod.getDeclaringClass().getName())
                && stackTraces[1].getMethodName().equals(webViewHookMethod.getName()));
        if (!calledByPatch && url.startsWith("file://") && WebView.isHtmlFile(url)
                && MSecClient.isLocalHtmlProtected()) {
            WebView.loadFileUrl(url, this);
            return;
        }
        if (loadUrlMethod == null) {
            loadUrlMethod = findProviderMethod("loadUrl", new Class[] { String.class, Map.class });
        }
        try {
            // The provider's loadUrl(String, Map) receives a null header map.
            loadUrlMethod.invoke(provider, url, null);
        } catch (Exception ex) {
            ex.toString();
        }
    }

    public void initWrapperEnv() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            WebView.setupWebView(webView);
        }
    }

    /**
     * Rewrites args[1] in place when the MIME type is null or "text/html" (any case) and
     * protection is on. It always returns false, so the caller goes on with the original load
     * using the modified array. If UTF-8 conversion fails, the data is left unchanged.
     */
    public boolean loadDataWithBaseURL(Object[] args) {
        String data = (String) args[1];
        String mimeType = (String) args[2];
        if (mimeType == null || "text/html".equals(mimeType.toLowerCase())) {
            if (MSecClient.isLocalHtmlProtected() && data != null) {
                byte[] srcData = null;
                try {
                    srcData = data.getBytes("utf-8");
                    byte[] dstData = MSecClient.protectHtmlData(srcData);
                    // Bytes are taken and rebuilt as UTF-8 both ways, so protectHtmlData receives
                    // and returns UTF-8.
                    args[1] = new String(dstData, "utf-8");
                } catch (UnsupportedEncodingException ex) {
                }
            }
        }
        return false;
    }

    /**
     * Returns true when the load has been handed to WebView.loadFileUrl, so the caller skips the original
     * load. Returns false otherwise.
     */
    public boolean loadUrl(Object[] args) {
        // Unlike doLoadUrl, no caller check is made here.
        String url = (String) args[0];
        if (url.startsWith("file://") && WebView.isHtmlFile(url) && MSecClient.isLocalHtmlProtected()) {
            WebView.loadFileUrl(url, this);
            return true;
        }
        return false;
    }
}
