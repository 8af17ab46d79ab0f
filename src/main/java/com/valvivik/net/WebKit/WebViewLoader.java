package com.valvivik.net.WebKit;

/**
 * Hooks for loading a url or data with a base url.
 */
public interface WebViewLoader
{
  void doLoadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl);
  
  void doLoadUrl(String url);
}
