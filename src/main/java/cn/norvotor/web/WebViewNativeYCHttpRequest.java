/*
 * Runs an HTTP request described by a JSON string from the web page and delivers the result later
 * through the callback given to the constructor. YC_HTTPRequest reads url, type and data: type
 * POST sends data as a JSON body, and any other type sends a GET. Both paths wrap either the
 * success body or the error status and body with JsonUtils and pass the result to the callback.
 * Header maps come from VolleyUtils1, and headersFor adds the user token only for requests to the
 * API's own origin.
 */
package cn.norvotor.web;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyErrorHelper;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.github.lzyzsd.jsbridge.CallBackFunction;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 本地方法 http请求
 * 
 */
public class WebViewNativeYCHttpRequest {
    
    private WebViewNative webViewNative;
    /**
     * One callback per instance; every request made through this instance answers it.
     */
    private CallBackFunction function;

    public WebViewNativeYCHttpRequest(WebViewNative webViewNative, CallBackFunction function) {
        this.webViewNative = webViewNative;
        this.function = function;
    }

    /**
     * Compares the protocol, the host (ignoring case) and the port of url with the API base URL
     * taken from the upload-url endpoint. An absent port counts as the protocol's default, so an
     * https URL with no port matches one with 443. Path and query are ignored, and a malformed url
     * gives false.
     */
    private static boolean isApiUrl(String url) {
        try {
            URL target = new URL(url);
            URL api = new URL(VolleyUtils1.getAbsoluteUrl("miscellaneous/upload-url"));
            int targetPort = target.getPort() == -1 ? target.getDefaultPort() : target.getPort();
            int apiPort = api.getPort() == -1 ? api.getDefaultPort() : api.getPort();
            return target.getProtocol().equalsIgnoreCase(api.getProtocol())
                    && target.getHost().equalsIgnoreCase(api.getHost())
                    && targetPort == apiPort;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * For the API origin, the token is written into the shared base map and that map is returned.
     * For any other URL, a copy is returned with the token removed, because earlier requests may
     * have left a token in the shared map; the copy leaves the shared map unchanged.
     */
    private static Map<String, String> headersFor(String url, Map<String, String> base) {
        if (isApiUrl(url)) {
            base.put("USER-ACCESS-TOKEN", UserInfo.T2_token);//种入请求头
            return base;
        }
        Map<String, String> headers = new HashMap<String, String>(base);
        headers.remove("USER-ACCESS-TOKEN");
        return headers;
    }

    /**
     * Always returns null, and the answer arrives later through function; it throws only when
     * strJsonParam is not a JSON object.
     */
    public String YC_HTTPRequest(String strJsonParam) throws Exception {
        Log.d("function-YC_HTTPRequest", this.function.toString());
        Log.d("function-YC_HTTPRequest", strJsonParam);
        JSONObject json = new JSONObject(strJsonParam);
        
        String url = json.optString("url");
        String type = json.optString("type");
        
        // The comparison ignores case, so post or Post also sends a POST; a missing type gives an
        // empty string and a GET.
        if (type.toUpperCase().equals("POST")) {
            // When data is missing or is not an object, paramsJson is null and the POST is sent
            // with no body.
            JSONObject paramsJson = json.optJSONObject("data");
            JsonRequest<JSONObject> stringRequest = new JsonObjectRequest(Request.Method.POST,
                    url,
                    paramsJson,
                    new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try{
                        // The parsed JSONObject becomes responseData, with code 200.
                        String postJson = JsonUtils.getJsonStr4Response(response);//全部转为字符串
                        Log.d("===postjson", postJson);
                        function.onCallBack(postJson);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            },
                    new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        //处理错误
                        VolleyErrorHelper helper = new VolleyErrorHelper().init(error);
                        String msg = helper.getMessage();
                        int code = helper.getCode();
                        // For codes 1 and 3 from VolleyErrorHelper, the helper's message is sent
                        // with 502. Otherwise the server body and its real status are forwarded,
                        // and a body starting with { or [ is nested as JSON.
                        if (code == 3 || code == 1) {//链接失败
                            function.onCallBack(JsonUtils.getJsonStr4Response(msg, 502));
                        } else {
                            String body = null;
                            try {
                                // If the error has no networkResponse, this throws, and the outer
                                // catch sends 网络错误 with 502, so the page still gets an answer.
                                body = new String(error.networkResponse.data, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                body = new String(error.networkResponse.data);
                            }
                            function.onCallBack(JsonUtils.getJsonStr4Response(body, error.networkResponse.statusCode));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        function.onCallBack(JsonUtils.getJsonStr4Response("网络错误", 502));
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // getUrl is this request's own URL, so the token decision follows the real
                    // target; POST uses the JSON header map.
                    return headersFor(getUrl(), VolleyUtils1.getHeaders4Json);
                }
            };
            // Not cached, so each call reaches the network.
            stringRequest.setShouldCache(false);//不使用缓存
            VolleyUtils1.getInstance().add(stringRequest);
        } else {
            Request<String> stringRequestByGet = new StringRequest(
                Request.Method.GET, url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    try {
                        Log.d("===getjson", response);
                        // A body starting with [ or { is nested as JSON; any other text stays a
                        // string.
                        function.onCallBack(JsonUtils.getJsonStr4Response(response));//全部转为jsonobject
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    try {
                        // 处理错误
                        VolleyErrorHelper helper = new VolleyErrorHelper().init(error);
                        String msg = helper.getMessage();
                        int code = helper.getCode();
                        // Same error handling as the POST path, including the 502 fallback when no
                        // networkResponse exists.
                        if (code == 3 || code == 1) {// 链接失败
                            function.onCallBack(JsonUtils.getJsonStr4Response(msg, 502));
                        } else {
                            String body = null;
                            try {
                                body = new String(error.networkResponse.data, "UTF-8");
                            } catch (UnsupportedEncodingException e) {
                                body = new String(error.networkResponse.data);
                            }
                            function.onCallBack(JsonUtils.getJsonStr4Response(body, error.networkResponse.statusCode));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        function.onCallBack(JsonUtils.getJsonStr4Response("网络错误", 502));
                    }
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    // GET uses the string header map, with the same token rule.
                    return headersFor(getUrl(), VolleyUtils1.getHeaders4String);
                }
            };
            stringRequestByGet.setShouldCache(false);//不使用缓存
            // 只记录请求头的名称，不记录令牌
            Log.d("----heads-", stringRequestByGet.getHeaders().keySet().toString());
            VolleyUtils1.getInstance().add(stringRequestByGet);
        }

        return null;//永远无返回值
        
    }
    
}
