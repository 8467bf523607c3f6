/*
 * First-run guide: a tap on the flipper shows the next page, and the enter button stores the run
 * flag, then replaces itself with MainTabActivity.
 */
package cn.norvotor;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ViewFlipper;

import cn.norvotor.utils.Config;

import com.utils.MyActivity;

/**
 * 第一次运行时的引导页，轻点翻页，“立即体验”进入主页面
 */
public class MyGuideViewActivity extends MyActivity {

	private ViewFlipper guideFlipper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);
		setName("GuideView");

		guideFlipper = (ViewFlipper) findViewById(R.id.guideFlipper);
		guideFlipper.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves to the next child of the flipper each time the flipper is tapped.
				guideFlipper.showNext();
			}
		});
		findViewById(R.id.guideEnterBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 记下已经运行过，SplashActivity.isFirstRun() 读同一个文件和键
				SharedPreferences preferences = getSharedPreferences(Config.packageName
						+ ".main_preferences", Activity.MODE_PRIVATE);
				// commit writes synchronously, so the flag is saved before the guide finishes.
				preferences.edit().putString("isFirstRun", "false").commit();
				startActivity(new Intent(MyGuideViewActivity.this, MainTabActivity.class));
				finish();
			}
		});
	}
}
