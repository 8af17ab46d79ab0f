package com.valvivik.net.WebKit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.webkit.WebResourceResponse;

import com.valvivik.MSecClient;
import com.valvivik.TestSupport;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {
    private static final String MARKER = "<!--msec-protected-->";

    private Context context;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
        context = TestSupport.initialize();
    }

    private static String text(WebResourceResponse response) throws Exception {
        return new String(TestSupport.readAll(response.getData()), "UTF-8");
    }

    @Test
    public void connectWebViewAddsTheInterfaceAndWrapsTheAppClient() {
        android.webkit.WebView view = new android.webkit.WebView(context);
        android.webkit.WebViewClient appClient = new android.webkit.WebViewClient();
        view.addJavascriptInterface(new Object(), "searchBoxJavaBridge_");
        assertEquals(0, MSecClient.connectWebView(view, appClient));
        assertNotNull(shadowOf(view).getJavascriptInterface("Z8XHJJY"));
        assertNull(shadowOf(view).getJavascriptInterface("searchBoxJavaBridge_"));
        android.webkit.WebViewClient installed = shadowOf(view).getWebViewClient();
        assertTrue(installed instanceof WebViewClient);
        assertTrue(installed.equals(appClient));
        assertEquals(-1, MSecClient.connectWebView(null, appClient));
    }

    @Test
    public void webViewProtectsLocalHtmlOnly() throws Exception {
        WebView view = new WebView(context);
        assertNotNull(shadowOf(view).getJavascriptInterface("ighsdfkjhghiure"));
        view.loadDataWithBaseURL(null, "<p>page</p>", "text/html", "utf-8", null);
        String data = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertTrue(data.startsWith(MARKER) && data.endsWith("<p>page</p>"));
        view.loadDataWithBaseURL(null, "plain", "text/plain", "utf-8", null);
        assertEquals("plain", shadowOf(view).getLastLoadDataWithBaseURL().data);

        File page = new File(context.getFilesDir(), "page.html");
        FileOutputStream out = new FileOutputStream(page);
        out.write("<p>local</p>".getBytes("UTF-8"));
        out.close();
        String url = "file://" + page.getPath();
        view.loadUrl(url);
        assertEquals(url, shadowOf(view).getLastLoadedUrl());
        WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url);
        String body = text(response);
        assertTrue(body, body.startsWith(MARKER) && body.endsWith("<p>local</p>"));
    }

    @Test
    public void clientHandsTheDelegateTheUrlWithoutTheHeaderParameter() {
        final List<String> seen = new ArrayList<String>();
        WebViewClient client = new WebViewClient(new android.webkit.WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
                seen.add(url);
                return null;
            }
        });
        String key = MSecClient.getClient("https://example.com/").getHeaderKey();
        android.webkit.WebView view = new android.webkit.WebView(context);
        client.shouldInterceptRequest(view, "https://example.com/p?x=1&" + key + "=abc");
        client.shouldInterceptRequest(view, "https://example.com/p?" + key + "=abc&x=1#f");
        assertEquals("https://example.com/p?x=1", seen.get(0));
        assertEquals("https://example.com/p?x=1#f", seen.get(1));

        String pair = new WVBridge().nvdhiuherosdjf("https://example.com/");
        assertTrue(pair, pair.matches(key + "=0?8\\.[0-9]+\\.[0-9a-f]{16}\\.\\.[0-9a-f]{64}"));
    }

    @Test
    public void interceptedPagesAreProtectedAndResourcesPass() throws Exception {
        WebViewClient client = new WebViewClient(new android.webkit.WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url) {
                return new WebResourceResponse("text/html", "utf-8", new ByteArrayInputStream("<p>r</p>".getBytes()));
            }
        });
        android.webkit.WebView view = new android.webkit.WebView(context);
        assertTrue(text(client.shouldInterceptRequest(view, "https://example.com/news/about-css")).startsWith(MARKER));
        assertEquals("<p>r</p>", text(client.shouldInterceptRequest(view, "https://example.com/site.css")));
    }

    @Test
    public void hookedFactoryProtectsPagesOfPlainWebViews() throws Exception {
        // the host has no WebView provider: a recording one stands in the factory's place
        final List<Object[]> calls = new ArrayList<Object[]>();
        final Class<?> providerClass = Class.forName("android.webkit.WebViewProvider");
        Class<?> factoryClass = Class.forName("android.webkit.WebViewFactory");
        final Object provider = Proxy.newProxyInstance(providerClass.getClassLoader(), new Class[] { providerClass },
                (p, m, args) -> {
                    calls.add(new Object[] { m.getName(), args });
                    return null;
                });
        Class<?> factoryProviderClass = Class.forName("android.webkit.WebViewFactoryProvider");
        Object factory = Proxy.newProxyInstance(providerClass.getClassLoader(), new Class[] { factoryProviderClass },
                (p, m, args) -> "createWebView".equals(m.getName()) ? provider : null);
        Field instance = factoryClass.getDeclaredField("sProviderInstance");
        instance.setAccessible(true);
        instance.set(null, factory);
        Field hookedOnce = WebViewProxy.class.getDeclaredField("hooked");
        hookedOnce.setAccessible(true);
        hookedOnce.set(null, false);

        WebViewProxy.hookWebView(context);
        Object hooked = instance.get(null);
        android.webkit.WebView view = new android.webkit.WebView(context);
        Method create = factoryProviderClass.getMethod("createWebView", android.webkit.WebView.class,
                android.webkit.WebView.PrivateAccess.class);
        Object viewProvider = create.invoke(hooked, view, null);

        providerClass.getMethod("init", Map.class, boolean.class).invoke(viewProvider, null, false);
        assertNotNull(shadowOf(view).getJavascriptInterface("ighsdfkjhghiure"));
        providerClass.getMethod("loadDataWithBaseURL", String.class, String.class, String.class, String.class,
                String.class).invoke(viewProvider, null, "<p>x</p>", "text/html", "utf-8", null);
        Object[] load = calls.get(calls.size() - 1);
        assertEquals("loadDataWithBaseURL", load[0]);
        assertTrue(((String) ((Object[]) load[1])[1]).startsWith(MARKER));
        providerClass.getMethod("setWebViewClient", android.webkit.WebViewClient.class)
                .invoke(viewProvider, new android.webkit.WebViewClient());
        Object[] set = calls.get(calls.size() - 1);
        assertTrue(((Object[]) set[1])[0] instanceof WebViewProxyClient);
    }
}
