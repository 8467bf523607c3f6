/*
 * A placeholder screen titled 车牌号 on the plain-title layout; its back arrow finishes it.
 */
package cn.norvotor.myInfo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.utils.MyActivity;

import cn.norvotor.R;

/**
 * 车牌号（MyInfoActivity 为它建了 Intent，没有打开它；SplashActivity.loginAuto4T2 登录后关闭它）
 */
public class LicencePlateActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the title and back views are looked up below, or
		// findViewById returns null.
		setContentView(R.layout.activity_plain_title);

		((TextView) findViewById(R.id.title_tv)).setText("车牌号");
		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
