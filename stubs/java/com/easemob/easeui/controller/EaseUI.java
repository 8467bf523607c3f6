// Stand-in for Easemob's EaseUI (com.easemob.easeui.controller.EaseUI): gives the application context.
package com.easemob.easeui.controller;

import android.content.Context;

public class EaseUI {

	private static final EaseUI instance = new EaseUI();

	public static EaseUI getInstance() {
		return instance;
	}

	/** The running application, asked of the platform (nothing in the app initialises EaseUI). */
	public Context getAppContext() {
		try {
			return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
		} catch (Exception e) {
			return null;
		}
	}
}
