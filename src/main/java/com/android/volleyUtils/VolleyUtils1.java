/*
 * Shares one Volley request queue built on MyApplication, adds the access token to the common
 * header maps, and offers URL, cancel and image helpers like VolleyUtils, plus a cache clear. Each
 * instance carries an errorListener for requests. Network-class errors show a message and, outside
 * the main tabs, splash and no-signal screens, close the current screen and open NoSignalActivity.
 * Other errors show the server's text, or for status 422 the first message in its JSON array. The
 * finally block closes the waiting dialog and the pull-down refresh in every case.
 */
package com.android.volleyUtils;

import android.content.Intent;
import android.util.Log;
import android.widget.ImageView;

import cn.norvotor.MainTabActivity;
import cn.norvotor.MyApplication;
import cn.norvotor.R;
import cn.norvotor.SplashActivity;
import cn.norvotor.activity.NoSignalActivity;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Config;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.core.utils.VolleyCoreUtils;
import com.solo.pulldown.PullDownView;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Same helpers as VolleyUtils, but built on MyApplication and cn.norvotor.utils.Config. An instance
 * also supplies a shared error listener that reports through commonUtils and pullDownView, and
 * either of these may be null.
 */
public class VolleyUtils1 {
    private static RequestQueue requestQueue = Volley.newRequestQueue(MyApplication.getInstance());
    public static Map<String, String> getHeaders4Json = null;
    public static Map<String, String> getHeaders4String = null;

    private CommonUtils commonUtils;
    private PullDownView pullDownView;
    /**
     * Static, so it outlives the screen that was closed; it holds that screen's intent, recorded
     * when the screen is swapped for the no-signal page.
     */
    public static Intent gotoIntent;

    static {
        getHeaders4Json = VolleyCoreUtils.getHeaders4Json;
        getHeaders4String = VolleyCoreUtils.getHeaders4String;
        // The token comes from cn.norvotor.utils.Config, and these maps are the same objects
        // VolleyCoreUtils exposes, so other users of those maps see it too.
        getHeaders4Json.put("API-ACCESS-TOKEN", Config.API_ACCESS_TOKEN);
        getHeaders4String.put("API-ACCESS-TOKEN", Config.API_ACCESS_TOKEN);
    }

    public static RequestQueue getInstance() {
        return requestQueue;
    }

    public static String getAbsoluteUrl(String url) {
        if (-1 == url.indexOf("http://") && -1 == url.indexOf("https://"))
            url = Config.URLNew + url;
        Log.d("url", url);
        return url;
    }

    public static void cancelAllByTag(Object tag) {
        if (tag != null)
            requestQueue.cancelAll(tag);
    }

    public static void cancelAll() {
        requestQueue.cancelAll(MyApplication.getInstance());
    }

    /**
     * Clears Volley's response cache for every request on the shared queue, not just for one tag.
     */
    public static void clearCashe() {
        requestQueue.getCache().clear();
    }

