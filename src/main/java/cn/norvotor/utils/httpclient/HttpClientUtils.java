/*
 * Sends form POST requests and image uploads on Android background tasks and reports the server's
 * reply through overridable callbacks. Each public entry point stamps the caller's Properties with
 * a time value, a check value that comUtils derives from the URL and that time, the device id, and
 * fixed device and app types. It then starts one AsyncTask with the URL. Each task's
 * doInBackground posts through HttpClientPostSession, and its onPostExecute runs on the UI thread,
 * closes any waiting dialog and turns the reply into calls on a JsonResultHandler. The plain
 * request task also drops replies whose echoed nowtime differs from the one it sent.
 */
package cn.norvotor.utils.httpclient;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import cn.norvotor.activity.NoSignalActivity;
import cn.norvotor.answers.WaitingDialogUtils;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Config;
import cn.norvotor.utils.DataContainer;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HttpClientUtils {

    private static final String BASE_URL = Config.URL;

    /**
     * Plain concatenation with no separator added or removed, so whatever joins the two parts must
     * already be in one of them.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }

    /**
     * Sends pdata to URL without a waiting dialog; when the session returns null, defaultResult is
     * handed to the handler instead of a failure. pdata is changed in place, and a null URL
     * becomes an empty path, which posts to BASE_URL itself.
     */
    public static void post(String URL, Properties pdata,
                                        final CommonUtils comUtils, final JsonResultHandler handler, String defaultResult) {
        if (pdata == null) {
            pdata = new Properties();
        }
        if (URL == null) {
            URL = "";
        }

        // The same nowtime goes into the check value and the request, and the task's constructor
        // reads it back from pdata to compare with the reply's echo, so these puts must come
        // before the task is built.
        String nowtime = comUtils.getNowTime();
        String va = comUtils.va(URL, nowtime);
        pdata.put("nowtime", nowtime);
        pdata.put("va", va);
        pdata.put("deviceno", DataContainer.devId);
        pdata.put("devtype", "android");
        pdata.put("apptype", "1");
        // AsyncTask requires execute to be called on the main thread, so all of these entry points
        // must be called from it.
        ReadJSONFeedTask task = new ReadJSONFeedTask(pdata, handler, defaultResult, comUtils);
        task.execute(new String[] { URL });
    }

    /**
     * With hasWaitingDialog a waiting dialog shows until the reply is handled.
     */
    public static void post(String URL, Properties pdata,
                                        final CommonUtils comUtils, boolean hasWaitingDialog, final JsonResultHandler handler, String defaultResult) {
        if (pdata == null) {
            pdata = new Properties();
        }
        if (URL == null) {
            URL = "";
        }

        String nowtime = comUtils.getNowTime();
        String va = comUtils.va(URL, nowtime);
        pdata.put("nowtime", nowtime);
        pdata.put("va", va);
        pdata.put("deviceno", DataContainer.devId);
        pdata.put("devtype", "android");
        pdata.put("apptype", "1");
        // This constructor shows the dialog at once when comUtils is non-null and hasWaitingDialog
        // is true; with false, no dialog is created and onPostExecute has nothing to close.
        ReadJSONFeedTask task = new ReadJSONFeedTask(pdata, handler, defaultResult, comUtils, hasWaitingDialog);
        task.execute(new String[] { URL });
    }

    /**
     * Same request with no fallback reply, so a null reply reaches failureLoad. Anything thrown
     * while preparing, such as by comUtils, is printed and dropped, and the handler then gets no
     * callback at all.
     */
    public static void post(String URL, Properties pdata,
                                        final CommonUtils comUtils, boolean hasWaitingDialog, final JsonResultHandler handler) {
        try {
            if (pdata == null) {
                pdata = new Properties();
            }
            if (URL == null) {
                URL = "";
            }

            String nowtime = comUtils.getNowTime();
            String va = comUtils.va(URL, nowtime);
            pdata.put("nowtime", nowtime);
            pdata.put("va", va);
            pdata.put("deviceno", DataContainer.devId);
            pdata.put("devtype", "android");
            pdata.put("apptype", "1");
            ReadJSONFeedTask task = new ReadJSONFeedTask(pdata, handler, comUtils, hasWaitingDialog);
            task.execute(new String[] { URL });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * When isCheckNet is set and comUtils reports no connection, only NoSignalActivity is opened:
     * no request is made and the handler is never called. Otherwise the request goes out without a
     * waiting dialog.
     */
    public static void post(String URL, Properties pdata, boolean isCheckNet, Activity activity,
                                        final CommonUtils comUtils, final JsonResultHandler handler) {
        if (isCheckNet && (!comUtils.isConn())) {
            //没信号
            activity.startActivity(new Intent(activity, NoSignalActivity.class));
        }else {
            if (pdata == null) {
                pdata = new Properties();
            }
            if (URL == null) {
                URL = "";
            }

            String nowtime = comUtils.getNowTime();
            String va = comUtils.va(URL, nowtime);
            pdata.put("nowtime", nowtime);
            pdata.put("va", va);
            pdata.put("deviceno", DataContainer.devId);
            pdata.put("devtype", "android");
            pdata.put("apptype", "1");
            ReadJSONFeedTask task = new ReadJSONFeedTask(pdata, handler,comUtils);
            task.execute(new String[] { URL });
        }
    }

    /**
     * Passes imgKey and imgPathString to HttpClientPostSession.postUpload along with pdata. pdata
     * must be non-null here, since the puts below run on it directly.
     */
    public static void postUpload(String URL, Properties pdata, String imgKey, String imgPathString,
                                              CommonUtils comUtils, final JsonResultHandler handler) {
        if (URL == null) {
            URL = "";
        }
        String nowtime = comUtils.getNowTime();
        String va = comUtils.va(URL, nowtime);
        pdata.put("nowtime", nowtime);
        pdata.put("va", va);
        pdata.put("deviceno", DataContainer.devId);
        pdata.put("devtype", "android");
        pdata.put("apptype", "1");
        ReadJSONFeedTaskUpload task = new ReadJSONFeedTaskUpload(pdata, imgKey, imgPathString, comUtils, handler);
        task.execute(new String[] { URL });
    }

    /**
     * The key and path lists go unchanged to HttpClientPostSession.postUploadArr; pdata must be
     * non-null, as in postUpload.
     */
    public static void postUploadArr(String URL, Properties pdata, List<String> imgKeyArr, List<String> imgPathStringArr,
                                              CommonUtils comUtils, final JsonResultHandler handler) {
        if (URL == null) {
            URL = "";
        }
        String nowtime = comUtils.getNowTime();
        String va = comUtils.va(URL, nowtime);
        pdata.put("nowtime", nowtime);
        pdata.put("va", va);
        pdata.put("deviceno", DataContainer.devId);
        pdata.put("devtype", "android");
        pdata.put("apptype", "1");
        ReadJSONFeedTaskUploadArr task = new ReadJSONFeedTaskUploadArr(pdata, imgKeyArr, imgPathStringArr, comUtils, handler);
        task.execute(new String[] { URL });
    }

    // 处理字符串结果
    public static class JsonResultHandler{
        /**
         * Every callback is an empty default, so a subclass overrides only those it needs. For a
         * parsed reply the tasks call them in order: this one, the JSONObject one, the coded one
         * when responseCode and responseComment exist, then, in ReadJSONFeedTask only, the paged
         * one when paging fields exist.
         */
        public void success(String result) {
        }

        // 处理 JSON结果
        public void success(JSONObject jsonObj) {
        }
        // 处理 提示用的 JSON结果
        public void success(JSONObject jsonObj, int responseCode,
                            String responseComment, int addPoint) {
        }
        // 处理 分页的 JSON结果
        public void success(JSONObject jsonObj, int responseCode,
                            String responseComment, int pageNo, int pageSize,
                            int pageCount, int total, boolean hasNextPage,
                            String result) {
        }

        // 处理 错误或失败
        public void failureLoad(int responseCode, String responseComment) {
        }

    }

    // Open Connection to read in background
    public static class ReadJSONFeedTask extends AsyncTask<String, Void, String>{

        private Properties pdata;
        private CommonUtils comUtils;
        /**
         * Set only when a dialog is shown; null means there is nothing to close.
         */
        private WaitingDialogUtils waitingDialogUtils;
        private JsonResultHandler handler;
        private String defaultResult;
        private boolean hasWaitingDialog = true;
        // this request's nowtime, which its reply must echo
        private String nowtime;

        /**
         * Reads nowtime from pdata at once, so pdata must be non-null and already stamped; every
         * other constructor chains here.
         */
        public ReadJSONFeedTask(Properties pdata, JsonResultHandler handler) {
            this.pdata = pdata;
            this.handler = handler;
            nowtime = pdata.getProperty("nowtime");
        }

        public ReadJSONFeedTask(Properties pdata,
                                JsonResultHandler handler, String defaultResult) {
            this(pdata, handler);
            this.defaultResult = defaultResult;
        }

        public ReadJSONFeedTask(Properties pdata,
                                JsonResultHandler handler, String defaultResult,
                                CommonUtils comUtils) {
            this(pdata, handler);
            this.defaultResult = defaultResult;
            this.comUtils = comUtils;
        }

        public ReadJSONFeedTask(Properties pdata,
                                JsonResultHandler handler, String defaultResult,
                                CommonUtils comUtils, boolean hasWaitingDialog) {
            this(pdata, handler, comUtils, hasWaitingDialog);
            this.defaultResult = defaultResult;
        }
        public ReadJSONFeedTask(Properties pdata,
                                JsonResultHandler handler,CommonUtils comUtils) {
            this(pdata, handler);
            this.comUtils = comUtils;
        }
        /**
         * The only constructor that can show a dialog. It opens one on the active activity right
         * away when comUtils is non-null and the flag is true. The other constructors never read
         * hasWaitingDialog, despite its default of true, so they show none.
         */
        public ReadJSONFeedTask(Properties pdata,
                                JsonResultHandler handler, CommonUtils comUtils, boolean hasWaitingDialog) {
            this(pdata, handler);
            this.comUtils = comUtils;
            this.hasWaitingDialog = hasWaitingDialog;
            if(comUtils != null && hasWaitingDialog){
                waitingDialogUtils = new WaitingDialogUtils(CommonUtils.getActiveActivity());
                waitingDialogUtils.waitingDialogShow();
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                // Every request waits half a second on the worker thread before posting.
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (pdata != null){
                Log.d(urls[0], pdata.toString());
            }
            HttpClientPostSession hcPost = new HttpClientPostSession();
            // Always prefixed with BASE_URL, even when the URL is already absolute, unlike in the
            // upload tasks.
            String result = hcPost.postPage(getAbsoluteUrl(urls[0]), pdata);
            // 验证 返回的 nowtime 是否与本次请求一致
            if (result == null && defaultResult != null) {
                // A null reply with a fallback becomes the fallback, which skips the nowtime
                // check. A null reply without one falls to the else branch, where parsing null
                // throws and is caught, so null is returned.
                result = defaultResult;
            }else{
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    if (jsonObj.has("nowtime")) {
                        // A reply that echoes a different nowtime is replaced by the marker "-1";
                        // replies without the key pass unchecked, as do bodies that are not JSON.
                        if(!jsonObj.optString("nowtime").equals(nowtime)){
                            result = "-1";
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                Log.d("result", ""+result);
                if(comUtils != null && waitingDialogUtils != null){
                        waitingDialogUtils.waitingDialogClose();
                }
                // Both a null and the literal text "null" count as a network failure, reported
                // with code -1.
                if (result == null || result.equals("null")) {
                    Log.d("result 网络连接失败", ""+result);
                    handler.failureLoad(-1, "网络连接失败");
                } else {
                    // A "-1" result, whether set by the nowtime check or sent as is by the server,
                    // gets neither success nor failureLoad.
                    if (!result.equals("-1")) {
                        // Parsed before any success call: a body that is not a JSON object throws,
                        // is caught below, and no callback runs.
                        JSONObject jsonObj = new JSONObject(result);
                            handler.success(result);
                            handler.success(jsonObj);

                            if (jsonObj.has("responseCode") && jsonObj.has("responseComment")) {
                                // responseCode is read as text and then parsed, so both 200 and
                                // "200" work; a non-numeric code throws and stops the later
                                // callbacks.
                                int responseCode = Integer.parseInt(jsonObj.optString("responseCode"));
                                String responseComment = jsonObj.optString("responseComment");
                                int addPoint = 0;
                                if (jsonObj.has("addPoint")) {
                                    // addPoint defaults to 0; getInt takes a number or numeric
                                    // string and throws otherwise, which skips the coded and paged
                                    // callbacks.
                                    addPoint = jsonObj.getInt("addPoint");
                                }
                                handler.success(jsonObj, responseCode, responseComment, addPoint);

                                if (jsonObj.has("pageNo") && jsonObj.has("pageSize") && jsonObj.has("pageCount") && jsonObj.has("total")) {
                                    int pageNo = jsonObj.getInt("pageNo");
                                    int pageSize = jsonObj.getInt("pageSize");
                                    int pageCount = jsonObj.getInt("pageCount");
                                    int total = jsonObj.getInt("total");
                                    boolean hasNextPage;
                                    // For example, pageNo 2 of pageCount 3 gives true; pageNo 3 of
                                    // 3, or beyond, gives false.
                                    if (pageNo >= pageCount) {
                                        hasNextPage = false;
                                    } else {
                                        hasNextPage = true;
                                    }
                                    // The raw reply text goes along as the last argument.
                                    handler.success(jsonObj, responseCode, responseComment, pageNo, pageSize, pageCount, total, hasNextPage, result);
                                } else if (jsonObj.has("pageNo") && jsonObj.has("pageSize")) {
                                    // Fallback for replies that lack pageCount or total (they carry
                                    // "pageTotal"): pageCount from "pageTotal" (0 when absent), total 0.
                                    int pageNo = jsonObj.getInt("pageNo");
                                    int pageSize = jsonObj.getInt("pageSize");
                                    int pageCount = jsonObj.optInt("pageTotal");
                                    boolean hasNextPage;
                                    // With pageTotal absent, pageCount is 0, so hasNextPage is
                                    // false for any pageNo of 0 or more.
                                    if (pageNo >= pageCount) {
                                        hasNextPage = false;
                                    } else {
                                        hasNextPage = true;
                                    }
                                    handler.success(jsonObj, responseCode, responseComment, pageNo, pageSize, pageCount, 0, hasNextPage, result);
                                }
                            }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }




    /**
     * Single-file upload task: no nowtime check, no fallback reply and no paged callback, and its
     * waiting dialog is driven through comUtils itself.
     */
    public static class ReadJSONFeedTaskUpload extends AsyncTask<String, Void, String>{
        private Properties pdata;
        private CommonUtils comUtils;
        private JsonResultHandler handler;
        private String imgKey;
        private String imgPathString;
        public ReadJSONFeedTaskUpload(Properties pdata, String imgKey, String imgPathString,
                                      CommonUtils comUtils, JsonResultHandler handler) {
            this.pdata = pdata;
            this.handler = handler;
            this.imgKey = imgKey;
            this.imgPathString = imgPathString;
            this.comUtils = comUtils;
        }

        @Override
        protected String doInBackground(String... urls) {
            // When comUtils is set, its dialog is shown and the half-second wait runs; without it
            // the upload starts at once.
            if(comUtils != null){comUtils.waitingDialogShow();
                try {
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            String url = urls[0];
            // Any URL containing "http" anywhere is used as is; others get BASE_URL in front.
            if (url.indexOf("http") == -1) {
                url = getAbsoluteUrl(url);
            }
            Log.d(urls[0], url);
            if (pdata != null){
                Log.d(urls[0], pdata.toString());
            }
            HttpClientPostSession hcPost = new HttpClientPostSession();
            return hcPost.postUpload(pdata, url, imgKey, imgPathString);
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                if (comUtils != null){
                    comUtils.waitingDialogClose();
                }
                // Only null counts as failure here; the text "null" goes to success like any other
                // body.
                if (result == null) {
                    handler.failureLoad(-1, "网络连接失败");
                } else {
                    // success(String) runs before parsing, so it fires even for a non-JSON body,
                    // after which the task logs and returns without further callbacks.
                    handler.success(result);
                    JSONObject jsonObj = null;
                    try{
                        jsonObj = new JSONObject(result);
                    }catch (Exception e){
                        Log.e("result err","not json");
                        return;
                    }
                    handler.success(jsonObj);
                    if (jsonObj.has("responseCode") && jsonObj.has("responseComment")) {
                        int responseCode = Integer.parseInt(jsonObj.optString("responseCode"));
                        String responseComment = jsonObj.optString("responseComment");
                        int addPoint = 0;
                        if (jsonObj.has("addPoint")) {
                            addPoint = jsonObj.getInt("addPoint");
                        }
                        handler.success(jsonObj, responseCode, responseComment, addPoint);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Multi-file upload task. It opens its WaitingDialogUtils dialog in the constructor when
     * comUtils is non-null and keeps the session in a field so the reply handler can reach it.
     */
    public static class ReadJSONFeedTaskUploadArr extends AsyncTask<String, Void, String>{
        private Properties pdata;
        private CommonUtils comUtils;
        private WaitingDialogUtils waitingDialogUtils;
        private JsonResultHandler handler;
        private HttpClientPostSession hcPost;
        private List<String> imgKeyArr;
        private List<String> imgPathStringArr;
        public ReadJSONFeedTaskUploadArr(Properties pdata, List<String> imgKeyArr, List<String> imgPathStringArr,
                                         CommonUtils comUtils, JsonResultHandler handler) {
            this.pdata = pdata;
            this.handler = handler;
            this.imgKeyArr = imgKeyArr;
            this.imgPathStringArr = imgPathStringArr;
            this.comUtils = comUtils;
            if(comUtils != null){
                    waitingDialogUtils = new WaitingDialogUtils(CommonUtils.getActiveActivity());
                    waitingDialogUtils.waitingDialogShow();
            }
        }

        @Override
        protected String doInBackground(String... urls) {
            try {
                // Unlike the single-file upload, this wait happens whether or not comUtils is set.
                TimeUnit.MILLISECONDS.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            String url = urls[0];
            if (url.indexOf("http") == -1) {
                url = getAbsoluteUrl(url);
            }
            Log.d(urls[0], url);
            if (pdata != null){
                Log.d(urls[0], pdata.toString());
            }
            hcPost = new HttpClientPostSession();
            return hcPost.postUploadArr(pdata, url, imgKeyArr, imgPathStringArr);
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                if(hcPost != null){
                    // Called on the same session once the reply is in, before any callback runs.
                    hcPost.postAbort();
                }
                if (comUtils != null && waitingDialogUtils != null){
                    waitingDialogUtils.waitingDialogClose();
                }
                if (result == null) {
                    handler.failureLoad(-1, "网络连接失败");
                } else {
                    handler.success(result);
                    // Parse and callback errors from here on are swallowed silently, so a non-JSON
                    // body ends after success(String) with nothing logged.
                    try{
                        JSONObject jsonObj = new JSONObject(result);
                        handler.success(jsonObj);
                        if (jsonObj.has("responseCode") && jsonObj.has("responseComment")) {
                            int responseCode = Integer.parseInt(jsonObj.optString("responseCode"));
                            String responseComment = jsonObj.optString("responseComment");
                            int addPoint = 0;
                            if (jsonObj.has("addPoint")) {
                                addPoint = jsonObj.getInt("addPoint");
                            }
                            handler.success(jsonObj, responseCode, responseComment, addPoint);
                        }
                    }catch (Exception e){}
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
