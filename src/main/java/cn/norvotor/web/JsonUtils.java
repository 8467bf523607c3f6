/*
 * Builds the envelope strings sent back to the web page: every result becomes an object holding
 * responseData and responseCode, and the success and failure helpers wrap a fixed small object
 * with 200 or 400.
 */
package cn.norvotor.web;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * 获取返回前台数据的json字符串(默认返回码200) , 没有返回数据时使用默认
     * @return
     */
    public static String getJsonStr4ResponseSuccess() {
        // Returns null only if building the JSON throws.
        String result = null;
        try {
            JSONObject objData = new JSONObject();
            objData.put("success", "1");
            objData.put("url", "操作成功");
            result = JsonUtils.getJsonStr4Response(objData, 200);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
    
    /**
     * 失败获取返回前台数据的json字符串(默认返回码400) , 没有返回数据时使用默认
     * @return
     */
    public static String getJsonStr4ResponseFailure() {
        String result = null;
        try {
            JSONObject objData = new JSONObject();
            objData.put("success", "0");
            objData.put("url", "操作失败");
            result = JsonUtils.getJsonStr4Response(objData, 400);
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * 把数据转成成json字符串  默认返回的返回码为200
     * @param result
     * @return
     */
    public static String getJsonStr4Response(Object result) {
        return getJsonStr4Response(result, 200);
    }

    /**
     * 把数据转成成json字符串
     * @param result
     * @param responseCode
     * @return
     */
    public static String getJsonStr4Response(Object result, int responseCode) {
        // Returns an empty string if the outer step throws, for example when put rejects a NaN
        // double.
        String response = "";
        try {
            try {
                // A string starting with [ or { is parsed so it nests as JSON instead of as
                // escaped text: "[1,2]" gives responseData [1,2]. Malformed and other strings stay
                // text. An empty string throws in charAt, which is caught, so it stays empty.
                if (result instanceof String) {
                    if (result.toString().charAt(0) == '[') {
                        result = new JSONArray(result.toString());
                    } else if (result.toString().charAt(0) == '{') {
                        result = new JSONObject(result.toString());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            JSONObject json = new JSONObject();
            // A null result leaves responseData out, since put with a null value removes the key.
            json.put("responseData", result);
            json.put("responseCode", responseCode);
            response = json.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }
}
