/*
 * Subclasses the platform WebView so that, when local HTML protection is on, local html files and
 * inline html pass through a protection step before the platform renders them. Each constructor
 * runs setupWebView to register the script bridges. loadUrl sends protected file URLs through
 * loadFileUrl, which installs bridgeClient through applyClient, has WebViewAsset prepare the asset
 * and then loads the original URL through doLoadUrl. setWebViewClient and applyClient share the
 * clientSet flag, so bridgeClient is installed at most once unless the caller sets a client.
 * readFromStream is also used by WebViewAsset to read asset bytes.
 */
package com.valvivik.net.WebKit;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Pair;
import android.webkit.WebSettings;

import com.valvivik.Helper;
import com.valvivik.MLog;
import com.valvivik.MSecClient;
import com.valvivik.charsetdetect.CharsetDetect;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;
import java.util.regex.Pattern;

public class WebView extends android.webkit.WebView implements WebViewLoader
{
	/**
	 * Every constructor ends with setupWebView, so the bridges exist whichever constructor the
	 * caller or a layout inflater picks.
	 */
	public WebView(Context context)
	{
		super(context);
		setupWebView(this);
	}

	public WebView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setupWebView(this);
	}

	public WebView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setupWebView(this);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public WebView(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		setupWebView(this);
	}

	public WebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing)
	{
		super(context, attrs, defStyle, privateBrowsing);
		setupWebView(this);
	}

	/**
	 * Static and typed on the platform class so any WebView can be prepared. JavaScript is enabled
	 * because the two registered objects can only be reached from page script. The three removals
	 * run after registration and leave only the registered names plus any others the platform
	 * adds.
	 */
	@SuppressLint("AddJavascriptInterface")
	static void setupWebView(android.webkit.WebView webView)
	{
		MLog.printDetail(MLog.LOG_CODE_WRAPPER_WEBVIEW_WORK);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new WVBridge(), "ighsdfkjhghiure");
		webView.addJavascriptInterface(new Helper(), "Z8XHJJY");
		webView.removeJavascriptInterface("searchBoxJavaBridge_");
		webView.removeJavascriptInterface("accessibility");
		webView.removeJavascriptInterface("accessibilityTraversal");
	}

	/**
	 * One instance per view. It is either installed directly by applyClient or placed in front of
	 * the caller's client by setWebViewClient.
	 */
	private WebViewClient bridgeClient = new WebViewClient();

	//set once a client has been installed on the view
	private boolean clientSet = false;

	/**
	 * With protection on, the caller's client becomes the delegate of bridgeClient. With
	 * protection off, it is installed as is. Either way clientSet becomes true, so a later
	 * applyClient will not replace it.
	 */
	@Override
	public void setWebViewClient(android.webkit.WebViewClient client)
	{
		if(MSecClient.isLocalHtmlProtected())
		{
			bridgeClient.setDelegate(client);
			client = bridgeClient;
		}
		super.setWebViewClient(client);
		clientSet = true;
	}

	/**
	 * Runs before protected content loads, so bridgeClient is in place even if the caller never
	 * set a client.
	 */
	private void applyClient()
	{
		if(!clientSet)
		{
			super.setWebViewClient(bridgeClient);
			clientSet = true;
		}
	}

	static boolean isHtmlFile(String url)
	{
		try
		{
			URI uri = new URI(url);
			String path = uri.getPath();
			return path.endsWith(".html")||path.endsWith(".htm");
		}
		catch(URISyntaxException e)
		{
		}
		return false;
	}

	//charset meta pattern, compiled at class load but not kept
	static
	{
		Pattern.compile("<meta\\b.*\\bcharset\\s*=\\s*([\"']?)((?<=[\"'])([\\w -]+)|([\\w-]+))\\1",
				Pattern.CASE_INSENSITIVE);
	}

	/**
	 * Leading slashes are stripped one at a time until the path starts with android_asset. The
	 * rest after "android_asset/" (13 characters plus the slash) becomes the asset key. For
	 * "/android_asset/web/index.html" the key is "web/index.html". A path such as "/sdcard/a.html"
	 * becomes "sdcard/a.html", does not match and breaks out, so no asset is prepared. The
	 * original URL is loaded in every case.
	 */
	static void loadFileUrl(String url, WebViewLoader webView)
	{
		URI uri = null;
		try
		{
			uri = new URI(url);
		}
		catch(URISyntaxException e)
		{
			webView.doLoadUrl(url);
			return;
		}
		// Only this class gets bridgeClient here. Other WebViewLoader implementations skip this
		// step.
		if(webView instanceof WebView)
			((WebView)webView).applyClient();
		//apply asset pack, skipping leading slashes of the path
		String path = uri.getPath();
		while(true)
		{
			if(path.startsWith("android_asset"))
			{
				WebViewAsset.updateAsset(path.substring(path.indexOf("android_asset")+13+1));
				break;
			}
			String rest = path.substring(1);
			if(!path.startsWith("/"))
				break;
			path = rest;
		}
		webView.doLoadUrl(url);
	}

	//==============================================direct method=========================================================================
	@Override
	public void doLoadUrl(String url)
	{
		// Calling super directly bypasses the loadUrl override, so this cannot re-enter
		// loadFileUrl.
		super.loadUrl(url);
	}

	@Override
	public void doLoadDataWithBaseURL(String baseURL, String data, String mimeType, String encoding, String failUrl)
	{
		super.loadDataWithBaseURL(baseURL, data, mimeType, encoding, failUrl);
	}

	/**
	 * Returns null for a missing or zero-length file, or on a read error. The stream is closed in
	 * finally.
	 */
	public static Pair<byte[], String> readFromFile(String filePath)
	{
		File f = new File(filePath);
		if(!f.exists())
			return null;
		int length = (int)f.length();
		if(length<=0)
			return null;
		FileInputStream fis = null;
		try
		{
			fis = new FileInputStream(f);
			return readFromStream(fis);
		}
		catch(IOException e)
		{
			return null;
		}
		finally
		{
			if(fis!=null)
				try
				{
					fis.close();
				}
				catch(IOException e)
				{
				}
		}
	}

	/**
	 * Returns the whole content with the charset detected by CharsetDetect, or null on an IO
	 * error. It also returns null when the first 30 bytes are accepted by
	 * MSecClient.isSpecialFile, so callers leave such content untouched.
	 */
	public static Pair<byte[], String> readFromStream(InputStream is)
	{
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedInputStream bis = new BufferedInputStream(is);
		try
		{
			byte[] temp = new byte[30];
			// mark lets the peeked bytes be reset, so the full copy below starts at byte 0. If one
			// read returns fewer than 30 bytes, for example on a 10-byte stream, the check is
			// skipped.
			bis.mark(30);
			int length = bis.read(temp);
			if(length==30&&MSecClient.isSpecialFile(temp))
			{
				bis.reset();
				return null;
			}
			bis.reset();
		}
		catch(IOException e)
		{
			try
			{
				bis.reset();
			}
			catch(IOException ignore)
			{
			}
			return null;
		}
		try
		{
			byte[] buffer = new byte[4096];
			int n = 0;
			for(; (n = bis.read(buffer))!=-1; )
			{
				baos.write(buffer, 0, n);
			}
			baos.flush();
			byte[] data = baos.toByteArray();
			String charset = CharsetDetect.getCharset(data);
			return new Pair<byte[], String>(data, charset);
		}
		catch(IOException e)
		{
		}
		finally
		{
			try
			{
				baos.close();
			}
			catch(IOException ignore)
			{
			}
			try
			{
				bis.close();
			}
			catch(IOException ignore)
			{
			}
		}
		return null;
	}

	@Override
	public void loadUrl(String url)
	{
		if(url.startsWith("file://")&&isHtmlFile(url)&&MSecClient.isLocalHtmlProtected())
			loadFileUrl(url, this);
		else
			super.loadUrl(url);
	}

	/**
	 * On the protected path the header map is not passed on, because loadFileUrl loads with the
	 * URL alone.
	 */
	@Override
	public void loadUrl(String url, Map<String, String> map)
	{
		if(url.startsWith("file://")&&isHtmlFile(url)&&MSecClient.isLocalHtmlProtected())
			loadFileUrl(url, this);
		else
			super.loadUrl(url, map);
	}

	/**
	 * A null mimeType counts as html. Any other type not equal to text/html, ignoring case,
	 * bypasses protection.
	 */
	@Override
	public void loadDataWithBaseURL(String baseURL, String data, String mimeType, String encoding, String failUrl)
	{
		boolean userMSec = true;
		if(mimeType!=null&&!"text/html".equals(mimeType.toLowerCase()))
			userMSec = false;
		if(userMSec&&!MSecClient.isLocalHtmlProtected())
			userMSec = false;
		if(userMSec)
		{
			applyClient();
			try
			{
				// The data is transformed as UTF-8 bytes and decoded as UTF-8 whatever the
				// encoding argument says. That argument is still passed to super unchanged.
				byte[] tData = MSecClient.protectHtmlData(data.getBytes("utf-8"));
				data = new String(tData, "utf-8");
			}
			catch(UnsupportedEncodingException e)
			{
				//keep the original data
			}
		}
		super.loadDataWithBaseURL(baseURL, data, mimeType, encoding, failUrl);
	}
}
