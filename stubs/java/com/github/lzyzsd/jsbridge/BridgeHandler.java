// Stand-in for the jsbridge library (com.github.lzyzsd.jsbridge): the native side of a page message.
package com.github.lzyzsd.jsbridge;

/** Handles one message a page sent under this handler's name; {@code function} replies to the page. */
public interface BridgeHandler {

	void handler(String data, CallBackFunction function);
}
