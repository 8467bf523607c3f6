/*
 * Shows a network-error page with a retry button. On creation it takes the Intent that
 * VolleyUtils1 left in its static gotoIntent field. Retry checks the connection first, relaunches
 * that Intent if there is one, and always finishes this page.
 */
package cn.norvotor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.utils.CommonUtils;

import com.android.volleyUtils.VolleyUtils1;
import com.utils.MyActivity;

/**
 * 无信号页面：VolleyUtils1 关掉断网的页面后打开这里（HttpClientUtils 也会打开）。
 * 网络恢复后“重新加载”再打开 VolleyUtils1.gotoIntent 记下的页面。
 */
public class NoSignalActivity extends MyActivity {

	public CommonUtils comUtils;
	// 断网时关掉的页面；HttpClientUtils 打开本页时不设，为 null
	private Intent gotoIntent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_signal);
		comUtils = new CommonUtils(this);
		setName("NoSignal");
		// Copying the static and then clearing it gives this Intent to this instance only, so a
		// later no-signal page opened another way cannot relaunch an old screen.
		gotoIntent = VolleyUtils1.gotoIntent;
		VolleyUtils1.gotoIntent = null;

		((TextView) findViewById(R.id.title_tv)).setText("网络异常");
		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.noSignalRetryBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no connection the page stays open and only shows a long toast, so the user
				// can press retry again.
				if (!comUtils.isConn()) {
					comUtils.showLong("网络未连接，请检查网络设置");
					return;
				}
				// 没有关掉的页面时（HttpClientUtils 打开本页），返回原页面即可
				if (gotoIntent != null) {
					startActivity(gotoIntent);
				}
				finish();
			}
		});
	}
}
