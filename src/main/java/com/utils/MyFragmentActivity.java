package com.utils;

import android.app.Activity;
import android.os.Bundle;

import cn.norvotor.utils.CommonUtils;

/**
 * The base of the screens that hold fragments (android.app.Fragment through getFragmentManager()). It carries a page name (what the web pages see in
 * YC_GetWindowsList and YC_BackToName) and keeps itself in CommonUtils' list of active
 * activities: added on create, moved to the front on resume, removed on destroy.
 */
public class MyFragmentActivity extends Activity {
	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonUtils.addActiveActivity(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		CommonUtils.addActiveActivity(this);
	}

	@Override
	protected void onDestroy() {
		CommonUtils.removeActiveActivity(this);
		super.onDestroy();
	}
}
