// Stand-in for the WeChat SDK (com.tencent.mm.sdk): the pay request (billing stand-in; never paid).
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** The server's pay order, field by field, as the app fills it. */
public class PayReq extends BaseReq {

	public String appId;
	public String partnerId;
	public String prepayId;
	public String packageValue;
	public String nonceStr;
	public String timeStamp;
	public String sign;
}
