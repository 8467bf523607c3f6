/*
 * Logs a user in by phone number, either with a text or voice verification code or with an account
 * password, and shows advertisement images fetched when the screen opens. Two radio buttons swap
 * which input layout is visible, and login() reads the same radio state to pick the endpoint and
 * the parameters to post. Requesting a code starts a shared 60-second countdown that locks the
 * text-message button until it ends or the activity is destroyed. A successful login response is
 * handed to CommonUtils, may open the "urlgoto" page, may save the credentials, and then closes
 * the activity.
 */
package cn.norvotor.myInfo;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.T2.index.basePriceQueryCar.utils.T2DataContainer;
import cn.norvotor.utils.CommonUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.umeng.analytics.MobclickAgent;
import com.utils.MyActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends MyActivity implements CompoundButton.OnCheckedChangeListener {
	private ImageView back;
	private RadioGroup topRadioGroup;
	private RadioButton topRadioButton1, topRadioButton2;

	private EditText phoneNo, password, password_validate;
	private TextView forgetPwd, login, register, password_validate_btn_shortmsg, password_validate_btn_voice;

	private View passwordLayout1, passwordLayout2;

	private LinearLayout contentLayout;

	private Intent findPwd_register;

	/**
	 * Page opened after a successful login; it is replaced in onCreate by the "urlgoto" intent
	 * extra and skipped when null or empty.
	 */
	private String urlgoto = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo_login);
		// comUtils must exist before any click or network callback runs, since every handler below
		// uses it for toasts, the waiting dialog and preferences.
		comUtils = new CommonUtils(this,null);
		urlgoto = CommonUtils.getExtra(this.getIntent(),"urlgoto");

		back = (ImageView) findViewById(R.id.back_iv);
		back.setVisibility(View.VISIBLE);

		topRadioGroup = (RadioGroup) findViewById(R.id.topRadioGroup);
		topRadioButton1 = (RadioButton) findViewById(R.id.topRadioButton1);
		topRadioButton2 = (RadioButton) findViewById(R.id.topRadioButton2);
		topRadioButton1.setOnCheckedChangeListener(this);
		topRadioButton2.setOnCheckedChangeListener(this);

		topRadioButton1.setText("无密码登录");
		topRadioButton2.setText("账号登录");

		password_validate = (EditText) findViewById(R.id.password_validate);
		password_validate_btn_shortmsg = (TextView) findViewById(R.id.password_validate_btn_shortmsg);
		password_validate_btn_voice = (TextView) findViewById(R.id.password_validate_btn_voice);
		passwordLayout1 = findViewById(R.id.passwordLayout1);
		passwordLayout2 = findViewById(R.id.passwordLayout2);
		password_validate_btn_shortmsg.setOnClickListener(onClickListener);
		password_validate_btn_voice.setOnClickListener(onClickListener);

		// The screen starts with passwordLayout2 shown, the same state that onCheckedChanged sets
		// when topRadioButton1 becomes checked.
		passwordLayout1.setVisibility(View.GONE);
		passwordLayout2.setVisibility(View.VISIBLE);

		phoneNo = (EditText) findViewById(R.id.phoneNo_et);
		password = (EditText) findViewById(R.id.password_et);
		login = (TextView) findViewById(R.id.login_tv);
		forgetPwd = (TextView) findViewById(R.id.forgetPwd_tv);
		register = (TextView) findViewById(R.id.register_tv);

		back.setOnClickListener(onClickListener);
		login.setOnClickListener(onClickListener);
		forgetPwd.setOnClickListener(onClickListener);
		register.setOnClickListener(onClickListener);

		// One Intent is reused for both the forgot-password and register links, and each click
		// overwrites its "type" extra before starting it.
		findPwd_register = new Intent(this, FindPasswordOrRegisterActivity.class);

		//advertisement
		contentLayout = (LinearLayout) findViewById(R.id.contentLayout);
		// The ad list is requested under the "app-user-login" key and handed to advertisement() as
		// a raw string.
		T2DataContainer.executeAdvertisement(new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				advertisement(response);
			}
		},"app-user-login");
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Both radio buttons report here, but only calls with isChecked true change visibility, so
		// the unchecking call for the other button does nothing.
		try {
			switch (buttonView.getId()) {
				case R.id.topRadioButton1:
					if (isChecked) {
						passwordLayout1.setVisibility(View.GONE);
						passwordLayout2.setVisibility(View.VISIBLE);
					}
					break;
				case R.id.topRadioButton2:
					if (isChecked) {
						passwordLayout1.setVisibility(View.VISIBLE);
						passwordLayout2.setVisibility(View.GONE);
					}
					break;
				default:
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.password_validate_btn_shortmsg:
					getShortMsg("TEXT");
					break;
				case R.id.password_validate_btn_voice:
					getShortMsg("AUDIO");
					break;
				case R.id.login_tv:
					login();
					break;
				case R.id.forgetPwd_tv:
					findPwd_register.putExtra("type", 0);
					startActivity(findPwd_register);
					break;
				case R.id.register_tv:
					findPwd_register.putExtra("type", 1);
					startActivity(findPwd_register);
					break;
				case R.id.back_iv:
					finish();
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Expects a JSON array of objects with "imageUrl" and "url", and turns each element into one
	 * inflated image item added to contentLayout in array order.
	 */
	private void advertisement(String result) {
		if (result != null) {
			JSONObject jsonObject = null;
			JSONArray jsonArray = null;
			try {
				// Old items are removed first, so a repeated call replaces the list instead of
				// appending to it, and a string that is not a valid array leaves the layout empty.
				contentLayout.removeAllViews();
				jsonArray = new JSONArray(result);
				for (int i = 0; i < jsonArray.length(); i++) {
					// An element that is not an object yields null, and the next call then throws,
					// which ends the loop while keeping the items added so far.
					jsonObject = jsonArray.optJSONObject(i);
					jsonObject.optString("id");
					final String advImage = jsonObject.optString("imageUrl");
					final String url = jsonObject.optString("url");

					View convertView = getLayoutInflater().inflate(R.layout.activity_t2_choose_agency_imageitem, null);
					ImageView advV = (ImageView) convertView.findViewById(R.id.advV);
					VolleyUtils1.loadImg(advImage, advV, R.drawable.adv_default);
					advV.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// An image whose "url" is missing or empty stays clickable but
								// does nothing.
								if (url != null && !url.equals("")) {
									comUtils.openWebBridge(url, "");
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					});

					contentLayout.addView(convertView);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private CommonUtils comUtils;
	/**
	 * type is "TEXT" for the text-message button and "AUDIO" for the voice button, and both post
	 * to the same endpoint.
	 */
	private void getShortMsg(String type) {
		String tel = phoneNo.getText().toString().trim();
		// Only the length is checked: after trimming, exactly 11 characters pass, so a 10-digit
		// entry is rejected before any request or countdown.
		if (tel.length() != 11) {
			comUtils.showLong("手机号码有误");
			return;
		}

		String url = "miscellaneous/sms-code";
		Map<String, String> params = new HashMap<>();
		params.put("phone",tel);
		params.put("type",type);

		// The countdown starts before the request is sent, not when the server confirms, so a
		// failed send still locks the button for the full minute.
		timer.start();
		comUtils.waitingDialogShow();
		JSONObject paramsJson = new JSONObject(params);
		JsonRequest<JSONObject> request = new JsonObjectRequest(Request.Method.POST, VolleyUtils1.getAbsoluteUrl(url), paramsJson,
				new com.android.volley.Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.d("-----ddlogin",response.toString());
							// Whatever "message" the server returns is shown, and the finally
							// block closes the dialog even if handling the body throws.
							comUtils.showLong(response.optString("message"));
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							comUtils.waitingDialogClose();
						}
					}
				}, new VolleyUtils1(comUtils,null).errorListener){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return VolleyUtils1.getHeaders4Json;
			}
		};
		VolleyUtils1.getInstance().add(request);
	}

	/**
	 * Counts down 60 s in 1 s ticks and disables only the text-message button, so the voice button
	 * stays usable. For example, 42500 ms left shows as 42 by integer division.
	 */
	private CountDownTimer timer = new CountDownTimer(60000, 1000) {
		@Override
		public void onTick(long millisUntilFinished) {
			password_validate_btn_shortmsg.setClickable(false);
			password_validate_btn_shortmsg.setText(millisUntilFinished / 1000 + "秒");
			password_validate_btn_shortmsg.setBackgroundColor(Color.parseColor("#D4D4D4"));
		}

		@Override
		public void onFinish() {
			// Puts back the clickable state, label and green background that onTick replaced.
			password_validate_btn_shortmsg.setClickable(true);
			password_validate_btn_shortmsg.setText("获取验证码");
			password_validate_btn_shortmsg.setBackgroundResource(R.drawable.button_corner_bg_green_solid);
		}
	};

	/**
	 * 登录
	 */
	private void login() {
		// tel and passwd are read up front and captured by the response listener below, which
		// stores them when topRadioButton2 is checked.
		String tel = phoneNo.getText().toString().trim();
		String passwd = password.getText().toString().trim();

		Map<String, String> params;
		String url;
		// topRadioButton1 selects code login, which posts the phone and the password_validate code
		// to "user/fast-login". Otherwise account and password go to "user/login". In either mode
		// an empty field stops here with a toast and sends no request.
		if(topRadioButton1.isChecked()){
			String passwdValidate = password_validate.getText().toString().trim();
			if (TextUtils.isEmpty(tel) || TextUtils.isEmpty(passwdValidate)) {
				comUtils.showLong("请输入手机号或验证码");
				return;
			}

			url = "user/fast-login";
			params = new HashMap<>();
			params.put("phone",tel);
			params.put("code",passwdValidate);
		}else{
			if (TextUtils.isEmpty(tel) || TextUtils.isEmpty(passwd)) {
				comUtils.showLong("请输入手机号或密码");
				return;
			}

			url = "user/login";
			params = new HashMap<>();
			params.put("account",tel);
			params.put("password",passwd);
		}

		comUtils.waitingDialogShow();

		JSONObject paramsJson = new JSONObject(params);

		JsonRequest<JSONObject> stringRequest = new JsonObjectRequest(Request.Method.POST, VolleyUtils1.getAbsoluteUrl(url), paramsJson,
				new com.android.volley.Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							//deal login data
							comUtils.loginAndRegisterResultT2("login",response);

							if(urlgoto != null && !urlgoto.equals(""))
								comUtils.openWebBridge(urlgoto,"");

							//保存好密码
							if(topRadioButton2.isChecked()){
								comUtils.putString("tel", tel);
								comUtils.putString("pwd", passwd);
								comUtils.commitPreferences();
							}

							// Only callers that set "fromWebBridgeActivity" to true get the raw
							// response JSON back as the result, with RESULT_OK.
							if(CommonUtils.getExtraBoolean(getIntent(),"fromWebBridgeActivity",false)){
								Intent intent = new Intent();
								CommonUtils.putExtra(intent,"response",response.toString());
								setResult(RESULT_OK,intent);
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							// finish() sits in finally, so any successful HTTP response closes the
							// login screen, even one whose handling above throws.
							comUtils.waitingDialogClose();
							finish();
						}
					}
				}, new VolleyUtils1(comUtils,null).errorListener){
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return VolleyUtils1.getHeaders4Json;
			}
		};
		VolleyUtils1.getInstance().add(stringRequest);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Paired with onPause, so the analytics session covers only the time this screen is in the
		// foreground.
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops pending ticks, so onTick and onFinish never touch the views of a
		// destroyed activity.
		timer.cancel();
	}
}
