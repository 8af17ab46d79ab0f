package com.valvivik.net.WebKit;

class AssetEntry
{
	String path;
	long length;//file length
	long lastModified;//file lastModify
}
