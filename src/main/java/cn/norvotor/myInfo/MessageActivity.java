package cn.norvotor.myInfo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.norvotor.R;

import com.umeng.analytics.MobclickAgent;
import com.utils.MyFragmentActivity;

/**
 * 消息中心: holds MessageFragment1 with all of the user's messages. Reading the first page marks
 * them read on the server, so the message badges (user/message-number) drop when the user returns.
 */
public class MessageActivity extends MyFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		setName("MessageTabBarController");

		((TextView) findViewById(R.id.title_tv)).setText("消息中心");
		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.messageFragmentLayout, new MessageFragment1()).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
