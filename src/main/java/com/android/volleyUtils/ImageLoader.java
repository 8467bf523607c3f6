package com.android.volleyUtils;

import android.graphics.Bitmap;
import android.widget.ImageView.ScaleType;

import com.android.volley.Request;
import com.android.volley.RequestQueue;

/**
 * Volley's ImageLoader with the setShouldCache(boolean) that VolleyUtils and VolleyUtils1 call:
 * Volley's own ImageLoader has none. It applies to each image request this loader makes (Volley's own HTTP
 * cache); the memory cache (BitmapCache) is consulted by Volley's loader as before. Those two
 * classes reach it as "ImageLoader" from this package; the nested ImageListener, ImageCache and
 * getImageListener are Volley's, inherited.
 */
public class ImageLoader extends com.android.volley.toolbox.ImageLoader {
	private boolean shouldCache = true;

	public ImageLoader(RequestQueue queue, ImageCache imageCache) {
		super(queue, imageCache);
	}

	public void setShouldCache(boolean shouldCache) {
		this.shouldCache = shouldCache;
	}

	@Override
	protected Request<Bitmap> makeImageRequest(String requestUrl, int maxWidth, int maxHeight,
			ScaleType scaleType, String cacheKey) {
		Request<Bitmap> request = super.makeImageRequest(requestUrl, maxWidth, maxHeight, scaleType, cacheKey);
		request.setShouldCache(shouldCache);
		return request;
	}
}
