/*
 * Sets the title, wires the back arrow to finish, and shows the version name that CurrentVersion
 * reads for this package.
 */
package cn.norvotor.myInfo;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.norvotor.R;

import com.updateapp.CurrentVersion;
import com.utils.MyActivity;

/**
 * 关于我们：应用名称和版本。
 */
public class AboutUsActivity extends MyActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);

		((TextView) findViewById(R.id.title_tv)).setText("关于我们");
		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// getVerName can throw NameNotFoundException. In that case the version text keeps its
		// layout value and the screen still opens.
		try {
			((TextView) findViewById(R.id.version_tv)).setText("版本 " + CurrentVersion.getVerName(this));
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
