/*
 * Changes the user's password. The old and new passwords are sent as a JSON body with the user
 * token. On a reply, the server's message is shown, the new password is saved under pwd in the
 * preferences and the screen closes. A waiting dialog covers the request, and failures go to
 * VolleyUtils1's error listener.
 */
package cn.norvotor.myInfo;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.norvotor.R;
import cn.norvotor.utils.CommonUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;
import com.utils.MyActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 修改密码：原密码和新密码发到 user/password-update（服务器核对原密码）；成功后保存的 pwd 随之更新。
 */
public class PasswordUpdateActivity extends MyActivity {

	private CommonUtils comUtils;
	private EditText oldPassword, newPassword;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password_update);
		comUtils = new CommonUtils(this, null);

		((TextView) findViewById(R.id.title_tv)).setText("修改密码");
		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		oldPassword = (EditText) findViewById(R.id.oldPassword_et);
		newPassword = (EditText) findViewById(R.id.newPassword_et);
		findViewById(R.id.submit_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				submit();
			}
		});
	}

	private void submit() {
		// Both fields are trimmed, so " abc " is sent and saved as "abc"; an empty field stops
		// before any request.
		String oldPwd = oldPassword.getText().toString().trim();
		final String passwd = newPassword.getText().toString().trim();
		if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(passwd)) {
			comUtils.showLong("请输入原密码和新密码");
			return;
		}

		Map<String, String> params = new HashMap<>();
		params.put("oldPassword", oldPwd);
		params.put("password", passwd);

		// Shown before the request is queued and closed in the finally block of the reply handler,
		// even if handling throws.
		comUtils.waitingDialogShow();
		JsonRequest<JSONObject> request = new JsonObjectRequest(Request.Method.POST, VolleyUtils1.getAbsoluteUrl("user/password-update"), new JSONObject(params),
				new com.android.volley.Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.d("-----ddpassword", response.toString());
							comUtils.showLong(response.optString("message"));
							// Staged here and written by the commit below; passwd is final so this
							// listener can read it.
							comUtils.putString("pwd", passwd);
							comUtils.commitPreferences();
							finish();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							comUtils.waitingDialogClose();
						}
					}
				}, new VolleyUtils1(comUtils, null).errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// The token goes into the shared static JSON header map, which is returned for
				// this request.
				VolleyUtils1.getHeaders4Json.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
				return VolleyUtils1.getHeaders4Json;
			}
		};
		VolleyUtils1.getInstance().add(request);
	}
}
