/*
 * Shows a coupon's QR code and polls the server until the coupon has been redeemed. onCreate reads
 * the code and license extras and builds the views. It then requests the QR image once through
 * executeVolley and starts a Timer; each tick hops to the UI thread and calls executeVolley4Timer,
 * which GETs the coupon's status. When the status reports used as 1, the timer is stopped and the
 * success screen opens with the dealer, title, amount and time from that same response. The timer
 * is shared state: startTimer creates it only when the field is null and cancelTimer clears it, so
 * polling starts once and stops on a used result or in onDestroy.
 */
package cn.norvotor.myInfo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.utils.CommonUtils;
import cn.norvotor.utils.Constant;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.solo.pulldown.PullDownActivity;
import com.solo.pulldown.PullDownView;
import com.umeng.analytics.MobclickAgent;

import java.net.URLEncoder;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class MyTicket2CodeActivity extends PullDownActivity implements
		PullDownView.OnPullDownListener, AdapterView.OnItemClickListener,
		View.OnClickListener {
	private ImageView back;

	private TextView title;

	private CommonUtils comUtils;

	/**
	 * Null whenever polling is not running; startTimer and cancelTimer rely on that null check
	 * alone.
	 */
	private Timer timer = null;
	private MyTimerTask timerTask = null;

	public TextView code2NumTV;
	public ImageView code2IV;
	private String code;
	private String license;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myticket_2code);

		// Both extras must be read before initView and executeVolley, which put code into the
		// label and into both request URLs.
		code = CommonUtils.getExtra(getIntent(), "code");
		license = CommonUtils.getExtra(getIntent(), "license");

		initView();
		executeVolley();
		startTimer();
	}

	private void startTimer() {
		try {
			if (this.timer == null) {
				timer = new Timer();
				timerTask = new MyTimerTask();
				// With these values the first poll runs about 5 s after onCreate, then at about 9
				// s, 13 s and so on.
				timer.schedule(timerTask, 5000, 4000); // 延时5000ms后执行，4000ms执行一次
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs on the Timer's own background thread, so it only posts executeVolley4Timer to the UI
	 * thread, where Volley also delivers its callbacks and the views may be touched.
	 */
	private class MyTimerTask extends TimerTask {// 内部类

		public void run() {
			runOnUiThread(new Runnable() {
				public void run() {
					executeVolley4Timer();
				}
			});
		}
	};

	private void cancelTimer() {
		try {
			if (this.timer != null) {
				this.timer.cancel();
				// A cancelled java.util.Timer cannot be scheduled again, so nulling the field lets
				// startTimer build a fresh one later.
				this.timer = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onRefresh() {

	}

	@Override
	public void onMore() {

	}

	/**
	 * Polls the coupon status once. cancelAll drops the pending Volley requests tagged with the
	 * application; the requests here carry no tag, so the QR image and earlier polls go on.
	 */
	public void executeVolley4Timer() {
		VolleyUtils1.cancelAll();
		Request<String> stringRequestByGet = new StringRequest(Request.Method.GET,
				VolleyUtils1.getAbsoluteUrl("user/coupon-check?code="+code), new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							Log.d("ssss", response);
							JSONObject jsonObject = new JSONObject(response);
							// optInt gives 0 and optString gives an empty string for missing keys,
							// so only an explicit used value of 1 ends polling.
							int used = jsonObject.optInt("used");
							String dealerName = jsonObject.optString("dealerName");
							String couponTitle = jsonObject.optString("couponTitle");
							String couponMoney = jsonObject.optString("couponMoney");
							String usedAt = jsonObject.optString("usedAt");
							if (used == 1) {
								// Stopped before the next screen opens so that later ticks do not
								// start the success screen again.
								cancelTimer();

								Intent intent = new Intent(getBaseContext(), MyTicket2CodeSucActivity.class);
								CommonUtils.putExtra(intent, "dealer", dealerName);
								CommonUtils.putExtra(intent, "couponName", couponTitle);
								CommonUtils.putExtra(intent, "couponMoney", couponMoney);
								CommonUtils.putExtra(intent, "time", usedAt);
								startActivity(intent);
							}

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					// A failed poll is ignored here; the next tick simply asks again.
					@Override
					public void onErrorResponse(VolleyError error) {

					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// The token is written into the shared header map each time Volley builds the
				// headers, so the token current at send time is used.
				VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
				return VolleyUtils1.getHeaders4String;
			}
		};
		// Without caching, each tick reaches the server instead of reusing an earlier status
		// answer.
		stringRequestByGet.setShouldCache(false);
		VolleyUtils1.getInstance().add(stringRequestByGet);
	}

	private void initView() {
		comUtils = new CommonUtils(this, null);

		back = (ImageView) findViewById(R.id.back_iv);
		back.setVisibility(View.VISIBLE);
		title = (TextView) findViewById(R.id.title_tv);
		title.setText("优惠券二维码");

		back.setOnClickListener(this);

		code2IV = (ImageView) findViewById(R.id.code2IV);
		code2NumTV = (TextView) findViewById(R.id.code2NumTV);
		code2NumTV.setText(Html.fromHtml("券码：" + "<font color='#ff0000'>" + code + "</font>"));
	}

	public void executeVolley() {
		try {
			//需要编码
			license = java.net.URLEncoder.encode(license, "utf-8");
			// The license goes into the query string, hence the UTF-8 encoding above, and any
			// encoding error lands in the catch below. A max width and height of 0 ask Volley for
			// the image at full size, decoded as ARGB_8888.
			Request<Bitmap> qrCodeRequest = new ImageRequest(VolleyUtils1.getAbsoluteUrl("user/coupon-qr-code?code="+code+"&license="+license),
					new Response.Listener<Bitmap>() {

						@Override
						public void onResponse(Bitmap response) {
							code2IV.setImageBitmap(response);
						}
					}, 0, 0, Bitmap.Config.ARGB_8888, new VolleyUtils1(comUtils,
							mPullDownView).errorListener) {
				@Override
				public Map<String, String> getHeaders() throws AuthFailureError {
					VolleyUtils1.getHeaders4String.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
					return VolleyUtils1.getHeaders4String;
				}
			};
			qrCodeRequest.setShouldCache(false);
			VolleyUtils1.getInstance().add(qrCodeRequest);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_iv:
			this.finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		int index = position - 1;
		if (index < 0) {
			return;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		QueryStatus = Constant.QueryStatues_ALL;
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Drops the pending Volley requests tagged with the application when the screen is left;
		// the QR image request has no tag and still arrives.
		VolleyUtils1.cancelAll();
	}

	/**
	 * Polling keeps running while the screen is paused; only a used result or this method stops
	 * the timer.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 离开页面后不再轮询
		cancelTimer();
	}

}
