/*
 * Shows the result of a redeemed coupon. onCreate reads the dealer, coupon name, amount and time
 * that the QR code screen passes as extras, and initView sets them on four text views. Both the
 * back icon and the system back key go through onBackPressed, which opens the ticket list and
 * finishes this screen.
 */
package cn.norvotor.myInfo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.utils.CommonUtils;

import com.solo.pulldown.PullDownActivity;
import com.solo.pulldown.PullDownView;
import com.umeng.analytics.MobclickAgent;

public class MyTicket2CodeSucActivity extends PullDownActivity implements
		PullDownView.OnPullDownListener, AdapterView.OnItemClickListener, View.OnClickListener {
	private ImageView back;

	private TextView title;

	private CommonUtils comUtils;

	public TextView dealerTV;
	public TextView couponNameTV;
	public TextView couponMoneyTV;
	public TextView timeTV;
	private String dealer;
	private String couponName;
	private String couponMoney;
	private String time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myticket_2code_suc);

		// These extra keys must match the ones MyTicket2CodeActivity writes when the coupon is
		// reported used.
		dealer = CommonUtils.getExtra(getIntent(), "dealer");
		couponName = CommonUtils.getExtra(getIntent(), "couponName");
		couponMoney = CommonUtils.getExtra(getIntent(), "couponMoney");
		time = CommonUtils.getExtra(getIntent(), "time");

		initView();
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onMore() {

	}

	private void initView() {
		comUtils = new CommonUtils(this, null);

		back = (ImageView) findViewById(R.id.back_iv);
		back.setVisibility(View.VISIBLE);
		title = (TextView) findViewById(R.id.title_tv);
		title.setText("使用成功");

		back.setOnClickListener(this);

		dealerTV = (TextView) findViewById(R.id.dealerTV);
		couponNameTV = (TextView) findViewById(R.id.couponNameTV);
		couponMoneyTV = (TextView) findViewById(R.id.couponMoneyTV);
		timeTV = (TextView) findViewById(R.id.timeTV);

		dealerTV.setText(dealer);
		couponNameTV.setText(couponName);
		couponMoneyTV.setText(couponMoney);
		timeTV.setText(time);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_iv:
			// Routed through onBackPressed so that the icon and the back key behave the same.
			this.onBackPressed();
			break;
		default:
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Replaces the default back behaviour: a new ticket list screen is started and this one
		// finished, instead of simply returning to the previous screen.
		Intent intent = new Intent(getBaseContext(),
				MyTicketActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is ignored, and no other position triggers anything here.
		int index = position - 1;
		if (index < 0) {
			return;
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
