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

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_signal);
		comUtils = new CommonUtils(this);
		setName("NoSignal");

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
				if (!comUtils.isConn()) {
					comUtils.showLong("网络未连接，请检查网络设置");
					return;
				}
				// gotoIntent 只用一次；HttpClientUtils 打开本页时不设它，那时返回原页面即可
				Intent intent = VolleyUtils1.gotoIntent;
				VolleyUtils1.gotoIntent = null;
				if (intent != null) {
					startActivity(intent);
				}
				finish();
			}
		});
	}
}
