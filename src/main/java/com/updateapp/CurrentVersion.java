/*
 * Both methods read this app's own package info with no flags and return one field of it, so a
 * failed lookup reaches the caller as NameNotFoundException.
 */
package com.updateapp;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The version of this build, read from the package manager.
 */
public class CurrentVersion {

	/**
	 * UpdateAppActivity compares this number with the server's versionCode.
	 */
	public static int getVerCode(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
	}

	public static String getVerName(Context context) throws PackageManager.NameNotFoundException {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
	}
}
