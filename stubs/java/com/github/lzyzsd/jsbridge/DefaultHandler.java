// Stand-in for the jsbridge library (com.github.lzyzsd.jsbridge): the handler for messages without a known name.
package com.github.lzyzsd.jsbridge;

/** Answers a message that names no registered handler with an empty reply. */
public class DefaultHandler implements BridgeHandler {

	@Override
	public void handler(String data, CallBackFunction function) {
		if (function != null) {
			function.onCallBack("");
		}
	}
}
