/*
 * A placeholder screen titled 周边 on the plain-title layout, with only a back arrow that finishes
 * it.
 */
package cn.norvotor.index.around;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.utils.CommonUtils;

import com.utils.MyActivity;

/**
 * 周边（首页“周边”按钮打开）
 */
public class AroundActivity extends MyActivity {

	public CommonUtils comUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set the layout first: the findViewById calls below depend on it and would return null
		// without it.
		setContentView(R.layout.activity_plain_title);
		comUtils = new CommonUtils(this);
		setName("Around");

		((TextView) findViewById(R.id.title_tv)).setText("周边");
		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
