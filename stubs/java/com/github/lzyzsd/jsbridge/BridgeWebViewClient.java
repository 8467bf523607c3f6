// Stand-in for the jsbridge library (com.github.lzyzsd.jsbridge): the WebViewClient that receives
// page messages and dispatches them to BridgeWebView's handlers.
package com.github.lzyzsd.jsbridge;

import java.net.URLDecoder;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Bridge message formats.
 * <p>
 * Page to app: the page navigates (a hidden iframe) to the bridge URL
 * <pre>  yy://message/&lt;message JSON, URL-encoded in UTF-8 as encodeURIComponent does&gt;</pre>
 * which reaches shouldOverrideUrlLoading(WebView, String); the message is one of
 * <pre>
 *   {"handlerName": name, "data": text, "callbackId": id}  calls the handler registered under name
 *                                                          (the default handler when the name is
 *                                                          absent or unknown); callbackId is
 *                                                          optional, without it there is no reply
 *   {"responseId": id, "responseData": text}               the page's answer to a callHandler
 *                                                          message whose callbackId was id
 * </pre>
 * App to page: BridgeWebView.loadUrl of
 * <pre>  javascript:WebViewJavascriptBridge._handleMessageFromNative(&lt;message JSON&gt;)</pre>
 * (the JSON as an object literal, each '%' written as the JSON escape backslash-u0025), the message being
 * {"responseId": id, "responseData": reply} for a handler's reply to callbackId id, or
 * {"handlerName": name, "data": text, "callbackId": id (only when a callback is given)} for callHandler.
 * <p>
 * onPageFinished runs PAGE_SCRIPT in the page, which defines window.WebViewJavascriptBridge with
 * registerHandler(name, fn(data, reply)), callHandler(name, data, callback(reply)) and
 * _handleMessageFromNative(message), and fires the document event "WebViewJavascriptBridgeReady".
 * Any other URL goes on as a plain WebViewClient lets it.
 */
public class BridgeWebViewClient extends WebViewClient {

	private static final String MESSAGE_URL = "yy://message/";

	private static final String PAGE_SCRIPT = "(function(){"
			+ "if(window.WebViewJavascriptBridge)return;"
			+ "var handlers={},callbacks={},n=0;"
			+ "function send(m){var f=document.createElement('iframe');f.style.display='none';"
			+ "f.src='" + MESSAGE_URL + "'+encodeURIComponent(JSON.stringify(m));"
			+ "document.documentElement.appendChild(f);"
			+ "setTimeout(function(){f.parentNode.removeChild(f);},0);}"
			+ "window.WebViewJavascriptBridge={"
			+ "registerHandler:function(name,fn){handlers[name]=fn;},"
			+ "callHandler:function(name,data,cb){var m={handlerName:name,data:data};"
			+ "if(cb){m.callbackId='js_cb_'+(++n);callbacks[m.callbackId]=cb;}send(m);},"
			+ "_handleMessageFromNative:function(m){"
			+ "if(m.responseId){var cb=callbacks[m.responseId];delete callbacks[m.responseId];"
			+ "if(cb)cb(m.responseData);return;}"
			+ "var fn=handlers[m.handlerName];"
			+ "if(fn)fn(m.data,function(d){if(m.callbackId)send({responseId:m.callbackId,responseData:d});});}};"
			+ "document.dispatchEvent(new Event('WebViewJavascriptBridgeReady'));"
			+ "})();";

	private final BridgeWebView webView;

	public BridgeWebViewClient(BridgeWebView webView) {
		this.webView = webView;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		if (url != null && url.startsWith(MESSAGE_URL)) {
			String json;
			try {
				json = URLDecoder.decode(url.substring(MESSAGE_URL.length()), "UTF-8");
			} catch (Exception e) {
				Log.d("BridgeWebViewClient", "bad bridge URL: " + url);
				return true;
			}
			webView.handleMessage(json);
			return true;
		}
		return super.shouldOverrideUrlLoading(view, url);
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		view.evaluateJavascript(PAGE_SCRIPT, null);
	}
}
