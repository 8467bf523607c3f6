/*
 * Fills MyInfoActivity with the user's profile from a JSON response. jsonHandlerByVolley copies
 * each field into the activity, turns the numeric gender into display text and shows the values in
 * the activity's text views. It also stores the avatar URL in UserInfo.logo and loads it into
 * headPhotoV. The finally block closes the waiting dialog on parse failure as well.
 */
package cn.norvotor.myInfo.utils;

import cn.norvotor.myInfo.MyInfoActivity;
import cn.norvotor.utils.CommonUtils;

import com.android.volley.Response;
import com.android.volleyUtils.VolleyUtils1;
import com.core.utils.UserInfo;

import org.json.JSONObject;

public class MyInfoUtils { 
 
	 
	private CommonUtils comUtils;
	private MyInfoActivity activity;
	public MyInfoUtils(CommonUtils comUtils, MyInfoActivity activity) {
		this.comUtils = comUtils;
		this.activity = activity;
	}

	 
	 

	public Response.Listener<String> jsonHandlerByVolley = new Response.Listener<String>(){

		@Override
		public void onResponse(String response) {
			try {
				// If the response is not a JSON object this throws before any activity field or
				// view changes.
				JSONObject jsonObject = new JSONObject(response);
				
				// optString gives an empty string for a missing key, so absent fields appear as
				// blank text.
				activity.id = jsonObject.optString("id");
				activity.username = jsonObject.optString("username");
				activity.phone = jsonObject.optString("phone");
				activity.avatarUrl = jsonObject.optString("avatarUrl");
				activity.jpushAlias = jsonObject.optString("jpushAlias");
				activity.displayName = jsonObject.optString("displayName");
				activity.realName = jsonObject.optString("realName");
				activity.birthday = jsonObject.optString("birthday");
				activity.gender = jsonObject.optString("gender");
				// Values other than 0 to 2, an empty or non-numeric gender among them, leave
				// genderStr unchanged.
				switch (jsonObject.optInt("gender", -1)) {
				case 0:
					activity.genderStr = "保密";
					break;
				case 1:
					activity.genderStr = "男";
					break;
				case 2:
					activity.genderStr = "女";
					break;
				default:
					break;
				}
				activity.nickname_tv.setText(activity.displayName);
				activity.phone_no_tv.setText(activity.phone);
				activity.name_tv.setText(activity.realName);
				activity.sex_tv.setText(activity.genderStr);
				activity.birthday_tv.setText(activity.birthday);
				UserInfo.logo = activity.avatarUrl;
				VolleyUtils1.loadImg(UserInfo.logo, activity.headPhotoV, 0);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			finally{
				comUtils.waitingDialogClose();
			} 
		}
	};



}
