// Stand-in for ShareSDK (cn.sharesdk.system.text): the ShortMessage share platform, by name only (nothing is shared here).
package cn.sharesdk.system.text;

import cn.sharesdk.framework.Platform;

public class ShortMessage extends Platform {

	public static final String NAME = "ShortMessage";

	@Override
	public String getName() {
		return NAME;
	}
}
