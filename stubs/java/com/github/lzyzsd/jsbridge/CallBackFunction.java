// Stand-in for the jsbridge library (com.github.lzyzsd.jsbridge): a reply channel of the bridge.
package com.github.lzyzsd.jsbridge;

/** Carries one reply: to the page (a native handler's answer) or from the page (an answer to callHandler). */
public interface CallBackFunction {

	void onCallBack(String data);
}
