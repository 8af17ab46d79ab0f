package com.valvivik.net.WebKit;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Message;
import android.util.Pair;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.valvivik.MSecClient;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps an app's WebViewClient, forwarding every callback to the delegate when one is set and to
 * the platform default otherwise, while filtering intercepted responses and stripping the header
 * parameter from urls.
 */
public class WebViewClient
  extends android.webkit.WebViewClient
{
  private android.webkit.WebViewClient delegate;
  private static final Pattern resourcePattern;
  private static String headerKey = null;
  
  static
  {
    resourcePattern = Pattern.compile("\\.(ico|gif|bmp|htc|jpg|jpeg|png|tiff|swf|rm|rmvb|wmv|avi|mkv|mp3|mp4|ogg|wma|zip|exe|rar|eot|woff|woff2|ttf|svg|js|css)$", Pattern.CASE_INSENSITIVE);
  }
  
  WebViewClient()
  {
    this.delegate = null;
  }
  
  public WebViewClient(android.webkit.WebViewClient client)
  {
    this.delegate = client;
  }
  
  private WebResourceResponse filterResponse(WebResourceResponse response, String url)
  {
    // Local file-scheme html outside /android_asset/ is always processed, even when no response
    // was produced, so it can be read from disk below.
    boolean isLocalHtml = isHtmlUrl(url, 2);
    
    String ctype = "text/html";
    if (!isLocalHtml)
    {
      if (response == null) {
        // Non-local urls pass through untouched when nothing was intercepted or the url is not
        // selected by the client check.
        return response;
      }
      if (!MSecClient._0aaad99f6425a26335e22906812e185046(url)) {
        return response;
      }
      ctype = response.getMimeType();
      // The encoding is read here but not kept; protectHtmlResponse takes the encoding from the
      // stream reader instead.
      response.getEncoding();
    }
    // Passing the mime type from the response lets a non-html type skip protection unless the path
    // ends in .html or .htm.
    return protectHtmlResponse(response, url, ctype);
  }
  
  /**
   * Returns the original response for static resources, unparsable urls and non-html content;
   * otherwise returns a new response built from the processed body.
   */
  private WebResourceResponse protectHtmlResponse(WebResourceResponse response, String url, String mimeType)
  {
    URI uri = null;
    String path = null;
    try
    {
      uri = new URI(url);
      path = uri.getPath();
      if (path == null) {
        return response;
      }
      Matcher matcher = resourcePattern.matcher(path);
      if (matcher.find()) {
        return response;
      }
    }
    catch (URISyntaxException e)
    {
      return response;
    }
    boolean needProtect = false;
    // A null mime type is treated as html, so an unknown type is still processed.
    if ((mimeType == null) || ("text/html".equals(mimeType.toLowerCase()))) {
      needProtect = true;
    }
    if (!needProtect)
    {
      needProtect = hasHtmlExtension(url);
      if (!needProtect) {
        return response;
      }
    }
    Pair<byte[], String> resData = null;
    if (response != null) {
      // An intercepted response supplies the body; with no response the bytes come from the local
      // file at the url's path.
      resData = WebView.readFromStream(response.getData());
    } else {
      resData = WebView.readFromFile(path);
    }
    if (resData == null) {
      // Returning null instead of the original response means the WebView performs its own load
      // when the body cannot be read.
      return null;
    }
    byte[] html = resData.first;
    String encoding = resData.second;
    
    byte[] protected_html = MSecClient.protectHtmlData(html);
    // When processing leaves the bytes unchanged, the original array is wrapped; the stream handed
    // in has already been consumed, so a new response is always returned.
    if ((protected_html != null) && (Arrays.equals(protected_html, html))) {
      return new WebResourceResponse(mimeType, encoding, new ByteArrayInputStream(html));
    }
    return new WebResourceResponse(mimeType, encoding, new ByteArrayInputStream(protected_html));
  }
  
  // Removes the "<headerKey>=value" parameter from the url.
  private static String stripHeaderParam(String url)
  {
    // Null and empty urls are returned as given.
    if ((url == null) || ("".equals(url))) {
      return url;
    }
    int index = -1;
    // The key is fetched once and cached for the process; an empty key is re-fetched on every
    // call, a null key also.
    if (headerKey == null) {
      MSecClient client = MSecClient.getClient(url);
      headerKey = client.getHeaderKey();
    }
    if ((headerKey == null) || ("".equals(headerKey))) {
      return url;
    }
    index = url.indexOf(headerKey + "=");
    if (index == -1) {
      return url;
    }
    String tempStr = null;
    
    // The parameter ends at the first '&' or '#' after it, whichever comes first, or at the end of
    // the url.
    int ridx = url.indexOf('&', index);
    int eidx = url.indexOf('#', index);
    if ((ridx != -1) && (eidx != -1)) {
      ridx = eidx <= ridx ? eidx : ridx;
    } else if (ridx == -1) {
      ridx = eidx == -1 ? -1 : eidx;
    }
    if (ridx == -1) {
      // With no terminator, the removal starts one character before the key so the preceding '?'
      // or '&' goes too: "a?x=1&k=2" becomes "a?x=1".
      tempStr = url.substring(index - 1, url.length());
    } else if ((url.charAt(index - 1) == '?') && (url.charAt(ridx) == '&')) {
      // A first parameter followed by others keeps its '?' and drops the trailing '&': "a?k=2&x=1"
      // becomes "a?x=1".
      tempStr = url.substring(index, ridx + 1);
    } else {
      // Otherwise the preceding separator is removed with the value: "a?x=1&k=2#f" becomes
      // "a?x=1#f".
      tempStr = url.substring(index - 1, ridx);
    }
    // replace removes every occurrence of the matched text, not only the one found.
    return url.replace(tempStr, "");
  }
  
  // type 1: html file under /android_asset/, type 2: html file elsewhere on the file scheme
  private static boolean isHtmlUrl(String url, int type)
  {
    try
    {
      URI uri = new URI(url);
      String path = uri.getPath();
      if (path == null) {
        return false;
      }
      String loPath = path.toLowerCase();
      if (!"file".equals(uri.getScheme())) {
        return false;
      }
      // Any other type value returns false.
      if (((type == 1) && (loPath.startsWith("/android_asset/"))) || ((type == 2) && (!loPath.startsWith("/android_asset/")))) {
        return (loPath.endsWith(".html")) || (loPath.endsWith(".htm"));
      }
    }
    catch (URISyntaxException e) {}
    return false;
  }
  
  private static final String[] htmlExtensions = { ".html", ".htm" };
  
  /**
   * Checks the url's path, not its query, so "page.html?x=1" counts as html.
   */
  private static boolean hasHtmlExtension(String url)
  {
    try
    {
      String path = new URI(url).getPath();
      if (path == null) {
        return false;
      }
      String lop = path.toLowerCase();
      
      int count = htmlExtensions.length;
      for (int i = 0; i < count; i++) {
        if (lop.endsWith(htmlExtensions[i])) {
          return true;
        }
      }
    }
    catch (URISyntaxException e) {}
    return false;
  }
  
  public void doUpdateVisitedHistory(android.webkit.WebView view, String url, boolean isReload)
  {
    if (this.delegate == null) {
      super.doUpdateVisitedHistory(view, url, isReload);
    } else {
      this.delegate.doUpdateVisitedHistory(view, url, isReload);
    }
  }
  
  public boolean equals(Object obj)
  {
    if (this.delegate == null) {
      return super.equals(obj);
    }
    return this.delegate.equals(obj);
  }
  
  public int hashCode()
  {
    if (this.delegate == null) {
      return super.hashCode();
    }
    return this.delegate.hashCode();
  }
  
  public void onFormResubmission(android.webkit.WebView view, Message dontResend, Message resend)
  {
    if (this.delegate == null) {
      super.onFormResubmission(view, dontResend, resend);
    } else {
      this.delegate.onFormResubmission(view, dontResend, resend);
    }
  }
  
  public void onLoadResource(android.webkit.WebView view, String url)
  {
    if (this.delegate == null) {
      super.onLoadResource(view, url);
    } else {
      this.delegate.onLoadResource(view, url);
    }
  }
  
  public void onPageCommitVisible(android.webkit.WebView view, String url)
  {
    if (this.delegate == null) {
      super.onPageCommitVisible(view, url);
    } else {
      this.delegate.onPageCommitVisible(view, url);
    }
  }
  
  public void onPageFinished(android.webkit.WebView view, String url)
  {
    if (this.delegate == null) {
      super.onPageFinished(view, url);
    } else {
      this.delegate.onPageFinished(view, url);
    }
  }
  
  public void onPageStarted(android.webkit.WebView view, String url, Bitmap favicon)
  {
    if (this.delegate == null) {
      super.onPageStarted(view, url, favicon);
    } else {
      this.delegate.onPageStarted(view, url, favicon);
    }
  }
  
  public void onReceivedClientCertRequest(android.webkit.WebView view, ClientCertRequest request)
  {
    if (this.delegate == null) {
      super.onReceivedClientCertRequest(view, request);
    } else {
      this.delegate.onReceivedClientCertRequest(view, request);
    }
  }
  
  public void onReceivedError(android.webkit.WebView view, int errorCode, String description, String failingUrl)
  {
    if (this.delegate == null) {
      super.onReceivedError(view, errorCode, description, failingUrl);
    } else {
      this.delegate.onReceivedError(view, errorCode, description, failingUrl);
    }
  }
  
  public void onReceivedError(android.webkit.WebView view, WebResourceRequest request, WebResourceError error)
  {
    if (this.delegate == null) {
      super.onReceivedError(view, request, error);
    } else {
      this.delegate.onReceivedError(view, request, error);
    }
  }
  
  public void onReceivedHttpAuthRequest(android.webkit.WebView view, HttpAuthHandler handler, String host, String realm)
  {
    if (this.delegate == null) {
      super.onReceivedHttpAuthRequest(view, handler, host, realm);
    } else {
      this.delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
    }
  }
  
  public void onReceivedHttpError(android.webkit.WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
  {
    if (this.delegate == null) {
      super.onReceivedHttpError(view, request, errorResponse);
    } else {
      this.delegate.onReceivedHttpError(view, request, errorResponse);
    }
  }
  
  public void onReceivedLoginRequest(android.webkit.WebView view, String realm, String account, String args)
  {
    if (this.delegate == null) {
      super.onReceivedLoginRequest(view, realm, account, args);
    } else {
      this.delegate.onReceivedLoginRequest(view, realm, account, args);
    }
  }
  
  public void onReceivedSslError(android.webkit.WebView view, SslErrorHandler handler, SslError error)
  {
    if (this.delegate == null) {
      super.onReceivedSslError(view, handler, error);
    } else {
      this.delegate.onReceivedSslError(view, handler, error);
    }
  }
  
  public boolean onRenderProcessGone(android.webkit.WebView view, RenderProcessGoneDetail detail)
  {
    if (this.delegate == null) {
      return super.onRenderProcessGone(view, detail);
    }
    return this.delegate.onRenderProcessGone(view, detail);
  }
  
  public void onSafeBrowsingHit(android.webkit.WebView view, WebResourceRequest request, int threatType, SafeBrowsingResponse callback)
  {
    if (this.delegate == null) {
      super.onSafeBrowsingHit(view, request, threatType, callback);
    } else {
      this.delegate.onSafeBrowsingHit(view, request, threatType, callback);
    }
  }
  
  public void onScaleChanged(android.webkit.WebView view, float oldScale, float newScale)
  {
    if (this.delegate == null) {
      super.onScaleChanged(view, oldScale, newScale);
    } else {
      this.delegate.onScaleChanged(view, oldScale, newScale);
    }
  }
  
  public void onTooManyRedirects(android.webkit.WebView view, Message cancelMsg, Message continueMsg)
  {
    if (this.delegate == null) {
      super.onTooManyRedirects(view, cancelMsg, continueMsg);
    } else {
      this.delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
    }
  }
  
  public void onUnhandledKeyEvent(android.webkit.WebView view, KeyEvent event)
  {
    if (this.delegate == null) {
      super.onUnhandledKeyEvent(view, event);
    } else {
      this.delegate.onUnhandledKeyEvent(view, event);
    }
  }
  
  public void setDelegate(android.webkit.WebViewClient client)
  {
    this.delegate = client;
  }
  
  public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, WebResourceRequest request)
  {
    // The wrapper hands the delegate a url with the header parameter removed; the unstripped url
    // is still used for filtering.
    RequestWrapper wrapper = new RequestWrapper(request);
    WebResourceResponse resp = null;
    try
    {
      if (this.delegate == null) {
        resp = super.shouldInterceptRequest(view, wrapper);
      } else {
        resp = this.delegate.shouldInterceptRequest(view, wrapper);
      }
    }
    catch (Exception e)
    {
      // A delegate exception is swallowed and treated as no interception, so filtering still runs.
      e.toString();
    }
    return filterResponse(resp, request.getUrl().toString());
  }
  
  public WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, String url)
  {
    String nUrl = stripHeaderParam(url);
    WebResourceResponse resp = null;
    try
    {
      if (this.delegate == null) {
        resp = super.shouldInterceptRequest(view, nUrl);
      } else {
        resp = this.delegate.shouldInterceptRequest(view, nUrl);
      }
    }
    catch (Exception e)
    {
      e.toString();
    }
    // Filtering uses the original url, while the delegate sees the stripped one.
    return filterResponse(resp, url);
  }
  
  public boolean shouldOverrideKeyEvent(android.webkit.WebView view, KeyEvent event)
  {
    if (this.delegate == null) {
      return super.shouldOverrideKeyEvent(view, event);
    }
    return this.delegate.shouldOverrideKeyEvent(view, event);
  }
  
  public boolean shouldOverrideUrlLoading(android.webkit.WebView view, WebResourceRequest request)
  {
    RequestWrapper wrapper = new RequestWrapper(request);
    boolean res = false;
    if (this.delegate == null) {
      res = super.shouldOverrideUrlLoading(view, wrapper);
    } else {
      res = this.delegate.shouldOverrideUrlLoading(view, wrapper);
    }
    String url = request.getUrl().toString();
    // An asset html load the delegate does not take over is reported by its path after
    // "/android_asset/"; 15 is the length of that prefix.
    if ((isHtmlUrl(url, 1)) && (!res))
    {
      int index = url.indexOf("/android_asset/");
      url = url.substring(index + 15);
      WebViewAsset.updateAsset(url);
    }
    return res;
  }
  
  public boolean shouldOverrideUrlLoading(android.webkit.WebView view, String url)
  {
    String nUrl = stripHeaderParam(url);
    boolean res = false;
    if (this.delegate == null) {
      res = super.shouldOverrideUrlLoading(view, nUrl);
    } else {
      res = this.delegate.shouldOverrideUrlLoading(view, nUrl);
    }
    // The unstripped url is used here, so the asset path passed on may still carry the header
    // parameter.
    if ((isHtmlUrl(url, 1)) && (!res))
    {
      int index = url.indexOf("/android_asset/");
      url = url.substring(index + 15);
      WebViewAsset.updateAsset(url);
    }
    return res;
  }
  
  public String toString()
  {
    if (this.delegate == null) {
      return super.toString();
    }
    return this.delegate.toString();
  }
  
  /**
   * Presents a request whose getUrl is stripped of the header parameter; every other method reads
   * straight through to the wrapped request.
   */
  final class RequestWrapper
    implements WebResourceRequest
  {
    private WebResourceRequest request = null;
    private WebViewClient owner = WebViewClient.this;
    
    RequestWrapper(WebResourceRequest request)
    {
      this.request = request;
    }
    
    public final String getMethod()
    {
      return this.request.getMethod();
    }
    
    public final Map<String, String> getRequestHeaders()
    {
      return this.request.getRequestHeaders();
    }
    
    public final Uri getUrl()
    {
      String str = this.request.getUrl().toString();
      return Uri.parse(WebViewClient.stripHeaderParam(str));
    }
    
    public final boolean hasGesture()
    {
      return this.request.hasGesture();
    }
    
    public final boolean isForMainFrame()
    {
      return this.request.isForMainFrame();
    }
    
    public final boolean isRedirect()
    {
      return this.request.isRedirect();
    }
  }
}
