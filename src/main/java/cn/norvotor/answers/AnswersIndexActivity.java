/*
 * A placeholder screen titled 有问必答 on the shared plain-title layout; the back arrow finishes it
 * and nothing else is wired.
 */
package cn.norvotor.answers;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.utils.CommonUtils;

import com.utils.MyActivity;

/**
 * 有问必答（首页为它建了 Intent，带 type=1，没有打开它）
 */
public class AnswersIndexActivity extends MyActivity {

	public CommonUtils comUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the title and back views are looked up below, or
		// findViewById returns null.
		setContentView(R.layout.activity_plain_title);
		comUtils = new CommonUtils(this);
		setName("AnswersIndex");

		((TextView) findViewById(R.id.title_tv)).setText("有问必答");
		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
