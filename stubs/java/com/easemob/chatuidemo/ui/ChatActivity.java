// Stand-in for the Easemob demo UI's ChatActivity (com.easemob.chatuidemo.ui): no chat service is
// here, so the screen only shows whom the chat would be with.
package com.easemob.chatuidemo.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Started with the String extras userId (the other side's chat name), toChatNickname (its display
 * name), and mp, phone, trueName, userNickname (the user's own; not shown).
 */
public class ChatActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String name = getIntent().getStringExtra("toChatNickname");
		if (name == null || name.equals("")) {
			name = getIntent().getStringExtra("userId");
		}
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);

		TextView titleTV = new TextView(this);
		titleTV.setText("与 " + name + " 的对话");
		titleTV.setTextSize(18);
		titleTV.setTextColor(Color.WHITE);
		titleTV.setBackgroundColor(Color.rgb(0x33, 0x66, 0x99));
		titleTV.setGravity(Gravity.CENTER);
		titleTV.setPadding(0, 24, 0, 24);
		layout.addView(titleTV);

		TextView noteTV = new TextView(this);
		noteTV.setText("此处没有聊天服务，不能收发消息。");
		noteTV.setTextSize(16);
		noteTV.setTextColor(Color.DKGRAY);
		noteTV.setPadding(32, 48, 32, 48);
		layout.addView(noteTV);

		setContentView(layout);
	}
}
