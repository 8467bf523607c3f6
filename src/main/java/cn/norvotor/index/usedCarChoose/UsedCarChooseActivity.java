/*
 * A placeholder screen titled 二手车选车 on the plain-title layout, with only a back arrow that
 * finishes it.
 */
package cn.norvotor.index.usedCarChoose;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.utils.CommonUtils;

import com.utils.MyActivity;

/**
 * 二手车选车（首页“二手车选车”按钮打开）
 */
public class UsedCarChooseActivity extends MyActivity {

	public CommonUtils comUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the layout before looking up views; without it the title and back lookups below
		// return null.
		setContentView(R.layout.activity_plain_title);
		comUtils = new CommonUtils(this);
		setName("UsedCarChoose");

		((TextView) findViewById(R.id.title_tv)).setText("二手车选车");
		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
