/*
 * Hosts one MessageFragment1 in messageFragmentLayout with the argument type set to "system". The
 * fragment is added only on the first creation. onResume and onPause report the screen to
 * MobclickAgent.
 */
package cn.norvotor.myInfo;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.norvotor.R;

import com.umeng.analytics.MobclickAgent;
import com.utils.MyFragmentActivity;

/**
 * 系统消息: the message list of MessageFragment1 for the system messages only (type=system).
 */
public class MessageActivityYuncar extends MyFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		setName("norvotorMessage");

		((TextView) findViewById(R.id.title_tv)).setText("系统消息");
		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// On re-creation the FragmentManager restores the earlier fragment with its arguments;
		// adding another here would stack a second list.
		if (savedInstanceState == null) {
			MessageFragment1 fragment1 = new MessageFragment1();
			Bundle args = new Bundle();
			// MessageFragment1 puts this value into its query string; without it the fragment
			// falls back to "all".
			args.putString("type", "system");
			fragment1.setArguments(args);
			getFragmentManager().beginTransaction().add(R.id.messageFragmentLayout, fragment1).commit();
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
