package com.valvivik.net.WebKit;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.valvivik.Helper;
import com.valvivik.MSecClient;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class WebViewProxy
{
  private static boolean hooked = false;
  
  /**
   * Finds the Handler field of the first class in the hierarchy that also declares find, picture
   * and download listener and chrome client fields; all five must be in the same class.
   */
  private static Field findHandlerField(Class<?> cls)
  {
    if (cls == null) {
      return null;
    }
    if (cls.isPrimitive()) {
      return null;
    }
    try
    {
      boolean isFindListener = false;
      boolean isDownloadListener = false;
      boolean isPictureListener = false;
      boolean isChromeClient = false;
      
      Field handlerField = null;
      for (Field f : cls.getDeclaredFields())
      {
        Class<?> fCls = f.getType();
        if (!fCls.isPrimitive()) {
          switch (fCls.getName())
          {
          case "android.webkit.WebView$FindListener": 
            isFindListener = true;
            break;
          case "android.webkit.WebView$PictureListener": 
            isPictureListener = true;
            break;
          case "android.webkit.DownloadListener": 
            isDownloadListener = true;
            break;
          case "android.webkit.WebChromeClient": 
            isChromeClient = true;
            break;
          case "android.os.Handler": 
            handlerField = f;
          }
        }
      }
      if ((isFindListener) && (isDownloadListener) && (isPictureListener) && (isChromeClient) && (handlerField != null)) {
        return handlerField;
      }
      // A class without that full set of fields is skipped and its superclass is searched, so this
      // ends with null at Object.
      return findHandlerField(cls.getSuperclass());
    }
    catch (Throwable e) {}
    return null;
  }
  
  private static Field getFieldInHierarchy(Class<?> c, String fieldName)
    throws NoSuchFieldException
  {
    try
    {
      return c.getDeclaredField(fieldName);
    }
    catch (NoSuchFieldException e)
    {
      Class<?> parent = c.getSuperclass();
      if (parent != null) {
        return getFieldInHierarchy(parent, fieldName);
      }
      throw e;
    }
  }
  
  /**
   * Replaces the Handler inside the object held in providerField with a wrapper that delegates to
   * the original.
   */
  private static void wrapHandler(android.webkit.WebView webView, Object obj, Field providerField, Field handlerField)
    throws IllegalAccessException
  {
    providerField.setAccessible(true);
    Object proxyProvider = providerField.get(obj);
    
    handlerField.setAccessible(true);
    Handler originalHandler = (Handler)handlerField.get(proxyProvider);
    
    Handler wrappedHandler = new ViewMessageHandler(webView, originalHandler);
    handlerField.set(proxyProvider, wrappedHandler);
  }
  
  // Points the view's mProvider at its original provider or at the proxy provider.
  private static void swapProvider(android.webkit.WebView view, boolean useOriginal)
  {
    if (view == null) {
      return;
    }
    ProviderRecord pv = ProviderRecord.findByView(view);
    if (pv != null)
    {
      // The provider is held weakly; once it is collected nothing is swapped.
      Object provider = (useOriginal ? pv.originalProvider : pv.proxyProvider).get();
      if (provider != null) {
        try
        {
          Field field = Helper.getHiddenField(android.webkit.WebView.class, "mProvider");
          field.setAccessible(true);
          field.set(view, provider);
        }
        catch (Throwable e) {}
      }
    }
  }
  
  private static boolean installHandlerWrapper(android.webkit.WebView webView, Object obj, Class<?> objCls)
    throws IllegalAccessException
  {
    for (Field field : objCls.getDeclaredFields())
    {
      Field handlerField = findHandlerField(field.getType());
      if (handlerField != null)
      {
        wrapHandler(webView, obj, field, handlerField);
        return true;
      }
    }
    Class<?> parent = objCls.getSuperclass();
    if (parent == null) {
      return false;
    }
    return installHandlerWrapper(webView, obj, parent);
  }
  
  /**
   * Runs at most once per process, even if installation fails; the flag is set before the attempt.
   */
  public static synchronized void hookWebView(Context context)
  {
    if (hooked) {
      return;
    }
    hooked = true;
    try
    {
      Class<?> wvfCls = Class.forName("android.webkit.WebViewFactory");
      Method m = Helper.getHiddenMethod(wvfCls, "getProvider", null);
      m.setAccessible(true);
      // getProvider is invoked first so that sProviderInstance is filled before it is read.
      m.invoke(null, new Object[0]);
      
      Field f = Helper.getHiddenField(wvfCls, "sProviderInstance");
      f.setAccessible(true);
      Object origin = f.get(null);
      
      Class[] providerInterfaces = { Class.forName("android.webkit.WebViewFactoryProvider") };
      Object proxy = Proxy.newProxyInstance(wvfCls.getClassLoader(), providerInterfaces, new FactoryHandler(origin));
      f.set(null, proxy);
      f.setAccessible(false);
      MSecClient._384840d8977a0c31930ec47d38d6f17457(wvfCls);
    }
    catch (Exception e)
    {
      e.toString();
    }
  }
  
  static final class FactoryHandler
    implements InvocationHandler
  {
    private Object provider = null;
    
    public FactoryHandler(Object orig)
    {
      this.provider = orig;
    }
    
    public final Object invoke(Object obj, Method m, Object[] args)
      throws Throwable
    {
      Object result = m.invoke(this.provider, args);
      // Only providers for views that are not this package's WebView are wrapped and recorded;
      // those views get the raw provider.
      if ("createWebView".compareTo(m.getName()) == 0) {
        if (!(args[0] instanceof WebView))
        {
          Class[] providerInterfaces = { Class.forName("android.webkit.WebViewProvider") };
          Object proxy = Proxy.newProxyInstance(result.getClass().getClassLoader(), providerInterfaces, new WebViewProxy.ProviderHandler((android.webkit.WebView)args[0], result));
          ProviderRecord.register(new ProviderRecord((android.webkit.WebView)args[0], result, proxy));
          result = proxy;
        }
      }
      return result;
    }
  }
  
  static final class ProviderHandler
    implements InvocationHandler
  {
    private Object provider = null;
    private final android.webkit.WebView webView;
    private WebViewProxyClient wrapperClient = null;
    
    public ProviderHandler(android.webkit.WebView webView, Object obj)
    {
      this.webView = webView;
      this.provider = obj;
      this.wrapperClient = new WebViewProxyClient(webView, obj);
    }
    
    public final Object invoke(Object obj, Method m, Object[] args)
      throws Throwable
    {
      String methodName = m.getName();
      if (methodName.compareTo("loadUrl") == 0)
      {
        if (this.wrapperClient.loadUrl(args)) {
          return null;
        }
      }
      else if (methodName.compareTo("loadDataWithBaseURL") == 0)
      {
        if (this.wrapperClient.loadDataWithBaseURL(args)) {
          return null;
        }
      }
      else if (methodName.compareTo("setWebViewClient") == 0)
      {
        this.wrapperClient.setDelegate((android.webkit.WebViewClient)args[0]);
        // The app's client becomes the delegate, and the wrapper is what the real provider
        // receives.
        return m.invoke(this.provider, new Object[] { this.wrapperClient });
      }
      Object result = m.invoke(this.provider, args);
      if (methodName.compareTo("init") == 0)
      {
        // After init, the wrapper is installed as the client even if the app never sets one.
        this.wrapperClient.initWrapperEnv();
        try
        {
          Class cls = Class.forName("android.webkit.WebViewProvider");
          Method method = cls.getDeclaredMethod("setWebViewClient", new Class[] { android.webkit.WebViewClient.class });
          method.invoke(this.provider, new Object[] { this.wrapperClient });
        }
        catch (Exception e)
        {
          e.toString();
        }
        if (this.provider != null) {
          try
          {
            Field providerField = WebViewProxy.getFieldInHierarchy(this.provider.getClass(), "mContentsClientAdapter");
            
            Field mUiThreadHandlerField = WebViewProxy.getFieldInHierarchy(providerField.getType(), "mUiThreadHandler");
            WebViewProxy.wrapHandler(this.webView, this.provider, providerField, mUiThreadHandlerField);
          }
          catch (Throwable e)
          {
            // When the named fields are absent, the handler is located by field shape instead;
            // failure of both is ignored.
            try
            {
              WebViewProxy.installHandlerWrapper(this.webView, this.provider, this.provider.getClass());
            }
            catch (Throwable t) {}
          }
        }
        return result;
      }
      if (methodName.compareTo("destroy") == 0) {
        // The record is removed after the real destroy has run.
        ProviderRecord.unregister(this.webView);
      }
      return result;
    }
  }
  
  static final class ProviderRecord
  {
    /**
     * Shared across threads; every access is synchronized on the list, and entries whose view was
     * collected are pruned during searches.
     */
    private static final List<ProviderRecord> records = new ArrayList();
    private WeakReference<android.webkit.WebView> webViewRef = null;
    final WeakReference<Object> originalProvider;
    final WeakReference<Object> proxyProvider;
    
    ProviderRecord(android.webkit.WebView wv, Object origin, Object proxy)
    {
      this.webViewRef = new WeakReference(wv);
      this.originalProvider = new WeakReference(origin);
      this.proxyProvider = new WeakReference(proxy);
    }
    
    static void unregister(android.webkit.WebView webView)
    {
      if (webView == null) {
        return;
      }
      synchronized (records)
      {
        int n = records.size() - 1;
        while (n >= 0)
        {
          ProviderRecord pv = records.get(n);
          android.webkit.WebView wv = pv.webViewRef.get();
          if (wv == null) {
            records.remove(n);
          } else if (wv == webView) {
            records.remove(n);
            return;
          }
          n--;
        }
      }
    }
    
    static void register(ProviderRecord pv)
    {
      synchronized (records)
      {
        records.add(pv);
      }
    }
    
    static ProviderRecord findByView(android.webkit.WebView webView)
    {
      if (webView == null) {
        return null;
      }
      synchronized (records)
      {
        int n = records.size() - 1;
        while (n >= 0)
        {
          ProviderRecord pv = records.get(n);
          android.webkit.WebView wv = pv.webViewRef.get();
          if (wv == null) {
            records.remove(n);
          } else if (webView == wv) {
            return pv;
          }
          n--;
        }
      }
      return null;
    }
  }
  
  static final class ViewMessageHandler
    extends Handler
  {
    private final android.webkit.WebView webView;
    private final Handler handler;
    
    ViewMessageHandler(android.webkit.WebView webView, Handler handler)
    {
      this.webView = webView;
      this.handler = handler;
    }
    
    /**
     * While a message is handled, the view and any transport target use their original provider,
     * and the proxy is restored in finally even if handling throws.
     */
    public final void handleMessage(Message msg)
    {
      if (this.handler == null) {
        return;
      }
      synchronized (this)
      {
        android.webkit.WebView targetView = null;
        try
        {
          if ((msg.obj instanceof android.webkit.WebView.WebViewTransport)) {
            targetView = ((android.webkit.WebView.WebViewTransport)msg.obj).getWebView();
          }
          WebViewProxy.swapProvider(this.webView, true);
          WebViewProxy.swapProvider(targetView, true);
          this.handler.handleMessage(msg);
        }
        finally
        {
          WebViewProxy.swapProvider(this.webView, false);
          WebViewProxy.swapProvider(targetView, false);
        }
      }
    }
  }
}