    public static void loadImg(String urlString, ImageView imgV, int defaultImg) {
        try {
            // Null or empty URLs are skipped, leaving the view as it was; any exception from
            // loading is only printed.
            if (urlString != null && urlString.length() != 0) {
                ImageLoader imageLoader = new ImageLoader(getInstance(), new BitmapCache());
                imageLoader.setShouldCache(true);
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(imgV, defaultImg, defaultImg);
                imageLoader.get(urlString, listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public static void loadImgNoCache(String urlString, ImageView imgV, int defaultImg) {
        try {
            if (urlString != null && urlString.length() != 0) {
                ImageLoader imageLoader = new ImageLoader(getInstance(), new BitmapCache());
                imageLoader.setShouldCache(false);
                ImageLoader.ImageListener listener = ImageLoader.getImageListener(imgV, defaultImg, defaultImg);
                imageLoader.get(urlString, listener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public VolleyUtils1(CommonUtils commonUtils, PullDownView pullDownView) {
        this.commonUtils = commonUtils;
        this.pullDownView = pullDownView;
    }

    /**
     * Created with each instance and reads that instance's commonUtils and pullDownView when an
     * error arrives, so one listener can be passed to many requests of the same screen.
     */
    public Response.ErrorListener errorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            try {
                VolleyErrorHelper volleyErrorHelper = new VolleyErrorHelper().init(error);
                String message = volleyErrorHelper.getMessage();
                /*网络类错误时提示，并跳转到无信号页面*/
                if (volleyErrorHelper.getCode() == 3
                        || volleyErrorHelper.getCode() == 1) {
                    // Without commonUtils there is no activity to leave, so only the pull-down
                    // view is updated.
                    if (commonUtils != null) {
                        commonUtils.showLong(message);
                        if (!(commonUtils.activity instanceof NoSignalActivity)) {
                            if (!(CommonUtils.getActiveActivity() instanceof NoSignalActivity)) {
                                // Checks both the activity and its parent, so a page hosted inside
                                // the tab screen also stays open.
                                if (!(commonUtils.activity instanceof MainTabActivity)
                                        && !(commonUtils.activity.getParent() instanceof MainTabActivity)) {
                                    if (!(commonUtils.activity instanceof SplashActivity)) {
                                        // Skips a screen that is already finishing, so a second
                                        // network error from the same screen opens no second
                                        // no-signal page.
                                        if (!commonUtils.activity.isFinishing()) {
                                            commonUtils.activity.finish();
                                            // getIntent still returns this screen's intent after
                                            // finish.
                                            gotoIntent = commonUtils.activity.getIntent();

                                            Intent noSignalIntent = new Intent(commonUtils.activity, NoSignalActivity.class);
                                            commonUtils.activity.startActivity(noSignalIntent);
                                            commonUtils.activity.overridePendingTransition(R.anim.slide_right_in, R.anim.slide_left_out);
                                        }

                                    }
                                }
                            }
                        }
                    }
                    if (pullDownView != null) {
                        pullDownView.RefreshComplete();
                        pullDownView.notifyDidMore(message);
                    }
                } else {
                    Log.e("ERROR", error.getMessage(), error);

                    // A non-network error with no networkResponse throws here; the outer catch
                    // prints it and only the finally block runs.
                    byte[] htmlBodyBytes = error.networkResponse.data;
                    Log.e("ERROR", new String(htmlBodyBytes), error);
                    String parsed;
                    try {
                        // Decodes the body as UTF-8; the fallback below uses the platform charset.
                        parsed = new String(error.networkResponse.data, "utf-8");
                        Log.d("parsed", parsed);
                    } catch (UnsupportedEncodingException e) {
                        parsed = new String(error.networkResponse.data);
                    }
                    /*添加错误的解析*/
                    switch (error.networkResponse.statusCode) {
                        case 422: {
                            // A 422 body is read as a JSON array, and the first object's message
                            // is shown: for [{"message":"name taken"}] the user sees "name taken".
                            // An empty array keeps the default text, and a body that is not an
                            // array throws into the outer catch.
                            JSONArray jsonArray = new JSONArray(parsed);
                            String msg = "系统出错";
                            if (jsonArray.length() >= 1) {
                                JSONObject obj = jsonArray.optJSONObject(0);
                                msg = obj.optString("message");
                            }
                            if (commonUtils != null) {
                                commonUtils.showLong(msg);
                            }
                            if (pullDownView != null) {
                                pullDownView.RefreshComplete();
                                pullDownView.notifyDidMore(msg);
                            }
                        }
                        break;
                        default: {
                            // Any other status shows the raw body text as the message.
                            message = parsed;
                            Log.d("message", message);

                            if (commonUtils != null) {
                                commonUtils.showLong(message);
                            }
                            if (pullDownView != null) {
                                pullDownView.RefreshComplete();
                                pullDownView.notifyDidMore(message);
                            }
                        }
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs after every path, including caught exceptions, so the waiting dialog and
                // the refresh spinner are closed even when handling failed.
                try {
                    if (commonUtils != null) {
                        commonUtils.waitingDialogClose();
                    }
                    if (pullDownView != null) {
                        pullDownView.RefreshComplete();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

}
