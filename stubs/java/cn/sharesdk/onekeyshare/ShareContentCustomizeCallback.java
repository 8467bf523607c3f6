// Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare): changes a share's content per platform.
package cn.sharesdk.onekeyshare;

import cn.sharesdk.framework.Platform;

public interface ShareContentCustomizeCallback {

	void onShare(Platform platform, Platform.ShareParams paramsToShare);
}
