// Stand-in for the WeChat SDK (com.tencent.mm.sdk): the WeChat client's answer, here a pay result
// read from an intent by IWXAPI.handleIntent (billing stand-in).
package com.tencent.mm.sdk.modelbase;

/** errCode 0 is paid, -2 cancelled, anything else failed; errStr says why. */
public class BaseResp {

	public int errCode;
	public String errStr;
}
