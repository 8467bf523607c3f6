// Stand-in for the jsbridge library (com.github.lzyzsd.jsbridge): a WebView that carries messages
// between its page and the app. The message formats are described in BridgeWebViewClient.
package com.github.lzyzsd.jsbridge;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.webkit.WebView;

/**
 * Keeps the native handlers by name. A page message (a bridge URL handed to
 * BridgeWebViewClient.shouldOverrideUrlLoading) goes to the handler it names, or to the default
 * handler; replies and native calls go to the page as
 * loadUrl("javascript:WebViewJavascriptBridge._handleMessageFromNative(<message JSON>)").
 */
public class BridgeWebView extends WebView {

	private static final String TO_PAGE = "javascript:WebViewJavascriptBridge._handleMessageFromNative(";

	private final Map<String, BridgeHandler> handlers = new HashMap<String, BridgeHandler>();
	private final Map<String, CallBackFunction> pageReplies = new HashMap<String, CallBackFunction>();
	private BridgeHandler defaultHandler = new DefaultHandler();
	private int lastCallbackId = 0;

	public BridgeWebView(Context context) {
		super(context);
		init();
	}

	public BridgeWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		getSettings().setJavaScriptEnabled(true);
		setWebViewClient(new BridgeWebViewClient(this));
	}

	public void registerHandler(String handlerName, BridgeHandler handler) {
		handlers.put(handlerName, handler);
	}

	public void setDefaultHandler(BridgeHandler handler) {
		defaultHandler = handler;
	}

	/** Sends {"handlerName","data","callbackId"} to the page; the page's answer goes to callBack. */
	public void callHandler(String handlerName, String data, CallBackFunction callBack) {
		JSONObject message = new JSONObject();
		try {
			message.put("handlerName", handlerName);
			message.put("data", data);
			if (callBack != null) {
				String callbackId = "native_cb_" + (++lastCallbackId);
				pageReplies.put(callbackId, callBack);
				message.put("callbackId", callbackId);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendToPage(message);
	}

	/** A page message (the JSON of a bridge URL): the page's answer to callHandler, or a call of a handler. */
	void handleMessage(String json) {
		JSONObject message;
		try {
			message = new JSONObject(json);
		} catch (JSONException e) {
			Log.d("BridgeWebView", "not a bridge message: " + json);
			return;
		}
		String responseId = message.optString("responseId");
		if (!responseId.equals("")) {
			CallBackFunction reply = pageReplies.remove(responseId);
			if (reply != null) {
				reply.onCallBack(textOf(message, "responseData"));
			}
			return;
		}
		BridgeHandler handler = handlers.get(message.optString("handlerName"));
		if (handler == null) {
			handler = defaultHandler;
		}
		if (handler == null) {
			return;
		}
		final String callbackId = message.optString("callbackId");
		handler.handler(textOf(message, "data"), new CallBackFunction() {
			@Override
			public void onCallBack(String data) {
				if (callbackId.equals("")) {
					return; // the page asked for no reply
				}
				JSONObject response = new JSONObject();
				try {
					response.put("responseId", callbackId);
					response.put("responseData", data);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				sendToPage(response);
			}
		});
	}

	/** The page may send data as a string or as any JSON value; handlers get it as text ("" when absent). */
	private static String textOf(JSONObject message, String key) {
		Object value = message.opt(key);
		return value == null || value == JSONObject.NULL ? "" : value.toString();
	}

	private void sendToPage(JSONObject message) {
		// The WebView percent-decodes a javascript: URL before running it, so '%' goes as the JSON
		// escape backslash-u0025 (which JS reads the same); U+2028/2029 are escaped for older JS engines.
		String json = message.toString().replace("%", "\\u0025")
				.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
		final String url = TO_PAGE + json + ")";
		if (Looper.myLooper() == Looper.getMainLooper()) {
			loadUrl(url);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					loadUrl(url);
				}
			});
		}
	}
}
