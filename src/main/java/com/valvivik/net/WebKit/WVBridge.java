package com.valvivik.net.WebKit;

import android.webkit.JavascriptInterface;

import com.valvivik.MSecClient;

public class WVBridge
{
	public WVBridge()
	{
	}

	//called by page script through the bridge; returns "key=value" for the request header, or ""
	@JavascriptInterface
	public String nvdhiuherosdjf(String url)
	{
		MSecClient client = MSecClient.getClient(url);
		String key = client.getHeaderKey();
		String value = client.getRequestHeader(MSecClient.MSEC_FLAG_LOCAL_WEBVIEW);
		return key!=null&&!"".equals(key)&&value!=null&&!"".equals(value)?key+"="+value:"";
	}
}
