// Stand-in for ShareSDK's OnekeyShare (cn.sharesdk.onekeyshare): the share panel. No share service
// is here: show() shares nothing, says so in a toast and tells the callback (onError).
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

/** The content setters are accepted and not kept: nothing is sent anywhere. */
public class OnekeyShare {

	private String platform;
	private PlatformActionListener callback;

	public void setTitle(String title) {
	}

	public void setTitleUrl(String titleUrl) {
	}

	public void setText(String text) {
	}

	public void setSite(String site) {
	}

	public void setSiteUrl(String siteUrl) {
	}

	public void setImagePath(String imagePath) {
	}

	public void setImageUrl(String imageUrl) {
	}

	public void setUrl(String url) {
	}

	public void setComment(String comment) {
	}

	public void setVenueName(String venueName) {
	}

	public void setVenueDescription(String venueDescription) {
	}

	public void setSilent(boolean silent) {
	}

	/** The one platform to share to (a platform's NAME); without it the user would choose. */
	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setDialogMode() {
	}

	public void disableSSOWhenAuthorize() {
	}

	public void setCallback(PlatformActionListener callback) {
		this.callback = callback;
	}

	public void addHiddenPlatform(String platform) {
	}

	public void setShareContentCustomizeCallback(ShareContentCustomizeCallback callback) {
	}

	public void show(Context context) {
		Toast.makeText(context, "此处不能分享", Toast.LENGTH_SHORT).show();
		if (callback != null) {
			final String name = platform;
			callback.onError(new Platform() {
				@Override
				public String getName() {
					return name;
				}
			}, 9 /* share */, new Exception("no share service here"));
		}
	}

	/** Closes the panel; show() leaves none open. */
	public void hidden() {
	}
}
