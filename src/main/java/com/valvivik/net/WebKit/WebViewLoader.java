package com.valvivik.net.WebKit;

/**
 * Hooks for loading a url or data with a base url.
 */
public abstract interface WebViewLoader
{
  public abstract void doLoadDataWithBaseURL(String paramString1, String paramString2, String paramString3, String paramString4, String paramString5);
  
  public abstract void doLoadUrl(String paramString);
}
