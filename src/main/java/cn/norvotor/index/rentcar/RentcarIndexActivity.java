/*
 * A placeholder screen titled 租车 on the shared plain-title layout; only the back arrow is wired,
 * and it finishes the screen.
 */
package cn.norvotor.index.rentcar;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.utils.CommonUtils;

import com.utils.MyActivity;

/**
 * 租车（首页为它建了 Intent，没有打开它）
 */
public class RentcarIndexActivity extends MyActivity {

	public CommonUtils comUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout has to be set before the views below are looked up, or findViewById returns
		// null.
		setContentView(R.layout.activity_plain_title);
		comUtils = new CommonUtils(this);
		setName("RentcarIndex");

		((TextView) findViewById(R.id.title_tv)).setText("租车");
		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
