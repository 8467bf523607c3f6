// Stand-in for the WeChat SDK (com.tencent.mm.sdk): a request to the WeChat client (billing stand-in).
package com.tencent.mm.sdk.modelbase;

/** A request that IWXAPI.sendReq would hand to the WeChat client. */
public abstract class BaseReq {
}
