/*
 * One form drives two server calls. getShortMsg POSTs the phone number to miscellaneous/sms-code
 * and starts a 60-second countdown that locks the code button. submit POSTs phone, code and
 * password to user/register or user/find-password. Both go through VolleyUtils1's shared queue
 * with its JSON headers and error listener, and each shows the waiting dialog until a reply
 * arrives. A submit reply saves the credentials and hands off to SplashActivity.loginAuto4T2.
 */
package cn.norvotor.myInfo;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.SplashActivity;
import cn.norvotor.utils.CommonUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.utils.MyActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 找回密码（int extra type 0）或注册（type 1）：手机号、短信验证码、新密码。成功后像账号登录那样保存
 * tel/pwd，再由 SplashActivity.loginAuto4T2 登录、关闭本页并前往 urlgoto（空则回主页）。
 */
public class FindPasswordOrRegisterActivity extends MyActivity {

	private CommonUtils comUtils;
	private EditText phoneNo, password, password_validate;
	private TextView password_validate_btn_shortmsg;

	/**
	 * Only 1 selects registration, in both the title and the URL. Any other value, including the
	 * default 0, means password recovery.
	 */
	private int type;
	private String urlgoto = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_password_or_register);
		comUtils = new CommonUtils(this, null);
		// A missing extra reads as 0, which is the password-recovery branch.
		type = getIntent().getIntExtra("type", 0);
		urlgoto = CommonUtils.getExtra(getIntent(), "urlgoto");

		((TextView) findViewById(R.id.title_tv)).setText(type == 1 ? "注册" : "找回密码");
		findViewById(R.id.back_iv).setOnClickListener(onClickListener);

		phoneNo = (EditText) findViewById(R.id.phoneNo_et);
		password = (EditText) findViewById(R.id.password_et);
		password_validate = (EditText) findViewById(R.id.password_validate);
		password_validate_btn_shortmsg = (TextView) findViewById(R.id.password_validate_btn_shortmsg);
		password_validate_btn_shortmsg.setOnClickListener(onClickListener);
		findViewById(R.id.submit_tv).setOnClickListener(onClickListener);
	}

	/**
	 * One listener serves three views and dispatches on the view id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.password_validate_btn_shortmsg:
					getShortMsg();
					break;
				case R.id.submit_tv:
					submit();
					break;
				case R.id.back_iv:
					finish();
					break;
				default:
					break;
			}
		}
	};

	// 验证码：与 LoginActivity 相同的请求和 60 秒倒计时
	private void getShortMsg() {
		String tel = phoneNo.getText().toString().trim();
		// Only the length is checked, after trimming. For example "138 0000 000" is 12 characters
		// and is rejected, while any 11 characters pass.
		if (tel.length() != 11) {
			comUtils.showLong("手机号码有误");
			return;
		}

		Map<String, String> params = new HashMap<>();
		params.put("phone", tel);
		params.put("type", "TEXT");

		// The countdown starts before the request is sent, so the button stays locked for 60
		// seconds whether or not the request succeeds.
		timer.start();
		comUtils.waitingDialogShow();
		// new JSONObject(params) turns the map into the body, for example {"phone": tel, "type":
		// "TEXT"}.
		JsonRequest<JSONObject> request = new JsonObjectRequest(Request.Method.POST, VolleyUtils1.getAbsoluteUrl("miscellaneous/sms-code"), new JSONObject(params),
				new com.android.volley.Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.d("-----ddsmscode", response.toString());
							// optString gives "" when the reply has no message, so an empty toast
							// is shown.
							comUtils.showLong(response.optString("message"));
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// The finally block closes the dialog even if logging or the toast
							// throws. Volley sends failed requests to errorListener instead of
							// here.
							comUtils.waitingDialogClose();
						}
					}
				}, new VolleyUtils1(comUtils, null).errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Returns the shared static JSON header map; no token is added for this call.
				return VolleyUtils1.getHeaders4Json;
			}
		};
		VolleyUtils1.getInstance().add(request);
	}

	/**
	 * Fires about once a second for 60 seconds. The label shows whole seconds left by integer
	 * division, e.g. 42900 ms left reads 42秒.
	 */
	private CountDownTimer timer = new CountDownTimer(60000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			// The button is disabled and greyed again on every tick, so it stays locked for the
			// whole minute.
			password_validate_btn_shortmsg.setClickable(false);
			password_validate_btn_shortmsg.setText(millisUntilFinished / 1000 + "秒");
			password_validate_btn_shortmsg.setBackgroundColor(Color.parseColor("#D4D4D4"));
		}

		@Override
		public void onFinish() {
			// At the end the button becomes clickable again and gets back its label and green
			// background.
			password_validate_btn_shortmsg.setClickable(true);
			password_validate_btn_shortmsg.setText("获取验证码");
			password_validate_btn_shortmsg.setBackgroundResource(R.drawable.button_corner_bg_green_solid);
		}
	};

	private void submit() {
		final String tel = phoneNo.getText().toString().trim();
		final String passwd = password.getText().toString().trim();
		String code = password_validate.getText().toString().trim();
		// Each field is trimmed first, so whitespace alone counts as empty. The phone length is
		// not checked on this path.
		if (TextUtils.isEmpty(tel) || TextUtils.isEmpty(code) || TextUtils.isEmpty(passwd)) {
			comUtils.showLong("请输入手机号、验证码和密码");
			return;
		}

		Map<String, String> params = new HashMap<>();
		params.put("phone", tel);
		params.put("code", code);
		params.put("password", passwd);

		comUtils.waitingDialogShow();
		// type 1 posts to user/register; every other value posts to user/find-password.
		String url = type == 1 ? "user/register" : "user/find-password";
		JsonRequest<JSONObject> request = new JsonObjectRequest(Request.Method.POST, VolleyUtils1.getAbsoluteUrl(url), new JSONObject(params),
				new com.android.volley.Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							// Every reply Volley delivers here saves the credentials and starts
							// the login, whatever the server's message says.
							Log.d("-----ddregister", response.toString());
							comUtils.showLong(response.optString("message"));
							//保存好密码，自动登录用它
							comUtils.putString("tel", tel);
							comUtils.putString("pwd", passwd);
							comUtils.commitPreferences();
							// This activity and urlgoto are passed on so the login step can close
							// this page and navigate.
							SplashActivity.loginAuto4T2(comUtils, FindPasswordOrRegisterActivity.this, urlgoto);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							comUtils.waitingDialogClose();
						}
					}
				}, new VolleyUtils1(comUtils, null).errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// Only the shared JSON headers are sent; no USER-ACCESS-TOKEN is added for this
				// request.
				return VolleyUtils1.getHeaders4Json;
			}
		};
		VolleyUtils1.getInstance().add(request);
	}
}
