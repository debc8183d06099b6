/*
 * Loads pictures from web addresses on AsyncTask's thread pool, decodes them at a reduced size and
 * keeps them in one LruCache that all instances share. loadImage records its task in
 * taskCollection under the address. On the main thread, the finished task removes itself, caches a
 * non-null picture and calls the listener. A task cancelled by cancelTasks does not reach
 * onPostExecute, so its picture is neither cached nor handed on.
 */
package com.velrevel.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads goods pictures off the main thread and keeps them in a memory cache keyed by address.
 */
public class ImageDownLoader {

	/** Called on the main thread with the downloaded picture, or null when it could not be had. */
	public interface AsyncImageLoaderListener {
		void onImageLoader(Bitmap bitmap);
	}

	/**
	 * Static, so every instance shares it; only the first constructor call creates it.
	 */
	private static LruCache<String, Bitmap> lruCache;
	private Map<String, AsyncTask<Void, Void, Bitmap>> taskCollection = new HashMap<String, AsyncTask<Void, Void, Bitmap>>();

	public ImageDownLoader(Context context) {
		if (lruCache == null) {
			// An eighth of the heap, counted in bytes.
			lruCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
				@Override
				protected int sizeOf(String key, Bitmap bitmap) {
					// Counts a picture by its pixel bytes, matching the byte limit set above.
					return bitmap.getRowBytes() * bitmap.getHeight();
				}
			};
		}
	}

	public Bitmap getBitmapCache(String url) {
		return lruCache.get(url);
	}

	/** The downloads under way, keyed by address. */
	public Map<String, AsyncTask<Void, Void, Bitmap>> getTaskCollection() {
		return taskCollection;
	}

	/**
	 * Downloads url, shrunk by a power of two while it stays at least width by height (when both
	 * are known), caches it and hands it to listener.
	 */
	public void loadImage(final String url, final int width, final int height,
			final AsyncImageLoaderListener listener) {
		AsyncTask<Void, Void, Bitmap> task = new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(5000);
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					int len;
					while ((len = is.read(buffer)) != -1) {
						bytes.write(buffer, 0, len);
					}
					is.close();
					byte[] data = bytes.toByteArray();
					BitmapFactory.Options options = new BitmapFactory.Options();
					// This first decode reads only the size, so the sample size is chosen before
					// any pixels are allocated.
					options.inJustDecodeBounds = true;
					BitmapFactory.decodeByteArray(data, 0, data.length, options);
					options.inSampleSize = 1;
					// Doubles the sample size while the next halving still covers the target. For
					// a 1000x800 picture and a 200x150 target it goes 1, 2, 4 and stops, because
					// 1000 / 8 = 125 is under 200, so the picture decodes at 250x200. A width or
					// height of 0 or less keeps the full size.
					while (width > 0 && height > 0
							&& options.outWidth / (options.inSampleSize * 2) >= width
							&& options.outHeight / (options.inSampleSize * 2) >= height) {
						options.inSampleSize *= 2;
					}
					options.inJustDecodeBounds = false;
					return BitmapFactory.decodeByteArray(data, 0, data.length, options);
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				taskCollection.remove(url);
				if (bitmap != null) {
					lruCache.put(url, bitmap);
				}
				listener.onImageLoader(bitmap);
			}
		};
		taskCollection.put(url, task);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public void cancelTasks() {
		for (AsyncTask<Void, Void, Bitmap> task : taskCollection.values()) {
			task.cancel(false);
		}
		taskCollection.clear();
	}
}
