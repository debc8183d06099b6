/*
 * Fetches one file over HTTP into update.apk in the app's external cache directory, or in its
 * internal cache when there is no external one, overwriting any earlier copy. The reads of up to 1
 * KB each add to a running byte total that becomes the dialog's progress.
 */
package com.update.util;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the new version's package, showing the bytes read so far on the progress dialog.
 */
public class DownLoadManager {

	/**
	 * Saves the file at path into the app's external cache (its cache when there is none) and
	 * returns it. Throws when the server does not answer 200 or the transfer fails.
	 */
	public static File getFileFromServer(String path, ProgressDialog pd) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
		conn.setConnectTimeout(5000);
		if (conn.getResponseCode() != 200) {
			throw new java.io.IOException("下载失败：" + conn.getResponseCode());
		}
		// The maximum is the reported content length, so the progress and the maximum both count
		// bytes.
		pd.setMax(conn.getContentLength());
		File dir = pd.getContext().getExternalCacheDir();
		if (dir == null) {
			dir = pd.getContext().getCacheDir();
		}
		File file = new File(dir, "update.apk");
		InputStream is = conn.getInputStream();
		FileOutputStream fos = new FileOutputStream(file);
		byte[] buffer = new byte[1024];
		int len;
		int total = 0;
		while ((len = is.read(buffer)) != -1) {
			fos.write(buffer, 0, len);
			total += len;
			pd.setProgress(total);
		}
		fos.close();
		is.close();
		return file;
	}
}
