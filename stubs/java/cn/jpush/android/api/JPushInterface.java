// Stand-in for JPush (cn.jpush.android.api.JPushInterface): no push service here; the alias is
// kept and the lifecycle calls do nothing.
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {

	private static String alias;

	public static void setAlias(Context context, String alias, TagAliasCallback callback) {
		JPushInterface.alias = alias;
		if (callback != null) {
			callback.gotResult(0, alias, null);
		}
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
