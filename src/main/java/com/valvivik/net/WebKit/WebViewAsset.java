/*
 * For each html asset key, builds a zip file in the app's files directory holding the fixed binary
 * manifest and the protected asset under assets/<key>. The file is then added to the app's
 * AssetManager through the hidden addAssetPath method. assetCache records each generated file's
 * path, length and modification time. A later call for the same key reuses the file only if both
 * values still match; otherwise it deletes the file and ends the process. updateAsset is
 * synchronized because the cache and file naming by cache size are shared.
 */
package com.valvivik.net.WebKit;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Pair;

import com.valvivik.Helper;
import com.valvivik.MSecClient;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class WebViewAsset
{
	/**
	 * Keyed by the path relative to assets, e.g. "web/index.html". Entries are added only when the
	 * html entry was written, and they last for the process.
	 */
	private static Map<String, AssetEntry> assetCache = new HashMap<String, AssetEntry>();

	//binary AndroidManifest.xml for the generated asset apk
	private static final byte[] manifestData = new byte[] { 3, 0, 8, 0, 16, 4, 0, 0, 1, 0, 28, 0, -116, 2, 0, 0, 18, 0, 0, 0, 0, 0, 0, 0, 0, 0,
		0, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 26, 0, 0, 0, 52, 0, 0, 0, 90, 0, 0, 0, -112, 0, 0, 0, -82, 0, 0,
		0, -46, 0, 0, 0, -28, 0, 0, 0, 60, 1, 0, 0, 64, 1, 0, 0, 82, 1, 0, 0, -122, 1, 0, 0, -70, 1, 0, 0, -50, 1,
		0, 0, -40, 1, 0, 0, -14, 1, 0, 0, 12, 2, 0, 0, 20, 2, 0, 0, 11, 0, 118, 0, 101, 0, 114, 0, 115, 0, 105, 0,
		111, 0, 110, 0, 67, 0, 111, 0, 100, 0, 101, 0, 0, 0, 11, 0, 118, 0, 101, 0, 114, 0, 115, 0, 105, 0, 111, 0,
		110, 0, 78, 0, 97, 0, 109, 0, 101, 0, 0, 0, 17, 0, 99, 0, 111, 0, 109, 0, 112, 0, 105, 0, 108, 0, 101, 0,
		83, 0, 100, 0, 107, 0, 86, 0, 101, 0, 114, 0, 115, 0, 105, 0, 111, 0, 110, 0, 0, 0, 25, 0, 99, 0, 111, 0,
		109, 0, 112, 0, 105, 0, 108, 0, 101, 0, 83, 0, 100, 0, 107, 0, 86, 0, 101, 0, 114, 0, 115, 0, 105, 0, 111,
		0, 110, 0, 67, 0, 111, 0, 100, 0, 101, 0, 110, 0, 97, 0, 109, 0, 101, 0, 0, 0, 13, 0, 109, 0, 105, 0, 110,
		0, 83, 0, 100, 0, 107, 0, 86, 0, 101, 0, 114, 0, 115, 0, 105, 0, 111, 0, 110, 0, 0, 0, 16, 0, 116, 0, 97, 0,
		114, 0, 103, 0, 101, 0, 116, 0, 83, 0, 100, 0, 107, 0, 86, 0, 101, 0, 114, 0, 115, 0, 105, 0, 111, 0, 110,
		0, 0, 0, 7, 0, 97, 0, 110, 0, 100, 0, 114, 0, 111, 0, 105, 0, 100, 0, 0, 0, 42, 0, 104, 0, 116, 0, 116, 0,
		112, 0, 58, 0, 47, 0, 47, 0, 115, 0, 99, 0, 104, 0, 101, 0, 109, 0, 97, 0, 115, 0, 46, 0, 97, 0, 110, 0,
		100, 0, 114, 0, 111, 0, 105, 0, 100, 0, 46, 0, 99, 0, 111, 0, 109, 0, 47, 0, 97, 0, 112, 0, 107, 0, 47, 0,
		114, 0, 101, 0, 115, 0, 47, 0, 97, 0, 110, 0, 100, 0, 114, 0, 111, 0, 105, 0, 100, 0, 0, 0, 0, 0, 0, 0, 7,
		0, 112, 0, 97, 0, 99, 0, 107, 0, 97, 0, 103, 0, 101, 0, 0, 0, 24, 0, 112, 0, 108, 0, 97, 0, 116, 0, 102, 0,
		111, 0, 114, 0, 109, 0, 66, 0, 117, 0, 105, 0, 108, 0, 100, 0, 86, 0, 101, 0, 114, 0, 115, 0, 105, 0, 111,
		0, 110, 0, 67, 0, 111, 0, 100, 0, 101, 0, 0, 0, 24, 0, 112, 0, 108, 0, 97, 0, 116, 0, 102, 0, 111, 0, 114,
		0, 109, 0, 66, 0, 117, 0, 105, 0, 108, 0, 100, 0, 86, 0, 101, 0, 114, 0, 115, 0, 105, 0, 111, 0, 110, 0, 78,
		0, 97, 0, 109, 0, 101, 0, 0, 0, 8, 0, 109, 0, 97, 0, 110, 0, 105, 0, 102, 0, 101, 0, 115, 0, 116, 0, 0, 0,
		3, 0, 48, 0, 46, 0, 48, 0, 0, 0, 11, 0, 54, 0, 46, 0, 48, 0, 45, 0, 50, 0, 52, 0, 51, 0, 56, 0, 52, 0, 49,
		0, 53, 0, 0, 0, 11, 0, 101, 0, 109, 0, 112, 0, 116, 0, 121, 0, 46, 0, 101, 0, 109, 0, 112, 0, 116, 0, 121,
		0, 0, 0, 2, 0, 50, 0, 51, 0, 0, 0, 8, 0, 117, 0, 115, 0, 101, 0, 115, 0, 45, 0, 115, 0, 100, 0, 107, 0, 0,
		0, -128, 1, 8, 0, 32, 0, 0, 0, 27, 2, 1, 1, 28, 2, 1, 1, 114, 5, 1, 1, 115, 5, 1, 1, 12, 2, 1, 1, 112, 2, 1,
		1, 0, 1, 16, 0, 24, 0, 0, 0, 2, 0, 0, 0, -1, -1, -1, -1, 6, 0, 0, 0, 7, 0, 0, 0, 2, 1, 16, 0, -80, 0, 0, 0,
		2, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, 12, 0, 0, 0, 20, 0, 20, 0, 7, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0,
		0, 0, 0, 0, -1, -1, -1, -1, 8, 0, 0, 16, 0, 0, 0, 0, 7, 0, 0, 0, 1, 0, 0, 0, 13, 0, 0, 0, 8, 0, 0, 3, 13, 0,
		0, 0, 7, 0, 0, 0, 2, 0, 0, 0, -1, -1, -1, -1, 8, 0, 0, 16, 23, 0, 0, 0, 7, 0, 0, 0, 3, 0, 0, 0, 14, 0, 0, 0,
		8, 0, 0, 3, 14, 0, 0, 0, -1, -1, -1, -1, 9, 0, 0, 0, 15, 0, 0, 0, 8, 0, 0, 3, 15, 0, 0, 0, -1, -1, -1, -1,
		10, 0, 0, 0, 16, 0, 0, 0, 8, 0, 0, 16, 23, 0, 0, 0, -1, -1, -1, -1, 11, 0, 0, 0, 14, 0, 0, 0, 8, 0, 0, 3,
		14, 0, 0, 0, 2, 1, 16, 0, 76, 0, 0, 0, 3, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, 17, 0, 0, 0, 20, 0, 20,
		0, 2, 0, 0, 0, 0, 0, 0, 0, 7, 0, 0, 0, 4, 0, 0, 0, -1, -1, -1, -1, 8, 0, 0, 16, 10, 0, 0, 0, 7, 0, 0, 0, 5,
		0, 0, 0, -1, -1, -1, -1, 8, 0, 0, 16, 22, 0, 0, 0, 3, 1, 16, 0, 24, 0, 0, 0, 3, 0, 0, 0, -1, -1, -1, -1, -1,
		-1, -1, -1, 17, 0, 0, 0, 3, 1, 16, 0, 24, 0, 0, 0, 4, 0, 0, 0, -1, -1, -1, -1, -1, -1, -1, -1, 12, 0, 0, 0,
		1, 1, 16, 0, 24, 0, 0, 0, 4, 0, 0, 0, -1, -1, -1, -1, 6, 0, 0, 0, 7, 0, 0, 0 };

	/**
	 * Copies the stream in chunks of 2 << 14 = 32768 bytes at the fastest deflate level. The loop
	 * stops when read returns 0 or -1.
	 */
	private static void writeEntry(String name, InputStream is, ZipOutputStream zos) throws IOException
	{
		byte[] buffer = new byte[2 << 14];
		zos.putNextEntry(new ZipEntry(name));
		zos.setLevel(Deflater.BEST_SPEED);
		int len = -1;
		while((len = is.read(buffer))>0)
			zos.write(buffer, 0, len);
		zos.closeEntry();
	}

	public synchronized static void updateAsset(String assetApkKey)
	{
		//builds a small apk holding the protected html asset and adds it to the asset paths
		Context context = MSecClient.appContext;
		// Without an application context, nothing is prepared and the caller loads the URL as is.
		if(context==null)
			return;
		boolean returnNow = false;
		AssetEntry currentEntry = null;
		try
		{
			currentEntry = assetCache.get(assetApkKey);
			// A cached file that no longer exists falls through, and a new one is built.
			if(currentEntry!=null&&new File(currentEntry.path).exists())
			{
				File f = new File(currentEntry.path);
				if(f.lastModified()==currentEntry.lastModified&&f.length()==currentEntry.length)
					returnNow = true;
				else
				{
					//the generated apk was changed outside
					f.delete();
					System.exit(-1);
					return;
				}
			}
			if(!returnNow)
			{
				currentEntry = new AssetEntry();
				// The name uses the cache size, so with two keys cached the next file is
				// _updated_Apk_data_2.apk. A failed build leaves the size unchanged, so the next
				// attempt reuses the name, and the delete below clears any leftover file.
				currentEntry.path = context.getFilesDir()+"/_updated_Apk_data_"+assetCache.size()+".apk";
				File applyApkDataFile = new File(currentEntry.path);
				applyApkDataFile.delete();
				applyApkDataFile.deleteOnExit();
				AssetManager am = context.getAssets();
				ZipOutputStream zos = null;
				boolean addHtml = false;
				try
				{
					zos = new ZipOutputStream(new FileOutputStream(applyApkDataFile));
					ByteArrayInputStream bais = new ByteArrayInputStream(manifestData);
					writeEntry("AndroidManifest.xml", bais, zos);

					// A null pair, from the special-file header or a read error, means no html
					// entry is written. The method then returns before addAssetPath.
					Pair<byte[], String> pair = WebView.readFromStream(am.open(assetApkKey));
					if(pair!=null)
					{
						byte[] data = MSecClient.protectHtmlData(pair.first);
						if(data!=null)
						{
							bais = new ByteArrayInputStream(data);
							writeEntry("assets/"+assetApkKey, bais, zos);
							addHtml = true;
						}
					}
					// finish writes the zip directory. The close in finally covers the exception
					// path and ignores errors.
					zos.finish();
					zos.close();
				}
				finally
				{
					try
					{
						if(zos!=null)
							zos.close();
					}
					catch(Exception e)
					{
					}
				}
				if(addHtml)
				{
					// Recorded after the stream is closed, so these match the final file and are
					// the values checked on reuse.
					currentEntry.length = applyApkDataFile.length();
					currentEntry.lastModified = applyApkDataFile.lastModified();
					assetCache.put(assetApkKey, currentEntry);
				}
				else
					return;
			}
			AssetManager am = context.getAssets();
			// Runs for both new and reused entries, so each call adds the path again. Any
			// exception from the whole flow is swallowed, leaving loadFileUrl to load the URL
			// unchanged.
			Method methodAddAssetPath = Helper.getHiddenMethod(AssetManager.class, "addAssetPath", new Class[] { String.class });
			methodAddAssetPath.invoke(am, currentEntry.path);
		}
		catch(Exception e)
		{
			e.toString();
		}
	}
}
