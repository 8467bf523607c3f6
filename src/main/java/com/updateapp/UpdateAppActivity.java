/*
 * One object serves one activity. The constructor ties a CommonUtils toast helper to that
 * activity, and setShowOnNoUpdate is meant to be called before update(). update() only queues the
 * request, so the dialog or toast appears later, from the response listener.
 */
package com.updateapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import cn.norvotor.utils.CommonUtils;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volleyUtils.VolleyUtils1;
import com.utils.dialog.AlertDialog;

import java.util.Map;

import org.json.JSONObject;

/**
 * Update check (a helper object despite its name): asks open/app-version?type=android
 * ({versionCode, versionName, url, description}); a versionCode above this build's offers the
 * download, which opens url with ACTION_VIEW; otherwise "已是最新版本" when showOnNoUpdate.
 */
public class UpdateAppActivity {

	private Activity activity;
	private CommonUtils comUtils;
	/**
	 * False by default, so a check stays silent when the app is current; set it true to get the
	 * toast in that case.
	 */
	private boolean showOnNoUpdate = false;

	public UpdateAppActivity(Activity activity) {
		this.activity = activity;
		comUtils = new CommonUtils(activity, null);
	}

	public void setShowOnNoUpdate(boolean showOnNoUpdate) {
		this.showOnNoUpdate = showOnNoUpdate;
	}

	public void update() {
		Request<String> request = new StringRequest(Request.Method.GET, VolleyUtils1.getAbsoluteUrl("open/app-version?type=android"), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				try {
					Log.d("-----ddappversion", response);
					JSONObject json = new JSONObject(response);
					// optInt gives 0 when versionCode is missing or not a number, so such a reply
					// never offers an update. For example, server 12 against build 11 shows the
					// dialog, while 11 against 11 falls through to the toast branch.
					if (json.optInt("versionCode") > CurrentVersion.getVerCode(activity)) {
						// Final so the click listener below can read it.
						final String url = json.optString("url");
						// The dialog is already on screen after this line; the setters fill in a
						// visible dialog.
						AlertDialog ad = new AlertDialog(activity);
						ad.setTitle("发现新版本 " + json.optString("versionName"));
						ad.setMessage(json.optString("description"));
						ad.setNegativeButton("以后再说", null);
						ad.setPositiveButton("立即下载", new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
							}
						});
					} else if (showOnNoUpdate) {
						comUtils.showLong("已是最新版本");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, new VolleyUtils1(comUtils, null).errorListener) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				return VolleyUtils1.getHeaders4String;
			}
		};
		// With caching off, each check asks the server again rather than reusing an earlier reply.
		request.setShouldCache(false);
		VolleyUtils1.getInstance().add(request);
	}
}
