// Stand-in for ShareSDK (cn.sharesdk.twitter): the Twitter share platform, by name only (nothing is shared here).
package cn.sharesdk.twitter;

import cn.sharesdk.framework.Platform;

public class Twitter extends Platform {

	public static final String NAME = "Twitter";

	@Override
	public String getName() {
		return NAME;
	}
}
