// Stand-in for the project's zxing scanner screen (com.zxing.activity.CaptureActivity): the camera
// scanner is a device part that is not here, so the screen only says so. Its extra "url" is not used.
package com.zxing.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CaptureActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);

		TextView titleTV = new TextView(this);
		titleTV.setText("扫一扫");
		titleTV.setTextSize(18);
		titleTV.setTextColor(Color.WHITE);
		titleTV.setBackgroundColor(Color.rgb(0x33, 0x66, 0x99));
		titleTV.setGravity(Gravity.CENTER);
		titleTV.setPadding(0, 24, 0, 24);
		layout.addView(titleTV);

		TextView noteTV = new TextView(this);
		noteTV.setText("此处没有摄像头扫码，不能扫描二维码。");
		noteTV.setTextSize(16);
		noteTV.setTextColor(Color.DKGRAY);
		noteTV.setPadding(32, 48, 32, 48);
		layout.addView(noteTV);

		setContentView(layout);
	}
}
