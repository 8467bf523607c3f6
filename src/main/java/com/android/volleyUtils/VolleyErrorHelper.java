package com.android.volleyUtils;

import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

/**
 * Sorts a VolleyError for the error listeners and gives a message to show the user.
 * Codes 1 (no connection) and 3 (timed out) mean no HTTP reply came: callers then show the message
 * (and VolleyUtils1 sends the screen to NoSignalActivity). Every other code means the server's
 * reply, if any, is in networkResponse: 2 an error status from the server, 4 an unreadable reply,
 * 0 anything else.
 */
public class VolleyErrorHelper {
	private int code = 0;
	private String message = "请求失败，请稍后再试";

	public VolleyErrorHelper() {
	}

	public VolleyErrorHelper init(VolleyError error) {
		if (error instanceof TimeoutError) {
			code = 3;
			message = "网络连接超时，请检查网络后重试";
		} else if ((error instanceof NoConnectionError || error instanceof NetworkError)
				&& error.networkResponse == null) {
			code = 1;
			message = "网络连接失败，请检查网络设置";
		} else if (error instanceof ParseError) {
			code = 4;
			message = "数据解析出错";
		} else if (error != null && error.networkResponse != null) {
			code = 2;
			message = "服务器出错(" + error.networkResponse.statusCode + ")";
		}
		return this;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}
}
