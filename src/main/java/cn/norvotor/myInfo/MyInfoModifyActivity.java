/*
 * Edits the one profile field named by the key extra. onCreate chooses the title and input: a
 * radio group for sex, a date keyboard for birthday, plain text otherwise. It also prefills the
 * value extra. save checks the input, POSTs a one-entry JSON body with the token header, copies
 * the reply into UserInfo's static fields, and finishes.
 */
package cn.norvotor.myInfo;

import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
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
 * 修改一项个人资料：extras key（nickname、name、sex、birthday）和 value（MyInfoActivity 上显示的文字）。
 * 保存发到 user/update-info {key: 值}，性别为 1 男 / 2 女，生日为 yyyy-MM-dd；成功后关闭，
 * MyInfoActivity 在 onResume 里重新读取 user/info。
 */
public class MyInfoModifyActivity extends MyActivity {

	private CommonUtils comUtils;
	/**
	 * Any key other than sex, birthday or name gets the nickname title and hint, but is still sent
	 * under its own name.
	 */
	private String key;
	private EditText value_et;
	private RadioButton sex_male_rb, sex_female_rb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_myinfo_modify);
		comUtils = new CommonUtils(this, null);
		key = CommonUtils.getExtra(getIntent(), "key");
		String value = CommonUtils.getExtra(getIntent(), "value");

		findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.title_tv);
		value_et = (EditText) findViewById(R.id.value_et);
		sex_male_rb = (RadioButton) findViewById(R.id.sex_male_rb);
		sex_female_rb = (RadioButton) findViewById(R.id.sex_female_rb);
		// The field is filled even for sex, where it is then hidden and save ignores it.
		value_et.setText(value);

		if (key.equals("sex")) {
			title.setText("修改性别");
			value_et.setVisibility(View.GONE);
			findViewById(R.id.sex_rg).setVisibility(View.VISIBLE);
			// Prefill goes by the display text: "男" checks male, "女" checks female, and anything
			// else leaves both unchecked, so save then asks for a choice.
			sex_male_rb.setChecked(value.equals("男"));
			sex_female_rb.setChecked(value.equals("女"));
		} else if (key.equals("birthday")) {
			title.setText("修改生日");
			value_et.setHint("yyyy-MM-dd");
			// The date input type only picks the keyboard; save sends whatever text was typed,
			// with no format check.
			value_et.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
		} else if (key.equals("name")) {
			title.setText("修改姓名");
			value_et.setHint("请输入姓名");
		} else {
			title.setText("修改昵称");
			value_et.setHint("请输入昵称");
		}

		findViewById(R.id.submit_tv).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		String value;
		if (key.equals("sex")) {
			// Male sends "1", female sends "2", and neither gives "", which the check below
			// rejects.
			value = sex_male_rb.isChecked() ? "1" : sex_female_rb.isChecked() ? "2" : "";
		} else {
			value = value_et.getText().toString().trim();
		}
		// The text was trimmed, so input of only spaces is also rejected.
		if (value.equals("")) {
			comUtils.showLong(key.equals("sex") ? "请选择性别" : "请输入内容");
			return;
		}

		Map<String, String> params = new HashMap<>();
		// The body holds just this key, for example key nickname with text abc gives
		// {"nickname":"abc"}.
		params.put(key, value);

		comUtils.waitingDialogShow();
		JsonRequest<JSONObject> request = new JsonObjectRequest(Request.Method.POST, VolleyUtils1.getAbsoluteUrl("user/update-info"), new JSONObject(params),
				new com.android.volley.Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						try {
							Log.d("-----ddupdateinfo", response.toString());
							// the reply is the user as user/info gives it; "我的" shows UserInfo.nickname
							UserInfo.T2_User_displayName = CommonUtils.optString(response, "displayName");
							UserInfo.nickname = UserInfo.T2_User_displayName;
							UserInfo.T2_User_realName = CommonUtils.optString(response, "realName");
							UserInfo.T2_User_gender = CommonUtils.optString(response, "gender");
							UserInfo.T2_User_birthday = CommonUtils.optString(response, "birthday");
							comUtils.showLong("修改成功");
							// Finish runs only when every step above succeeded; if something
							// throws, the screen stays open and the finally block still closes the
							// dialog.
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
				// The current token is put into the shared static JSON header map just before it
				// is returned, so this request carries it.
				VolleyUtils1.getHeaders4Json.put("USER-ACCESS-TOKEN", UserInfo.T2_token);
				return VolleyUtils1.getHeaders4Json;
			}
		};
		VolleyUtils1.getInstance().add(request);
	}
}
