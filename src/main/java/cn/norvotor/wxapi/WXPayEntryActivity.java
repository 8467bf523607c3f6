/*
 * Receives the WeChat SDK's payment result and hands it back to the app. onCreate and onNewIntent
 * pass the launching intent to the IWXAPI, which calls onResp. onResp posts a SDK_WXPAY_FLAG
 * message carrying errCode to the static payHandler and then closes the screen, so another screen
 * must set payHandler before the payment starts.
 */
package cn.norvotor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.norvotor.R;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.web.WebBridgeActivity;
import cn.norvotor.web.WebViewNative;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	private static final String TAG = "WXPayAct_YC_WeixiPay";

    private IWXAPI api;
    /**
     * Set from outside this class; it is static, so it lives as long as the process, not as long
     * as this activity.
     */
    public static Handler payHandler=null;
    private CommonUtils comUtils;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	setContentView(R.layout.pay_result);

    	comUtils=new CommonUtils(this,null);
    	
    	api = WXAPIFactory.createWXAPI(this, WebViewNative.weixinAppid);
        api.handleIntent(getIntent(), this);
	}

    @Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Replaces the stored intent so that later getIntent calls see the new result rather than
		// the first launch's.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}


	@Override
	public void onResp(BaseResp resp) {
		Log.d(TAG, "onPayFinish, errCode = " + resp.errCode);
		Log.d(TAG, "onPayFinish, errStr = " + resp.errStr);
		
		Message msg=new Message();
		msg.what=WebBridgeActivity.SDK_WXPAY_FLAG;
		Bundle bundle=new Bundle();
		bundle.putInt("errCode",resp.errCode);
		msg.setData(bundle);
		// payHandler is null when no page of this process asked for the payment (the process
		// was recreated meanwhile): there is nobody to tell, and the screen just closes.
		if (payHandler != null)
			payHandler.sendMessage(msg);
		
		finish();
	}
	

}
