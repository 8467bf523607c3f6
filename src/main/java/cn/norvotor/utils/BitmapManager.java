/*
 * Loads bitmaps from URLs into ImageViews through one shared instance, using a soft-reference
 * memory cache, five worker threads and an optional copy on storage. loadBitmap records the URL
 * each view last asked for. It then shows a cached bitmap when allowed, or shows the placeholder
 * and calls queueJob. A pool thread downloads, resizes, rounds and caches the image, then posts it
 * to a Handler on the queuing thread. That handler applies the result only if the view still maps
 * to the same URL, and otherwise falls back to the stored file or the placeholder.
 */
package cn.norvotor.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public enum BitmapManager {

	INSTANCE;

	/**
	 * Maps each view to the URL it most recently requested, and weak keys let views be collected.
	 * The handler checks this entry, so a late result for an older URL never overwrites a reused
	 * view.
	 */
	private Map<ImageView, String> imageViews = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());

	/**
	 * Values are soft references, so an entry can still exist while its bitmap has been reclaimed.
	 * Synchronized: the pool threads put into it while the UI thread reads it.
	 */
	private final Map<String, SoftReference<Bitmap>> cache = Collections
			.synchronizedMap(new HashMap<String, SoftReference<Bitmap>>());

	/**
	 * At most five downloads run at once; further jobs wait in the executor's queue.
	 */
	private final ExecutorService pool = Executors.newFixedThreadPool(5);

	private Bitmap placeholder;

	public void setPlaceholder(Bitmap bmp) {
		placeholder = bmp;
	}

	/**
	 * Returns null both when there is no entry and when the soft reference was cleared, so a miss
	 * and a reclaimed bitmap look the same.
	 */
	public Bitmap getBitmapFromCache(String url) {
		if (cache.containsKey(url)) {
			return cache.get(url).get();
		}

		return null;
	}

	public void removeBitmapFromCache(String url) {
		if (cache.containsKey(url)) {
			cache.remove(url);
		}
	}

	/**
	 * Call this on a thread with a Looper, normally the UI thread: the no-argument Handler binds
	 * to the caller's looper, and handleMessage runs there.
	 */
	public void queueJob(final String url, final ImageView imageView,
			final int width, final int height, final boolean isUseNewSize,
			final boolean isRoundCorner, final int roundPixels, final boolean needStorage,final boolean getFromStorage) {
		/*
		 * Create handler in UI thread.
		 */
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// A different tag means loadBitmap was called again for this view with another
				// URL, so this result is dropped.
				String tag = imageViews.get(imageView);
				if (tag != null && tag.equals(url)) {
					if (msg.obj != null) {
						Bitmap bitmap = (Bitmap) msg.obj;
						imageView.setImageBitmap(bitmap);
					} else if(getFromStorage){
						Log.d("getFromStorage","getFromStorage "+url);
						// Reads the file on the handler's thread and also puts the result into the
						// memory cache.
						Bitmap bitmap = getFromStorage(url, cache);
						if(bitmap!=null){
							imageView.setImageBitmap(bitmap);
						}else{
							if (placeholder != null) {
								imageView.setImageBitmap(placeholder);
							}
							Log.d(null, "fail " + url);
						}
						
					}else{
						if (placeholder != null) {
							imageView.setImageBitmap(placeholder);
						}

						Log.d(null, "fail " + url);
					}
				}
			}
		};

		pool.submit(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = null;
				try {
					bmp = downloadBitmap(url, width, height, isUseNewSize,
							isRoundCorner, roundPixels, needStorage);

					// The message is sent even when bmp is null, so the handler can choose the
					// storage or placeholder fallback.
					Message message = Message.obtain();
					message.obj = bmp;
					Log.d(null, "Item downloaded: " + url);

					handler.sendMessage(message);
				} catch (Exception e) {
				}

			}
		});
	}

	/**
	 * When loadFromCache is false, a fresh download runs even if the cache holds the bitmap.
	 */
	public void loadBitmap(final String url, final ImageView imageView,
			final int width, final int height, final boolean isUseNewSize,
			final boolean loadFromCache, final boolean isRoundCorner,
			final int roundPixels, final boolean needStorage,final boolean getFromStorage) {

		imageViews.put(imageView, url);
		// 首先检验内存
		Bitmap bitmap = getBitmapFromCache(url);
		if (bitmap != null && loadFromCache) {
			Log.d(null, "Item loaded from cache: " + url);
			imageView.setImageBitmap(bitmap);
		} else {

			if (placeholder != null) {
				imageView.setImageBitmap(placeholder);
			}

			queueJob(url, imageView, width, height, isUseNewSize, isRoundCorner,
					roundPixels, needStorage,getFromStorage);
		}
	}

	/**
	 * Scales first and then rounds the corners. The cache and the file both hold the processed
	 * bitmap. Returns null for a malformed URL, an I/O error or data that can't be decoded.
	 */
	private Bitmap downloadBitmap(String url,final int width,final int height, boolean isUseNewSize,
			boolean isRoundCorner, int roundPixels, boolean needStorage) {

		try {
			// If getContent returns something other than an InputStream, the ClassCastException is
			// caught below as a RuntimeException.
			InputStream is = (InputStream) new URL(url).getContent();
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			// Scaling ignores aspect ratio: a 400x300 image with width and height of 100 becomes
			// 100x100.
			if (isUseNewSize) {
				bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
			}
			if (isRoundCorner) {
				bitmap = CommonUtils.toRoundCorner(bitmap, roundPixels);
			}
			cache.put(url, new SoftReference<Bitmap>(bitmap));
			if(needStorage){
				storage(url,bitmap);
			}
			return bitmap;
		} catch (final MalformedURLException e) {
		} catch (final IOException e) {
		} catch (final RuntimeException e) {
		}
		return null;
	}
	
	/**
	 * A null file skips the write, and any exception is printed and swallowed, so callers get no
	 * signal of failure.
	 */
	public static void storage(String urlStr, Bitmap bitmap) {
		try{
			FileOutputStream fos;
			String fileName = CommonUtils.getFilenameFromPath(urlStr);
			Log.d("save file name", fileName);
			File file = CommonUtils.getStorageFile(fileName);
			if (file != null) {
				fos = new FileOutputStream(file);
				try {
					fos.write(CommonUtils.Bitmap2Bytes(bitmap));
				} finally {
					fos.close();
				}
				Log.d("filePath", "success");
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns null when no file is chosen or reading fails; a null cache skips the cache put.
	 */
	public static Bitmap getFromStorage(String urlStr,Map<String, SoftReference<Bitmap>> cache){
		FileInputStream fis;
		Bitmap bitmap = null;
		try{
			String fileName = CommonUtils.getFilenameFromPath(urlStr);
			Log.d("Storage file name", fileName);
			File file = CommonUtils.getStorageFile(fileName);
			if (file == null) {
				bitmap = null;
			}else{
				fis = new FileInputStream(file);
				bitmap = CommonUtils.InputStream2Bitmap(fis);
				fis.close();
				//save to cache
				if(cache!=null)
					cache.put(urlStr, new SoftReference<Bitmap>(bitmap));	
				
				Log.d("filePath", "success");
			}

		}catch(Exception e){
			e.printStackTrace();
		}
		return bitmap;
	}
	/*
	 *下载图片 
	 */
	public void downloadImg4switch(final String url,final HashMap<String, Bitmap> imagesCache) {

		// Runs on a pool thread and writes into the caller's map. Nothing signals completion, and
		// an exception before the put adds no entry.
		pool.submit(new Runnable() {
			@Override
			public void run() {
				Bitmap bmp = null;
				try {
					Log.d("switch", "Url:" + url);
					Log.d("switch", "imagesCache:" + imagesCache);
					InputStream is = (InputStream) new URL(url).getContent();
					bmp=  BitmapFactory.decodeStream(is);
					is.close();
					imagesCache.put(url, bmp);
					Log.d("switch", "imagesCache:" + imagesCache);
				} catch (Exception e) {
				}

			}
		});
	}
}
