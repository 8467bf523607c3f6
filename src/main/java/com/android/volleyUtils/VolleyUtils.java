/*
 * Holds one process-wide Volley request queue built on the EaseUI app context and sets the
 * access-token header on shared header maps. Its helpers turn relative paths into full URLs,
 * cancel queued requests and load images into views with or without caching.
 */
package com.android.volleyUtils;

import android.util.Log;
import android.widget.ImageView;

import com.android.Config;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.core.utils.VolleyCoreUtils;
import com.easemob.easeui.controller.EaseUI;

import java.util.Map;

public class VolleyUtils {
    private static RequestQueue requestQueue = Volley.newRequestQueue(EaseUI.getInstance().getAppContext());
    public static Map<String, String> getHeaders4Json = null;
    public static Map<String, String> getHeaders4String = null;
    static {
        // These are the same map objects as in VolleyCoreUtils, so the token put below is also
        // visible there.
        getHeaders4Json=VolleyCoreUtils.getHeaders4Json;
        getHeaders4String=VolleyCoreUtils.getHeaders4String;
        getHeaders4Json.put("API-ACCESS-TOKEN", Config.API_ACCESS_TOKEN);
        getHeaders4String.put("API-ACCESS-TOKEN", Config.API_ACCESS_TOKEN);
    }

    public static RequestQueue getInstance(){
        return requestQueue;
    }

    public static String getAbsoluteUrl(String url){
        if(-1 == url.indexOf("http://") && -1 == url.indexOf("https://"))
            url=Config.URLNew + url;
        Log.d("url",url);
        return url;
    }
    public static void cancelAllByTag(Object tag){
        if(tag!=null)
            requestQueue.cancelAll(tag);
    }
    public static void cancelAll(){
        // Cancels only the requests tagged with the app context object itself.
        requestQueue.cancelAll(EaseUI.getInstance().getAppContext());
    }

    public static void loadImg(String urlString, ImageView imgV, int defaultImg){
        ImageLoader imageLoader = new ImageLoader(getInstance(), new BitmapCache());
        imageLoader.setShouldCache(true);
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(imgV, defaultImg, defaultImg);
        imageLoader.get(urlString, listener);
    }

    public static void loadImgNoCache(String urlString, ImageView imgV, int defaultImg){
        ImageLoader imageLoader = new ImageLoader(getInstance(), new BitmapCache());
        imageLoader.setShouldCache(false);
        ImageLoader.ImageListener listener = ImageLoader.getImageListener(imgV, defaultImg, defaultImg);
        imageLoader.get(urlString, listener);
    }
}
