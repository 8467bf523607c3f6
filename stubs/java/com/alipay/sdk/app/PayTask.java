// Stand-in for the Alipay SDK (com.alipay.sdk.app.PayTask). Billing stand-in: there is no Alipay
// here, so every payment comes back not paid.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {

	public PayTask(Activity activity) {
	}

	/** Answers in Alipay's result form with status 6001 (not paid, cancelled); payInfo is not sent anywhere. */
	public String pay(String payInfo, boolean showLoading) {
		return "resultStatus={6001};result={};memo={用户取消}";
	}
}
