// Stand-in for the WeChat SDK (com.tencent.mm.sdk): makes the API object. Billing stand-in: no
// WeChat client is installed here, so nothing is ever paid.
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * The API it makes: registerApp true; isWXAppInstalled and isWXAppSupportAPI false; sendReq false
 * (nothing is sent). handleIntent reads a pay result from the intent's extras
 * "_wxapi_baseresp_errcode" (int) and "_wxapi_baseresp_errstr" (String) into a BaseResp and hands it to
 * handler.onResp; an intent without the errcode extra carries no result (false, handler not called).
 */
public class WXAPIFactory {

	private static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
	private static final String EXTRA_ERR_STR = "_wxapi_baseresp_errstr";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String appId) {
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return false;
			}

			@Override
			public boolean isWXAppSupportAPI() {
				return false;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				return false;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) {
					return false;
				}
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
				resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
				handler.onResp(resp);
				return true;
			}
		};
	}
}
